/*
 * Holds one tenant's metrics: a tenant-tagged errored-importers counter, status gauges, and caches
 * of counters and gauges keyed by MetricName. getCounter and getGauge create and register on first
 * use and return the cached instance afterwards. deleteImporter removes an importer's cached
 * series from both caches and from Kafka metrics, then clears its status series.
 */
package io.confluent.schema.importer.metrics;

import io.confluent.schema.importer.storage.SchemaImporter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;

/** The metrics of one tenant. Counters and gauges are created on first use and cached by name. */
public class TenantMetrics {

  private final Metrics metrics;

  public final String tenant;
  /**
   * Tagged only with the tenant, so deleteImporter never removes it.
   */
  public final Counter importerErroredTotal;
  public final ImporterStatusGauges importerStatusGauges;

  /**
   * These caches hold whatever names callers pass in, with any tags.
   */
  final Map<MetricName, Counter> metricNameToCounterMap = new ConcurrentHashMap<>();
  final Map<MetricName, ImporterGauge> metricNameToGaugeMap = new ConcurrentHashMap<>();

  public TenantMetrics(Metrics metrics, String tenant) {
    this.metrics = metrics;
    this.tenant = tenant;
    this.importerErroredTotal =
        new Counter(metrics, MetricDescriptor.ERRORED_IMPORTERS_COUNT, tenant);
    this.importerStatusGauges = new ImporterStatusGauges(metrics);
  }

  public Counter getCounter(MetricName name) {
    // Repeated calls with an equal name return the same Counter, so increments accumulate in one
    // series.
    return metricNameToCounterMap.computeIfAbsent(name, n -> new Counter(metrics, n));
  }

  public ImporterGauge getGauge(MetricName name) {
    return metricNameToGaugeMap.computeIfAbsent(name, n -> new KafkaMetricsGauge(metrics, n));
  }

  /** Removes every series tagged with the importer's name, and its status series. */
  public void deleteImporter(SchemaImporter importer) {
    // Matches on the importer_name tag alone, within this tenant's caches.
    remove(metricNameToCounterMap, importer.getName());
    remove(metricNameToGaugeMap, importer.getName());
    // Passes null for the status, which removeImporterStatus does not read.
    importerStatusGauges.removeImporterStatus(importer, null);
  }

  private void remove(Map<MetricName, ?> cache, String importerName) {
    cache.keySet().removeIf(name -> {
      // Names without an importer_name tag give null, which never equals the name, so they are
      // kept.
      boolean match = importerName.equals(name.tags().get(MetricTags.NAME.tagName));
      if (match) {
        metrics.removeMetric(name);
      }
      return match;
    });
  }
}
