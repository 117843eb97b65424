/*
 * Binds the shared JSON serde to SchemaImporter, so importer records in the store are read and
 * written as JSON.
 */
package io.confluent.schema.importer.storage.serialization;

import io.confluent.schema.exporter.storage.JsonSerde;
import io.confluent.schema.importer.storage.SchemaImporter;

public class SchemaImporterSerde extends JsonSerde<SchemaImporter> {

  public SchemaImporterSerde() {
    super(SchemaImporter.class);
  }
}
