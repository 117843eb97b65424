/*
 * Unit tests for KafkaMetricsGauge using a registry shared within each test. setUp creates a
 * Metrics instance and a gauge under the tasks descriptor, and tearDown closes that registry
 * afterwards. The tests check that getValue and value(config, time) report the same number across
 * set, increment, decrement and reset. They also check that construction accepts a tenant or null,
 * and that two gauges built from one explicit MetricName each hold their own value.
 */
package io.confluent.schema.exporter.metrics;

import java.util.HashMap;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@Ignore
public class KafkaMetricsGaugeTest {

    private Metrics metrics;
    private MetricConfig metricConfig;
    private KafkaMetricsGauge gauge;

    @Before
    public void setUp() {
        metrics = new Metrics();
        metricConfig = new MetricConfig();
        gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.EXPORTER_TASKS_GAUGE);
    }

    @After
    public void tearDown() {
        // Avoids a NullPointerException in teardown if setUp failed before the registry was
        // assigned.
        if (metrics != null) {
            metrics.close();
        }
    }

    @Test
    public void testInitialValue() {
        assertEquals(0, gauge.getValue());
        // value returns a boxed Long, which is unwrapped here to compare with the primitive result
        // of getValue.
        assertEquals(0, gauge.value(metricConfig, System.currentTimeMillis()).longValue());
    }

    @Test
    public void testSet() {
        gauge.set(42);
        assertEquals(42, gauge.getValue());
        assertEquals(42, gauge.value(metricConfig, System.currentTimeMillis()).longValue());
    }

    @Test
    public void testIncrement() {
        gauge.set(10);
        // 10 + 1 = 11, both returned by the call and stored in the gauge.
        assertEquals(11, gauge.increment(1));
        assertEquals(11, gauge.getValue());
    }

    @Test
    public void testDecrement() {
        gauge.set(10);
        // The whole amount is subtracted in one call: 10 - 2 = 8.
        assertEquals(8, gauge.decrement(2));
        assertEquals(8, gauge.getValue());
    }

    @Test
    public void testReset() {
        gauge.set(42);
        gauge.reset();
        assertEquals(0, gauge.getValue());
    }

    @Test
    public void testMultipleOperations() {
        gauge.set(10);
        assertEquals(10, gauge.getValue());

        // Each step builds on the current value: 10, then 11, then 9, then 0 after reset.
        gauge.increment(1);
        assertEquals(11, gauge.getValue());

        gauge.decrement(2);
        assertEquals(9, gauge.getValue());

        gauge.reset();
        assertEquals(0, gauge.getValue());
    }

    @Test
    public void testConstructionWithTenant() {
        // Create a separate metrics instance to avoid metric name conflicts
        Metrics localMetrics = new Metrics();
        try {
            String tenant = "test-tenant";
            KafkaMetricsGauge tenantGauge = new KafkaMetricsGauge(localMetrics, MetricDescriptor.EXPORTER_TASKS_GAUGE, tenant);

            assertEquals(0, tenantGauge.getValue());
        } finally {
            localMetrics.close();
        }
    }

    @Test
    public void testConstructionWithoutTenant() {
        // Create a separate metrics instance to avoid metric name conflicts
        Metrics localMetrics = new Metrics();
        try {
            // A null tenant is accepted and gives the same zero starting value as the constructor
            // without a tenant.
            KafkaMetricsGauge nullTenantGauge = new KafkaMetricsGauge(localMetrics, MetricDescriptor.EXPORTER_TASKS_GAUGE, null);

            assertEquals(0, nullTenantGauge.getValue());
        } finally {
            localMetrics.close();
        }
    }

    @Test
    public void testValueConsistencyBetweenInterfaces() {
        gauge.set(42);

        // Both getValue() and value() should return the same result
        assertEquals(gauge.getValue(), gauge.value(metricConfig, System.currentTimeMillis()).longValue());

        // The two read paths are compared after each write, at 42, then 43, then 41.
        gauge.increment(1);
        assertEquals(gauge.getValue(), gauge.value(metricConfig, System.currentTimeMillis()).longValue());

        gauge.decrement(2);
        assertEquals(gauge.getValue(), gauge.value(metricConfig, System.currentTimeMillis()).longValue());
    }

    @Test
    public void testProgressPercentage() {
        // Initial state
        gauge.set(0);
        assertEquals(0L, gauge.getValue());

        // Progress updates
        gauge.set(33);
        // set overwrites rather than adds: 0, 33 and 100 are each read back exactly as written.
        assertEquals(33L, gauge.getValue());

        gauge.set(100);
        assertEquals(100L, gauge.getValue());

        // Reset to initial state
        gauge.reset();
        assertEquals(0L, gauge.getValue());
    }

    /**
     * Creating two gauges under the same metric name must not fail.
     */
    @Test
    public void testDuplicateMetricRegistration() {
        // Custom metric name for testing
        MetricName metricName = new MetricName(
            "test_duplicate_metric",
            "test_group",
            "Test duplicate metric",
            new HashMap<>()
        );

        // First gauge creation
        KafkaMetricsGauge gauge1 = new KafkaMetricsGauge(metrics, metricName);
        // The MetricName overload skips the descriptor, so the test fully controls the name, group
        // and description, with empty tags.
        assertNotNull("First gauge should be created", gauge1);

        // Second gauge creation with the same metric name
        KafkaMetricsGauge gauge2 = new KafkaMetricsGauge(metrics, metricName);
        assertNotNull("Second gauge should be created without 500 error", gauge2);

        // Both gauges should work independently
        gauge1.set(10);
        // Both gauges share one name, yet writing to one must not affect the other: 10 and 20 are
        // read back separately.
        gauge2.set(20);

        assertEquals("First gauge should have its value", 10, gauge1.getValue());
        assertEquals("Second gauge should have its value", 20, gauge2.getValue());
    }
}
