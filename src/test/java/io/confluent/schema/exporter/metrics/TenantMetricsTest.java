/*
 * Exercises TenantMetrics against a fresh Kafka Metrics registry built before each test. It checks
 * that construction sets the tenant and builds the errored-total and status-gauge members, and
 * that getCounter and getGauge hand back zero-valued metrics that can be changed. It also checks
 * that deleteExporter drops an exporter's counters and gauges from both the TenantMetrics cache
 * maps and the registry. Metric names come from the MetricTags helpers keyed by tenant and
 * exporter name, so the tests look up the same keys the class stores.
 */
package io.confluent.schema.exporter.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.confluent.schema.exporter.storage.SchemaExporter;
import io.confluent.schema.exporter.storage.SchemaExporterStatus;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * The silent Mockito runner does not fail on unused stubbing; this class declares no mocks, so it
 * adds nothing beyond running the JUnit lifecycle.
 */
@RunWith(MockitoJUnitRunner.Silent.class)
public class TenantMetricsTest {

  private static final String TEST_TENANT = "test-tenant";
  /**
   * Registry shared by tenantMetrics and the registry lookups in the deletion test; it is rebuilt
   * in setUp so registrations from one test cannot collide with another.
   */
  private Metrics metrics;
  private TenantMetrics tenantMetrics;
  /**
   * Its name becomes the exporter tag in the counter, gauge and deletion tests, which is how
   * deleteExporter finds the metrics to remove.
   */
  private SchemaExporter exporter;

  @Before
  public void setUp() {
    metrics = new Metrics();
    // Both TenantMetrics and the assertions use the same registry instance, so Metrics.metric can
    // see what TenantMetrics registered.
    tenantMetrics = new TenantMetrics(metrics, TEST_TENANT);
    exporter = new SchemaExporter(TEST_TENANT, "test-exporter");
  }

  @Test
  public void testConstructorInitialization() {
    // Fields are read directly rather than through accessors.
    assertEquals("test-tenant", tenantMetrics.tenant);
    assertNotNull(tenantMetrics.exporterErroredTotal);
    assertNotNull(tenantMetrics.exporterStatusGauges);
  }

  @Test
  public void testTenantMetricsWithNullTenant() {
    // Should not throw NPE with null tenant
    TenantMetrics metrics = new TenantMetrics(this.metrics, null);
    // The local variable shadows the metrics field, which is why the constructor call above passes
    // this.metrics; the test passes if construction returns and both members still exist.
    assertNotNull(metrics.exporterErroredTotal);
    assertNotNull(metrics.exporterStatusGauges);
  }

  /**
   * No assertion: the test passes as long as reset on the freshly built gauges object does not
   * throw.
   */
  @Test
  public void testExporterStatusGaugesCreation() {
    // Access gauges to ensure they're created
    tenantMetrics.exporterStatusGauges.reset();
  }

  @Test
  public void testExporterStateTransitions() {
    // A second TenantMetrics on the same registry under another tenant, so its metric names should
    // not clash with the one from setUp.
    TenantMetrics metricsTester = new TenantMetrics(metrics, "tester_tenant");
    SchemaExporter exporter = new SchemaExporter("test", "test");
    // Reports STARTING and then RUNNING for the same exporter; with no assertion, the test only
    // requires that both updates complete without throwing.
    metricsTester.exporterStatusGauges.addExporterStatus(exporter,
        new SchemaExporterStatus("test", SchemaExporterStatus.State.STARTING,
            0L, 0L, 0L, 0L, null, false, 0L));
    metricsTester.exporterStatusGauges.addExporterStatus(exporter,
        new SchemaExporterStatus("test", SchemaExporterStatus.State.RUNNING,
            0L, 0L, 0L, 0L, null, false, 0L));
  }

  @Test
  public void testGetCounter() {
    // The name carries the descriptor, the tenant and the exporter name, so it is unique per
    // exporter.
    MetricName metricName = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.ERRORED_EXPORTERS_COUNT, TEST_TENANT, exporter.getName());

    Counter counter = tenantMetrics.getCounter(metricName);

    assertNotNull(counter);
    // A counter obtained for a name not seen before starts at zero.
    assertEquals(0L, counter.getValue());

    // Test counter increment
    counter.increment(5);
    assertEquals(5L, counter.getValue());
  }

  @Test
  public void testGetGauge() {
    MetricName metricName = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.EXPORTER_TASKS_GAUGE, TEST_TENANT, exporter.getName());

    ExporterGauge gauge = tenantMetrics.getGauge(metricName);

    assertNotNull(gauge);
    // Worked sequence below: starts at 0, set to 10, plus 1 gives 11, minus 1 gives 10, and reset
    // returns it to 0.
    assertEquals(0L, gauge.getValue());

    // Test gauge operations
    gauge.set(10);
    assertEquals(10L, gauge.getValue());

    gauge.increment(1);
    assertEquals(11L, gauge.getValue());

    gauge.decrement(1);
    assertEquals(10L, gauge.getValue());

    gauge.reset();
    assertEquals(0L, gauge.getValue());
  }

  @Test
  public void testDeleteExporter() {
    // Create some metrics for the exporter
    MetricName counterMetric = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.ERRORED_EXPORTERS_COUNT, TEST_TENANT, exporter.getName());
    MetricName gaugeMetric = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.EXPORTER_TASKS_GAUGE, TEST_TENANT, exporter.getName());

    // getCounter and getGauge create the entries on first use, so these calls guarantee there is
    // something for deleteExporter to remove.
    tenantMetrics.getCounter(counterMetric).increment(1);
    tenantMetrics.getGauge(gaugeMetric).set(1);

    // Delete the exporter
    tenantMetrics.deleteExporter(exporter);

    // Verify metrics are removed by checking the metric maps
    for (MetricName name : tenantMetrics.metricNameToCounterMap.keySet()) {
      // Keys without a NAME tag are skipped; any remaining key tagged with this exporter's name
      // fails the test, and empty maps pass trivially.
      String exporterName = name.tags().get(MetricTags.NAME.tagName);
      if (exporterName != null) {
        assertFalse(exporter.getName().equals(exporterName));
      }
    }
    for (MetricName name : tenantMetrics.metricNameToGaugeMap.keySet()) {
      String exporterName = name.tags().get(MetricTags.NAME.tagName);
      if (exporterName != null) {
        assertFalse(exporter.getName().equals(exporterName));
      }
    }
  }

  @Test
  public void testErrorCounterWithLabels() {
    String operation = "exportKek";
    String errorType = "RestClientException";

    // Unlike the plain tenant name, the error name also carries the operation and error type
    // labels, yet it is served by the same getCounter cache.
    MetricName errorMetric = MetricTags.buildErrorMetricName(
        TEST_TENANT, exporter.getName(), operation, errorType);

    Counter errorCounter = tenantMetrics.getCounter(errorMetric);

    assertNotNull(errorCounter);
    assertEquals(0L, errorCounter.getValue());

    errorCounter.increment(2);
    assertEquals(2L, errorCounter.getValue());
  }

  @Test
  public void testDeleteExporterClearsMetrics() {
    // Create metrics for the exporter
    MetricName counterMetric = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.ERRORED_EXPORTERS_COUNT, TEST_TENANT, exporter.getName());
    MetricName gaugeMetric = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.EXPORTER_TASKS_GAUGE, TEST_TENANT, exporter.getName());

    Counter counter = tenantMetrics.getCounter(counterMetric);
    ExporterGauge gauge = tenantMetrics.getGauge(gaugeMetric);

    counter.increment(5);
    gauge.set(10);

    // Verify metrics exist before deletion
    assertTrue("Counter should exist in map",
        tenantMetrics.metricNameToCounterMap.containsKey(counterMetric));
    assertTrue("Gauge should exist in map",
        tenantMetrics.metricNameToGaugeMap.containsKey(gaugeMetric));
    // Metrics.metric returns null for an unregistered name, so a non-null result proves
    // TenantMetrics registered the metric with the Kafka registry, not just in its own maps.
    assertNotNull("Counter should exist in metrics registry", metrics.metric(counterMetric));
    assertNotNull("Gauge should exist in metrics registry", metrics.metric(gaugeMetric));

    tenantMetrics.deleteExporter(exporter);

    // After deletion, metrics should be removed from the cache maps
    assertFalse("Counter should be removed from map",
        tenantMetrics.metricNameToCounterMap.containsKey(counterMetric));
    assertFalse("Gauge should be removed from map",
        tenantMetrics.metricNameToGaugeMap.containsKey(gaugeMetric));

    // Metrics should also be removed from the registry
    assertNull("Counter should be removed from metrics registry", metrics.metric(counterMetric));
    // Checking the registry as well as the maps shows deletion unregisters the metrics rather than
    // only dropping the cached wrappers.
    assertNull("Gauge should be removed from metrics registry", metrics.metric(gaugeMetric));
  }
}
