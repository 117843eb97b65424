// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ConfigUpdateRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.TagSchemaRequest;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;

import java.util.Map;

/**
 * Called by the registry before it stores a config, a schema or a schema's tags; may check and
 * change the request. The default handler does nothing.
 */
public class RuleSetHandler {

  public RuleSet transform(io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet ruleSet) {
    return ruleSet != null ? new RuleSet(ruleSet) : null;
  }

  public void handle(ConfigUpdateRequest request, Map<String, String> headerProperties)
      throws SchemaRegistryException {
  }

  public void handle(String subject, ConfigUpdateRequest request,
      Map<String, String> headerProperties) throws SchemaRegistryException {
  }

  public void handle(String subject, boolean normalize, RegisterSchemaRequest request,
      Map<String, String> headerProperties) throws SchemaRegistryException {
  }

  public void handle(Schema schema, TagSchemaRequest request,
      Map<String, String> headerProperties) throws SchemaRegistryException {
  }
}
