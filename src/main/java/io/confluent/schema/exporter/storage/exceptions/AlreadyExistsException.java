/*
 * Maps to ExporterErrors.alreadyExistsException in SchemaExporterResource, using the name the
 * route already holds.
 */
package io.confluent.schema.exporter.storage.exceptions;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;

/** The message is the exporter name. */
public class AlreadyExistsException extends SchemaRegistryException {

  public AlreadyExistsException(String name) {
    super(name);
  }
}
