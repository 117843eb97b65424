/*
 * Carries the name, but SchemaExporterResource reports the configured maximum exporter count
 * instead.
 */
package io.confluent.schema.exporter.storage.exceptions;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;

/** The message is the exporter name. */
public class TooManyExportersException extends SchemaRegistryException {

  public TooManyExportersException(String name) {
    super(name);
  }
}
