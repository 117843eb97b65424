/*
 * Holds one long for both sides: callers change it through ExporterGauge, and Kafka reads it
 * through Gauge.value when it reports.
 */
package io.confluent.schema.exporter.metrics;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;

/** An {@link ExporterGauge} reported through Kafka metrics. It starts at 0. */
public class KafkaMetricsGauge implements ExporterGauge, Gauge<Long> {

  private final AtomicLong value = new AtomicLong();

  public KafkaMetricsGauge(Metrics metrics, MetricDescriptor descriptor) {
    this(metrics, descriptor, null);
  }

  public KafkaMetricsGauge(Metrics metrics, MetricDescriptor descriptor, String tenant) {
    this(metrics, descriptor.toMetricName(tenant));
  }

  public KafkaMetricsGauge(Metrics metrics, MetricName name) {
    // Registering replaces any metric of that name, so the newest gauge for a name is the one
    // reported.
    MetricUtils.register(metrics, name, this);
  }

  @Override
  public long increment(long delta) {
    return value.addAndGet(delta);
  }

  @Override
  public long decrement(long delta) {
    // Adds the negated delta, so decrement(3) from 5 gives 2.
    return value.addAndGet(-delta);
  }

  @Override
  public void set(long newValue) {
    value.set(newValue);
  }

  @Override
  public long getValue() {
    return value.get();
  }

  @Override
  public void reset() {
    value.set(0);
  }

  @Override
  public Long value(MetricConfig config, long now) {
    // config and now are not used; the value is read at report time.
    return value.get();
  }
}
