// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.rest.extensions;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;

import jakarta.ws.rs.core.Configurable;

import java.io.Closeable;

/** An extension that the host loads by class name from resource.extension.class. */
public interface SchemaRegistryResourceExtension extends Closeable {

  void register(Configurable<?> config, SchemaRegistryConfig schemaRegistryConfig,
      SchemaRegistry schemaRegistry) throws SchemaRegistryException;
}
