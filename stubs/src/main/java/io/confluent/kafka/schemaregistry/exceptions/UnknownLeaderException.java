// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.exceptions;

public class UnknownLeaderException extends SchemaRegistryException {

  public UnknownLeaderException(String message) {
    super(message);
  }
}
