/*
 * Verifies how ExporterStatusGauges turns an exporter's status into a gauge series in
 * perExporterGaugeMap. Each series is keyed by a MetricName built from the tenant, the exporter
 * name, the state, whether a non-empty trace exists, retriability and, optionally, an internal
 * state label. The mock-based tests seed the map with a mock gauge under the exact name the code
 * should compute, then check that addExporterStatus sets that gauge to 1. The tests with real
 * status objects check the lifecycle instead. A null status removes the series, and a later call
 * with a different state or internal state replaces the earlier series.
 */
package io.confluent.schema.exporter.metrics;

import io.confluent.schema.exporter.storage.SchemaExporter;
import io.confluent.schema.exporter.storage.SchemaExporterStatus;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ExporterStatusGaugesTest {

  /**
   * Instance under test; the tests read and pre-seed its perExporterGaugeMap directly.
   */
  private ExporterStatusGauges gauges;
  private SchemaExporter exporter;
  private Metrics metrics;

  @Before
  public void setUp() {
    metrics = new Metrics();
    exporter = mock(SchemaExporter.class);
    // Only name and tenant are stubbed. They supply the tenant and exporter tags, tenant1 and
    // exporter1, for every expected metric name below.
    when(exporter.getName()).thenReturn("exporter1");
    when(exporter.getTenant()).thenReturn("tenant1");
    // Built fresh in each test, so no series added in one test is seen by another.
    gauges = new ExporterStatusGauges(metrics);
  }

  @Test
  public void testAddExporterStatusStarting() {
    ExporterGauge startingGauge = mock(ExporterGauge.class);
    SchemaExporterStatus status = mock(SchemaExporterStatus.class);
    when(status.getState()).thenReturn(SchemaExporterStatus.State.STARTING);
    // An empty trace counts as no trace: the hasTrace flag computed below is false for null and
    // for "" alike.
    when(status.getTrace()).thenReturn("");
    when(status.isRetriable()).thenReturn(false);
    // Builds the expected key the same way the production code should. The map lookup inside
    // addExporterStatus then finds the seeded mock.
    MetricName metricName = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge(
            exporter.getTenant(),
            exporter.getName(),
            status.getState().name(),
            status.getTrace() != null && !status.getTrace().isEmpty(),
            status.isRetriable()));

    // Seeding before the call lets verify see the set on this mock. If any tag differs, the mock
    // is never touched and verification fails.
    gauges.perExporterGaugeMap.put(metricName, startingGauge);
    gauges.addExporterStatus(exporter, status);
    // The active series for an exporter is marked with the value 1.
    verify(startingGauge).set(1L);
  }

  @Test
  public void testAddExporterStatusRunning() {
    ExporterGauge runningGauge = mock(ExporterGauge.class);
    SchemaExporterStatus status = mock(SchemaExporterStatus.class);
    when(status.getState()).thenReturn(SchemaExporterStatus.State.RUNNING);
    when(status.getTrace()).thenReturn("");
    when(status.isRetriable()).thenReturn(false);
    MetricName metricName = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge(
            exporter.getTenant(),
            exporter.getName(),
            status.getState().name(),
            status.getTrace() != null && !status.getTrace().isEmpty(),
            status.isRetriable()));

    gauges.perExporterGaugeMap.put(metricName, runningGauge);
    gauges.addExporterStatus(exporter, status);
    verify(runningGauge).set(1L);
  }

  @Test
  public void testAddExporterStatusPausedNoTrace() {
    ExporterGauge pausedGauge = mock(ExporterGauge.class);
    SchemaExporterStatus status = mock(SchemaExporterStatus.class);
    when(status.getState()).thenReturn(SchemaExporterStatus.State.PAUSED);
    when(status.getTrace()).thenReturn("");
    when(status.isRetriable()).thenReturn(false);
    MetricName metricName = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge(
            exporter.getTenant(),
            exporter.getName(),
            status.getState().name(),
            status.getTrace() != null && !status.getTrace().isEmpty(),
            status.isRetriable()));

    gauges.perExporterGaugeMap.put(metricName, pausedGauge);
    gauges.addExporterStatus(exporter, status);
    // PAUSED with no trace maps to hasTrace false and retriable false, which is a different key
    // from the two errored PAUSED cases below.
    verify(pausedGauge).set(1L);
  }

  @Test
  public void testAddExporterStatusPausedTraceRetriable() {
    ExporterGauge pausedRetriableErroredGauge = mock(ExporterGauge.class);
    SchemaExporterStatus status = mock(SchemaExporterStatus.class);
    when(status.getState()).thenReturn(SchemaExporterStatus.State.PAUSED);
    // A non-empty trace makes the hasTrace flag true. Together with retriable true, this selects
    // the paused, retriable, errored series.
    when(status.getTrace()).thenReturn("error trace");
    when(status.isRetriable()).thenReturn(true);
    MetricName metricName = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge(
            exporter.getTenant(),
            exporter.getName(),
            status.getState().name(),
            status.getTrace() != null && !status.getTrace().isEmpty(),
            status.isRetriable()));

    gauges.perExporterGaugeMap.put(metricName, pausedRetriableErroredGauge);
    gauges.addExporterStatus(exporter, status);
    verify(pausedRetriableErroredGauge).set(1L);
  }

  @Test
  public void testAddExporterStatusPausedTraceNonRetriable() {
    ExporterGauge pausedNonRetriable = mock(ExporterGauge.class);
    SchemaExporterStatus status = mock(SchemaExporterStatus.class);
    when(status.getState()).thenReturn(SchemaExporterStatus.State.PAUSED);
    when(status.getTrace()).thenReturn("error trace");
    // Same state and trace as the previous test, but retriable false gives a distinct key, so the
    // two kinds of error are tracked as separate series.
    when(status.isRetriable()).thenReturn(false);
    MetricName metricName = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge(
            exporter.getTenant(),
            exporter.getName(),
            status.getState().name(),
            status.getTrace() != null && !status.getTrace().isEmpty(),
            status.isRetriable()));

    gauges.perExporterGaugeMap.put(metricName, pausedNonRetriable);
    gauges.addExporterStatus(exporter, status);
    verify(pausedNonRetriable).set(1L);
  }

  @Test
  public void testAddThenRemoveViaNull() {
    // A real status is used so that a real gauge gets registered. Judging by the expected name
    // below, it maps to RUNNING with hasTrace false and retriable false.
    SchemaExporterStatus status =
        new SchemaExporterStatus("exporter1", SchemaExporterStatus.State.RUNNING, -1, 0, -1, 0,
            null, false, 0);
    gauges.addExporterStatus(exporter, status);

    // RUNNING gauge must exist after add
    MetricName runningMetric = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge("tenant1", "exporter1", "RUNNING", false, false));
    // No mock was seeded here, so addExporterStatus must create and store this gauge itself.
    assertNotNull("RUNNING gauge should exist", gauges.perExporterGaugeMap.get(runningMetric));

    // Pass null status to simulate removal
    gauges.addExporterStatus(exporter, null);

    // All previously applied gauges must be cleaned up
    assertNull("RUNNING gauge should be removed", gauges.perExporterGaugeMap.get(runningMetric));
  }

  // ------------------------------------------------------------------------------------------
  // Internal state labels: internalState non-null → public-state gauge with internal_state label;
  // null → label absent (legacy shape). State rotation removes the prior call's series.
  // ------------------------------------------------------------------------------------------

  @Test
  public void testAddExporterStatusWithInternalStateRegistersLabeledSeries() {
    // STARTING + internalState='catching_up' → gauge{internal_state="catching_up"}.
    SchemaExporterStatus status = new SchemaExporterStatus("exporter1",
        SchemaExporterStatus.State.STARTING, -1, 0, -1, 0, null, false, 0);
    // The three-argument overload adds an internal state label to the same tag set.
    gauges.addExporterStatus(exporter, status, "catching_up");

    MetricName labeled = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge(
            "tenant1", "exporter1", "STARTING", false, false, "catching_up"));
    assertNotNull("gauge with internal_state=catching_up should exist",
        gauges.perExporterGaugeMap.get(labeled));
  }

  @Test
  public void testAddExporterStatusNullInternalStateProducesLegacyShape() {
    // A null internalState must produce the same unlabeled series as the 2-arg
    // addExporterStatus path.
    SchemaExporterStatus status = new SchemaExporterStatus("exporter1",
        SchemaExporterStatus.State.RUNNING, -1, 0, -1, 0, null, false, 0);
    // Passing null explicitly must behave exactly like the two-argument overload.
    gauges.addExporterStatus(exporter, status, null);

    MetricName legacyName = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge("tenant1", "exporter1", "RUNNING", false, false));
    assertNotNull("null internalState should produce the same unlabeled series as the 2-arg path",
        gauges.perExporterGaugeMap.get(legacyName));
    // Checks the key itself: the five-argument tag builder must leave out the internal_state entry
    // entirely.
    assertFalse("internal_state must not appear in tags when null",
        legacyName.tags().containsKey("internal_state"));
  }

  @Test
  public void testRotatingInternalStateRemovesOldSeries() {
    // initializing → catching_up: only the latest series survives.
    SchemaExporterStatus status = new SchemaExporterStatus("exporter1",
        SchemaExporterStatus.State.STARTING, -1, 0, -1, 0, null, false, 0);

    // The first call registers the STARTING series labelled initializing.
    gauges.addExporterStatus(exporter, status, "initializing");
    MetricName initializingMetric = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge(
            "tenant1", "exporter1", "STARTING", false, false, "initializing"));
    assertNotNull("initializing series should exist",
        gauges.perExporterGaugeMap.get(initializingMetric));

    // Same exporter and state but a new label: the initializing series is dropped and the
    // catching_up series takes its place.
    gauges.addExporterStatus(exporter, status, "catching_up");
    assertNull("stale initializing series should be removed after rotation",
        gauges.perExporterGaugeMap.get(initializingMetric));
    MetricName catchingUpMetric = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge(
            "tenant1", "exporter1", "STARTING", false, false, "catching_up"));
    assertNotNull("catching_up series should now exist",
        gauges.perExporterGaugeMap.get(catchingUpMetric));
  }

  @Test
  public void testGaugeUpdatesWhenStatusObjectMutatedInPlace() {
    // addExporterStatus is called twice with the same status object that was mutated
    // between calls.
    SchemaExporterStatus status = new SchemaExporterStatus("exporter1",
        SchemaExporterStatus.State.STARTING, -1, 0, -1, 0, null, false, 0);

    // First call: STARTING
    gauges.addExporterStatus(exporter, status);
    MetricName startingMetric = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge("tenant1", "exporter1", "STARTING", false, false));
    assertNotNull("STARTING gauge should exist", gauges.perExporterGaugeMap.get(startingMetric));

    // Mutate the same object in place
    status.setState(SchemaExporterStatus.State.RUNNING);

    // Second call: RUNNING — old STARTING metric must be removed
    gauges.addExporterStatus(exporter, status);
    MetricName runningMetric = MetricTags.buildMetricName(
        MetricDescriptor.EXPORTER_TASKS_GAUGE,
        MetricTags.tagsForExporterGauge("tenant1", "exporter1", "RUNNING", false, false));
    assertNotNull("RUNNING gauge should exist", gauges.perExporterGaugeMap.get(runningMetric));
    // The status object now reports RUNNING, so the STARTING key to remove cannot be read from it.
    // The gauges must have recorded which series they applied on the first call.
    assertNull("Stale STARTING gauge should be removed",
        gauges.perExporterGaugeMap.get(startingMetric));
  }
}
