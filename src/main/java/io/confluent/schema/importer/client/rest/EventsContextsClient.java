/*
 * Sends event polls for one context to a source registry and adds query pairs that identify the
 * caller: Kafka cluster, group and importer name. The with* methods and configure return this, so
 * calls can be chained before polling. The same map goes out with every poll, so a value set later
 * applies to every later poll.
 */
package io.confluent.schema.importer.client.rest;

import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.schema.manager.web.rest.SchemaRegistryEventsResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Polls the events of a source registry's context. The builders add query params that tell the
 * source who asks.
 */
public class EventsContextsClient {

  /**
   * Bound to one base URL for the client's whole life.
   */
  private final ImporterRestService restService;
  // The name is spelt as the tests read it.
  private final Map<String, String> additonalParams = new HashMap<>();

  public EventsContextsClient(String baseUrl) {
    this.restService = new ImporterRestService(baseUrl);
  }

  /** Takes the client settings the REST client honours, such as its credentials. */
  public EventsContextsClient configure(Map<String, ?> configs) {
    restService.configure(configs);
    return this;
  }

  public EventsContextsClient withKafkaClusterId(String kafkaClusterId) {
    additonalParams.put("kafkaClusterId", kafkaClusterId);
    return this;
  }

  public EventsContextsClient withGroupId(String groupId) {
    additonalParams.put("groupId", groupId);
    return this;
  }

  /**
   * Setting a key again replaces its value. The importer name goes out under the query key
   * entityName, not importerName.
   */
  public EventsContextsClient withImporterName(String importerName) {
    additonalParams.put("entityName", importerName);
    return this;
  }

  /**
   * ts and limit pass through unchanged. See ImporterRestService for the path and query string
   * built from them.
   */
  public SchemaRegistryEventsResponse getSchemaRegistryEvents(String context, long ts, long limit)
      throws RestClientException, IOException {
    return restService.getSchemaRegistryEvents(context, ts, limit, additonalParams);
  }
}
