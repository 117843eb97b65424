/*
 * Checks that SchemaImporterStatus stores and returns each constructor field through its getters
 * and setters. It also checks that equals and hashCode follow the name: two statuses built from
 * the same five values match, and renaming one breaks both equality and the hash match.
 */
package io.confluent.schema.importer.storage;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class SchemaImporterStatusTest {

  private SchemaImporterStatus schemaImporterStatus;

  @Before
  public void setUp() {
    // The arguments are name, state, timestamp, trace and the retriable flag. Every test starts
    // from this RUNNING status with timestamp 123456789.
    schemaImporterStatus = new SchemaImporterStatus("name1", SchemaImporterStatus.State.RUNNING, 123456789L, "trace1", false);
  }

  @Test
  public void testGetName() {
    assertEquals("name1", schemaImporterStatus.getName());
  }

  @Test
  public void testSetName() {
    schemaImporterStatus.setName("name2");
    assertEquals("name2", schemaImporterStatus.getName());
  }

  @Test
  public void testGetState() {
    assertEquals(SchemaImporterStatus.State.RUNNING, schemaImporterStatus.getState());
  }

  @Test
  public void testSetState() {
    schemaImporterStatus.setState(SchemaImporterStatus.State.PAUSED);
    assertEquals(SchemaImporterStatus.State.PAUSED, schemaImporterStatus.getState());
  }

  @Test
  public void testGetTimestamp() {
    assertEquals(123456789L, schemaImporterStatus.getTimestamp());
  }

  @Test
  public void testSetTimestamp() {
    schemaImporterStatus.setTimestamp(987654321L);
    assertEquals(987654321L, schemaImporterStatus.getTimestamp());
  }

  @Test
  public void testGetTrace() {
    assertEquals("trace1", schemaImporterStatus.getTrace());
  }

  @Test
  public void testSetTrace() {
    schemaImporterStatus.setTrace("trace2");
    assertEquals("trace2", schemaImporterStatus.getTrace());
  }

  @Test
  public void testEquals() {
    SchemaImporterStatus schemaImporterStatus2 = new SchemaImporterStatus("name1", SchemaImporterStatus.State.RUNNING, 123456789L, "trace1", false);
    assertEquals(schemaImporterStatus, schemaImporterStatus2);

    // After this call only the name differs, so equality must take the name into account.
    schemaImporterStatus2.setName("name2");
    assertNotEquals(schemaImporterStatus, schemaImporterStatus2);
  }

  @Test
  public void testHashCode() {
    SchemaImporterStatus schemaImporterStatus2 = new SchemaImporterStatus("name1", SchemaImporterStatus.State.RUNNING, 123456789L, "trace1", false);
    assertEquals(schemaImporterStatus.hashCode(), schemaImporterStatus2.hashCode());

    schemaImporterStatus2.setName("name2");
    // Requires the hash to change when only the name changes, which holds for these values but is
    // not part of the general hashCode contract.
    assertNotEquals(schemaImporterStatus.hashCode(), schemaImporterStatus2.hashCode());
  }
}
