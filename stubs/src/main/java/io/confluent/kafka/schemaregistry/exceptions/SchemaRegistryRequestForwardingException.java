// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.exceptions;

/** A request that the leader could not be asked to serve. */
public class SchemaRegistryRequestForwardingException extends SchemaRegistryException {

  public SchemaRegistryRequestForwardingException(String message, Throwable cause) {
    super(message, cause);
  }
}
