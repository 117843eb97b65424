// Stand-in for the registry host's SchemaRegistry interface, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryStoreException;
import io.confluent.kafka.schemaregistry.metrics.MetricsContainer;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface SchemaRegistry {

  SchemaRegistryConfig config();

  String tenant();

  void setTenant(String tenant);

  boolean isLeader();

  /** Makes the given node the leader; listeners hear whether this node now leads. */
  void setLeader(SchemaRegistryIdentity leader);

  SchemaRegistryIdentity leaderIdentity();

  void addLeaderChangeListener(Consumer<Boolean> listener);

  /** A client of the leader's REST API, to which followers forward writes. */
  RestService leaderRestService();

  LookupCache<SchemaRegistryKey, SchemaRegistryValue> getLookupCache();

  Schema toSchemaEntity(SchemaValue value) throws SchemaRegistryStoreException;

  /** Objects the host and its extensions publish to each other, such as "dekRegistry". */
  @SuppressWarnings("rawtypes")
  Map properties();

  MetricsContainer getMetricsContainer();

  /** The contexts that hold subjects, and the default one. */
  List<String> listContexts() throws SchemaRegistryException;

  /** The id of the Kafka cluster the registry keeps its store on. */
  String getKafkaClusterId();

  /** The group of registry nodes this node belongs to. */
  String getGroupId();
}
