// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry;

import io.confluent.dekregistry.storage.InMemoryDekRegistry;
import io.confluent.dekregistry.web.rest.resources.DekRegistryResource;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.kcache.CacheUpdateHandler;

import jakarta.ws.rs.core.Configurable;

import java.util.Map;

import org.apache.kafka.common.utils.Utils;

/**
 * Keeps a DEK registry in memory over the host's registry, publishes it in the registry's
 * properties under "dekRegistry" and serves its /dek-registry/v1 routes. The classes named in
 * dek.registry.update.handlers are told of every key write, after configure with "dekRegistry".
 */
public class DekRegistryResourceExtension implements SchemaRegistryResourceExtension {

  public static final String UPDATE_HANDLERS_CONFIG = "dek.registry.update.handlers";

  @Override
  @SuppressWarnings("unchecked")
  public void register(Configurable<?> config, SchemaRegistryConfig schemaRegistryConfig,
      SchemaRegistry schemaRegistry) {
    InMemoryDekRegistry dekRegistry = new InMemoryDekRegistry(schemaRegistry);
    for (String className : schemaRegistryConfig.originalProperties()
        .getProperty(UPDATE_HANDLERS_CONFIG, "").split(",")) {
      if (!className.isBlank()) {
        CacheUpdateHandler handler;
        try {
          handler = Utils.newInstance(className.trim(), CacheUpdateHandler.class);
        } catch (ClassNotFoundException e) {
          throw new IllegalArgumentException("Unknown update handler " + className, e);
        }
        handler.configure(Map.of("dekRegistry", dekRegistry));
        dekRegistry.addUpdateHandler(handler);
      }
    }
    schemaRegistry.properties().put("dekRegistry", dekRegistry);
    config.register(new DekRegistryResource(dekRegistry));
  }

  @Override
  public void close() {
  }
}
