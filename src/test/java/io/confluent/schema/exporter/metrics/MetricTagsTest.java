/*
 * Checks the tag-name constants of MetricTags and its static helpers that build tag maps for
 * pools, rejections and exporter gauges. Each test calls one builder and reads the result by
 * literal keys such as "tenant", "pool_type", "reason", "service" and "internal_state", so
 * renaming a tag string breaks these tests as well as the dashboards that read it. The recurring
 * rule is that optional dimensions (service, internal_state) must be left out of the map when the
 * argument is null or whitespace-only, not added with an empty value. The tests share no state and
 * can run in any order.
 */
package io.confluent.schema.exporter.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

/**
 * Unit tests for the tenant tag constants and related functionality.
 */
public class MetricTagsTest {

  /**
   * The other tests look up "tenant" as a literal, so this constant and those lookups must stay in
   * step.
   */
  @Test
  public void testTenantTagName() {
    // Verify the tenant tag name constant
    assertEquals("Tag name should be 'tenant'", "tenant", MetricTags.TENANT_TAG.tagName);
  }

  @Test
  public void testEnumConstruction() {
    // Test that enum values are correctly constructed
    MetricTags tag = MetricTags.TENANT_TAG;
    assertEquals("Enum value should match", MetricTags.TENANT_TAG, tag);
    // The tag name is read from the public tagName field rather than through a getter.
    assertEquals("Tag name should be set correctly", "tenant", tag.tagName);
  }

  @Test
  public void testTagswithTenant() {
    // The single-argument helper is expected to key the tenant under "tenant".
    Map<String, String> tagsMap = MetricTags.tagsWithTenant("tenant1");
    assertEquals("tenant1", tagsMap.get("tenant"));
  }

  @Test
  public void testTagsForPool_noServiceTag() {
    // The one-argument overload must produce no service key at all, not one mapped to null.
    Map<String, String> tagsMap = MetricTags.tagsForPool("running");
    assertEquals("running", tagsMap.get("pool_type"));
    assertFalse("service tag should be absent", tagsMap.containsKey("service"));
  }

  @Test
  public void testTagsForPoolWithServiceTag() {
    // The two-argument overload takes the pool type first and the service second.
    Map<String, String> tagsMap = MetricTags.tagsForPool("running", "kafka");
    assertEquals("running", tagsMap.get("pool_type"));
    assertEquals("kafka", tagsMap.get("service"));
  }

  @Test
  public void testTagsForPoolWithNullServiceTagOmitsDimension() {
    // A null service must be dropped, which requires a check before the value goes into the map.
    Map<String, String> tagsMap = MetricTags.tagsForPool("running", null);
    assertFalse("null serviceTag must not add a service dimension",
                tagsMap.containsKey("service"));
  }

  @Test
  public void testTagsForPoolWithBlankServiceTagOmitsDimension() {
    // The value is three spaces, so an isEmpty check alone would let it through; the helper has to
    // treat whitespace-only input as blank.
    Map<String, String> tagsMap = MetricTags.tagsForPool("running", "   ");
    assertFalse("blank serviceTag must not add a service dimension",
                tagsMap.containsKey("service"));
  }

  @Test
  public void testTagsForPoolWithTenant_withServiceTag() {
    // Argument order is tenant, pool type, then service; swapping positions would swap which key
    // each value lands under.
    Map<String, String> tagsMap = MetricTags.tagsForPoolWithTenant("tenant1", "running", "rp");
    assertEquals("tenant1", tagsMap.get("tenant"));
    assertEquals("running", tagsMap.get("pool_type"));
    assertEquals("rp", tagsMap.get("service"));
  }

  @Test
  public void testServiceEnumValue() {
    // SERVICE is the key the pool and rejection helpers use for the optional service dimension.
    assertEquals("service", MetricTags.SERVICE.tagName);
  }

  @Test
  public void testTagsForRejection_noServiceTag() {
    // The rejection helper takes pool type then reason, and without a third argument it adds no
    // service key.
    Map<String, String> tagsMap = MetricTags.tagsForRejection("running", "shutdown");
    assertEquals("running", tagsMap.get("pool_type"));
    assertEquals("shutdown", tagsMap.get("reason"));
    assertFalse("service tag should be absent", tagsMap.containsKey("service"));
  }

  @Test
  public void testTagsForRejection_withServiceTag() {
    // The three-argument overload adds the service after the pool type and reason.
    Map<String, String> tagsMap = MetricTags.tagsForRejection("running", "shutdown", "kafka");
    assertEquals("running", tagsMap.get("pool_type"));
    assertEquals("shutdown", tagsMap.get("reason"));
    assertEquals("kafka", tagsMap.get("service"));
  }

  @Test
  public void testTagsForRejection_nullOrBlankServiceTagOmitsDimension() {
    // Null and blank are checked in one test; a failure on the null case hides the blank result.
    Map<String, String> nullTagged =
        MetricTags.tagsForRejection("running", "shutdown", null);
    assertFalse("null serviceTag must not add a service dimension",
                nullTagged.containsKey("service"));

    Map<String, String> blankTagged =
        MetricTags.tagsForRejection("running", "shutdown", "   ");
    assertFalse("blank serviceTag must not add a service dimension",
                blankTagged.containsKey("service"));
  }

  @Test
  public void testInternalStateEnumValue() {
    // INTERNAL_STATE's name must match the "internal_state" key read in the gauge tests below.
    assertEquals("internal_state", MetricTags.INTERNAL_STATE.tagName);
  }

  @Test
  public void testTagsForExporterGauge_noInternalState() {
    // The two boolean arguments are passed as false and their effect is not asserted here; only
    // tenant, exporter name and state keys are checked.
    Map<String, String> tags = MetricTags.tagsForExporterGauge(
        "tenant1", "exporter1", "STARTING", false, false);
    assertEquals("tenant1", tags.get("tenant"));
    assertEquals("exporter1", tags.get("exporter_name"));
    assertEquals("STARTING", tags.get("exporter_state"));
    assertFalse("internal_state tag should be absent", tags.containsKey("internal_state"));
  }

  @Test
  public void testTagsForExporterGaugeWithInternalState() {
    // The six-argument overload adds the internal state after the booleans and leaves
    // exporter_state as passed.
    Map<String, String> tags = MetricTags.tagsForExporterGauge(
        "tenant1", "exporter1", "STARTING", false, false, "catching_up");
    assertEquals("STARTING", tags.get("exporter_state"));
    assertEquals("catching_up", tags.get("internal_state"));
  }

  @Test
  public void testTagsForExporterGaugeWithNullInternalStateOmitsDimension() {
    // A null internal state must leave the dimension out, the same rule as for the service tag.
    Map<String, String> tags = MetricTags.tagsForExporterGauge(
        "tenant1", "exporter1", "STARTING", false, false, null);
    assertFalse("null internalState must not add an internal_state dimension",
                tags.containsKey("internal_state"));
  }

  @Test
  public void testTagsForExporterGaugeWithBlankInternalStateOmitsDimension() {
    // Three spaces again, so the internal-state check has to treat whitespace-only as blank.
    Map<String, String> tags = MetricTags.tagsForExporterGauge(
        "tenant1", "exporter1", "STARTING", false, false, "   ");
    assertFalse("blank internalState must not add an internal_state dimension",
                tags.containsKey("internal_state"));
  }

}
