/*
 * Forwards each KEK and DEK write seen by the DEK registry's cache to the cache manager that the
 * resource extension sets. Errors from the cache manager are logged at warn and not thrown back to
 * the cache that called the handler.
 */
package io.confluent.schema.manager;

import io.confluent.dekregistry.storage.EncryptionKey;
import io.confluent.dekregistry.storage.EncryptionKeyId;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.kcache.CacheUpdateHandler;

import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes every KEK and DEK write of the DEK registry to the cache manager, under the key's own
 * tenant; it needs nothing from its configure map. Writes before a cache manager is set are
 * dropped; its seed reads them from the store.
 */
public class SchemaCacheManagerDekUpdateHandler
    implements CacheUpdateHandler<EncryptionKeyId, EncryptionKey> {

  private static final Logger log =
      LoggerFactory.getLogger(SchemaCacheManagerDekUpdateHandler.class);

  /**
   * Volatile, because it is set once from the extension's thread while updates arrive on the
   * store's thread.
   */
  private volatile SchemaCacheManager cacheManager;

  public void setCacheManager(SchemaCacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  @Override
  public void handleUpdate(EncryptionKeyId key, EncryptionKey value, EncryptionKey oldValue,
                           TopicPartition tp, long offset, long timestamp) {
    // The manager is read once into a local, so the null check and the call use the same instance
    // even if setCacheManager runs in between.
    SchemaCacheManager manager = cacheManager;
    if (manager == null) {
      return;
    }
    try {
      // The tenant comes from the key itself, unlike the schema handler, which uses the registry's
      // tenant. The timestamp is the record's own.
      manager.updateKeysCache(key.getTenant(), key, value, timestamp);
    } catch (SchemaRegistryException e) {
      log.warn("Could not add key {} to the events cache", key, e);
    }
  }
}
