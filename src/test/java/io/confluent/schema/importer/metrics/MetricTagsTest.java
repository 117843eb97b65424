/*
 * Checks the static helpers of the MetricTags enum. tagsWithTenant and tagsWithTenantAndName must
 * build tag maps keyed by the constants' tagName values. buildMetricName and
 * buildMetricNameWithTenant must combine a MetricDescriptor with such tags into a Kafka
 * MetricName. The last test walks every constant to pin tagName against toString.
 */
package io.confluent.schema.importer.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.apache.kafka.common.MetricName;
import org.junit.Test;

public class MetricTagsTest {

  private static final String TEST_TENANT = "test-tenant";
  private static final String TEST_IMPORTER_NAME = "test-importer";

  @Test
  public void testTagsWithTenant() {
    Map<String, String> tags = MetricTags.tagsWithTenant(TEST_TENANT);

    assertNotNull(tags);
    // An exact size of 1 means the helper adds nothing besides the tenant.
    assertEquals(1, tags.size());
    assertEquals(TEST_TENANT, tags.get(MetricTags.TENANT_TAG.tagName));
  }

  @Test
  public void testTagsWithTenantAndName() {
    Map<String, String> tags = MetricTags.tagsWithTenantAndName(TEST_TENANT, TEST_IMPORTER_NAME);

    assertNotNull(tags);
    // The importer name goes under the NAME tag, next to the tenant tag, for exactly two entries.
    assertEquals(2, tags.size());
    assertEquals(TEST_TENANT, tags.get(MetricTags.TENANT_TAG.tagName));
    assertEquals(TEST_IMPORTER_NAME, tags.get(MetricTags.NAME.tagName));
  }

  @Test
  public void testBuildMetricName() {
    Map<String, String> tags = MetricTags.tagsWithTenant(TEST_TENANT);
    // The name, group and description must come from the descriptor unchanged, with the given map
    // attached as tags.
    MetricName metricName = MetricTags.buildMetricName(
        MetricDescriptor.ERRORED_IMPORTERS_COUNT,
        tags);

    assertNotNull(metricName);
    assertEquals(MetricDescriptor.ERRORED_IMPORTERS_COUNT.metricName, metricName.name());
    assertEquals(MetricDescriptor.ERRORED_IMPORTERS_COUNT.group, metricName.group());
    assertEquals(MetricDescriptor.ERRORED_IMPORTERS_COUNT.description, metricName.description());
    assertEquals(TEST_TENANT, metricName.tags().get(MetricTags.TENANT_TAG.tagName));
  }

  @Test
  public void testBuildMetricNameWithTenant() {
    // The third argument lands under the NAME tag; MetricsManagerTest passes an importer's
    // qualified name in this position.
    MetricName metricName = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.IMPORTER_TASKS_GAUGE,
        TEST_TENANT,
        TEST_IMPORTER_NAME);

    assertNotNull(metricName);
    assertEquals(MetricDescriptor.IMPORTER_TASKS_GAUGE.metricName, metricName.name());
    assertEquals(MetricDescriptor.IMPORTER_TASKS_GAUGE.group, metricName.group());
    assertEquals(MetricDescriptor.IMPORTER_TASKS_GAUGE.description, metricName.description());
    assertEquals(TEST_TENANT, metricName.tags().get(MetricTags.TENANT_TAG.tagName));
    assertEquals(TEST_IMPORTER_NAME, metricName.tags().get(MetricTags.NAME.tagName));
  }

  @Test
  public void testAllMetricTagsHaveTagName() {
    for (MetricTags tag : MetricTags.values()) {
      assertNotNull("Tag name should not be null for " + tag, tag.tagName);
      // toString must equal tagName, so a constant can stand where its tag key string is expected.
      assertEquals("toString should return tag name", tag.tagName, tag.toString());
    }
  }
}
