/*
 * Adapts the shared JacksonMapper to Kafka's Serde interface for one class, with each serializer()
 * or deserializer() call returning a new lambda bound to that class.
 */
package io.confluent.schema.exporter.storage;

import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.io.IOException;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Stores an exporter key or value as JSON in the exporter topics: {@link SchemaExporter},
 * {@link SchemaExporterInfo}, {@link SchemaExporterStatus}. A null is a tombstone both ways.
 */
public class JsonSerde<T> implements Serde<T> {

  private final Class<T> type;

  public JsonSerde(Class<T> type) {
    this.type = type;
  }

  @Override
  public Serializer<T> serializer() {
    return (topic, data) -> {
      try {
        // Null passes through as null, so a removed entry writes a tombstone instead of JSON.
        return data == null ? null : JacksonMapper.INSTANCE.writeValueAsBytes(data);
      } catch (IOException e) {
        // Jackson errors are rethrown as a Kafka SerializationException naming the simple type;
        // the topic argument is not used.
        throw new SerializationException("Could not write " + type.getSimpleName(), e);
      }
    };
  }

  @Override
  public Deserializer<T> deserializer() {
    return (topic, data) -> {
      try {
        // A null payload decodes to null, so a tombstone reads back as no value.
        return data == null ? null : JacksonMapper.INSTANCE.readValue(data, type);
      } catch (IOException e) {
        throw new SerializationException("Could not read " + type.getSimpleName(), e);
      }
    };
  }
}
