/*
 * Implemented by KafkaMetricsGauge, which reports the held value through Kafka metrics.
 */
package io.confluent.schema.exporter.metrics;

/** A settable metric value. */
public interface ExporterGauge {

  /** Adds the delta and returns the new value. */
  long increment(long delta);

  /** Subtracts the delta and returns the new value. */
  long decrement(long delta);

  void set(long value);

  long getValue();

  /** Sets the value back to 0. */
  void reset();
}
