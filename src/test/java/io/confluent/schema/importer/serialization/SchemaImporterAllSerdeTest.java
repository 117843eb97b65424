/*
 * Round-trips each of the three stored importer types through its serde and expects the result to
 * equal the input. The same topic string goes to the serializer and the deserializer. Each test
 * therefore depends on the `equals` of the type under test, and passes only if every field
 * survives the byte form.
 */
package io.confluent.schema.importer.serialization;

import io.confluent.schema.importer.storage.SchemaImporter;
import io.confluent.schema.importer.storage.SchemaImporterInfo;
import io.confluent.schema.importer.storage.SchemaImporterStatus;
import io.confluent.schema.importer.storage.serialization.SchemaImporterInfoSerde;
import io.confluent.schema.importer.storage.serialization.SchemaImporterSerde;
import io.confluent.schema.importer.storage.serialization.SchemaImporterStatusSerde;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SchemaImporterAllSerdeTest {
  private SchemaImporterInfoSerde schemaImporterInfoSerde;
  private SchemaImporterSerde schemaImporterSerde;
  private SchemaImporterStatusSerde schemaImporterStatusSerde;

  @Before
  public void setUp() {
    schemaImporterInfoSerde = new SchemaImporterInfoSerde();
    schemaImporterSerde = new SchemaImporterSerde();
    schemaImporterStatusSerde = new SchemaImporterStatusSerde();
  }

  @Test
  public void testSchemaImporterInfoSerde() {
    // Null subjects and a null config must survive the round trip and still compare equal.
    SchemaImporterInfo schemaImporterInfo = new SchemaImporterInfo("name", null, "context", null);
    byte[] serialized = schemaImporterInfoSerde.serializer().serialize("topic", schemaImporterInfo);
    SchemaImporterInfo deserialized = schemaImporterInfoSerde.deserializer().deserialize("topic", serialized);
    assertEquals(schemaImporterInfo, deserialized);
  }

  @Test
  public void testSchemaImporterSerde() {
    // The tenant and the name both have to come back for the equality check to hold.
    SchemaImporter schemaImporter = new SchemaImporter("tenant", "name");
    byte[] serialized = schemaImporterSerde.serializer().serialize("topic", schemaImporter);
    SchemaImporter deserialized = schemaImporterSerde.deserializer().deserialize("topic", serialized);
    assertEquals(schemaImporter, deserialized);
  }

  @Test
  public void testSchemaImporterStatusSerde() {
    // A non-zero number and a non-null text field are used so that both must be carried through,
    // not just default values.
    SchemaImporterStatus schemaImporterStatus = new SchemaImporterStatus("name", SchemaImporterStatus.State.RUNNING, 123456789, "trace", false);
    byte[] serialized = schemaImporterStatusSerde.serializer().serialize("topic", schemaImporterStatus);
    SchemaImporterStatus deserialized = schemaImporterStatusSerde.deserializer().deserialize("topic", serialized);
    assertEquals(schemaImporterStatus, deserialized);
  }
}
