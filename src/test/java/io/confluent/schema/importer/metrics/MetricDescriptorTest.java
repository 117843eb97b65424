/*
 * Checks the MetricDescriptor enum in three ways. Four constants must carry the expected name,
 * group, description and metric class. toMetricName must build a Kafka MetricName from a
 * descriptor, with or without a tenant and extra tags. Every constant together must keep unique,
 * non-blank fields. Each test reads the descriptor's public fields directly and compares them with
 * what the MetricName reports, so renaming or rewording a descriptor means updating the literal
 * strings here. The tests share no state beyond the TEST_TENANT constant.
 */
package io.confluent.schema.importer.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.MetricName;
import org.junit.Test;

public class MetricDescriptorTest {

  /**
   * Tenant value that the tag tests expect to find under the key MetricTags.TENANT_TAG.tagName.
   */
  private static final String TEST_TENANT = "test-tenant";

  @Test
  public void testErroredImportersCount() {
    MetricDescriptor descriptor = MetricDescriptor.ERRORED_IMPORTERS_COUNT;

    assertEquals("importers_errored_total", descriptor.metricName);
    assertEquals("importer", descriptor.group);
    assertEquals("Count of importers that errored while running", descriptor.description);
    // The type field is compared by exact class identity, so a subclass of Counter here would
    // fail.
    assertEquals(Counter.class, descriptor.type);
  }

  @Test
  public void testImporterTasksGauge() {
    MetricDescriptor descriptor = MetricDescriptor.IMPORTER_TASKS_GAUGE;

    assertEquals("importer_tasks", descriptor.metricName);
    assertEquals("importer", descriptor.group);
    assertEquals("Importer tasks by state", descriptor.description);
    // Unlike the three counter descriptors, the tasks descriptor must report ImporterGauge as its
    // type.
    assertEquals(ImporterGauge.class, descriptor.type);
  }

  @Test
  public void testImporterStartErrorCount() {
    MetricDescriptor descriptor = MetricDescriptor.IMPORTER_START_ERROR_COUNT;

    assertEquals("importer_service_start_failure_total", descriptor.metricName);
    assertEquals("importer", descriptor.group);
    assertEquals("Count of schema importer service failures", descriptor.description);
    assertEquals(Counter.class, descriptor.type);
  }

  @Test
  public void testSchemaTransferSuccessTotal() {
    MetricDescriptor descriptor = MetricDescriptor.SCHEMA_TRANSFER_SUCCESS_TOTAL;

    assertEquals("schema_transfer_success_total", descriptor.metricName);
    assertEquals("importer", descriptor.group);
    assertEquals("Total count of successfully transferred schemas", descriptor.description);
    assertEquals(Counter.class, descriptor.type);
  }

  @Test
  public void testToMetricNameWithoutTenant() {
    MetricDescriptor descriptor = MetricDescriptor.ERRORED_IMPORTERS_COUNT;
    // A null tenant is accepted and must give a MetricName with no tags at all, as the empty-tags
    // assertion below requires.
    MetricName metricName = descriptor.toMetricName(null);

    assertNotNull(metricName);
    assertEquals(descriptor.metricName, metricName.name());
    assertEquals(descriptor.group, metricName.group());
    assertEquals(descriptor.description, metricName.description());
    assertTrue(metricName.tags().isEmpty());
  }

  @Test
  public void testToMetricNameWithTenant() {
    MetricDescriptor descriptor = MetricDescriptor.ERRORED_IMPORTERS_COUNT;
    MetricName metricName = descriptor.toMetricName(TEST_TENANT);

    assertNotNull(metricName);
    assertEquals(descriptor.metricName, metricName.name());
    assertEquals(descriptor.group, metricName.group());
    assertEquals(descriptor.description, metricName.description());
    // Only the tenant key is checked here, not the size of the tag map.
    assertEquals(TEST_TENANT, metricName.tags().get(MetricTags.TENANT_TAG.tagName));
  }

  @Test
  public void testToMetricNameWithTenantAndTags() {
    MetricDescriptor descriptor = MetricDescriptor.IMPORTER_TASKS_GAUGE;
    // Custom tags are merged with the tenant tag, so the result must hold at least three entries:
    // the tenant, state and type.
    Map<String, String> customTags = new HashMap<>();
    customTags.put("state", "running");
    customTags.put("type", "importer");

    MetricName metricName = descriptor.toMetricName(TEST_TENANT, customTags);

    assertNotNull(metricName);
    assertEquals(descriptor.metricName, metricName.name());
    assertEquals(descriptor.group, metricName.group());
    assertEquals(descriptor.description, metricName.description());
    assertEquals(TEST_TENANT, metricName.tags().get(MetricTags.TENANT_TAG.tagName));
    assertEquals("running", metricName.tags().get("state"));
    assertEquals("importer", metricName.tags().get("type"));
  }

  @Test
  public void testToMetricNameWithNullTenantAndTags() {
    MetricDescriptor descriptor = MetricDescriptor.IMPORTER_TASKS_GAUGE;
    Map<String, String> customTags = new HashMap<>();
    customTags.put("state", "paused");

    // With a null tenant but custom tags, the custom tags must survive and no tenant value may be
    // added.
    MetricName metricName = descriptor.toMetricName(null, customTags);

    assertNotNull(metricName);
    assertEquals(descriptor.metricName, metricName.name());
    assertEquals(descriptor.group, metricName.group());
    assertEquals(descriptor.description, metricName.description());
    assertEquals("paused", metricName.tags().get("state"));
    // assertEquals with null passes whether the tenant key is absent or present with a null value.
    assertEquals(null, metricName.tags().get(MetricTags.TENANT_TAG.tagName));
  }

  @Test
  public void testAllMetricDescriptorsHaveUniqueNames() {
    MetricDescriptor[] descriptors = MetricDescriptor.values();
    // HashMap.put returns the previous value for a key, so a non-null result means two descriptors
    // share the same group-qualified name.
    Map<String, MetricDescriptor> nameToDescriptor = new HashMap<>();

    for (MetricDescriptor descriptor : descriptors) {
      // Uniqueness is keyed on group plus name, for example "importer.importers_errored_total".
      // The same metricName in two different groups would pass.
      String fullName = descriptor.group + "." + descriptor.metricName;
      MetricDescriptor existing = nameToDescriptor.put(fullName, descriptor);

      if (existing != null) {
        throw new AssertionError("Duplicate metric name: " + fullName +
            " for descriptors " + existing + " and " + descriptor);
      }
    }
  }

  @Test
  public void testAllMetricDescriptorsHaveNonEmptyFields() {
    // values() covers every constant, so a newly added descriptor is checked without editing this
    // test.
    for (MetricDescriptor descriptor : MetricDescriptor.values()) {
      assertNotNull("Metric name should not be null for " + descriptor, descriptor.metricName);
      assertNotNull("Group should not be null for " + descriptor, descriptor.group);
      assertNotNull("Description should not be null for " + descriptor, descriptor.description);
      // The type is only checked for null, since emptiness does not apply to a class.
      assertNotNull("Type should not be null for " + descriptor, descriptor.type);

      // trim makes a whitespace-only string count as empty, so a name of " " fails.
      assertTrue("Metric name should not be empty for " + descriptor,
          !descriptor.metricName.trim().isEmpty());
      assertTrue("Group should not be empty for " + descriptor,
          !descriptor.group.trim().isEmpty());
      assertTrue("Description should not be empty for " + descriptor,
          !descriptor.description.trim().isEmpty());
    }
  }
}
