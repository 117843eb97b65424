/*
 * On register, builds one cache manager for the registry and stores it in the registry's
 * properties map. It then finds the handler instances already configured on the store and on the
 * DEK registry and gives them that manager. The DEK registry is read from the same map under
 * "dekRegistry". If it is absent, or is not an AbstractDekRegistry, its handler counts as missing
 * and is only logged. The events resource is registered on the same manager, and close shuts the
 * manager down.
 */
package io.confluent.schema.manager;

import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.schema.manager.web.rest.resources.EventsResource;

import jakarta.ws.rs.core.Configurable;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the {@link SchemaCacheManager}, publishes it under {@link SchemaCacheManager#KEY},
 * wires it into the update handlers the host made from kafkastore.update.handlers and the DEK
 * registry's dek.registry.update.handlers, and serves the events-context API. The DEK registry's
 * extension must be loaded first.
 */
public class SchemaCacheManagerResourceExtension implements SchemaRegistryResourceExtension {

  private static final Logger log =
      LoggerFactory.getLogger(SchemaCacheManagerResourceExtension.class);

  private SchemaCacheManager cacheManager;

  @Override
  @SuppressWarnings("unchecked")
  public void register(Configurable<?> config, SchemaRegistryConfig schemaRegistryConfig,
                       SchemaRegistry schemaRegistry) {
    // Kept in the field so close can shut it down.
    cacheManager = new SchemaCacheManager(schemaRegistry);
    // Published in the shared properties so other components fetch this same instance.
    schemaRegistry.properties().put(SchemaCacheManager.KEY, cacheManager);
    Object dekRegistry = schemaRegistry.properties().get("dekRegistry");
    // A registry that is not a KafkaSchemaRegistry, or a missing DEK registry, yields null here,
    // and wireKafkaUpdateHandlers logs that handler as absent.
    wireKafkaUpdateHandlers(
        schemaRegistry instanceof KafkaSchemaRegistry
            ? find(((KafkaSchemaRegistry) schemaRegistry).getUpdateHandlers(),
                   SchemaCacheManagerUpdateHandler.class) : null,
        dekRegistry instanceof AbstractDekRegistry
            ? find(((AbstractDekRegistry) dekRegistry).getUpdateHandlers(),
                   SchemaCacheManagerDekUpdateHandler.class) : null,
        cacheManager);
    // The resource shares the manager, so the events it serves come from the cache the handlers
    // fill.
    config.register(new EventsResource(cacheManager));
  }

  private static <T> T find(List<?> handlers, Class<T> type) {
    // Only the first match is wired. Another handler of the same class keeps a null manager and
    // drops every write.
    return handlers.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
  }

  /** Sets the cache manager on each handler present; an absent one is logged and skipped. */
  void wireKafkaUpdateHandlers(SchemaCacheManagerUpdateHandler schemaHandler,
                               SchemaCacheManagerDekUpdateHandler dekHandler,
                               SchemaCacheManager cacheManager) {
    if (schemaHandler != null) {
      schemaHandler.setCacheManager(cacheManager);
    } else {
      log.warn("No {} among the store's update handlers; later schema writes go untracked",
          SchemaCacheManagerUpdateHandler.class.getName());
    }
    if (dekHandler != null) {
      dekHandler.setCacheManager(cacheManager);
    } else {
      log.warn("No {} among the DEK registry's update handlers; later key writes go untracked",
          SchemaCacheManagerDekUpdateHandler.class.getName());
    }
  }

  @Override
  public void close() throws IOException {
    // Null when register never ran, so closing before registering does nothing.
    if (cacheManager != null) {
      cacheManager.close();
    }
  }
}
