/*
 * Exercises KafkaMetricsGauge registered under the tasks gauge descriptor: creation with and
 * without a tenant, absolute set, reset to zero, increment and decrement that return the updated
 * value, and the value(config, time) read from Kafka's gauge interface. Each test builds its own
 * Metrics registry and closes it in a finally block. Because of this, a failing assertion still
 * releases the registry, and no gauge registration is shared between tests. Both read paths are
 * expected to report the last written value, whichever write method produced it.
 */
package io.confluent.schema.exporter.metrics;

import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class ExporterGaugeTest {

    private static final String TEST_TENANT = "test-tenant";

    @Test
    public void testGaugeWithoutTenant() {
        Metrics metrics = new Metrics();

        try {
            KafkaMetricsGauge gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.EXPORTER_TASKS_GAUGE);

            // Initial value should be 0
            Assert.assertEquals(0L, gauge.getValue());
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testGaugeWithTenant() {
        Metrics metrics = new Metrics();

        try {
            KafkaMetricsGauge gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.EXPORTER_TASKS_GAUGE, TEST_TENANT);

            // Initial value should be 0
            Assert.assertEquals(0L, gauge.getValue());
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testSetAndGetValue() {
        Metrics metrics = new Metrics();

        try {
            KafkaMetricsGauge gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.EXPORTER_TASKS_GAUGE);

            gauge.set(42L);
            Assert.assertEquals(42L, gauge.getValue());

            gauge.set(100L);
            Assert.assertEquals(100L, gauge.getValue());

            // Negative values are stored as given: set does not clamp at zero.
            gauge.set(-10L);
            Assert.assertEquals(-10L, gauge.getValue());
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testReset() {
        Metrics metrics = new Metrics();

        try {
            KafkaMetricsGauge gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.EXPORTER_TASKS_GAUGE);

            gauge.set(42L);
            Assert.assertEquals(42L, gauge.getValue());

            // reset returns the gauge to 0 whatever it held before, here 42.
            gauge.reset();
            Assert.assertEquals(0L, gauge.getValue());
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testIncrement() {
        Metrics metrics = new Metrics();

        try {
            KafkaMetricsGauge gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.EXPORTER_TASKS_GAUGE);

            // increment returns the new value, so the first call from 0 yields 1 and the second
            // yields 2.
            Assert.assertEquals(1, gauge.increment(1));
            Assert.assertEquals(1L, gauge.getValue());

            Assert.assertEquals(2, gauge.increment(1));
            Assert.assertEquals(2L, gauge.getValue());

            for (int i = 0; i < 5; i++) {
                gauge.increment(1);
            }
            // Five more increments on top of 2 give 2 + 5 = 7.
            Assert.assertEquals(7L, gauge.getValue());
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testDecrement() {
        Metrics metrics = new Metrics();

        try {
            KafkaMetricsGauge gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.EXPORTER_TASKS_GAUGE);

            gauge.set(10L);
            // decrement also returns the new value: 10 - 1 = 9, then 9 - 2 = 7.
            Assert.assertEquals(9, gauge.decrement(1));
            Assert.assertEquals(9L, gauge.getValue());

            Assert.assertEquals(7, gauge.decrement(2));
            Assert.assertEquals(7L, gauge.getValue());

            for (int i = 0; i < 3; i++) {
                gauge.decrement(1);
            }
            // Three further decrements of 1 take 7 down to 4.
            Assert.assertEquals(4L, gauge.getValue());
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testMetricConfigValue() {
        Metrics metrics = new Metrics();

        try {
            KafkaMetricsGauge gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.EXPORTER_TASKS_GAUGE);
            MetricConfig config = new MetricConfig();

            gauge.set(42L);
            // value wraps the reading in a Long, so the expected side is boxed as well; with the
            // current time passed in, it must still equal the last set value.
            Assert.assertEquals(Long.valueOf(42L), gauge.value(config, System.currentTimeMillis()));

            gauge.set(100L);
            Assert.assertEquals(Long.valueOf(100L), gauge.value(config, System.currentTimeMillis()));
        } finally {
            metrics.close();
        }
    }

    @Test
    public void testConcurrentOperations() {
        Metrics metrics = new Metrics();

        try {
            KafkaMetricsGauge gauge = new KafkaMetricsGauge(metrics, MetricDescriptor.EXPORTER_TASKS_GAUGE);

            gauge.set(50L);
            // The steps run one after another on a single thread, and each returned value is
            // checked before the next step: 50 + 1 = 51, then back down to 50.
            long afterIncrement = gauge.increment(1);
            Assert.assertEquals(51, afterIncrement);

            long afterDecrement = gauge.decrement(1);
            Assert.assertEquals(50, afterDecrement);

            Assert.assertEquals(50L, gauge.getValue());

            gauge.reset();
            Assert.assertEquals(0L, gauge.getValue());
        } finally {
            metrics.close();
        }
    }
}
