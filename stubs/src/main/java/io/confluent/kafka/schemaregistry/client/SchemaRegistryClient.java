// Stand-in for the registry host's SchemaRegistryClient, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.entities.Config;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryServerVersion;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

/** A client of a schema registry, remote or in-process. */
public interface SchemaRegistryClient {

  /** The registry's deployment metadata; its attributes carry any licence entries. */
  SchemaRegistryDeployment getSchemaRegistryDeployment() throws IOException, RestClientException;

  SchemaRegistryServerVersion getSchemaRegistryServerVersion()
      throws IOException, RestClientException;

  Optional<ParsedSchema> parseSchema(Schema schema);

  /** Registers a schema under a given version and id (the subject must be in IMPORT mode). */
  int register(String subject, ParsedSchema schema, int version, int id)
      throws IOException, RestClientException;

  Schema getByVersion(String subject, int version, boolean lookupDeletedSchema)
      throws IOException, RestClientException;

  default Integer deleteSchemaVersion(String subject, String version)
      throws IOException, RestClientException {
    return deleteSchemaVersion(subject, version, false);
  }

  Integer deleteSchemaVersion(String subject, String version, boolean isPermanent)
      throws IOException, RestClientException;

  List<Integer> deleteSubject(String subject) throws IOException, RestClientException;

  String getMode(String subject) throws IOException, RestClientException;

  String setMode(String mode, String subject, boolean force)
      throws IOException, RestClientException;

  Config updateConfig(String subject, Config config) throws IOException, RestClientException;

  Config deleteConfig(String subject) throws IOException, RestClientException;

  /** Parses a schema with the provider of its type (AVRO when none is named). */
  static Optional<ParsedSchema> parseSchema(List<SchemaProvider> providers, Schema schema) {
    String type = schema.getSchemaType() != null ? schema.getSchemaType() : "AVRO";
    return providers.stream().filter(p -> p.schemaType().equals(type)).findFirst()
        .flatMap(p -> p.parseSchema(schema, false));
  }

  /**
   * The request that registers a parsed schema with its metadata and rules, and with a version
   * and an id when they are set.
   */
  static RegisterSchemaRequest registerRequest(ParsedSchema schema, int version, int id) {
    // No schema references are set on this request, while the library's register sends the parsed
    // schema's references with it.
    RegisterSchemaRequest request = new RegisterSchemaRequest();
    request.setSchema(schema.canonicalString());
    request.setSchemaType(schema.schemaType());
    request.setMetadata(schema.metadata());
    request.setRuleSet(schema.ruleSet());
    request.setVersion(version > 0 ? version : null);
    request.setId(id >= 0 ? id : null);
    return request;
  }
}
