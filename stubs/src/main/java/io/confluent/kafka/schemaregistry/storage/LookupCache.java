// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.storage.exceptions.StoreException;

/** The registry's store as its readers see it. */
public interface LookupCache<K, V> {

  V get(K key) throws StoreException;

  /** The values of the keys from {@code from} (inclusive) to {@code to} (exclusive), in order. */
  CloseableIterator<V> getAll(K from, K to) throws StoreException;
}
