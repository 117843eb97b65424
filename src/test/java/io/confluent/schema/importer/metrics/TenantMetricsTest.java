/*
 * Tests the per-tenant metrics holder against a fresh Kafka `Metrics` registry. The tests cover
 * its counters and gauges looked up by `MetricName`, the importer status map behind
 * `importerStatusGauges`, and the removal of one importer's metrics. Metric names come from
 * `MetricTags` and join a `MetricDescriptor`, the tenant and the importer name. That is why the
 * holder and the importer share `TEST_TENANT`. The tests read fields such as `tenant` and
 * `metricNameToCounterMap` directly, so those fields must stay visible to this package.
 */
package io.confluent.schema.importer.metrics;

import io.confluent.schema.importer.storage.SchemaImporter;
import io.confluent.schema.importer.storage.SchemaImporterStatus;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.junit.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(MockitoJUnitRunner.Silent.class)
public class TenantMetricsTest {
  /**
   * One tenant name is shared by the holder and the importer, so the metric names built in the
   * tests carry the same tenant tag that the holder was created with.
   */
  private static final String TEST_TENANT = "test-tenant";
  private Metrics metrics;
  private TenantMetrics tenantMetrics;
  private SchemaImporter importer;

  @Before
  public void setUp() {
    // A new registry per test keeps metric names registered in one test from already being present
    // in the next.
    metrics = new Metrics();
    tenantMetrics = new TenantMetrics(metrics, TEST_TENANT);
    // The importer's name supplies the importer tag in every metric name built below.
    importer = new SchemaImporter(TEST_TENANT, "test-importer");
  }

  @Test
  public void testConstructorInitialization() {
    assertEquals(TEST_TENANT, tenantMetrics.tenant);
    assertNotNull(tenantMetrics.importerErroredTotal);
    assertNotNull(tenantMetrics.importerStatusGauges);
  }

  @Test
  public void testTenantMetricsWithNullTenant() {
    // The local variable shadows the `metrics` field, so `this.metrics` is needed to pass the
    // shared registry. A null tenant is still expected to build both holders without throwing.
    TenantMetrics metrics = new TenantMetrics(this.metrics, null);
    assertNotNull(metrics.importerErroredTotal);
    assertNotNull(metrics.importerStatusGauges);
  }

  @Test
  public void testImporterStatusGaugesCreation() {
    // After a reset the status gauges should track no importers
    tenantMetrics.importerStatusGauges.reset();
    // The count is a long, so the expected value is `0L`.
    assertEquals(0L, tenantMetrics.importerStatusGauges.getImporterCount());
  }

  @Test
  public void testImporterStateTransitions() {
    // This test uses its own tenant and importer rather than the shared fixtures, while still
    // registering into the same registry.
    TenantMetrics metricsTester = new TenantMetrics(metrics, "tester_tenant");
    SchemaImporter importer = new SchemaImporter("tester_tenant", "test_importer");
    SchemaImporterStatus status = new SchemaImporterStatus(
        "test", SchemaImporterStatus.State.UNASSIGNED, 0, null, false);
    
    // Add an importer with UNASSIGNED state
    metricsTester.importerStatusGauges.addImporterStatus(importer, status);
    // The status map is keyed by the importer object, so lookups depend on `SchemaImporter`
    // equality.
    assertEquals(status, metricsTester.importerStatusGauges.getImporterStatusMap().get(importer));
    
    // Remove it
    metricsTester.importerStatusGauges.removeImporterStatus(importer, status);
    
    // Now try with RUNNING state
    SchemaImporterStatus runningStatus = new SchemaImporterStatus(
        "test", SchemaImporterStatus.State.RUNNING, 0, null, false);
    // The status is replaced by removing the previous one and then adding the new one. Each step
    // hands `removeImporterStatus` the status that was last added.
    metricsTester.importerStatusGauges.addImporterStatus(importer, runningStatus);
    assertEquals(runningStatus, 
        metricsTester.importerStatusGauges.getImporterStatusMap().get(importer));
    
    // Test PAUSED state
    SchemaImporterStatus pausedStatus = new SchemaImporterStatus(
        "test", SchemaImporterStatus.State.PAUSED, 0, null, false);
    
    // Remove and then add with new status
    metricsTester.importerStatusGauges.removeImporterStatus(importer, runningStatus);
    metricsTester.importerStatusGauges.addImporterStatus(importer, pausedStatus);
    // After remove then add, the map holds only the latest status for the importer.
    assertEquals(pausedStatus, metricsTester.importerStatusGauges.getImporterStatusMap().get(importer));
  }

  @Test
  public void testGetCounter() {
    MetricName metricName = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.ERRORED_IMPORTERS_COUNT, TEST_TENANT, importer.getName());
    // The counter is expected to be created on first lookup and to start at zero.
    Counter counter = tenantMetrics.getCounter(metricName);
    assertNotNull(counter);
    assertEquals(0L, counter.getValue());
    counter.increment(5);
    assertEquals(5L, counter.getValue());
  }

  @Test
  public void testGetGauge() {
    MetricName metricName = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.IMPORTER_TASKS_GAUGE, TEST_TENANT, importer.getName());
    // The trace runs 0, then set to 10, increment by 1 gives 11, decrement by 1 gives 10, and
    // reset gives 0.
    ImporterGauge gauge = tenantMetrics.getGauge(metricName);
    assertNotNull(gauge);
    assertEquals(0L, gauge.getValue());
    gauge.set(10L);
    assertEquals(10L, gauge.getValue());
    gauge.increment(1L);
    assertEquals(11L, gauge.getValue());
    gauge.decrement(1L);
    assertEquals(10L, gauge.getValue());
    gauge.reset();
    assertEquals(0L, gauge.getValue());
  }
  
  @Test
  public void testDeleteImporter() {
    // Create metrics for an importer
    MetricName counterMetric = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.ERRORED_IMPORTERS_COUNT, TEST_TENANT, importer.getName());
    MetricName gaugeMetric = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.IMPORTER_TASKS_GAUGE, TEST_TENANT, importer.getName());
    
    // Touching both metrics puts an entry for this importer into both maps, so the deletion has
    // something to remove.
    tenantMetrics.getCounter(counterMetric).increment(1);
    tenantMetrics.getGauge(gaugeMetric).set(1L);
    
    // Delete the importer metrics
    tenantMetrics.deleteImporter(importer);
    
    // Make sure the maps no longer contain references to the importer
    for (MetricName name : tenantMetrics.metricNameToCounterMap.keySet()) {
      // Names without the importer tag, such as tenant-wide metrics, are skipped. Only entries
      // tagged with this importer's name must be gone.
      String importerName = name.tags().get(MetricTags.NAME.tagName);
      if (importerName != null) {
        assertFalse(importer.getName().equals(importerName));
      }
    }
    
    for (MetricName name : tenantMetrics.metricNameToGaugeMap.keySet()) {
      String importerName = name.tags().get(MetricTags.NAME.tagName);
      if (importerName != null) {
        assertFalse(importer.getName().equals(importerName));
      }
    }
  }
  
  @Test
  public void testErrorCounterWithLabels() {
    // Test error metrics labelled with an operation and an error type
    String operation = "importKek";
    String errorType = "RestClientException";
    
    // The error metric name carries the operation and the error type as extra labels beyond the
    // tenant and the importer.
    MetricName errorMetric = MetricTags.buildErrorMetricName(
        TEST_TENANT, importer.getName(), operation, errorType);
    
    Counter errorCounter = tenantMetrics.getCounter(errorMetric);
    assertNotNull(errorCounter);
    assertEquals(0L, errorCounter.getValue());
    
    errorCounter.increment(2);
    // A fresh labelled counter starts at 0, so `increment(2)` gives 2.
    assertEquals(2L, errorCounter.getValue());
  }
}
