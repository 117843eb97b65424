// Stand-in for the registry host's MetricsContainer, written from how this project calls it.
package io.confluent.kafka.schemaregistry.metrics;

import java.util.Collections;

import org.apache.kafka.common.metrics.JmxReporter;
import org.apache.kafka.common.metrics.KafkaMetricsContext;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.MetricsReporter;
import org.apache.kafka.common.utils.Time;

/** Holds the host's Kafka metrics, reported over JMX under the "kafka.schema.registry" domain. */
public class MetricsContainer {

  private final Metrics metrics = new Metrics(new MetricConfig(),
      Collections.<MetricsReporter>singletonList(new JmxReporter()), Time.SYSTEM,
      new KafkaMetricsContext("kafka.schema.registry"));

  public Metrics getMetrics() {
    return metrics;
  }
}
