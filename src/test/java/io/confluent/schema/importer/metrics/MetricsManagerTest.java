/*
 * Exercises MetricsManager against a mocked KafkaSchemaRegistry whose metrics container hands out
 * a real Kafka Metrics instance, so counters and gauges hold real values while the registry itself
 * stays fake. setUp sets every stub before building the manager, so any lookup made during
 * construction already sees them. tearDown closes the manager first, then Metrics. The tests cover
 * caching of TenantMetrics per tenant, the start-failure counter, storage of the manager in
 * registry properties, counters looked up by MetricName, and the status gauge map that keeps one
 * status per importer.
 */
package io.confluent.schema.importer.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.kafka.schemaregistry.metrics.MetricsContainer;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.schema.importer.storage.SchemaImporter;
import io.confluent.schema.importer.storage.SchemaImporterStatus;

import java.util.Properties;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MetricsManagerTest {

  private MetricsManager metricsManager;
  private SchemaRegistry schemaRegistry;
  private Metrics metrics;
  private MetricsContainer metricsContainer;
  private static final String TEST_TENANT = "test-tenant";
  private static final String IMPORTER_ID = "importer1";
  /**
   * Shared importer with the same tenant and id as the constants below, used where a test needs a
   * name for a metric tag.
   */
  private SchemaImporter importer;

  @Before
  public void setUp() {
    schemaRegistry = mock(KafkaSchemaRegistry.class);
    // A real Metrics registry, not a mock, so counter values can be read back; it is closed in
    // tearDown.
    metrics = new Metrics();
    metricsContainer = mock(MetricsContainer.class);

    when(schemaRegistry.getMetricsContainer())
        .thenReturn(metricsContainer);
    when(metricsContainer.getMetrics()).thenReturn(metrics);

    Properties props = new Properties();
    // A fresh Properties object for each test, so a manager stored by one test does not leak into
    // another.
    when(schemaRegistry.properties()).thenReturn(props);

    metricsManager = new MetricsManager(schemaRegistry);
    importer = new SchemaImporter("test-tenant","importer1");
  }

  @After
  public void tearDown() {
    // Null guard in case setUp failed before the manager was assigned.
    if (metricsManager != null) {
      metricsManager.close();
    }
    if (metrics != null) {
      metrics.close();
    }
  }

  @Test
  public void testGetTenantMetrics() {
    String tenant = "test-tenant";
    TenantMetrics tenantMetrics = metricsManager.getTenantMetrics(tenant);
    assertNotNull("Tenant metrics should not be null", tenantMetrics);

    // assertSame checks identity: the second call must return the cached instance, not an equal
    // new one.
    TenantMetrics tenantMetrics2 = metricsManager.getTenantMetrics(tenant);
    assertSame("Should return the same TenantMetrics instance",
        tenantMetrics, tenantMetrics2);
  }

  @Test
  public void testImporterServiceStartFailures() {
    // The counter adds each delta, giving 1 here and 1 + 1 + 1 = 3 after the next two calls.
    metricsManager.importerServiceStartFailures.increment(1L);
    assertEquals("Failure counter should be 1",
        1, metricsManager.importerServiceStartFailures.getValue());

    metricsManager.importerServiceStartFailures.increment(1L);
    metricsManager.importerServiceStartFailures.increment(1L);

    assertEquals("Failure counter should be 3",
        3, metricsManager.importerServiceStartFailures.getValue());
  }

  @Test
  public void testMetricsManagerStoredInRegistry() {
    // Re-stubbing with a new Properties object ensures that only the manager built in this test
    // could have written to it; the manager from setUp wrote to the earlier object.
    Properties props = new Properties();
    when(schemaRegistry.properties()).thenReturn(props);

    MetricsManager newManager = new MetricsManager(schemaRegistry);

    // The manager must put itself into the registry properties under the key "metricsManager".
    assertEquals("MetricsManager should be stored in registry properties",
        newManager, props.get("metricsManager"));
  }

  @Test
  public void testRecordSchemaTransferSuccess() {
    // getCounter must create a counter for an unseen name and return the same one for an equal
    // name. The name is rebuilt for the read, and Kafka MetricName equality compares name, group
    // and tags, so the rebuilt name finds the counter holding 1.
    metricsManager.getTenantMetrics(TEST_TENANT).getCounter(
        MetricTags.buildMetricNameWithTenant(
            MetricDescriptor.SCHEMA_TRANSFER_SUCCESS_TOTAL, TEST_TENANT, importer.getQualifiedName())
    ).increment(1L);
    assertEquals(1L, metricsManager.getTenantMetrics(TEST_TENANT).getCounter(
        MetricTags.buildMetricNameWithTenant(
            MetricDescriptor.SCHEMA_TRANSFER_SUCCESS_TOTAL, TEST_TENANT, importer.getQualifiedName())
    ).getValue());
  }

  @Test
  public void testRecordImporterError() {
    // importerErroredTotal is a ready counter field on TenantMetrics, so no MetricName has to be
    // built.
    metricsManager.getTenantMetrics(TEST_TENANT).importerErroredTotal.increment(1L);
    assertEquals(1L, metricsManager.getTenantMetrics(TEST_TENANT).importerErroredTotal.getValue());
  }

  @Test
  public void testUpdateImporterStatus() {
    SchemaImporter importer = new SchemaImporter(TEST_TENANT, IMPORTER_ID);
    SchemaImporterStatus oldStatus = new SchemaImporterStatus(
        IMPORTER_ID,
        SchemaImporterStatus.State.UNASSIGNED,
        0L,
        null,
        false
    );

    SchemaImporterStatus newStatus = new SchemaImporterStatus(
        IMPORTER_ID,
        SchemaImporterStatus.State.RUNNING,
        0L,
        null,
        false
    );

    // A state change is made by removing the importer with its old status and then adding it with
    // the new one; afterwards the map must hold only the new status.
    metricsManager.getTenantMetrics(TEST_TENANT).importerStatusGauges.addImporterStatus(importer, oldStatus);
    metricsManager.getTenantMetrics(TEST_TENANT).importerStatusGauges.removeImporterStatus(importer, oldStatus);
    metricsManager.getTenantMetrics(TEST_TENANT).importerStatusGauges.addImporterStatus(importer, newStatus);

    assertEquals(newStatus,
        metricsManager.getTenantMetrics(TEST_TENANT).importerStatusGauges.getImporterStatusMap().get(importer));
  }

  @Test
  public void testUpdateImporterStatusWithErrorState() {
    SchemaImporter importer = new SchemaImporter(TEST_TENANT, IMPORTER_ID);
    // A PAUSED status carrying an error trace, to show that a status with a trace is stored as
    // given.
    SchemaImporterStatus errorStatus = new SchemaImporterStatus(
        IMPORTER_ID,
        SchemaImporterStatus.State.PAUSED,
        0L,
        "error trace",
        false
    );

    SchemaImporterStatus runningStatus = new SchemaImporterStatus(
        IMPORTER_ID,
        SchemaImporterStatus.State.RUNNING,
        0L,
        null,
        false
    );

    metricsManager.getTenantMetrics(TEST_TENANT).importerStatusGauges.addImporterStatus(importer, errorStatus);
    assertEquals(errorStatus,
        metricsManager.getTenantMetrics(TEST_TENANT).importerStatusGauges.getImporterStatusMap().get(importer));

    metricsManager.getTenantMetrics(TEST_TENANT).importerStatusGauges.removeImporterStatus(importer, errorStatus);
    metricsManager.getTenantMetrics(TEST_TENANT).importerStatusGauges.addImporterStatus(importer, runningStatus);

    assertEquals(runningStatus,
        metricsManager.getTenantMetrics(TEST_TENANT).importerStatusGauges.getImporterStatusMap().get(importer));
  }

  @Test
  public void testGetImporterCount() {
    SchemaImporter importer1 = new SchemaImporter(TEST_TENANT, "importer1");
    SchemaImporter importer2 = new SchemaImporter(TEST_TENANT, "importer2");

    SchemaImporterStatus status1 = new SchemaImporterStatus(
        "importer1",
        SchemaImporterStatus.State.RUNNING,
        0L,
        null,
        false
    );

    SchemaImporterStatus status2 = new SchemaImporterStatus(
        "importer2",
        SchemaImporterStatus.State.PAUSED,
        0L,
        null,
        false
    );

    // Two importers with distinct ids under one tenant, in different states.
    metricsManager.getTenantMetrics(TEST_TENANT).importerStatusGauges.addImporterStatus(importer1, status1);
    metricsManager.getTenantMetrics(TEST_TENANT).importerStatusGauges.addImporterStatus(importer2, status2);

    // The count spans states: one RUNNING plus one PAUSED importer gives 2.
    assertEquals(2, metricsManager.getImporterCount(TEST_TENANT));
  }

  @Test
  public void testErrorCounter() {
    String operation = "importKek";
    String errorType = "RestClientException";

    // The error metric name is built from the importer's plain name, whereas the transfer counter
    // above uses its qualified name.
    MetricName errorMetric = MetricTags.buildErrorMetricName(
        TEST_TENANT,
        importer.getName(),
        operation,
        errorType
    );

    Counter errorCounter = metricsManager.getTenantMetrics(TEST_TENANT).getCounter(errorMetric);
    assertNotNull(errorCounter);
    // A counter fetched for the first time starts at zero.
    assertEquals(0L, errorCounter.getValue());

    // increment takes a delta, so one call with 3 gives 3.
    errorCounter.increment(3);
    assertEquals(3L, errorCounter.getValue());
  }
}
