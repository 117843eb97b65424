// Stand-in for the registry host's SchemaRegistryClient, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryServerVersion;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import java.io.IOException;

/** A client of a schema registry, remote or in-process. */
public interface SchemaRegistryClient {

  /** The registry's deployment metadata; its attributes carry any licence entries. */
  SchemaRegistryDeployment getSchemaRegistryDeployment() throws IOException, RestClientException;

  SchemaRegistryServerVersion getSchemaRegistryServerVersion()
      throws IOException, RestClientException;
}
