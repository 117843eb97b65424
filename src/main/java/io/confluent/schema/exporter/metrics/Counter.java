/*
 * Keeps a long in an AtomicLong and registers a gauge that reads it, so Kafka reports the count
 * live.
 */
package io.confluent.schema.exporter.metrics;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;

/** A count reported through Kafka metrics under its name. It starts at 0. */
public class Counter {

  private final AtomicLong count = new AtomicLong();

  public Counter(Metrics metrics, MetricDescriptor descriptor) {
    this(metrics, descriptor, null);
  }

  public Counter(Metrics metrics, MetricDescriptor descriptor, String tenant) {
    this(metrics, descriptor.toMetricName(tenant));
  }

  public Counter(Metrics metrics, MetricName name) {
    // Registration replaces any metric of the same name. A second Counter with that name therefore
    // takes over, and the first one's count is no longer reported.
    MetricUtils.register(metrics, name, (config, now) -> count.get());
  }

  public void increment(long delta) {
    count.addAndGet(delta);
  }

  public long getValue() {
    return count.get();
  }
}
