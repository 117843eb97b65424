// Stand-in for the registry host's SchemaRegistry interface, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.metrics.MetricsContainer;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import java.util.Map;

public interface SchemaRegistry {

  SchemaRegistryConfig config();

  String tenant();

  boolean isLeader();

  /** Objects the host and its extensions publish to each other, such as "dekRegistry". */
  @SuppressWarnings("rawtypes")
  Map properties();

  MetricsContainer getMetricsContainer();

  /** The id of the Kafka cluster the registry keeps its store on. */
  String getKafkaClusterId();

  /** The group of registry nodes this node belongs to. */
  String getGroupId();
}
