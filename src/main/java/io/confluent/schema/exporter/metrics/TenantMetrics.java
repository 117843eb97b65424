/*
 * Keeps one tenant's exporter metrics in a Kafka Metrics registry. A fixed errored-exporters
 * counter and the status gauges are made at construction. Per-exporter counters and gauges are
 * made lazily and cached by MetricName, reached through getCounter and getGauge either directly or
 * through the lifecycle and default-metric helpers. deleteExporter later drops every cached series
 * carrying that exporter's name tag from both the caches and the registry.
 */
package io.confluent.schema.exporter.metrics;

import io.confluent.schema.exporter.storage.SchemaExporter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;

/** The metrics of one tenant. Counters and gauges are created on first use and cached by name. */
public class TenantMetrics {

  private final Metrics metrics;

  public final String tenant;
  public final Counter exporterErroredTotal;
  public final ExporterStatusGauges exporterStatusGauges;

  /**
   * Keyed by the full MetricName, so the same name always gives back the same instance; the fixed
   * errored counter is not kept here, so deleteExporter never removes it.
   */
  final Map<MetricName, Counter> metricNameToCounterMap = new ConcurrentHashMap<>();
  final Map<MetricName, ExporterGauge> metricNameToGaugeMap = new ConcurrentHashMap<>();

  public TenantMetrics(Metrics metrics, String tenant) {
    this.metrics = metrics;
    this.tenant = tenant;
    this.exporterErroredTotal =
        new Counter(metrics, MetricDescriptor.ERRORED_EXPORTERS_COUNT, tenant);
    this.exporterStatusGauges = new ExporterStatusGauges(metrics);
  }

  public Counter getCounter(MetricName name) {
    // computeIfAbsent on the ConcurrentHashMap makes creation atomic per name, so two threads
    // asking for a new name at once share one Counter.
    return metricNameToCounterMap.computeIfAbsent(name, n -> new Counter(metrics, n));
  }

  public ExporterGauge getGauge(MetricName name) {
    return metricNameToGaugeMap.computeIfAbsent(name, n -> new KafkaMetricsGauge(metrics, n));
  }

  /** The gauge of how long the exporter's last run of the phase took. */
  public ExporterGauge getOrCreateLifecycleLatencyGauge(String exporterName, String phaseTag) {
    return getGauge(MetricTags.buildLifecycleLatencyMetricName(tenant, exporterName, phaseTag));
  }

  /** Creates the new exporter's transfer counter, so the series shows from the start at 0. */
  public void initializeDefaultMetrics(SchemaExporter exporter) {
    getCounter(MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.SCHEMA_TRANSFER_SUCCESS_TOTAL, tenant, exporter.getName()));
  }

  /** Removes every series tagged with the exporter's name, and its status series. */
  public void deleteExporter(SchemaExporter exporter) {
    removeExporter(metricNameToCounterMap, exporter.getName());
    removeExporter(metricNameToGaugeMap, exporter.getName());
    exporterStatusGauges.addExporterStatus(exporter, null);
  }

  private void removeExporter(Map<MetricName, ?> cache, String exporterName) {
    // Removing through the key-set view drops the cached entry as well; a name without the
    // exporter-name tag yields null from tags().get and never matches.
    cache.keySet().removeIf(name -> {
      boolean match = exporterName.equals(name.tags().get(MetricTags.NAME.tagName));
      if (match) {
        // The registry entry goes with the cache entry, so a later getCounter or getGauge for the
        // same name builds a new instance instead of reusing the removed one.
        metrics.removeMetric(name);
      }
      return match;
    });
  }
}
