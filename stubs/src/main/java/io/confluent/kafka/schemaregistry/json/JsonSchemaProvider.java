// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.json;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

public class JsonSchemaProvider implements SchemaProvider {

  public static final String JSON = "JSON";

  @Override
  public String schemaType() {
    return JSON;
  }

  @Override
  public ParsedSchema parse(String schemaString) {
    return new JsonSchema(schemaString);
  }
}
