package io.confluent.schema.exporter.client.rest.entities;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class ExporterInfoTest {

  /**
   * Every call returns a fresh instance with CUSTOM context type and non-null strings, so a test
   * can mutate one copy without affecting another.
   */
  private ExporterInfo createTemplateExporterInfo() {
    List<String> defaultSubjects = Arrays.asList("subject1", "subject2");
    // Left empty, so the round trip also covers an empty config map.
    Map<String, String> defaultConfig = new HashMap<>();
    // The base exporter instance uses a default name.
    return new ExporterInfo(
        "defaultExporter",
        defaultSubjects,
        ExporterInfo.ContextType.CUSTOM,
        "defaultContext",
        "defaultKek",
        "defaultSubject",
        defaultConfig
    );
  }

  /**
   * Test JSON serialization and deserialization round-trip functionality.
   */
  @Test
  public void testJsonSerdes() throws IOException {
    ExporterInfo info = createTemplateExporterInfo();

    // A plain ObjectMapper with no extra configuration is used, so ExporterInfo must be readable
    // by Jackson with default settings.
    ObjectMapper mapper = new ObjectMapper();
    String json = mapper.writeValueAsString(info);
    ExporterInfo fromJsonInfo = mapper.readValue(json, ExporterInfo.class);
    Assert.assertEquals(
        "Round trip JSON conversion should result in equal objects.",
        info,
        fromJsonInfo
    );
  }

  /**
   * Test that equals and hashcode work correctly for two instances with the same state.
   */
  @Test
  public void testEqualityAndHashcode() {
    ExporterInfo info1 = createTemplateExporterInfo();
    ExporterInfo info2 = createTemplateExporterInfo();
    Assert.assertEquals(
        "Objects with same state should be equal.",
        info1,
        info2
    );
    Assert.assertEquals(
        "Equal objects must have the same hashCode.",
        info1.hashCode(),
        info2.hashCode()
    );
  }

  /**
   * Test that equals returns true when comparing the same reference.
   */
  @Test
  public void testEqualsSameReference() {
    ExporterInfo info = createTemplateExporterInfo();
    Assert.assertTrue(
        "An object should equal itself.",
        info.equals(info)
    );
  }

  /**
   * Test that equals returns false when comparing with null.
   */
  @Test
  public void testEqualsWithNull() {
    ExporterInfo info = createTemplateExporterInfo();
    Assert.assertFalse(
        "An object should not equal null.",
        info.equals(null)
    );
  }

  /**
   * Test that equals returns false when comparing with an instance of a different class.
   */
  @Test
  public void testEqualsWithDifferentClass() {
    ExporterInfo info = createTemplateExporterInfo();
    Assert.assertFalse(
        "An object should not equal an instance of a different class.",
        info.equals("string")
    );
  }

  /**
   * Test that equals returns false when comparing with a subclass instance, even if state is the same.
   * This works because the implementation uses a strict getClass() check.
   */
  @Test
  public void testEqualsWithSubclass() {
    List<String> subjects = Arrays.asList("subject1", "subject2");
    Map<String, String> config = new HashMap<>();
    ExporterInfo info = createTemplateExporterInfo();

    // Local subclass that only forwards to the super constructor and adds no fields or overrides.
    class SubExporterInfo extends ExporterInfo {
      public SubExporterInfo(
          String name,
          List<String> subjects,
          ContextType contextType,
          String context,
          String kekRenameFormat,
          String subjectRenameFormat,
          Map<String, String> config) {
        super(name, subjects, contextType, context, kekRenameFormat, subjectRenameFormat, config);
      }
    }

    ExporterInfo subInfo = new SubExporterInfo(
        "defaultExporter",
        subjects,
        ExporterInfo.ContextType.CUSTOM,
        "defaultContext",
        "defaultKek",
        "defaultSubject",
        config
    );
    Assert.assertFalse(
        "An object should not equal an instance of a subclass.",
        info.equals(subInfo)
    );
  }

  /**
   * Test field-by-field differences so that each attribute used in equals and hashCode
   * is verified. After changing one field and verifying inequality, the field is reverted,
   * ensuring that the base state is preserved.
   */
  @Test
  public void testEqualsFieldByFieldChanges() {
    ExporterInfo info1 = createTemplateExporterInfo();
    ExporterInfo info2 = createTemplateExporterInfo();
    Assert.assertEquals(
        "Objects with identical state should be equal.",
        info1,
        info2
    );

    // Different name
    info2.setName("differentName");
    Assert.assertNotEquals(
        "Different name should result in not equal.",
        info1,
        info2
    );
    // Each field is restored from info1 before the next change, so every assertNotEquals isolates
    // exactly one field.
    info2.setName(info1.getName());

    // Different subjects
    info2.setSubjects(Arrays.asList("differentSubject"));
    Assert.assertNotEquals(
        "Different subjects should result in not equal.",
        info1,
        info2
    );
    info2.setSubjects(info1.getSubjects());

    // Different context
    info2.setContext("differentContext");
    Assert.assertNotEquals(
        "Different context should result in not equal.",
        info1,
        info2
    );
    info2.setContext(info1.getContext());

    // Different contextType (null vs. CUSTOM)
    info2.setContextType(null);
    Assert.assertNotEquals(
        "Different contextType (null vs CUSTOM) should result in not equal.",
        info1,
        info2
    );
    info2.setContextType(info1.getContextType());

    // Different kekRenameFormat
    info2.setKekRenameFormat("differentKekFormat");
    Assert.assertNotEquals(
        "Different kekRenameFormat should result in not equal.",
        info1,
        info2
    );
    info2.setKekRenameFormat(info1.getKekRenameFormat());

    // Different subjectRenameFormat
    info2.setSubjectRenameFormat("differentSubjectFormat");
    Assert.assertNotEquals(
        "Different subjectRenameFormat should result in not equal.",
        info1,
        info2
    );
    info2.setSubjectRenameFormat(info1.getSubjectRenameFormat());

    // Different config
    Map<String, String> newConfig = new HashMap<>();
    newConfig.put("key", "differentValue");
    // The template config is empty, so this map differs in both size (one entry against none) and
    // content.
    info2.setConfig(newConfig);
    Assert.assertNotEquals(
        "Different config should result in not equal.",
        info1,
        info2
    );
    // The final assertEquals confirms that every revert brought back the original value.
    info2.setConfig(info1.getConfig());

    // After reverting all changes, objects should be equal.
    Assert.assertEquals(
        "After reverting changes, objects should be equal.",
        info1,
        info2
    );
  }

  /**
   * Test that toString() returns a non-null string.
   */
  @Test
  public void testToStringNotNull() {
    // Only non-null is asserted; the format of the string is not checked.
    ExporterInfo info = createTemplateExporterInfo();
    Assert.assertNotNull(
        "toString() should not return null.",
        info.toString()
    );
  }
}
