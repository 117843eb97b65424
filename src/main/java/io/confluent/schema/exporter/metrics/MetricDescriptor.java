/*
 * Names each exporter metric once, with a description and the fixed group exporter, and turns it
 * into a Kafka MetricName. MetricTags and the meters take their names from these constants.
 */
package io.confluent.schema.exporter.metrics;

import java.util.Collections;

import org.apache.kafka.common.MetricName;

/** The exporter's metric series: name, group and description. Names are unique. */
public enum MetricDescriptor {
  EXPORTER_TASKS_GAUGE("exporter_tasks", "Exporter tasks by state"),
  EXPORTER_START_ERROR_COUNT("exporter_service_start_failure_total",
      "Failures to start the exporter service"),
  ERRORED_EXPORTERS_COUNT("exporters_errored_total", "Exporters that failed"),
  SCHEMA_TRANSFER_SUCCESS_TOTAL("schema_transfer_success_total",
      "Schemas registered on the destination"),
  EXPORTER_STARTING_PROGRESS("exporter_starting_progress",
      "Progress of a starting exporter, in percent"),
  EXPORTER_OPERATIONS_TOTAL("exporter_operations_total",
      "Operations done on the destination, by entity and operation"),
  EXPORTER_ERRORS_TOTAL("exporter_errors_total", "Errors, by operation and error type"),
  EXPORTER_LIFECYCLE_LATENCY("exporter_lifecycle_latency_ms",
      "Duration of the last run of a lifecycle phase, in milliseconds");

  public final String metricName;
  public final String group;
  public final String description;

  MetricDescriptor(String metricName, String description) {
    this.metricName = metricName;
    // All series share one group, so only the metric name and the tags tell them apart.
    this.group = "exporter";
    this.description = description;
  }

  /** The name with a tenant tag, or with no tags for a null tenant. */
  public MetricName toMetricName(String tenant) {
    // For example, EXPORTER_START_ERROR_COUNT with a null tenant gives
    // exporter_service_start_failure_total in group exporter with no tags; with tenant t1 it adds
    // tenant=t1.
    return new MetricName(metricName, group, description, tenant == null
        ? Collections.emptyMap() : MetricTags.tagsWithTenant(tenant));
  }
}
