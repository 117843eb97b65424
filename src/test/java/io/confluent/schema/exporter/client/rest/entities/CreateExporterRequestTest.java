package io.confluent.schema.exporter.client.rest.entities;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class CreateExporterRequestTest {

  /**
   * Every field is set to a non-default value, so the round trip covers each field and each
   * field-by-field change below is a real difference.
   */
  private static CreateExporterRequest createDefaultExporterRequest() {
    CreateExporterRequest req = new CreateExporterRequest();
    req.setName("defaultExporter");
    req.setSubjects(Arrays.asList("subject1", "subject2"));
    req.setContext("defaultContext");
    // CUSTOM is used so that setting contextType to null later is an actual change.
    req.setContextType(ExporterInfo.ContextType.CUSTOM);
    req.setKekRenameFormat("defaultKekRenameFormat");
    req.setSubjectRenameFormat("defaultSubjectRenameFormat");
    Map<String, String> config = new HashMap<>();
    config.put("defaultKey", "defaultValue");
    req.setConfig(config);
    return req;
  }

  /**
   * Test JSON serialization and deserialization round-trip.
   */

  @Test
  public void testJsonSerdes() throws IOException {
    CreateExporterRequest req = createDefaultExporterRequest();
    String json = req.toJson();
    // Use the static fromJson method to deserialize.
    CreateExporterRequest fromJsonReq = CreateExporterRequest.fromJson(json);
    // Relies on equals comparing all fields; a field lost in serialization makes this fail.
    Assert.assertEquals("Round trip JSON conversion should result in equal objects.", req, fromJsonReq);
  }

  /**
   * Test that toString() returns the same JSON output as toJson().
   */
  @Test
  public void testToStringReturnsJson() throws IOException {
    // Default instance with all fields unset; only that state is compared.
    CreateExporterRequest req = new CreateExporterRequest();
    String json = req.toJson();
    String toStringOutput = req.toString();
    Assert.assertEquals("toString() should return the same JSON as toJson().", json, toStringOutput);
  }

  /**
   * Test equality and hashcode of two default instances.
   */
  @Test
  public void testEqualityAndHashcode() {
    CreateExporterRequest req1 = new CreateExporterRequest();
    CreateExporterRequest req2 = new CreateExporterRequest();

    Assert.assertEquals("Objects with same state should be equal.", req1, req2);
    Assert.assertEquals("Equal objects must have the same hashCode.", req1.hashCode(), req2.hashCode());
  }

  /**
   * Test that toString() throws an IllegalStateException when toJson() fails.
   */
  @Test
  public void testToStringThrowsIllegalStateExceptionWhenToJsonFails() {
    // Use an anonymous subclass overriding toJson() to throw an IOException.
    CreateExporterRequest req = new CreateExporterRequest() {
      @Override
      public String toJson() throws IOException {
        // toString cannot throw a checked exception, so it must wrap this IOException in an
        // IllegalStateException that keeps it as the cause.
        throw new IOException("Forced failure");
      }
    };
    try {
      req.toString();
      Assert.fail("toString() should throw IllegalStateException when toJson fails.");
    } catch (IllegalStateException exception) {
      Assert.assertTrue("Cause should be IOException", exception.getCause() instanceof IOException);
    }
  }

  /**
   * Test equals with null: an object should not equal null.
   */
  @Test
  public void testEqualsWithNull() {
    CreateExporterRequest req = new CreateExporterRequest();
    req.setName("test");
    Assert.assertFalse("An object should not equal null.", req.equals(null));
  }

  /**
   * Test equals with a different class type: an object should not equal an instance of a different class.
   */
  @Test
  public void testEqualsWithDifferentClass() {
    CreateExporterRequest req = new CreateExporterRequest();
    req.setName("test");
    Assert.assertFalse("An object should not equal an instance of a different class.", req.equals("string"));
  }

  /**
   * Test equals with a subclass instance: since the implementation uses strict class check,
   * an instance of a subclass should not be considered equal, even with the same state.
   */
  @Test
  public void testEqualsWithSubclass() {
    CreateExporterRequest req = new CreateExporterRequest();
    req.setName("test");

    // Local subclass with no overrides and the same name, so only the class check can make the two
    // unequal.
    class SubclassExporterRequest extends CreateExporterRequest {}
    CreateExporterRequest subclassInstance = new SubclassExporterRequest();
    subclassInstance.setName("test");
    Assert.assertFalse("An object should not equal an instance of a subclass.", req.equals(subclassInstance));
  }

  /**
   * Test equals with field-by-field difference checks: modifying key fields should result in not equal,
   * and reverting the changes should restore equality.
   */
  @Test
  public void testEqualsFieldByFieldChanges() {
    CreateExporterRequest req1 = createDefaultExporterRequest();
    CreateExporterRequest req2 = createDefaultExporterRequest();
    Assert.assertEquals("Objects with identical state should be equal.", req1, req2);

    // Different name
    req2.setName("differentName");
    Assert.assertNotEquals("Different name should result in not equal.", req1, req2);
    // Each field is restored from req1 before the next change, so every assertNotEquals isolates
    // exactly one field.
    req2.setName(req1.getName());

    // Different subjects
    req2.setSubjects(Arrays.asList("differentSubject"));
    Assert.assertNotEquals("Different subjects should result in not equal.", req1, req2);
    req2.setSubjects(req1.getSubjects());

    // Different context
    req2.setContext("differentContext");
    Assert.assertNotEquals("Different context should result in not equal.", req1, req2);
    req2.setContext(req1.getContext());

    // Different contextType (null vs. CUSTOM)
    req2.setContextType(null);
    Assert.assertNotEquals("Different contextType (null vs CUSTOM) should result in not equal.", req1, req2);
    req2.setContextType(req1.getContextType());

    // Different kekRenameFormat
    req2.setKekRenameFormat("differentKekFormat");
    Assert.assertNotEquals("Different kekRenameFormat should result in not equal.", req1, req2);
    req2.setKekRenameFormat(req1.getKekRenameFormat());

    // Different subjectRenameFormat
    req2.setSubjectRenameFormat("differentSubjectFormat");
    Assert.assertNotEquals("Different subjectRenameFormat should result in not equal.", req1, req2);
    req2.setSubjectRenameFormat(req1.getSubjectRenameFormat());

    // Different config
    Map<String, String> newConfig = new HashMap<>();
    newConfig.put("key", "differentValue");
    req2.setConfig(newConfig);
    Assert.assertNotEquals("Different config should result in not equal.", req1, req2);
    // The final assertEquals confirms that every revert brought back the original value.
    req2.setConfig(req1.getConfig());

    // After reverting changes, objects should be equal.
    Assert.assertEquals("After reverting changes, objects should be equal.", req1, req2);
  }
}
