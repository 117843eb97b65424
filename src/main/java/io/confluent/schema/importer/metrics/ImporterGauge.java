/*
 * Contract for a long metric value that callers set, move up or down, read and zero.
 */
package io.confluent.schema.importer.metrics;

/** A settable metric value. */
public interface ImporterGauge {

  /** Sets the value and returns it. */
  long set(long value);

  /** Increments the value and returns the new value. */
  long increment(long delta);

  /** Subtracts the delta and returns the new value. */
  long decrement(long delta);

  long getValue();

  /** Sets the value back to 0. */
  void reset();
}
