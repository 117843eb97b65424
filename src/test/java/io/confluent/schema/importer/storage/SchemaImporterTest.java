/*
 * Checks that SchemaImporter, the tenant-and-name key of the service's importer caches, exposes
 * both fields through getters and setters. It also checks that equals, hashCode and compareTo
 * agree: identical values are equal, share a hash and compare as 0, and changing the name breaks
 * all three.
 */
package io.confluent.schema.importer.storage;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class SchemaImporterTest {

  private SchemaImporter schemaImporter;

  @Before
  public void setUp() {
    // A fresh instance is built for each test, so setter calls in one test do not carry over into
    // another.
    schemaImporter = new SchemaImporter("tenant1", "name1");
  }

  @Test
  public void testGetTenant() {
    assertEquals("tenant1", schemaImporter.getTenant());
  }

  @Test
  public void testSetTenant() {
    schemaImporter.setTenant("tenant2");
    assertEquals("tenant2", schemaImporter.getTenant());
  }

  @Test
  public void testGetName() {
    assertEquals("name1", schemaImporter.getName());
  }

  @Test
  public void testSetName() {
    schemaImporter.setName("name2");
    assertEquals("name2", schemaImporter.getName());
  }

  @Test
  public void testEquals() {
    SchemaImporter schemaImporter2 = new SchemaImporter("tenant1", "name1");
    assertEquals(schemaImporter, schemaImporter2);

    schemaImporter2.setName("name2");
    assertNotEquals(schemaImporter, schemaImporter2);
  }

  @Test
  public void testHashCode() {
    SchemaImporter schemaImporter2 = new SchemaImporter("tenant1", "name1");
    assertEquals(schemaImporter.hashCode(), schemaImporter2.hashCode());

    schemaImporter2.setName("name2");
    assertNotEquals(schemaImporter.hashCode(), schemaImporter2.hashCode());
  }

  @Test
  public void testCompareTo() {
    SchemaImporter schemaImporter2 = new SchemaImporter("tenant1", "name1");
    assertEquals(0, schemaImporter.compareTo(schemaImporter2));

    schemaImporter2.setName("name2");
    // Only a non-zero result is asserted, so the test fixes no ordering direction between "name1"
    // and "name2".
    assertNotEquals(0, schemaImporter.compareTo(schemaImporter2));
  }
}
