/*
 * Tests the importer info bean's getters, setters, `equals` and `hashCode`. The tests start from
 * one fixture with a name, two subjects, a context and a two-entry config. Each setter test
 * replaces one field and reads it back. The equality tests build a second instance from the same
 * list and map, then change only the name.
 */
package io.confluent.schema.importer.storage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class SchemaImporterInfoTest {

  private SchemaImporterInfo schemaImporterInfo;
  private List<String> subjects;
  private Map<String, String> config;

  @Before
  public void setUp() {
    subjects = Arrays.asList("subject1", "subject2");
    config = new HashMap<>();
    config.put("key1", "value1");
    config.put("key2", "value2");
    // The same list and map objects are kept in fields, so the getter tests compare against them
    // by `equals`.
    schemaImporterInfo = new SchemaImporterInfo("name1", subjects, "context1", config);
  }

  @Test
  public void testGetName() {
    assertEquals("name1", schemaImporterInfo.getName());
  }

  @Test
  public void testSetName() {
    schemaImporterInfo.setName("name2");
    assertEquals("name2", schemaImporterInfo.getName());
  }

  @Test
  public void testGetSubjects() {
    assertEquals(subjects, schemaImporterInfo.getSubjects());
  }

  @Test
  public void testSetSubjects() {
    List<String> newSubjects = Arrays.asList("subject3", "subject4");
    schemaImporterInfo.setSubjects(newSubjects);
    assertEquals(newSubjects, schemaImporterInfo.getSubjects());
  }

  @Test
  public void testGetContext() {
    assertEquals("context1", schemaImporterInfo.getContext());
  }

  @Test
  public void testSetContext() {
    schemaImporterInfo.setContext("context2");
    assertEquals("context2", schemaImporterInfo.getContext());
  }

  @Test
  public void testGetConfig() {
    assertEquals(config, schemaImporterInfo.getConfig());
  }

  @Test
  public void testSetConfig() {
    Map<String, String> newConfig = new HashMap<>();
    newConfig.put("key3", "value3");
    schemaImporterInfo.setConfig(newConfig);
    assertEquals(newConfig, schemaImporterInfo.getConfig());
  }

  @Test
  public void testEquals() {
    // An instance built from identical arguments must be equal. Changing just the name must break
    // equality.
    SchemaImporterInfo schemaImporterInfo2 = new SchemaImporterInfo("name1", subjects, "context1", config);
    assertEquals(schemaImporterInfo, schemaImporterInfo2);
    schemaImporterInfo2.setName("name2");
    assertNotEquals(schemaImporterInfo, schemaImporterInfo2);
  }

  @Test
  public void testHashCode() {
    SchemaImporterInfo schemaImporterInfo2 = new SchemaImporterInfo("name1", subjects, "context1", config);
    // Equal instances must share a hash code. After the name changes, the hash codes are expected
    // to differ as well.
    assertEquals(schemaImporterInfo.hashCode(), schemaImporterInfo2.hashCode());
    schemaImporterInfo2.setName("name2");
    assertNotEquals(schemaImporterInfo.hashCode(), schemaImporterInfo2.hashCode());
  }
}
