// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry;

import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;

import java.util.Optional;

/** Parses the schemas of one schema type. */
public interface SchemaProvider {

  String schemaType();

  /** Parses a schema text; an invalid one throws an unchecked exception. */
  ParsedSchema parse(String schemaString);

  /**
   * This stub ignores isNew, which the library passes on to parsing.
   */
  default Optional<ParsedSchema> parseSchema(Schema schema, boolean isNew) {
    try {
      return Optional.of(
          parse(schema.getSchema()).copy(schema.getMetadata(), schema.getRuleSet()));
    } catch (RuntimeException e) {
      return Optional.empty();
    }
  }
}
