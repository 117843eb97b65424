/*
 * Lists the importer's metrics with their name, description and expected kind, all in the group
 * "importer". toMetricName combines a descriptor with optional tags and an optional tenant into a
 * Kafka MetricName.
 */
package io.confluent.schema.importer.metrics;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.MetricName;

/** The importer's metric series: name, group, description and kind. Names are unique. */
public enum MetricDescriptor {
  ERRORED_IMPORTERS_COUNT("importers_errored_total",
      "Count of importers that errored while running", Counter.class),
  /**
   * Typed as a gauge; ImporterStatusGauges builds its per-importer series from this descriptor.
   */
  IMPORTER_TASKS_GAUGE("importer_tasks", "Importer tasks by state", ImporterGauge.class),
  IMPORTER_START_ERROR_COUNT("importer_service_start_failure_total",
      "Count of schema importer service failures", Counter.class),
  SCHEMA_TRANSFER_SUCCESS_TOTAL("schema_transfer_success_total",
      "Total count of successfully transferred schemas", Counter.class),
  IMPORTER_ERRORS_TOTAL("importer_errors_total", "Errors, by operation and error type",
      Counter.class);

  public final String metricName;
  public final String group;
  public final String description;
  /**
   * Records which metric class is meant for the series; nothing in this enum enforces it.
   */
  public final Class<?> type;

  MetricDescriptor(String metricName, String description, Class<?> type) {
    this.metricName = metricName;
    this.group = "importer";
    this.description = description;
    this.type = type;
  }

  /** The name with a tenant tag, or with no tags for a null tenant. */
  public MetricName toMetricName(String tenant) {
    return toMetricName(tenant, Map.of());
  }

  /** The name with the given tags and, unless it is null, the tenant tag. */
  public MetricName toMetricName(String tenant, Map<String, String> tags) {
    // Copies the tags, so neither the caller's map nor an immutable Map.of is changed. Any tenant
    // entry in the given tags is overwritten by the tenant argument.
    Map<String, String> all = new HashMap<>(tags);
    if (tenant != null) {
      // For example, tenant "t1" with no tags gives {tenant=t1}, while a null tenant gives an
      // empty tag map.
      all.put(MetricTags.TENANT_TAG.tagName, tenant);
    }
    return new MetricName(metricName, group, description, all);
  }
}
