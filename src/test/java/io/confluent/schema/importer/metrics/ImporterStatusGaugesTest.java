/*
 * Exercises ImporterStatusGauges, which holds one status per importer in importerStatusMap and one
 * gauge per importer in perImporterGaugeMap; the tests read both maps directly as well as through
 * getImporterStatusMap and getImporterCount. setUp builds a fresh Metrics registry and two
 * importers in each test. Each test then drives the object through addImporterStatus,
 * removeImporterStatus, removeAllImporterGauges or reset and checks map contents, gauge values and
 * metric tags. The tests expect that any recorded status gives its gauge the value 1 whatever its
 * state or error, that null arguments leave both maps empty, and that re-adding a status for the
 * same importer replaces it rather than adding a second gauge.
 */
package io.confluent.schema.importer.metrics;

import io.confluent.schema.importer.storage.SchemaImporter;
import io.confluent.schema.importer.storage.SchemaImporterStatus;

import java.util.Map;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.junit.MockitoJUnitRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Silent variant of the Mockito runner does not fail on unnecessary stubbing; this class
 * declares no mocks or stubs.
 */
@RunWith(MockitoJUnitRunner.Silent.class)
public class ImporterStatusGaugesTest {
    private Metrics metrics;
    private ImporterStatusGauges importerStatusGauges;
    private SchemaImporter testImporter;
    private SchemaImporter testImporter2;

    @Before
    public void setUp() {
        // A new registry and gauges object are made before every test, so each test starts from
        // empty maps and a count of zero, as testGetImporterCount asserts first.
        metrics = new Metrics();
        importerStatusGauges = new ImporterStatusGauges(metrics);
        // Both importers share the tenant "test-tenant" and differ only in name, so
        // testRemoveAllImporterGauges can show that removal is keyed by importer and not by
        // tenant.
        testImporter = new SchemaImporter("test-tenant", "test-importer");
        testImporter2 = new SchemaImporter("test-tenant", "test-importer-2");
    }

    @Test
    public void testReset() {
        SchemaImporterStatus runningStatus = new SchemaImporterStatus("test", SchemaImporterStatus.State.RUNNING, 0L, null, false);
        SchemaImporterStatus pausedStatus = new SchemaImporterStatus("test2", SchemaImporterStatus.State.PAUSED, 0L, null, false);

        importerStatusGauges.addImporterStatus(testImporter, runningStatus);
        importerStatusGauges.addImporterStatus(testImporter2, pausedStatus);

        // Only checks that some gauge exists before reset, so the zero check afterwards is not run
        // against a map that started empty.
        assertTrue(importerStatusGauges.perImporterGaugeMap.size() > 0);

        importerStatusGauges.reset();

        // Requires that every gauge still in the map reads 0 after reset; it does not assert a map
        // size.
        importerStatusGauges.perImporterGaugeMap.values().forEach(gauge -> {
            assertEquals(0L, gauge.getValue());
        });
    }

    @Test
    public void testAddImporterStatusRunning() {
        SchemaImporterStatus status = new SchemaImporterStatus("test", SchemaImporterStatus.State.RUNNING, 0L, null, false);

        importerStatusGauges.addImporterStatus(testImporter, status);

        // The status object passed in is the one stored under the importer key.
        assertEquals(status, importerStatusGauges.importerStatusMap.get(testImporter));
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());

        // With exactly one gauge in the map, the first value from the iterator is the gauge for
        // testImporter.
        ImporterGauge gauge = importerStatusGauges.perImporterGaugeMap.values().iterator().next();
        // A RUNNING importer counts as one. The tests for PAUSED, UNASSIGNED and both error
        // variants expect the same value 1, so state and error details do not change the gauge
        // value.
        assertEquals(1L, gauge.getValue());
    }

    @Test
    public void testAddImporterStatusPaused() {
        SchemaImporterStatus status = new SchemaImporterStatus("test", SchemaImporterStatus.State.PAUSED, 0L, null, false);

        importerStatusGauges.addImporterStatus(testImporter, status);

        assertEquals(status, importerStatusGauges.importerStatusMap.get(testImporter));
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());

        ImporterGauge gauge = importerStatusGauges.perImporterGaugeMap.values().iterator().next();
        assertEquals(1L, gauge.getValue());
    }

    @Test
    public void testAddImporterStatusPausedWithRetriableError() {
        // The fourth argument is an error trace and the fifth is the retriable flag. This case and
        // the next differ only in that flag, and both expect a single gauge of value 1.
        SchemaImporterStatus status = new SchemaImporterStatus("test", SchemaImporterStatus.State.PAUSED, 0L, "error trace", true);

        importerStatusGauges.addImporterStatus(testImporter, status);

        assertEquals(status, importerStatusGauges.importerStatusMap.get(testImporter));
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());

        ImporterGauge gauge = importerStatusGauges.perImporterGaugeMap.values().iterator().next();
        assertEquals(1L, gauge.getValue());
    }

    @Test
    public void testAddImporterStatusPausedWithNonRetriableError() {
        SchemaImporterStatus status = new SchemaImporterStatus("test", SchemaImporterStatus.State.PAUSED, 0L, "error trace", false);

        importerStatusGauges.addImporterStatus(testImporter, status);

        assertEquals(status, importerStatusGauges.importerStatusMap.get(testImporter));
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());

        ImporterGauge gauge = importerStatusGauges.perImporterGaugeMap.values().iterator().next();
        assertEquals(1L, gauge.getValue());
    }

    @Test
    public void testAddImporterStatusUnassigned() {
        SchemaImporterStatus status = new SchemaImporterStatus("test", SchemaImporterStatus.State.UNASSIGNED, 0L, null, false);

        importerStatusGauges.addImporterStatus(testImporter, status);

        assertEquals(status, importerStatusGauges.importerStatusMap.get(testImporter));
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());

        ImporterGauge gauge = importerStatusGauges.perImporterGaugeMap.values().iterator().next();
        assertEquals(1L, gauge.getValue());
    }

    @Test
    public void testAddImporterStatusWithNullImporter() {
        SchemaImporterStatus status = new SchemaImporterStatus("test", SchemaImporterStatus.State.RUNNING, 0L, null, false);

        // A null importer must not throw, and it must not add either a status or a gauge.
        importerStatusGauges.addImporterStatus(null, status);

        assertEquals(0, importerStatusGauges.importerStatusMap.size());
        assertEquals(0, importerStatusGauges.perImporterGaugeMap.size());
    }

    @Test
    public void testAddImporterStatusWithNullStatus() {
        // A null status leaves no entry under the importer and creates no gauge.
        importerStatusGauges.addImporterStatus(testImporter, null);

        assertNull(importerStatusGauges.importerStatusMap.get(testImporter));
        assertEquals(0, importerStatusGauges.perImporterGaugeMap.size());
    }

    @Test
    public void testRemoveImporterStatus() {
        SchemaImporterStatus status = new SchemaImporterStatus("test", SchemaImporterStatus.State.RUNNING, 0L, null, false);

        // Add status first
        importerStatusGauges.addImporterStatus(testImporter, status);
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());

        // Remove status
        importerStatusGauges.removeImporterStatus(testImporter, status);

        assertNull(importerStatusGauges.importerStatusMap.get(testImporter));
        assertEquals(0, importerStatusGauges.perImporterGaugeMap.size());
    }

    @Test
    public void testRemoveImporterStatusWithNullImporter() {
        SchemaImporterStatus status = new SchemaImporterStatus("test", SchemaImporterStatus.State.RUNNING, 0L, null, false);

        // Removing with a null importer from an empty object must not throw, and it leaves the
        // status map empty.
        importerStatusGauges.removeImporterStatus(null, status);

        assertEquals(0, importerStatusGauges.importerStatusMap.size());
    }

    @Test
    public void testRemoveImporterStatusWithNullStatus() {
        // Removing with a null status likewise must not throw and leaves the status map empty.
        importerStatusGauges.removeImporterStatus(testImporter, null);

        assertEquals(0, importerStatusGauges.importerStatusMap.size());
    }

    @Test
    public void testStateTransition() {
        SchemaImporterStatus runningStatus = new SchemaImporterStatus("test", SchemaImporterStatus.State.RUNNING, 0L, null, false);
        // Uses the same status name as runningStatus but a PAUSED state with a retriable error, so
        // the switch changes both state and error.
        SchemaImporterStatus pausedStatus = new SchemaImporterStatus("test", SchemaImporterStatus.State.PAUSED, 0L, "error", true);

        // Add running status
        importerStatusGauges.addImporterStatus(testImporter, runningStatus);
        assertEquals(runningStatus, importerStatusGauges.importerStatusMap.get(testImporter));
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());

        // Remove running status
        importerStatusGauges.removeImporterStatus(testImporter, runningStatus);

        // Add paused status
        importerStatusGauges.addImporterStatus(testImporter, pausedStatus);
        // Reads through the public getter here, while the rest of the file reads the field
        // directly. Both must return the same status.
        assertEquals(pausedStatus, importerStatusGauges.getImporterStatusMap().get(testImporter));
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());

        ImporterGauge gauge = importerStatusGauges.perImporterGaugeMap.values().iterator().next();
        assertEquals(1L, gauge.getValue());
    }

    @Test
    public void testSameStateUpdate() {
        SchemaImporterStatus runningStatus1 = new SchemaImporterStatus("test", SchemaImporterStatus.State.RUNNING, 0L, null, false);
        // Differs from runningStatus1 only in the third constructor argument, 1L instead of 0L, so
        // the state is unchanged.
        SchemaImporterStatus runningStatus2 = new SchemaImporterStatus("test", SchemaImporterStatus.State.RUNNING, 1L, null, false);

        // Add first running status
        importerStatusGauges.addImporterStatus(testImporter, runningStatus1);
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());

        // Add second running status (should replace the first)
        importerStatusGauges.addImporterStatus(testImporter, runningStatus2);

        // The newer status replaces the older one under the same importer key.
        assertEquals(runningStatus2, importerStatusGauges.importerStatusMap.get(testImporter));
        // Should still have only one gauge
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());
    }

    @Test
    public void testRemoveAllImporterGauges() {
        SchemaImporterStatus status1 = new SchemaImporterStatus("test1", SchemaImporterStatus.State.RUNNING, 0L, null, false);
        SchemaImporterStatus status2 = new SchemaImporterStatus("test2", SchemaImporterStatus.State.PAUSED, 0L, "error", true);

        importerStatusGauges.addImporterStatus(testImporter, status1);
        importerStatusGauges.addImporterStatus(testImporter2, status2);

        assertEquals(2, importerStatusGauges.perImporterGaugeMap.size());

        // Both importers share a tenant, so this call must select gauges by importer name, not by
        // tenant.
        importerStatusGauges.removeAllImporterGauges(testImporter);

        // Should only have removed gauges for testImporter
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());

        // Verify the remaining gauge is for testImporter2
        MetricName remainingMetricName = importerStatusGauges.perImporterGaugeMap.keySet().iterator().next();
        // Gauges carry "importer_name" and "tenant" tags taken from the importer's name and
        // tenant.
        assertEquals(testImporter2.getName(), remainingMetricName.tags().get("importer_name"));
        assertEquals(testImporter2.getTenant(), remainingMetricName.tags().get("tenant"));
    }

    @Test
    public void testGetImporterStatusMap() {
        SchemaImporterStatus status = new SchemaImporterStatus("test", SchemaImporterStatus.State.RUNNING, 0L, null, false);

        importerStatusGauges.addImporterStatus(testImporter, status);

        Map<SchemaImporter, SchemaImporterStatus> statusMap = importerStatusGauges.getImporterStatusMap();

        assertNotNull(statusMap);
        assertEquals(status, statusMap.get(testImporter));
    }

    @Test
    public void testGetImporterCount() {
        // Checked before any add, so a fresh object reports zero importers.
        assertEquals(0L, importerStatusGauges.getImporterCount());

        SchemaImporterStatus status1 = new SchemaImporterStatus("test1", SchemaImporterStatus.State.RUNNING, 0L, null, false);
        SchemaImporterStatus status2 = new SchemaImporterStatus("test2", SchemaImporterStatus.State.PAUSED, 0L, null, false);

        importerStatusGauges.addImporterStatus(testImporter, status1);
        // The count follows distinct importers with a status, not states: one RUNNING and one
        // PAUSED give 1 and then 2.
        assertEquals(1L, importerStatusGauges.getImporterCount());

        importerStatusGauges.addImporterStatus(testImporter2, status2);
        assertEquals(2L, importerStatusGauges.getImporterCount());

        // Removing one of the two importers lowers the count from 2 to 1.
        importerStatusGauges.removeImporterStatus(testImporter, status1);
        assertEquals(1L, importerStatusGauges.getImporterCount());
    }

    @Test
    public void testEmptyTraceNotConsideredError() {
        SchemaImporterStatus pausedWithEmptyTrace = new SchemaImporterStatus("test", SchemaImporterStatus.State.PAUSED, 0L, "", false);

        importerStatusGauges.addImporterStatus(testImporter, pausedWithEmptyTrace);

        assertEquals(pausedWithEmptyTrace, importerStatusGauges.importerStatusMap.get(testImporter));
        assertEquals(1, importerStatusGauges.perImporterGaugeMap.size());

        MetricName metricName = importerStatusGauges.perImporterGaugeMap.keySet().iterator().next();
        // The tag value is the string "false", so a PAUSED status with an empty trace and a false
        // retriable flag is tagged as having no error.
        assertEquals("false", metricName.tags().get("has_error"));
    }

    @Test
    public void testMultipleImportersWithDifferentStates() {
        // importer1 and importer3 share tenant1 and importer2 uses tenant2, so keys differ by
        // tenant as well as by name.
        SchemaImporter importer1 = new SchemaImporter("tenant1", "importer1");
        SchemaImporter importer2 = new SchemaImporter("tenant2", "importer2");
        SchemaImporter importer3 = new SchemaImporter("tenant1", "importer3");

        SchemaImporterStatus runningStatus = new SchemaImporterStatus("test1", SchemaImporterStatus.State.RUNNING, 0L, null, false);
        SchemaImporterStatus pausedStatus = new SchemaImporterStatus("test2", SchemaImporterStatus.State.PAUSED, 0L, "error", true);
        SchemaImporterStatus unassignedStatus = new SchemaImporterStatus("test3", SchemaImporterStatus.State.UNASSIGNED, 0L, null, false);

        importerStatusGauges.addImporterStatus(importer1, runningStatus);
        importerStatusGauges.addImporterStatus(importer2, pausedStatus);
        importerStatusGauges.addImporterStatus(importer3, unassignedStatus);

        // Three importers with three different states give three statuses, three gauges and a
        // count of 3, with no gauge shared between them.
        assertEquals(3, importerStatusGauges.importerStatusMap.size());
        assertEquals(3, importerStatusGauges.perImporterGaugeMap.size());
        assertEquals(3L, importerStatusGauges.getImporterCount());

        // Verify each importer has the correct status
        assertEquals(runningStatus, importerStatusGauges.importerStatusMap.get(importer1));
        assertEquals(pausedStatus, importerStatusGauges.importerStatusMap.get(importer2));
        assertEquals(unassignedStatus, importerStatusGauges.importerStatusMap.get(importer3));
    }
}
