/*
 * Pairs each tag with the name it is reported under, and builds the exporter's tag maps from them.
 * Every builder passes tag and value pairs to one private helper, which drops null values and
 * keeps the given order. The metric-name builders join a descriptor's name, group and description
 * with such a map. Only the service and internal-state values go through the blank check; other
 * values, even empty ones, are kept as given.
 */
package io.confluent.schema.exporter.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.MetricName;

/**
 * The tags of the exporter's metrics, and builders of tag maps and metric names. Equal arguments
 * give equal names. A null value, and a blank optional one, leaves its tag out.
 */
public enum MetricTags {
  TENANT_TAG("tenant"),
  NAME("exporter_name"),
  STATE("exporter_state"),
  HAS_TRACE("has_trace"),
  RETRIABLE("retriable"),
  INTERNAL_STATE("internal_state"),
  SERVICE("service"),
  POOL_TYPE("pool_type"),
  REASON("reason"),
  ENTITY("entity"),
  OPERATION("operation"),
  ERROR_TYPE("error_type"),
  PHASE("phase");

  public final String tagName;

  MetricTags(String tagName) {
    this.tagName = tagName;
  }

  /** Builds a tag map from tag and value pairs, skipping null values. */
  private static Map<String, String> tags(Object... tagsAndValues) {
    // LinkedHashMap keeps the tags in argument order, which makes printed names stable; map
    // equality ignores order.
    Map<String, String> tags = new LinkedHashMap<>();
    // Arguments must alternate a MetricTags and a value. An odd count fails with an index error at
    // i + 1, and a key that is not a tag fails the cast.
    for (int i = 0; i < tagsAndValues.length; i += 2) {
      if (tagsAndValues[i + 1] != null) {
        // Values go through toString, so booleans become true or false.
        tags.put(((MetricTags) tagsAndValues[i]).tagName, tagsAndValues[i + 1].toString());
      }
    }
    return tags;
  }

  private static String nonBlank(String value) {
    // isBlank treats whitespace-only text as blank, so such a value drops the tag just as null
    // does.
    return value == null || value.isBlank() ? null : value;
  }

  public static Map<String, String> tagsWithTenant(String tenant) {
    return tags(TENANT_TAG, tenant);
  }

  public static Map<String, String> tagsForPool(String poolType) {
    // Leaves the service tag out.
    return tagsForPool(poolType, null);
  }

  public static Map<String, String> tagsForPool(String poolType, String serviceTag) {
    // For example, pool type io with a blank service gives only pool_type=io.
    return tags(POOL_TYPE, poolType, SERVICE, nonBlank(serviceTag));
  }

  public static Map<String, String> tagsForPoolWithTenant(String tenant, String poolType,
                                                          String serviceTag) {
    return tags(TENANT_TAG, tenant, POOL_TYPE, poolType, SERVICE, nonBlank(serviceTag));
  }

  public static Map<String, String> tagsForRejection(String poolType, String reason) {
    return tagsForRejection(poolType, reason, null);
  }

  public static Map<String, String> tagsForRejection(String poolType, String reason,
                                                     String serviceTag) {
    return tags(POOL_TYPE, poolType, REASON, reason, SERVICE, nonBlank(serviceTag));
  }

  public static Map<String, String> tagsForExporterGauge(String tenant, String name, String state,
                                                         boolean hasTrace, boolean retriable) {
    // Gives the same tags without internal_state.
    return tagsForExporterGauge(tenant, name, state, hasTrace, retriable, null);
  }

  public static Map<String, String> tagsForExporterGauge(String tenant, String name, String state,
                                                         boolean hasTrace, boolean retriable,
                                                         String internalState) {
    // For example, (t1, e1, RUNNING, false, true, null) gives tenant=t1, exporter_name=e1,
    // exporter_state=RUNNING, has_trace=false and retriable=true, with no internal_state.
    return tags(TENANT_TAG, tenant, NAME, name, STATE, state, HAS_TRACE, hasTrace,
        RETRIABLE, retriable, INTERNAL_STATE, nonBlank(internalState));
  }

  public static MetricName buildMetricName(MetricDescriptor descriptor, Map<String, String> tags) {
    return new MetricName(descriptor.metricName, descriptor.group, descriptor.description, tags);
  }

  public static MetricName buildMetricNameWithTenant(MetricDescriptor descriptor, String tenant,
                                                     String exporterName) {
    // A null tenant leaves the tenant tag out, unlike a blank one.
    return buildMetricName(descriptor, tags(TENANT_TAG, tenant, NAME, exporterName));
  }

  public static MetricName buildErrorMetricName(String tenant, String exporterName,
                                                String operation, String errorType) {
    // For example, a null tenant, exporter e1, operation register and error type timeout give
    // exporter_errors_total tagged exporter_name=e1, operation=register and error_type=timeout.
    return buildMetricName(MetricDescriptor.EXPORTER_ERRORS_TOTAL, tags(TENANT_TAG, tenant,
        NAME, exporterName, OPERATION, operation, ERROR_TYPE, errorType));
  }

  public static MetricName buildOperationMetricName(String tenant, String exporterName,
                                                    String entity, String operation) {
    return buildMetricName(MetricDescriptor.EXPORTER_OPERATIONS_TOTAL, tags(TENANT_TAG, tenant,
        NAME, exporterName, ENTITY, entity, OPERATION, operation));
  }

  public static MetricName buildLifecycleLatencyMetricName(String tenant, String exporterName,
                                                           String phase) {
    return buildMetricName(MetricDescriptor.EXPORTER_LIFECYCLE_LATENCY, tags(TENANT_TAG, tenant,
        NAME, exporterName, PHASE, phase));
  }
}
