// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

public class AvroSchemaProvider implements SchemaProvider {

  public static final String AVRO = "AVRO";

  @Override
  public String schemaType() {
    return AVRO;
  }

  @Override
  public ParsedSchema parse(String schemaString) {
    return new AvroSchema(schemaString);
  }
}
