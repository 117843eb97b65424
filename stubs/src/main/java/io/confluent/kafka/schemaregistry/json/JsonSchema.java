// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;
import java.util.Set;

/** A JSON schema, parsed as JSON. */
public class JsonSchema implements ParsedSchema {

  private final JsonNode schema;

  public JsonSchema(String schemaString) {
    try {
      this.schema = JacksonMapper.INSTANCE.readTree(schemaString);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("Invalid JSON schema", e);
    }
  }

  @Override
  public String schemaType() {
    return JsonSchemaProvider.JSON;
  }

  @Override
  public String canonicalString() {
    return schema.toString();
  }

  @Override
  public Set<String> tags() {
    return ParsedSchema.inlineTags(schema);
  }
}
