/*
 * Checks CreateExporterResponse's JSON round trip and its equals/hashCode contract. A response
 * with only a name set is written with toJson, checked for a quoted "name" key, and read back with
 * fromJson into an equal object. Equality is then checked for null names, differing names,
 * matching names, self, null and a different type. Finally, fromJson on non-JSON text must throw
 * IOException.
 */
package io.confluent.schema.exporter.client.rest.entities;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class CreateExporterResponseTest {

  @Test
  public void testJsonSerdes() throws Exception {
    // Given
    CreateExporterResponse response = new CreateExporterResponse();
    response.setName("TestExporter");

    // When
    String json = response.toJson();

    // Then
    Assert.assertNotNull("JSON should not be null", json);
    // The escaped quotes make this look for the JSON key "name" rather than the bare word, which
    // would also match the value text.
    Assert.assertTrue("JSON should contain name field", json.contains("\"name\""));

    // And
    CreateExporterResponse responseFromJson = CreateExporterResponse.fromJson(json);
    Assert.assertEquals("Objects should be equal after JSON conversion", response, responseFromJson);
  }

  @Test
  public void testEqualsAndHashCode() {
    CreateExporterResponse response1 = new CreateExporterResponse();
    CreateExporterResponse response2 = new CreateExporterResponse();

    // Test equality with null names
    Assert.assertEquals("Objects with null names should be equal", response1, response2);
    Assert.assertEquals("Hash codes should be equal", response1.hashCode(), response2.hashCode());

    // Test with different names
    response1.setName("Exporter1");
    Assert.assertNotEquals("Objects should not be equal with different names", response1, response2);

    // Test with same names
    response2.setName("Exporter1");
    Assert.assertEquals("Objects should be equal with same names", response1, response2);
    Assert.assertEquals("Hash codes should be equal", response1.hashCode(), response2.hashCode());

    // Test edge cases
    Assert.assertEquals("Object should equal itself", response1, response1);
    // JUnit's assertNotEquals calls equals on its first argument, so this exercises
    // response1.equals(null) directly.
    Assert.assertNotEquals("Object should not equal null", response1, null);
    Assert.assertNotEquals("Object should not equal different type", response1, "someString");
  }

  /**
   * JUnit passes this test only if the method throws IOException or a subclass of it; returning
   * normally fails the test.
   */
  @Test(expected = IOException.class)
  public void testInvalidJson() throws IOException {
    // Given
    String invalidJson = "bad json";

    // When/Then
    CreateExporterResponse.fromJson(invalidJson);
  }
}
