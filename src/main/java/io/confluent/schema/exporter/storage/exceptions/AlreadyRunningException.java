/*
 * Checked error with a fixed message; SchemaExporterResource maps it to
 * ExporterErrors.alreadyRunningException.
 */
package io.confluent.schema.exporter.storage.exceptions;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;

public class AlreadyRunningException extends SchemaRegistryException {

  public AlreadyRunningException() {
    super("Exporter is already running");
  }
}
