// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.exceptions;

public class SchemaRegistryStoreException extends SchemaRegistryException {

  public SchemaRegistryStoreException(String message, Throwable cause) {
    super(message, cause);
  }
}
