/*
 * Keeps the latest status per importer and exposes it as tagged gauge series. Because state, error
 * and retriable are tags, they are part of the metric name, so a status change means a new name.
 * Each add therefore removes the importer's old series before setting the new one to 1. The three
 * mutators are synchronized, so a remove and its re-add never interleave with another update.
 */
package io.confluent.schema.importer.metrics;

import io.confluent.schema.importer.storage.SchemaImporter;
import io.confluent.schema.importer.storage.SchemaImporterStatus;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;

/**
 * One gauge series per importer, set to 1 and tagged with the importer's state, whether it has an
 * error trace and whether it is retriable. Each update replaces the importer's previous series.
 */
public class ImporterStatusGauges {

  private final Metrics metrics;

  /**
   * Package-visible and returned live by getImporterStatusMap; nothing here copies it.
   */
  final Map<SchemaImporter, SchemaImporterStatus> importerStatusMap = new ConcurrentHashMap<>();
  /**
   * Holds only the current series of each importer, because every add first clears that importer's
   * old ones.
   */
  final Map<MetricName, ImporterGauge> perImporterGaugeMap = new ConcurrentHashMap<>();

  public ImporterStatusGauges(Metrics metrics) {
    this.metrics = metrics;
  }

  /** Records the importer's status; a null importer or status is ignored. */
  public synchronized void addImporterStatus(SchemaImporter importer,
                                             SchemaImporterStatus status) {
    if (importer == null || status == null) {
      return;
    }
    // Without this, moving from RUNNING to PAUSED would leave the RUNNING series still reporting 1
    // next to the new PAUSED one.
    removeAllImporterGauges(importer);
    String trace = status.getTrace();
    // The tags helper drops a null tenant. has_error is true only for a non-null, non-empty trace:
    // an empty string gives false.
    MetricName name = MetricTags.buildMetricName(MetricDescriptor.IMPORTER_TASKS_GAUGE,
        MetricTags.tags(MetricTags.TENANT_TAG, importer.getTenant(),
            MetricTags.NAME, importer.getName(), MetricTags.STATE, status.getState(),
            MetricTags.HAS_ERROR, trace != null && !trace.isEmpty(),
            MetricTags.RETRIABLE, status.isRetriable()));
    // Always 1; the tags carry the information, and any count comes from aggregating the series.
    perImporterGaugeMap.computeIfAbsent(name, n -> new KafkaMetricsGauge(metrics, n)).set(1L);
    importerStatusMap.put(importer, status);
  }

  /** Forgets the importer's status and removes its series. */
  public synchronized void removeImporterStatus(SchemaImporter importer,
                                                SchemaImporterStatus status) {
    // The status argument is ignored; only the importer is used to find what to remove.
    if (importer != null) {
      importerStatusMap.remove(importer);
      removeAllImporterGauges(importer);
    }
  }

  /** Removes the series of the importer, matched by name and tenant. */
  public synchronized void removeAllImporterGauges(SchemaImporter importer) {
    // Removes the series from Kafka metrics as well as from the map. A null tenant matches series
    // that have no tenant tag, because tags().get returns null for them.
    perImporterGaugeMap.keySet().removeIf(name -> {
      boolean match = importer.getName().equals(name.tags().get(MetricTags.NAME.tagName))
          && Objects.equals(importer.getTenant(), name.tags().get(MetricTags.TENANT_TAG.tagName));
      if (match) {
        metrics.removeMetric(name);
      }
      return match;
    });
  }

  /** Sets every series to 0. */
  public void reset() {
    // Not synchronized. Series stay registered at 0 instead of being removed, and the status map
    // is untouched.
    perImporterGaugeMap.values().forEach(ImporterGauge::reset);
  }

  public Map<SchemaImporter, SchemaImporterStatus> getImporterStatusMap() {
    return importerStatusMap;
  }

  /** The number of importers with a status, in any state. */
  public long getImporterCount() {
    return importerStatusMap.size();
  }
}
