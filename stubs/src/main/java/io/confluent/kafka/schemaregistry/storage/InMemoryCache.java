// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.storage.serialization.SchemaRegistrySerializer;

import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;

/** The registry's store kept in memory, its keys in their natural order. */
public class InMemoryCache<K, V> extends ConcurrentSkipListMap<K, V>
    implements LookupCache<K, V> {

  public InMemoryCache(SchemaRegistrySerializer serializer) {
  }

  @Override
  public CloseableIterator<V> getAll(K from, K to) {
    Iterator<V> values = subMap(from, true, to, false).values().iterator();
    return new CloseableIterator<V>() {
      @Override
      public boolean hasNext() {
        return values.hasNext();
      }

      @Override
      public V next() {
        return values.next();
      }

      @Override
      public void close() {
      }
    };
  }
}
