// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry;

import io.confluent.dekregistry.storage.InMemoryDekRegistry;
import io.confluent.dekregistry.web.rest.resources.DekRegistryResource;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import jakarta.ws.rs.core.Configurable;

/**
 * Keeps a DEK registry in memory over the host's registry, publishes it in the registry's
 * properties under "dekRegistry" and serves its /dek-registry/v1 routes.
 */
public class DekRegistryResourceExtension implements SchemaRegistryResourceExtension {

  @Override
  @SuppressWarnings("unchecked")
  public void register(Configurable<?> config, SchemaRegistryConfig schemaRegistryConfig,
      SchemaRegistry schemaRegistry) {
    InMemoryDekRegistry dekRegistry = new InMemoryDekRegistry(schemaRegistry);
    schemaRegistry.properties().put("dekRegistry", dekRegistry);
    config.register(new DekRegistryResource(dekRegistry));
  }

  @Override
  public void close() {
  }
}
