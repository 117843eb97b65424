// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.protobuf;

import io.confluent.kafka.schemaregistry.ParsedSchema;

/** A Protobuf schema, kept as the text it was given. */
public class ProtobufSchema implements ParsedSchema {

  private final String schema;

  public ProtobufSchema(String schemaString) {
    if (schemaString == null || schemaString.isBlank()) {
      throw new IllegalArgumentException("Empty Protobuf schema");
    }
    this.schema = schemaString;
  }

  @Override
  public String schemaType() {
    return ProtobufSchemaProvider.PROTOBUF;
  }

  @Override
  public String canonicalString() {
    return schema;
  }
}
