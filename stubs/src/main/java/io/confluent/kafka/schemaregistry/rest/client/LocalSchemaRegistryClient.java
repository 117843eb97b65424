// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.rest.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.client.rest.entities.Config;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryServerVersion;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ConfigUpdateRequest;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.rest.resources.RegistryResource;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.Mode;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.exceptions.RestException;
import io.confluent.rest.exceptions.RestNotFoundException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A client of the registry in this process: it calls the registry directly, and the registry's
 * own errors (REST exceptions such as {@link RestNotFoundException}) pass through unchanged.
 */
public class LocalSchemaRegistryClient implements SchemaRegistryClient {

  private final SchemaRegistry schemaRegistry;
  private final List<SchemaProvider> providers;

  public LocalSchemaRegistryClient(SchemaRegistry schemaRegistry,
      List<SchemaProvider> providers) {
    this.schemaRegistry = schemaRegistry;
    this.providers = providers;
  }

  private KafkaSchemaRegistry registry() {
    return (KafkaSchemaRegistry) schemaRegistry;
  }

  private static RestException failed(SchemaRegistryException e) {
    return new RestException(e.getMessage(), 500, 50001, e);
  }

  @Override
  public SchemaRegistryDeployment getSchemaRegistryDeployment() {
    return new SchemaRegistryDeployment(Collections.emptyList());
  }

  @Override
  public SchemaRegistryServerVersion getSchemaRegistryServerVersion() {
    return new SchemaRegistryServerVersion(RegistryResource.VERSION);
  }

  @Override
  public Optional<ParsedSchema> parseSchema(Schema schema) {
    return SchemaRegistryClient.parseSchema(providers, schema);
  }

  @Override
  public int register(String subject, ParsedSchema schema, int version, int id) {
    try {
      return registry().register(subject, SchemaRegistryClient.registerRequest(schema, version, id),
          false, Collections.emptyMap());
    } catch (SchemaRegistryException e) {
      throw failed(e);
    }
  }

  @Override
  public Schema getByVersion(String subject, int version, boolean lookupDeletedSchema) {
    try {
      return registry().get(subject, version, lookupDeletedSchema);
    } catch (SchemaRegistryException e) {
      throw failed(e);
    }
  }

  @Override
  public Integer deleteSchemaVersion(String subject, String version, boolean isPermanent)
      throws IOException, RestClientException {
    return registry().deleteSchemaVersion(subject, Integer.parseInt(version), isPermanent);
  }

  @Override
  public List<Integer> deleteSubject(String subject) {
    return registry().deleteSubject(subject, false);
  }

  @Override
  public String getMode(String subject) throws IOException, RestClientException {
    Mode mode = registry().getMode(subject);
    if (mode == null) {
      throw new RestNotFoundException("Subject '" + subject + "' has no mode", 40409);
    }
    return mode.name();
  }

  @Override
  public String setMode(String mode, String subject, boolean force) {
    // The force argument is ignored, so IMPORT mode is always set here. The public registry
    // refuses IMPORT on a registry or subject that already has schemas unless force is true.
    registry().setMode(subject, Mode.valueOf(mode));
    return mode;
  }

  @Override
  public Config updateConfig(String subject, Config config) {
    ConfigUpdateRequest request = new ConfigUpdateRequest();
    request.setCompatibilityLevel(config.getCompatibilityLevel());
    request.setNormalize(config.isNormalize());
    request.setDefaultMetadata(config.getDefaultMetadata());
    request.setOverrideMetadata(config.getOverrideMetadata());
    request.setDefaultRuleSet(config.getDefaultRuleSet());
    request.setOverrideRuleSet(config.getOverrideRuleSet());
    request.setAlias(config.getAlias());
    request.setValidateFields(config.isValidateFields());
    request.setValidateRules(config.isValidateRules());
    request.setCompatibilityGroup(config.getCompatibilityGroup());
    try {
      return registry().updateConfig(subject, request, Collections.emptyMap());
    } catch (SchemaRegistryException e) {
      throw failed(e);
    }
  }

  /** A subject with no config is left as it is: the importer takes a config delete again. */
  @Override
  public Config deleteConfig(String subject) {
    Config config = registry().getConfig(subject);
    if (config != null) {
      registry().deleteConfig(subject);
    }
    return config;
  }
}
