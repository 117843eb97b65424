// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.protobuf;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;

public class ProtobufSchemaProvider implements SchemaProvider {

  public static final String PROTOBUF = "PROTOBUF";

  @Override
  public String schemaType() {
    return PROTOBUF;
  }

  @Override
  public ParsedSchema parse(String schemaString) {
    return new ProtobufSchema(schemaString);
  }
}
