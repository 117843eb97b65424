// Placeholder for the registry host's SchemaRegistryConfig (the lead writes the real stand-in).
package io.confluent.kafka.schemaregistry.rest;

public class SchemaRegistryConfig {
}
