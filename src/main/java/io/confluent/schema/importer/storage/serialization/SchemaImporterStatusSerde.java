/*
 * Binds the shared JSON serde to SchemaImporterStatus; reading goes through that class's
 * JsonCreator constructor to rebuild each stored status.
 */
package io.confluent.schema.importer.storage.serialization;

import io.confluent.schema.exporter.storage.JsonSerde;
import io.confluent.schema.importer.storage.SchemaImporterStatus;

public class SchemaImporterStatusSerde extends JsonSerde<SchemaImporterStatus> {

  public SchemaImporterStatusSerde() {
    super(SchemaImporterStatus.class);
  }
}
