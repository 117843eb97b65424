/*
 * Plugs the importer into the registry at startup. register builds the metrics manager from the
 * registry and hands it to a new service. It then initialises that service, and only after that
 * registers the REST resource, which gets the same registry and service. close shuts the service
 * down first and the metrics second. Subclasses can supply a different service through
 * createService, which register calls exactly once.
 */
package io.confluent.schema.importer;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.schema.importer.metrics.MetricsManager;
import io.confluent.schema.importer.storage.SchemaImporterService;
import io.confluent.schema.importer.web.rest.resources.SchemaImporterResource;

import jakarta.ws.rs.core.Configurable;

import java.io.IOException;

/**
 * Creates the importer's metrics and service and serves the importer routes. The DEK registry's
 * extension, if any, must be loaded first, so that the importer can write keys.
 */
public class SchemaImporterResourceExtension implements SchemaRegistryResourceExtension {

  /**
   * Both fields stay null until register runs, and close uses the service field to tell whether
   * there is anything to shut down.
   */
  private MetricsManager metricsManager;
  private SchemaImporterService service;

  @Override
  public void register(Configurable<?> config, SchemaRegistryConfig schemaRegistryConfig,
                       SchemaRegistry schemaRegistry) {
    // The manager must exist before the service, because the service is built with it, and
    // building it also publishes it in the registry's properties.
    metricsManager = new MetricsManager(schemaRegistry);
    service = createService(schemaRegistry, metricsManager);
    // init runs before the resource is registered, so no request can reach a service that has not
    // been initialised.
    service.init();
    config.register(new SchemaImporterResource(schemaRegistry, service));
  }

  /**
   * Hook for subclasses to supply another service; it receives the metrics manager that register
   * has just created.
   */
  protected SchemaImporterService createService(SchemaRegistry schemaRegistry,
                                                MetricsManager metricsManager) {
    return new SchemaImporterService(schemaRegistry, metricsManager);
  }

  @Override
  public void close() throws IOException {
    // A null service means register never got as far as assigning one. The service closes before
    // the metrics it reports into.
    if (service != null) {
      service.close();
      metricsManager.close();
    }
  }
}
