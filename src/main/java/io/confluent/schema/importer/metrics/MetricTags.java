/*
 * Names the tags used on importer metrics and builds tag maps and MetricNames from them. Builders
 * take alternating tag and value arguments and turn both into strings with toString. Null values
 * are skipped, so optional tags like tenant simply vanish.
 */
package io.confluent.schema.importer.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.MetricName;

/**
 * The tags of the importer's metrics, and builders of tag maps and metric names. Equal arguments
 * give equal names. A null value leaves its tag out.
 */
public enum MetricTags {
  TENANT_TAG("tenant"),
  NAME("importer_name"),
  STATE("importer_state"),
  HAS_ERROR("has_error"),
  RETRIABLE("retriable"),
  OPERATION("operation"),
  ERROR_TYPE("error_type");

  public final String tagName;

  MetricTags(String tagName) {
    this.tagName = tagName;
  }

  /**
   * Lets tags() use an enum constant directly as a key, producing the tag name instead of the
   * constant name.
   */
  @Override
  public String toString() {
    return tagName;
  }

  /** Builds a tag map from tag and value pairs, skipping null values. */
  static Map<String, String> tags(Object... tagsAndValues) {
    Map<String, String> tags = new LinkedHashMap<>();
    // Arguments must come in tag/value pairs; an odd count reads past the end of the array and
    // throws.
    for (int i = 0; i < tagsAndValues.length; i += 2) {
      // Values become strings with toString: a Boolean becomes "true", and a state enum becomes
      // its constant name. For example, tags(TENANT_TAG, null, NAME, "imp") gives
      // {importer_name=imp}.
      if (tagsAndValues[i + 1] != null) {
        tags.put(tagsAndValues[i].toString(), tagsAndValues[i + 1].toString());
      }
    }
    return tags;
  }

  public static Map<String, String> tagsWithTenant(String tenant) {
    return tags(TENANT_TAG, tenant);
  }

  public static Map<String, String> tagsWithTenantAndName(String tenant, String name) {
    return tags(TENANT_TAG, tenant, NAME, name);
  }

  public static MetricName buildMetricName(MetricDescriptor descriptor, Map<String, String> tags) {
    return new MetricName(descriptor.metricName, descriptor.group, descriptor.description, tags);
  }

  public static MetricName buildMetricNameWithTenant(MetricDescriptor descriptor, String tenant,
                                                     String importerName) {
    return buildMetricName(descriptor, tagsWithTenantAndName(tenant, importerName));
  }

  /**
   * Each distinct operation and error type pair is a separate series of the same metric. A null
   * operation or error type drops that tag.
   */
  public static MetricName buildErrorMetricName(String tenant, String importerName,
                                                String operation, String errorType) {
    return buildMetricName(MetricDescriptor.IMPORTER_ERRORS_TOTAL, tags(TENANT_TAG, tenant,
        NAME, importerName, OPERATION, operation, ERROR_TYPE, errorType));
  }
}
