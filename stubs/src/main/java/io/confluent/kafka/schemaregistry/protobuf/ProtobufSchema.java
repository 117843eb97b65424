// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.protobuf;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;

/** A Protobuf schema, kept as the text it was given. */
public class ProtobufSchema implements ParsedSchema {

  private final String schema;
  private Metadata metadata;
  private RuleSet ruleSet;

  public ProtobufSchema(String schemaString) {
    // This stub refuses only null or blank text and keeps the text unchanged. The library's class
    // parses the Protobuf text, refuses bad syntax and prints its canonical string from the parse.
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
    ProtobufSchema copy = new ProtobufSchema(canonicalString());
    copy.metadata = metadata;
    copy.ruleSet = ruleSet;
    return copy;
  }
}
