/*
 * Exercises MetricsManager against a real Kafka Metrics registry that it reaches through a mocked
 * SchemaRegistry and MetricsContainer. setUp stubs
 * schemaRegistry.getMetricsContainer().getMetrics() to return the real Metrics and gives the
 * registry an empty Properties before building the manager, whose constructor is expected to store
 * itself there under "metricsManager". Tests reach per-tenant counters and gauges through
 * getTenantMetrics, which must return the same instance for a tenant, so a value incremented
 * through one call is read back through a later call. tearDown closes the manager first, then the
 * Metrics.
 */
package io.confluent.schema.exporter.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.kafka.schemaregistry.metrics.MetricsContainer;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.schema.exporter.storage.SchemaExporter;
import io.confluent.schema.exporter.storage.SchemaExporterStatus;

import java.util.Properties;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for MetricsManager.
 */
public class MetricsManagerTest {

  /**
   * These fields are rebuilt before every test by setUp, so counters start at zero in each test.
   */
  private MetricsManager metricsManager;
  private SchemaRegistry schemaRegistry;
  private Metrics metrics;
  private MetricsContainer metricsContainer;
  private static final String TEST_TENANT = "test-tenant";
  private static final String EXPORTER_ID = "exporter1";

  /**
   * Built from TEST_TENANT and EXPORTER_ID; its name and qualified name feed the tags of the
   * metric names below.
   */
  private SchemaExporter exporter;

  @Before
  public void setUp() {
    schemaRegistry = mock(SchemaRegistry.class);
    // A real Metrics is needed so that registered metrics exist and counters keep values; a mocked
    // one would only return defaults.
    metrics = new Metrics(); // Create real metrics instead of mock
    metricsContainer = mock(MetricsContainer.class);
    
    // The manager finds Metrics only through this two-step chain, so both stubs must be in place
    // before the constructor runs.
    when(schemaRegistry.getMetricsContainer()).thenReturn(metricsContainer);
    when(metricsContainer.getMetrics()).thenReturn(metrics);
    
    // Create real Properties for the registry
    Properties props = new Properties();
    // The constructor writes itself into this Properties, so it must be a real, mutable object.
    when(schemaRegistry.properties()).thenReturn(props);
    
    // Create MetricsManager with mocked dependencies
    metricsManager = new MetricsManager(schemaRegistry);
    
    // Create exporter for testing
    exporter = new SchemaExporter(TEST_TENANT, EXPORTER_ID);
  }

  @After
  public void tearDown() {
    // The null guards cover a setUp that failed before these fields were assigned.
    if (metricsManager != null) {
      // The manager is closed while the Metrics it was built on is still open.
      metricsManager.close();
    }
    if (metrics != null) {
      metrics.close();
    }
  }

  @Test
  public void testGetTenantMetrics() {
    // Same value as TEST_TENANT.
    String tenant = "test-tenant";
    
    // Get tenant metrics (should create new instance)
    TenantMetrics tenantMetrics = metricsManager.getTenantMetrics(tenant);
    assertNotNull("Tenant metrics should not be null", tenantMetrics);
    
    // Get again (should return same instance)
    TenantMetrics tenantMetrics2 = metricsManager.getTenantMetrics(tenant);
    // Identity, not equality: a new TenantMetrics on each call would hand later tests fresh
    // counters, and every read-back assertion in this class would see 0.
    assertSame("Should return the same TenantMetrics instance", tenantMetrics, tenantMetrics2);
  }

  @Test
  public void testExporterServiceStartFailures() {
    // Test exporter service start failure counter
    metricsManager.exporterServiceStartFailures.increment(1L);
    // Starts from 0 because each test gets a new manager, so one increment of 1 gives 1.
    assertEquals("Failure counter should be 1", 1L, metricsManager.exporterServiceStartFailures.getValue());
    
    // Test multiple failures
    metricsManager.exporterServiceStartFailures.increment(1L);
    metricsManager.exporterServiceStartFailures.increment(1L);
    // Three increments of 1 in total give 1 + 1 + 1 = 3.
    assertEquals("Failure counter should be 3", 3L, metricsManager.exporterServiceStartFailures.getValue());
  }

  @Test
  public void testMetricsManagerStoredInRegistry() {
    // Create a new properties instance for this test
    Properties props = new Properties();
    // Re-stubbing sends the new manager to a fresh Properties, so the check below cannot be
    // satisfied by the manager built in setUp.
    when(schemaRegistry.properties()).thenReturn(props);
    
    // Create new MetricsManager to test storage
    MetricsManager newManager = new MetricsManager(schemaRegistry);
    
    // Verify it's stored in registry properties
    assertEquals("MetricsManager should be stored in registry properties", 
                 newManager, props.get("metricsManager"));
  }

  /**
   * The MetricName is built twice, so getCounter must return the same counter for equal names
   * (Kafka's MetricName compares name, group and tags) for the second lookup to read 1.
   */
  @Test
  public void testRecordSchemaTransferSuccess() {
    // Test that the counter can be incremented without error
    metricsManager.getTenantMetrics(TEST_TENANT).getCounter(MetricTags.buildMetricNameWithTenant(MetricDescriptor.SCHEMA_TRANSFER_SUCCESS_TOTAL, TEST_TENANT, exporter.getQualifiedName())).increment(1L);
    
    // Verify the counter is working by checking its value
    assertEquals(1L, metricsManager.getTenantMetrics(TEST_TENANT).getCounter(MetricTags.buildMetricNameWithTenant(MetricDescriptor.SCHEMA_TRANSFER_SUCCESS_TOTAL, TEST_TENANT, exporter.getQualifiedName())).getValue());
  }

  /**
   * exporterErroredTotal is a ready-made field on TenantMetrics, not a counter looked up by name.
   */
  @Test
  public void testRecordExporterError() {
    // Test that the counter can be incremented without error
    metricsManager.getTenantMetrics(TEST_TENANT).exporterErroredTotal.increment(1L);
    
    // Verify the counter is working by checking its value
    assertEquals(1L, metricsManager.getTenantMetrics(TEST_TENANT).exporterErroredTotal.getValue());
  }

  @Test
  public void testUpdateExporterStatus() {
    // The two statuses differ only in state, STARTING versus RUNNING; the error trace is null.
    SchemaExporterStatus oldStatus = new SchemaExporterStatus(
        "exporter1", SchemaExporterStatus.State.STARTING, 0L, 0L, 0L, 0L, null, false, 0L);
    SchemaExporterStatus newStatus = new SchemaExporterStatus(
        "exporter1", SchemaExporterStatus.State.RUNNING, 0L, 0L, 0L, 0L, null, false, 0L);
    
    // Test that the method can be called without error
    metricsManager.getTenantMetrics(TEST_TENANT).exporterStatusGauges.addExporterStatus(exporter, oldStatus);
    // Nothing is asserted; the test passes as long as recording a second status for the same
    // exporter does not throw.
    metricsManager.getTenantMetrics(TEST_TENANT).exporterStatusGauges.addExporterStatus(exporter, newStatus);
  }

  @Test
  public void testUpdateExporterStatusWithErrorState() {
    // PAUSED with a non-null error trace, followed by RUNNING with none, to cover leaving an error
    // state.
    SchemaExporterStatus errorStatus = new SchemaExporterStatus(
        "exporter1", SchemaExporterStatus.State.PAUSED, 0L, 0L, 0L, 0L, "error trace", false, 0L);
    SchemaExporterStatus runningStatus = new SchemaExporterStatus(
        "exporter1", SchemaExporterStatus.State.RUNNING, 0L, 0L, 0L, 0L, null, false, 0L);
    
    // Test error state transition
    metricsManager.getTenantMetrics(TEST_TENANT).exporterStatusGauges.addExporterStatus(exporter, errorStatus);
    metricsManager.getTenantMetrics(TEST_TENANT).exporterStatusGauges.addExporterStatus(exporter, runningStatus);
  }

  @Test
  public void testErrorCounter() {
    // Test error counter functionality
    String operation = "exportKek";
    String errorType = "RestClientException";
    
    // Build error metric name with tenant and entity support
    MetricName errorMetric = MetricTags.buildErrorMetricName(TEST_TENANT, exporter.getName(), operation, errorType);
    
    // Get error counter and increment
    Counter errorCounter = metricsManager.getTenantMetrics(TEST_TENANT).getCounter(errorMetric);
    // A counter fetched for the first time must exist and start at 0.
    assertNotNull(errorCounter);
    assertEquals(0L, errorCounter.getValue());
    
    // Record multiple errors
    errorCounter.increment(3L);
    // A single increment of 3 moves the counter straight from 0 to 3.
    assertEquals(3L, errorCounter.getValue());
  }

  @Test
  public void testOperationCounter() {
    // Test all entity types and operations
    // Test schema operations
    
    MetricName schemaExport = MetricTags.buildOperationMetricName(TEST_TENANT, exporter.getName(), "schema", "export");
    // Each (entity, operation) pair gets a different increment, 1 through 8, so counters that
    // wrongly shared a name would show a sum; for example, schema delete would read 1 + 2 = 3
    // instead of 2.
    metricsManager.getTenantMetrics(TEST_TENANT).getCounter(schemaExport).increment(1L);
    assertEquals(1L, metricsManager.getTenantMetrics(TEST_TENANT).getCounter(schemaExport).getValue());
    
    MetricName schemaDelete = MetricTags.buildOperationMetricName(TEST_TENANT, exporter.getName(), "schema", "delete");
    metricsManager.getTenantMetrics(TEST_TENANT).getCounter(schemaDelete).increment(2L);
    assertEquals(2L, metricsManager.getTenantMetrics(TEST_TENANT).getCounter(schemaDelete).getValue());
    
    // Test KEK operations
    MetricName kekExport = MetricTags.buildOperationMetricName(TEST_TENANT, exporter.getName(), "kek", "export");
    metricsManager.getTenantMetrics(TEST_TENANT).getCounter(kekExport).increment(3L);
    assertEquals(3L, metricsManager.getTenantMetrics(TEST_TENANT).getCounter(kekExport).getValue());
    
    MetricName kekDelete = MetricTags.buildOperationMetricName(TEST_TENANT, exporter.getName(), "kek", "delete");
    // KEK delete must be separate from KEK export, which holds 3.
    metricsManager.getTenantMetrics(TEST_TENANT).getCounter(kekDelete).increment(4L);
    assertEquals(4L, metricsManager.getTenantMetrics(TEST_TENANT).getCounter(kekDelete).getValue());
    
    // Test DEK operations
    MetricName dekExport = MetricTags.buildOperationMetricName(TEST_TENANT, exporter.getName(), "dek", "export");
    metricsManager.getTenantMetrics(TEST_TENANT).getCounter(dekExport).increment(5L);
    assertEquals(5L, metricsManager.getTenantMetrics(TEST_TENANT).getCounter(dekExport).getValue());
    
    MetricName dekDelete = MetricTags.buildOperationMetricName(TEST_TENANT, exporter.getName(), "dek", "delete");
    // DEK delete must read 6, separate from DEK export's 5.
    metricsManager.getTenantMetrics(TEST_TENANT).getCounter(dekDelete).increment(6L);
    assertEquals(6L, metricsManager.getTenantMetrics(TEST_TENANT).getCounter(dekDelete).getValue());
    
    // Test Config operations
    MetricName configUpdate = MetricTags.buildOperationMetricName(TEST_TENANT, exporter.getName(), "config", "update");
    metricsManager.getTenantMetrics(TEST_TENANT).getCounter(configUpdate).increment(7L);
    assertEquals(7L, metricsManager.getTenantMetrics(TEST_TENANT).getCounter(configUpdate).getValue());
    
    MetricName configDelete = MetricTags.buildOperationMetricName(TEST_TENANT, exporter.getName(), "config", "delete");
    // The last pair reads 8; any overlap with the seven earlier names would push it higher.
    metricsManager.getTenantMetrics(TEST_TENANT).getCounter(configDelete).increment(8L);
    assertEquals(8L, metricsManager.getTenantMetrics(TEST_TENANT).getCounter(configDelete).getValue());
  }
}
