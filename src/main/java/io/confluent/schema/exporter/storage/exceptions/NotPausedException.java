/*
 * Checked error with a fixed message; SchemaExporterResource maps it to
 * ExporterErrors.notPausedException.
 */
package io.confluent.schema.exporter.storage.exceptions;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;

public class NotPausedException extends SchemaRegistryException {

  public NotPausedException() {
    super("Exporter must be paused first");
  }
}
