// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage.serialization;

/**
 * The serializer of the registry's store records. The in-memory store of this stand-in keeps the
 * records as objects, so it has nothing to convert.
 */
public class SchemaRegistrySerializer {
}
