/*
 * Publishes each exporter's status as a gauge series whose tags carry that status, keeping one
 * live series per exporter. An update builds the metric name from the status and sets that series'
 * gauge to 1. It then records the status and drops the exporter's previous series when that
 * series' name differs. The methods are synchronized so the three maps and the registered metrics
 * change together.
 */
package io.confluent.schema.exporter.metrics;

import io.confluent.schema.exporter.storage.SchemaExporter;
import io.confluent.schema.exporter.storage.SchemaExporterStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;

/**
 * One gauge series per exporter, set to 1 and tagged with the exporter's state, whether it has a
 * trace, whether it is retriable and, optionally, an internal state. Each update replaces the
 * series the previous update of that exporter set.
 */
public class ExporterStatusGauges {

  private final Metrics metrics;
  /** The exporter's current series, tracked apart from the status, which is mutated in place. */
  private final Map<SchemaExporter, MetricName> currentSeries = new ConcurrentHashMap<>();

  public final Map<MetricName, ExporterGauge> perExporterGaugeMap = new ConcurrentHashMap<>();
  public final Map<SchemaExporter, SchemaExporterStatus> exporterStatusMap =
      new ConcurrentHashMap<>();

  public ExporterStatusGauges(Metrics metrics) {
    this.metrics = metrics;
  }

  public void addExporterStatus(SchemaExporter exporter, SchemaExporterStatus status) {
    addExporterStatus(exporter, status, null);
  }

  /** Records the exporter's status; a null status removes the exporter's series. */
  public synchronized void addExporterStatus(SchemaExporter exporter, SchemaExporterStatus status,
                                             String internalState) {
    MetricName name = null;
    if (status != null) {
      String trace = status.getTrace();
      // An empty trace counts as no trace. For example, a status moving from RUNNING to PAUSED
      // gives a name with a different exporter_state tag.
      name = MetricTags.buildMetricName(MetricDescriptor.EXPORTER_TASKS_GAUGE,
          MetricTags.tagsForExporterGauge(exporter.getTenant(), exporter.getName(),
              status.getState().name(), trace != null && !trace.isEmpty(), status.isRetriable(),
              internalState));
      // A new KafkaMetricsGauge registers itself in metrics when created, and an existing gauge
      // for the same name is reused.
      perExporterGaugeMap.computeIfAbsent(name, n -> new KafkaMetricsGauge(metrics, n)).set(1L);
      exporterStatusMap.put(exporter, status);
    } else {
      exporterStatusMap.remove(exporter);
    }
    // put and remove return the name recorded by the exporter's last update, or null on its first
    // one.
    MetricName previous = name != null
        ? currentSeries.put(exporter, name) : currentSeries.remove(exporter);
    // An unchanged name is kept, so an update with the same tags leaves the series registered.
    if (previous != null && !previous.equals(name)) {
      perExporterGaugeMap.remove(previous);
      metrics.removeMetric(previous);
    }
  }

  /** Removes every series and status. */
  public synchronized void reset() {
    perExporterGaugeMap.keySet().forEach(metrics::removeMetric);
    perExporterGaugeMap.clear();
    exporterStatusMap.clear();
    currentSeries.clear();
  }
}
