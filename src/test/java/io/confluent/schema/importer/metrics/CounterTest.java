package io.confluent.schema.importer.metrics;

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
    // A new Metrics registry per test, so each Counter starts at 0 instead of carrying values over
    // from an earlier test.
    metrics = new Metrics();
  }

  @Test
  public void testCounterWithoutTenant() {
    // When
    counter = new Counter(metrics, MetricDescriptor.IMPORTER_START_ERROR_COUNT);

    // Then
    Assert.assertEquals(0L, counter.getValue());

    // When - increment
    counter.increment(1L);

    // Then
    Assert.assertEquals(1L, counter.getValue());

    // When - increment by larger amount
    counter.increment(5L);

    // Then
    Assert.assertEquals(6L, counter.getValue());
  }

  /**
   * A tenant must not change counting: 0, then 1, then 1 + 5 = 6.
   */
  @Test
  public void testCounterWithTenant() {
    // When
    counter = new Counter(metrics, MetricDescriptor.IMPORTER_START_ERROR_COUNT, TEST_TENANT);

    // Then
    Assert.assertEquals(0L, counter.getValue());

    // When - increment
    counter.increment(1L);

    // Then
    Assert.assertEquals(1L, counter.getValue());

    // When - increment by larger amount
    counter.increment(5L);

    // Then
    Assert.assertEquals(6L, counter.getValue());
  }

  @Test
  public void testMultipleIncrements() {
    // Given
    counter = new Counter(metrics, MetricDescriptor.IMPORTER_START_ERROR_COUNT);

    // When - make multiple increments
    for (int i = 0; i < 100; i++) {
      counter.increment(1L);
    }

    // Then
    Assert.assertEquals(100L, counter.getValue());
  }

  @Test
  public void testLargeIncrement() {
    // Given
    counter = new Counter(metrics, MetricDescriptor.IMPORTER_START_ERROR_COUNT);

    // When - increment by large value
    counter.increment(1000L);

    // Then
    Assert.assertEquals(1000L, counter.getValue());
  }

  /**
   * The name comes from toMetricName with the tenant; a counter built this way must also start at
   * 0.
   */
  @Test
  public void testCounterWithMetricName() {
    // Given - create a counter using MetricName instead of MetricDescriptor
    counter = new Counter(metrics,
        MetricDescriptor.ERRORED_IMPORTERS_COUNT.toMetricName(TEST_TENANT));

    // Then
    Assert.assertEquals(0L, counter.getValue());

    // When - increment
    counter.increment(3L);

    // Then
    Assert.assertEquals(3L, counter.getValue());
  }

  @Test
  public void testConcurrentIncrements() throws InterruptedException {
    // Given
    counter = new Counter(metrics, MetricDescriptor.IMPORTER_START_ERROR_COUNT);

    // When - simulate concurrent increments
    Thread[] threads = new Thread[10];
    for (int i = 0; i < threads.length; i++) {
      // Each of 10 threads adds 1 ten times, 10 × 10 = 100; any lost update under contention
      // leaves the total short.
      threads[i] = new Thread(() -> {
        for (int j = 0; j < 10; j++) {
          counter.increment(1L);
        }
      });
    }

    for (Thread thread : threads) {
      thread.start();
    }

    // Joins every thread before reading, so all increments have finished when getValue runs.
    for (Thread thread : threads) {
      thread.join();
    }

    // Then - total should be 10 threads * 10 increments each
    Assert.assertEquals(100L, counter.getValue());
  }
}
