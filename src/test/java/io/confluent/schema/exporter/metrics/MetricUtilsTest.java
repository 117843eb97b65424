/*
 * Checks that MetricUtils.tenantTagMap returns a one-entry map from the given name to the given
 * value. The helper must pass its input through without validation: empty strings and even nulls
 * are kept as the key and value, unlike the blank-omitting builders in MetricTags.
 */
package io.confluent.schema.exporter.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

/**
 * Tests for MetricUtils.
 */
public class MetricUtilsTest {

  @Test
  public void testTenantTagMap() {
    String tagName = "testTag";
    String tagValue = "testValue";
    
    Map<String, String> result = MetricUtils.tenantTagMap(tagName, tagValue);
    
    assertNotNull("Tag map should not be null", result);
    assertEquals("Map should contain exactly one entry", 1, result.size());
    assertTrue("Map should contain the specified key", result.containsKey(tagName));
    assertEquals("Map should contain the specified value", tagValue, result.get(tagName));
  }

  @Test
  public void testTenantTagMapWithEmptyValues() {
    // Empty strings are kept as a real entry here, so the result has size 1, not 0.
    String tagName = "";
    String tagValue = "";
    
    Map<String, String> result = MetricUtils.tenantTagMap(tagName, tagValue);
    
    assertNotNull("Tag map should not be null with empty strings", result);
    assertEquals("Map should contain exactly one entry", 1, result.size());
    assertTrue("Map should contain empty key", result.containsKey(""));
    assertEquals("Map should contain empty value", "", result.get(""));
  }

  @Test
  public void testTenantTagMapWithNullValues() {
    // A null key must be accepted, so the map cannot come from Map.of, which throws
    // NullPointerException on null keys.
    String tagName = null;
    String tagValue = null;
    
    Map<String, String> result = MetricUtils.tenantTagMap(tagName, tagValue);
    
    assertNotNull("Tag map should not be null with null inputs", result);
    assertEquals("Map should contain exactly one entry", 1, result.size());
    // containsKey is what proves the entry exists, because get(null) below would also return null
    // for a missing key.
    assertTrue("Map should contain null key", result.containsKey(null));
    assertEquals("Map should contain null value", null, result.get(null));
  }
}
