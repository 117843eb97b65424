/*
 * Checks MetricUtils.tenantTagMap, which must turn one key and one value into a map with exactly
 * one entry. The cases cover a normal pair, a null key, a null value, empty strings, and a key and
 * value with hyphens, underscores and digits.
 */
package io.confluent.schema.importer.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.Test;

public class MetricUtilsTest {

  @Test
  public void testTenantTagMap() {
    Map<String, String> tags = MetricUtils.tenantTagMap("tenant", "test-tenant");

    assertNotNull(tags);
    assertEquals(1, tags.size());
    assertEquals("test-tenant", tags.get("tenant"));
  }

  @Test
  public void testTenantTagMapWithNullKey() {
    // The returned map must accept a null key; the size of 1 shows the entry was stored, not
    // skipped.
    Map<String, String> tags = MetricUtils.tenantTagMap(null, "test-tenant");

    assertNotNull(tags);
    assertEquals(1, tags.size());
    assertEquals("test-tenant", tags.get(null));
  }

  @Test
  public void testTenantTagMapWithNullValue() {
    // get returns null whether or not the key exists, so the size check is what proves the null
    // value was stored as an entry.
    Map<String, String> tags = MetricUtils.tenantTagMap("tenant", null);

    assertNotNull(tags);
    assertEquals(1, tags.size());
    assertEquals(null, tags.get("tenant"));
  }

  @Test
  public void testTenantTagMapWithEmptyStrings() {
    // Empty strings are neither filtered nor rejected; they become an ordinary entry.
    Map<String, String> tags = MetricUtils.tenantTagMap("", "");

    assertNotNull(tags);
    assertEquals(1, tags.size());
    assertEquals("", tags.get(""));
  }

  @Test
  public void testTenantTagMapWithSpecialCharacters() {
    String specialKey = "tenant-key_123";
    String specialValue = "tenant-value_456";

    Map<String, String> tags = MetricUtils.tenantTagMap(specialKey, specialValue);

    assertNotNull(tags);
    assertEquals(1, tags.size());
    assertEquals(specialValue, tags.get(specialKey));
  }
}
