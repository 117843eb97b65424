/*
 * Small static helpers shared by the metric classes. The class has a private constructor, so it is
 * never instantiated.
 */
package io.confluent.schema.importer.metrics;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.Metrics;

/** Helpers for the importer's metrics. */
public class MetricUtils {

  private MetricUtils() {
  }

  /** A one-entry map; a null key or value is kept. */
  public static Map<String, String> tenantTagMap(String tagName, String tagValue) {
    // HashMap rather than Map.of, so a null tag name or value is accepted.
    Map<String, String> tags = new HashMap<>();
    tags.put(tagName, tagValue);
    return tags;
  }

  /**
   * Registers the gauge under the name, replacing what was registered there before, so the
   * newest instance is the one reported and registering a name twice never fails.
   */
  static void register(Metrics metrics, MetricName name, Gauge<Long> gauge) {
    // Locking the shared Metrics makes the remove and add one step, so a second registration of
    // the same name cannot slip between them. Kafka's addMetric throws on a name that is already
    // present, which is why the remove comes first.
    synchronized (metrics) {
      metrics.removeMetric(name);
      metrics.addMetric(name, gauge);
    }
  }
}
