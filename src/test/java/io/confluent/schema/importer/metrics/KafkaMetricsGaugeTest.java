/*
 * Tests KafkaMetricsGauge, a long-valued gauge registered in a Kafka Metrics registry and built
 * either from a MetricDescriptor, optionally with a tenant and extra tags, or from an explicit
 * MetricName. Each test creates a gauge, applies set, increment, decrement or reset, and reads the
 * result through getValue or through the Kafka value(MetricConfig, long) call. The expected
 * behaviour is that a new gauge reads 0, that updates are plain signed arithmetic that may go
 * below zero, that concurrent paired increments and decrements net to zero, and that the class is
 * an ImporterGauge.
 */
package io.confluent.schema.importer.metrics;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class KafkaMetricsGaugeTest {
    private Metrics metrics;
    private KafkaMetricsGauge gauge;
    private static final String TEST_TENANT = "test-tenant";

    @Before
    public void setUp() {
        // A fresh registry for each test. The gauge field is assigned inside each test, because
        // the constructor form differs from test to test.
        metrics = new Metrics();
    }

    @Test
    public void testGaugeWithoutTenant() {
        gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.IMPORTER_TASKS_GAUGE);

        // Test initial value
        assertEquals(0L, gauge.getValue());

        // Test set
        gauge.set(10L);
        // After set(10), increment(5) gives 15 and decrement(3) gives 12; reset then returns it to
        // 0.
        assertEquals(10L, gauge.getValue());

        // Test increment
        gauge.increment(5L);
        assertEquals(15L, gauge.getValue());

        // Test decrement
        gauge.decrement(3L);
        assertEquals(12L, gauge.getValue());

        // Test reset
        gauge.reset();
        assertEquals(0L, gauge.getValue());
    }

    @Test
    public void testGaugeWithTenant() {
        gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.IMPORTER_TASKS_GAUGE, TEST_TENANT);

        // Test initial value
        assertEquals(0L, gauge.getValue());

        // Test set
        gauge.set(20L);
        // With a tenant, the arithmetic is the same: 20 + 1 = 21, then 21 - 5 = 16.
        assertEquals(20L, gauge.getValue());

        // Test increment
        gauge.increment(1L);
        assertEquals(21L, gauge.getValue());

        // Test decrement
        gauge.decrement(5L);
        assertEquals(16L, gauge.getValue());
    }

    @Test
    public void testGaugeWithTenantAndTags() {
        Map<String, String> tags = new HashMap<>();
        tags.put("state", "running");
        tags.put("type", "importer");

        // Two extra tags are passed together with the tenant, and the gauge still starts at 0 and
        // accepts set.
        gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.IMPORTER_TASKS_GAUGE, TEST_TENANT, tags);

        // Test initial value
        assertEquals(0L, gauge.getValue());

        // Test set
        gauge.set(15L);
        assertEquals(15L, gauge.getValue());
    }

    @Test
    public void testGaugeWithMetricName() {
        // An explicit MetricName with an empty tag map bypasses the descriptor, and the gauge
        // still reads 0 at first.
        MetricName metricName = new MetricName(
                "test_gauge",
                "test_group",
                "test description",
                new HashMap<>()
        );

        gauge = new KafkaMetricsGauge(metrics, metricName);

        // Test initial value
        assertEquals(0L, gauge.getValue());

        // Test set
        gauge.set(100L);
        assertEquals(100L, gauge.getValue());
    }

    @Test
    public void testKafkaMetricsGaugeInterface() {
        gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.IMPORTER_TASKS_GAUGE);

        // Test value(MetricConfig, long) method
        MetricConfig config = new MetricConfig();
        // value(MetricConfig, long) is the method of Kafka's Gauge interface. It must return a
        // non-null Long equal to the current value, and the timestamp argument does not affect the
        // result.
        Long value = gauge.value(config, System.currentTimeMillis());
        assertNotNull(value);
        assertEquals(0L, value.longValue());

        gauge.set(42L);
        value = gauge.value(config, System.currentTimeMillis());
        assertEquals(42L, value.longValue());
    }

    @Test
    public void testNegativeValues() {
        gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.IMPORTER_TASKS_GAUGE);

        // Test negative values work correctly
        gauge.set(10L);
        // Values are not clamped at zero: 10 - 15 = -5.
        gauge.decrement(15L);
        assertEquals(-5L, gauge.getValue());

        // Test negative set
        gauge.set(-10L);
        assertEquals(-10L, gauge.getValue());
    }

    @Test
    public void testLargeValues() {
        gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.IMPORTER_TASKS_GAUGE);

        // Test large values don't overflow
        long largeValue = Long.MAX_VALUE / 2;
        gauge.set(largeValue);
        assertEquals(largeValue, gauge.getValue());
    }

    @Test
    public void testMultipleOperations() {
        gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.IMPORTER_TASKS_GAUGE);

        // Test sequence of operations
        gauge.set(100L);
        assertEquals(100L, gauge.getValue());

        gauge.increment(1L);
        assertEquals(101L, gauge.getValue());

        gauge.decrement(10L);
        assertEquals(91L, gauge.getValue());

        gauge.increment(1L);
        assertEquals(92L, gauge.getValue());

        gauge.reset();
        assertEquals(0L, gauge.getValue());
    }

    @Test
    public void testConcurrentAccess() throws InterruptedException {
        gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.IMPORTER_TASKS_GAUGE);

        // Test that concurrent access works
        Thread[] threads = new Thread[5];
        for (int i = 0; i < 5; i++) {
            threads[i] = new Thread(() -> {
                for (int j = 0; j < 10; j++) {
                    gauge.increment(1L);
                    gauge.decrement(1L);
                }
            });
        }

        for (Thread thread : threads) {
            thread.start();
        }

        for (Thread thread : threads) {
            // join waits for every thread to finish, so the assertion reads the value only after
            // all 100 updates.
            thread.join();
        }

        // After all operations, value should be 0 (since increments and decrements cancel out)
        assertEquals(0L, gauge.getValue());
    }

    @Test
    public void testGaugeImplementsImporterGauge() {
        gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.IMPORTER_TASKS_GAUGE);

        // Verify it implements ImporterGauge interface
        assertTrue("KafkaMetricsGauge should implement ImporterGauge", gauge instanceof ImporterGauge);
    }
}
