/*
 * The registry host calls register once and close at the end. register builds metrics, then the
 * service on top of them, initializes the service and only then adds the REST resource. close
 * releases them in reverse order.
 */
package io.confluent.schema.exporter.web.rest;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.schema.exporter.metrics.MetricsManager;
import io.confluent.schema.exporter.storage.AbstractSchemaExporterService;
import io.confluent.schema.exporter.storage.KafkaSchemaExporterService;
import io.confluent.schema.exporter.web.rest.resources.SchemaExporterResource;

import jakarta.ws.rs.core.Configurable;

import java.io.IOException;

/**
 * Loads the exporter into the registry host: its metrics, its service on the Kafka store topics
 * and its /exporters routes.
 */
public class SchemaExporterResourceExtension implements SchemaRegistryResourceExtension {

  private MetricsManager metricsManager;
  private AbstractSchemaExporterService service;

  @Override
  public void register(Configurable<?> config, SchemaRegistryConfig schemaRegistryConfig,
      SchemaRegistry schemaRegistry) {
    metricsManager = new MetricsManager(schemaRegistry);
    // The metrics come first because the service is built on them.
    service = createService(schemaRegistry, metricsManager);
    // Initialized before the routes are registered, so no request can reach a service that is not
    // initialized.
    service.init();
    config.register(new SchemaExporterResource(service));
  }

  /** The exporter service; a subclass may keep its stores elsewhere. */
  protected AbstractSchemaExporterService createService(SchemaRegistry schemaRegistry,
      MetricsManager metricsManager) {
    // The override point for other service implementations; register uses whatever it returns.
    return new KafkaSchemaExporterService(schemaRegistry, metricsManager);
  }

  @Override
  public void close() throws IOException {
    // The null checks let close run after a register that failed midway. For example, a
    // createService failure leaves service null but still closes the metrics.
    if (service != null) {
      service.close();
    }
    if (metricsManager != null) {
      metricsManager.close();
    }
  }
}
