/*
 * Creates the importer's metrics in the registry's own Kafka Metrics. It keeps a map from tenant
 * to a TenantMetrics. It registers a service start failure counter at construction. It also stores
 * itself in the registry's properties, so other code can find it there.
 */
package io.confluent.schema.importer.metrics;

import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.metrics.Metrics;

/**
 * The importer's metrics, kept in the registry's Kafka metrics. It publishes itself in the
 * registry's properties under "metricsManager".
 */
public class MetricsManager {

  public static final String METRICS_MANAGER = "metricsManager";

  private final Metrics metrics;
  // Allows a null tenant as key.
  private final Map<String, TenantMetrics> tenantMetrics =
      Collections.synchronizedMap(new HashMap<>());

  /**
   * Has no tenant tag; it is one series for the whole registry.
   */
  public final Counter importerServiceStartFailures;

  @SuppressWarnings("unchecked")
  public MetricsManager(SchemaRegistry schemaRegistry) {
    this.metrics = schemaRegistry.getMetricsContainer().getMetrics();
    this.importerServiceStartFailures =
        new Counter(metrics, MetricDescriptor.IMPORTER_START_ERROR_COUNT);
    // The properties map is raw-typed, hence the unchecked suppression.
    schemaRegistry.properties().put(METRICS_MANAGER, this);
  }

  /** The tenant's metrics, created on first use; always the same instance for a tenant. */
  public TenantMetrics getTenantMetrics(String tenant) {
    // computeIfAbsent on a synchronized map holds its lock, so two threads never build two
    // TenantMetrics for one tenant.
    return tenantMetrics.computeIfAbsent(tenant, t -> new TenantMetrics(metrics, t));
  }

  /** The number of the tenant's importers with a status, in any state. */
  public long getImporterCount(String tenant) {
    // Calling this for an unknown tenant creates that tenant's metrics, including its errored
    // counter, as a side effect.
    return getTenantMetrics(tenant).importerStatusGauges.getImporterCount();
  }

  /** Forgets the tenants' metrics; the registry's Metrics stay open, as the registry owns them. */
  public void close() {
    // After clearing, the next getTenantMetrics builds a fresh TenantMetrics. Its series
    // re-register under the same names and replace the old ones.
    tenantMetrics.clear();
  }
}
