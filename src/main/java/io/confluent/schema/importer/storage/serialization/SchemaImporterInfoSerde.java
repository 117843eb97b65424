/*
 * Binds the shared JSON serde to SchemaImporterInfo, so stored importer definitions are written
 * and read as JSON of that class.
 */
package io.confluent.schema.importer.storage.serialization;

import io.confluent.schema.exporter.storage.JsonSerde;
import io.confluent.schema.importer.storage.SchemaImporterInfo;

public class SchemaImporterInfoSerde extends JsonSerde<SchemaImporterInfo> {

  public SchemaImporterInfoSerde() {
    super(SchemaImporterInfo.class);
  }
}
