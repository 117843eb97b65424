/*
 * Checks that Counter, built on a fresh Kafka Metrics registry with or without a tenant, starts at
 * zero and adds each increment amount into a running total.
 */
package io.confluent.schema.exporter.metrics;

import org.apache.kafka.common.metrics.Metrics;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CounterTest {

    private Metrics metrics;
    private Counter counter;
    private static final String TEST_TENANT = "test-tenant";

    @Before
    public void setUp() {
        // Each test gets a new registry, so a counter made in an earlier test is not the one
        // checked in the next.
        metrics = new Metrics();
    }

    @Test
    public void testCounterWithoutTenant() {
        counter = new Counter(metrics, MetricDescriptor.EXPORTER_START_ERROR_COUNT);

        // Initial value should be 0
        Assert.assertEquals(0, counter.getValue());

        // Increment by different values
        counter.increment(1);
        Assert.assertEquals(1, counter.getValue());

        counter.increment(5);
        // Totals carry over between calls: 1 and then 5 gives 6, not 5.
        Assert.assertEquals(6, counter.getValue());
    }

    @Test
    public void testCounterWithTenant() {
        // The tenant argument should change nothing about counting, so the same 0, 1, 6 sequence
        // must hold.
        counter = new Counter(metrics, MetricDescriptor.EXPORTER_START_ERROR_COUNT, TEST_TENANT);

        // Initial value should be 0
        Assert.assertEquals(0, counter.getValue());

        // Increment by different values should work the same way
        counter.increment(1);
        Assert.assertEquals(1, counter.getValue());

        counter.increment(5);
        Assert.assertEquals(6, counter.getValue());
    }

    @Test
    public void testMultipleIncrements() {
        counter = new Counter(metrics, MetricDescriptor.EXPORTER_START_ERROR_COUNT);

        for (int i = 0; i < 100; i++) {
            counter.increment(1);
        }

        // One hundred increments of 1 must add up to exactly 100.
        Assert.assertEquals(100, counter.getValue());
    }

    @Test
    public void testLargeIncrement() {
        counter = new Counter(metrics, MetricDescriptor.EXPORTER_START_ERROR_COUNT);

        // A long amount is added in one call, so 1000 arrives as a single increment.
        counter.increment(1000L);
        Assert.assertEquals(1000L, counter.getValue());
    }
}
