/*
 * Owns the exporter-wide metrics for one registry. It takes the registry's Kafka Metrics,
 * registers the start-failure counter there, and hands out one TenantMetrics per tenant built on
 * the same Metrics.
 */
package io.confluent.schema.exporter.metrics;

import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.metrics.Metrics;

/**
 * The exporter's metrics, kept in the registry's Kafka metrics. It publishes itself in the
 * registry's properties under "metricsManager".
 */
public class MetricsManager {

  public static final String METRICS_MANAGER = "metricsManager";

  private final Metrics metrics;
  // Allows a null tenant as key.
  private final Map<String, TenantMetrics> tenantMetrics =
      Collections.synchronizedMap(new HashMap<>());

  public final Counter exporterServiceStartFailures;

  @SuppressWarnings("unchecked")
  public MetricsManager(SchemaRegistry schemaRegistry) {
    this.metrics = schemaRegistry.getMetricsContainer().getMetrics();
    this.exporterServiceStartFailures =
        new Counter(metrics, MetricDescriptor.EXPORTER_START_ERROR_COUNT);
    // Other components can fetch this instance from the registry's properties under
    // METRICS_MANAGER.
    schemaRegistry.properties().put(METRICS_MANAGER, this);
  }

  public Metrics getMetrics() {
    return metrics;
  }

  /** The tenant's metrics, created on first use; always the same instance for a tenant. */
  public TenantMetrics getTenantMetrics(String tenant) {
    // computeIfAbsent on a synchronized map runs under the map's lock, so racing first calls still
    // create one instance. A null tenant is a valid key.
    return tenantMetrics.computeIfAbsent(tenant, t -> new TenantMetrics(metrics, t));
  }

  /** Forgets the tenants' metrics; the registry's Metrics stay open, as the registry owns them. */
  public void close() {
    // The start-failure counter stays registered, and a later getTenantMetrics builds a new
    // instance.
    tenantMetrics.clear();
  }
}
