package io.confluent.schema.manager;

/** A changed store key and the timestamp of the change. */
public record CachedEvent<K>(K key, long timestamp) {
}
