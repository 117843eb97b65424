// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.util.Set;

/** A JSON schema, parsed as JSON. */
public class JsonSchema implements ParsedSchema {

  private final JsonNode schema;
  private Metadata metadata;
  private RuleSet ruleSet;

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
  public Metadata metadata() {
    return metadata;
  }

  @Override
  public RuleSet ruleSet() {
    return ruleSet;
  }

  @Override
  public ParsedSchema copy(Metadata metadata, RuleSet ruleSet) {
    // Only the parsed JSON text carries over to the copy, since this stub keeps no references or
    // version, unlike the library's JsonSchema, whose copy keeps them.
    JsonSchema copy = new JsonSchema(canonicalString());
    copy.metadata = metadata;
    copy.ruleSet = ruleSet;
    return copy;
  }

  @Override
  public Set<String> tags() {
    return ParsedSchema.inlineTags(schema);
  }
}
