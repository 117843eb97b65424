// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.storage;

import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.utils.InMemoryCache;

import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The DEK registry in memory; every write is passed on to the update handlers added. */
public class InMemoryDekRegistry extends AbstractDekRegistry {

  private static final Logger log = LoggerFactory.getLogger(InMemoryDekRegistry.class);

  private final Cache<EncryptionKeyId, EncryptionKey> keys =
      new InMemoryCache<>(new ConcurrentSkipListMap<>());
  private final List<CacheUpdateHandler<EncryptionKeyId, EncryptionKey>> handlers =
      new CopyOnWriteArrayList<>();
  private long offset;

  public InMemoryDekRegistry(SchemaRegistry schemaRegistry) {
    super(schemaRegistry);
  }

  public void addUpdateHandler(CacheUpdateHandler<EncryptionKeyId, EncryptionKey> handler) {
    handlers.add(handler);
  }

  @Override
  public List<CacheUpdateHandler<EncryptionKeyId, EncryptionKey>> getUpdateHandlers() {
    return handlers;
  }

  @Override
  public Cache<EncryptionKeyId, EncryptionKey> keys() {
    return keys;
  }

  @Override
  public boolean initialized() {
    return true;
  }

  @Override
  protected synchronized void write(EncryptionKeyId id, EncryptionKey value) {
    long at = offset++;
    long ts = System.currentTimeMillis();
    EncryptionKey old;
    if (value == null) {
      old = keys.remove(id);
    } else {
      value.setOffset(at);
      value.setTimestamp(ts);
      old = keys.put(id, value);
    }
    for (CacheUpdateHandler<EncryptionKeyId, EncryptionKey> handler : handlers) {
      try {
        // Each handler gets null for the topic partition, because no topic backs this store, where
        // a kcache Kafka-backed cache passes the record's partition; a handler that throws is only
        // logged, and the write still stands.
        handler.handleUpdate(id, value, old, null, at, ts);
      } catch (RuntimeException e) {
        log.warn("Update handler {} failed on {}", handler, id, e);
      }
    }
  }
}
