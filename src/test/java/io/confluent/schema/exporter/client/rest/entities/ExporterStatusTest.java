package io.confluent.schema.exporter.client.rest.entities;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Assert;
import org.junit.Test;

public class ExporterStatusTest {

  /**
   * The mapper has default settings, so ExporterStatus must round-trip through Jackson without
   * extra configuration.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * The four long fields get distinct values (100, 200, 300, 400). testEqualsFieldByFieldChanges
   * reverts to these literals, so any change here must be mirrored there.
   */
  private ExporterStatus createSampleStatus() {
    return new ExporterStatus(
        "testStatus",
        ExporterStatus.State.RUNNING,
        100L,
        200L,
        300L,
        400L,
        "trace message",
        false,
        0L
    );
  }

  /**
   * Test JSON serialization and deserialization round-trip.
   */
  @Test
  public void testJsonSerdes() throws Exception {
    ExporterStatus status = createSampleStatus();
    String json = objectMapper.writeValueAsString(status);
    ExporterStatus fromJson = objectMapper.readValue(json, ExporterStatus.class);
    Assert.assertEquals(
        "Round trip JSON conversion should result in equal objects.",
        status,
        fromJson
    );
  }

  /**
   * Test that equals and hashcode work correctly for two instances with the same state.
   */
  @Test
  public void testEqualityAndHashcode() {
    ExporterStatus status1 = createSampleStatus();
    ExporterStatus status2 = createSampleStatus();
    Assert.assertEquals(
        "Objects with same state should be equal.",
        status1,
        status2
    );
    Assert.assertEquals(
        "Equal objects must have the same hashCode.",
        status1.hashCode(),
        status2.hashCode()
    );
  }

  /**
   * Test that equals returns true when comparing the same reference.
   */
  @Test
  public void testEqualsSameReference() {
    ExporterStatus status = createSampleStatus();
    Assert.assertTrue(
        "An object should equal itself.",
        status.equals(status)
    );
  }

  /**
   * Test that equals returns false when comparing with null.
   */
  @Test
  public void testEqualsWithNull() {
    ExporterStatus status = createSampleStatus();
    Assert.assertFalse(
        "An object should not equal null.",
        status.equals(null)
    );
  }

  /**
   * Test that equals returns false when comparing with an instance of a different class.
   */
  @Test
  public void testEqualsWithDifferentClass() {
    ExporterStatus status = createSampleStatus();
    Assert.assertFalse(
        "An object should not equal an instance of a different class.",
        status.equals("string")
    );
  }

  /**
   * Test that equals returns false when comparing with a subclass instance, even if state is the same.
   */
  @Test
  public void testEqualsWithSubclass() {
    ExporterStatus status = createSampleStatus();

    // Local subclass that only forwards to the super constructor and adds no fields or overrides.
    class SubclassExporterStatus extends ExporterStatus {
      public SubclassExporterStatus(
          String name,
          State state,
          long offset,
          long timestamp,
          long deksOffset,
          long deksTimestamp,
          String trace,
          boolean retriable,
          long objectsExported) {
        super(name, state, offset, timestamp, deksOffset,
            deksTimestamp, trace, retriable, objectsExported);
      }
    }

    // Same arguments as createSampleStatus, so only the class check can make the two unequal.
    ExporterStatus subclassInstance = new SubclassExporterStatus(
        "testStatus",
        ExporterStatus.State.RUNNING,
        100L,
        200L,
        300L,
        400L,
        "trace message",
        false,
        0L
    );
    Assert.assertFalse(
        "An object should not equal an instance of a subclass.",
        status.equals(subclassInstance)
    );
  }

  /**
   * Test field-by-field differences so that each attribute used in equals and hashCode
   * is verified. After changing one field and verifying inequality, the field is reverted.
   */
  @Test
  public void testEqualsFieldByFieldChanges() {
    ExporterStatus status1 = createSampleStatus();
    ExporterStatus status2 = createSampleStatus();

    // Change name: different value and then revert.
    status2.setName("differentStatus");
    Assert.assertNotEquals(
        "Different name should result in not equal.",
        status1,
        status2
    );
    // Reverts use literals matching createSampleStatus rather than values read from status1.
    status2.setName("testStatus");

    // Change state.
    status2.setState(ExporterStatus.State.PAUSED);
    Assert.assertNotEquals(
        "Different state should result in not equal.",
        status1,
        status2
    );
    status2.setState(ExporterStatus.State.RUNNING);

    // Change offset.
    status2.setOffset(999L);
    Assert.assertNotEquals(
        "Different offset should result in not equal.",
        status1,
        status2
    );
    status2.setOffset(100L);

    // Change timestamp.
    status2.setTimestamp(888L);
    Assert.assertNotEquals(
        "Different timestamp should result in not equal.",
        status1,
        status2
    );
    status2.setTimestamp(200L);

    // Change deksOffset.
    status2.setDeksOffset(777L);
    Assert.assertNotEquals(
        "Different deksOffset should result in not equal.",
        status1,
        status2
    );
    status2.setDeksOffset(300L);

    // Change deksTimestamp.
    status2.setDeksTimestamp(666L);
    Assert.assertNotEquals(
        "Different deksTimestamp should result in not equal.",
        status1,
        status2
    );
    status2.setDeksTimestamp(400L);

    // Change trace.
    status2.setTrace("different trace");
    Assert.assertNotEquals(
        "Different trace should result in not equal.",
        status1,
        status2
    );
    status2.setTrace("trace message");

    // Change objectsExported.
    status2.setObjectsExported(999L);
    Assert.assertNotEquals(
        "Different count should result in not equal.",
        status1,
        status2
    );
    // 0 is the sample's objectsExported value; after this revert every changed field is back to
    // its original value.
    status2.setObjectsExported(0L);

    // Since all field changes have been reverted, the objects should now be equal.
    Assert.assertEquals(
        "After reverting changes, objects should be equal.",
        status1,
        status2
    );
  }
}
