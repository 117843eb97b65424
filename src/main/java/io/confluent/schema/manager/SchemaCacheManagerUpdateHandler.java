/*
 * Forwards every write of the registry's store to the cache manager, using the tenant of the
 * registry received in configure. configure must run before the first update, because handleUpdate
 * uses schemaRegistry without a null check. The manager, by contrast, may arrive later and is
 * checked.
 */
package io.confluent.schema.manager;

import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryValue;
import io.kcache.CacheUpdateHandler;

import java.util.Map;

import org.apache.kafka.common.TopicPartition;

/**
 * Passes every write of the registry's store to the cache manager, under the registry's tenant.
 * Writes before a cache manager is set are dropped; its seed reads them from the store.
 */
public class SchemaCacheManagerUpdateHandler
    implements CacheUpdateHandler<SchemaRegistryKey, SchemaRegistryValue> {

  private SchemaRegistry schemaRegistry;
  private volatile SchemaCacheManager cacheManager;

  @Override
  public void configure(Map<String, ?> configs) {
    // Takes the registry found under "schemaRegistry". The field stays null if that key is absent,
    // and the cast throws if another type is stored there.
    schemaRegistry = (SchemaRegistry) configs.get("schemaRegistry");
  }

  public void setCacheManager(SchemaCacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  @Override
  public void handleUpdate(SchemaRegistryKey key, SchemaRegistryValue value,
                           SchemaRegistryValue oldValue, TopicPartition tp, long offset,
                           long timestamp) {
    // A single volatile read, so the check and the call use the same manager.
    SchemaCacheManager manager = cacheManager;
    if (manager != null) {
      manager.updateCache(schemaRegistry.tenant(), key, value, timestamp);
    }
  }
}
