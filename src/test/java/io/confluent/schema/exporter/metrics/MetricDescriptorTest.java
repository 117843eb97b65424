package io.confluent.schema.exporter.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.apache.kafka.common.MetricName;
import org.junit.Test;

/**
 * Unit tests for the MetricDescriptor enum.
 * 
 * <p>These tests verify that metric descriptors are correctly constructed,
 * convert to MetricName properly, handle tags correctly, and remain consistent.
 */
public class MetricDescriptorTest {

  @Test
  public void testMetricDescriptorConstruction() {
    // Test that a metric descriptor is correctly constructed
    MetricDescriptor descriptor = MetricDescriptor.EXPORTER_TASKS_GAUGE;
    
    assertEquals("exporter_tasks", descriptor.metricName);
    assertEquals("exporter", descriptor.group);
    assertEquals("Exporter tasks by state", descriptor.description);
  }

  @Test
  public void testToMetricNameWithoutTenant() {
    // Test converting to MetricName without tenant
    MetricDescriptor descriptor = MetricDescriptor.EXPORTER_TASKS_GAUGE;
    // A null tenant must give a MetricName with no tags at all, not a tenant tag holding null.
    MetricName metricName = descriptor.toMetricName(null);
    
    assertNotNull(metricName);
    assertEquals("exporter_tasks", metricName.name());
    assertEquals("exporter", metricName.group());
    assertEquals("Exporter tasks by state", metricName.description());
    assertTrue(metricName.tags().isEmpty());
  }

  @Test
  public void testToMetricNameWithTenant() {
    // Test converting to MetricName with tenant
    MetricDescriptor descriptor = MetricDescriptor.EXPORTER_TASKS_GAUGE;
    String tenant = "test-tenant";
    MetricName metricName = descriptor.toMetricName(tenant);
    
    assertNotNull(metricName);
    assertEquals("exporter_tasks", metricName.name());
    assertEquals("exporter", metricName.group());
    assertEquals("Exporter tasks by state", metricName.description());
    
    Map<String, String> tags = metricName.tags();
    assertNotNull(tags);
    assertEquals(1, tags.size());
    // Exactly one tag, keyed by the tenant tag's name; any extra default tag added by toMetricName
    // would fail the size check above.
    assertEquals(tenant, tags.get(MetricTags.TENANT_TAG.tagName));
  }

  @Test
  public void testAllMetricDescriptorsHaveUniqueNames() {
    // Test that all metric descriptors have unique metric names
    MetricDescriptor[] descriptors = MetricDescriptor.values();
    // Each pair is compared once, since j starts at i + 1 so no descriptor is compared with
    // itself. Group is not considered, so names must be unique across groups too.
    for (int i = 0; i < descriptors.length; i++) {
      for (int j = i + 1; j < descriptors.length; j++) {
        assertTrue("Metric names should be unique: " + 
                  descriptors[i].metricName + " vs " + descriptors[j].metricName,
                  !descriptors[i].metricName.equals(descriptors[j].metricName));
      }
    }
  }

}
