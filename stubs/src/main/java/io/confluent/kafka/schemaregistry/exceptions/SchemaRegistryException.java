// Placeholder for the registry host's SchemaRegistryException (the lead writes the real stand-in).
package io.confluent.kafka.schemaregistry.exceptions;

public class SchemaRegistryException extends Exception {

  public SchemaRegistryException(String message) {
    super(message);
  }

  public SchemaRegistryException(String message, Throwable cause) {
    super(message, cause);
  }
}
