/*
 * Wraps the striped executor with four gauges in a Kafka Metrics registry. Each gauge calls back
 * into the executor's counters whenever it is sampled, so the values are always current. The exact
 * names registered are kept and removed after shutdown.
 */
package io.confluent.schema.exporter.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.Metrics;

/**
 * A {@link StripedExecutorService} that reports its load as {@code exporter_executor_*} metrics,
 * tagged with the pool name and, when given, the service tag. They are removed on shutdown.
 */
public class InstrumentedStripedExecutorService extends StripedExecutorService {

  public static final String METRIC_GROUP = "exporter-executor";

  private final Metrics metrics;
  /**
   * Kept so shutdown removes exactly these metrics and no others from the shared registry.
   */
  private final List<MetricName> metricNames = new ArrayList<>();

  public InstrumentedStripedExecutorService(int nThreads, Metrics metrics, String poolName,
                                            String serviceTag) {
    // The pool exists before any gauge is registered; the method references are only called on
    // sampling.
    super(nThreads);
    this.metrics = metrics;
    Map<String, String> tags = new HashMap<>();
    tags.put("pool", poolName);
    // Without a service tag only the pool name tells pools apart. Kafka Metrics rejects a second
    // metric with the same name, so the pool name plus the service tag must be unique per Metrics
    // instance.
    if (serviceTag != null) {
      tags.put("service", serviceTag);
    }
    add("exporter_executor_threads", "Threads of the pool.", tags, () -> nThreads);
    add("exporter_executor_active_stripes", "Exporters with a task running.", tags,
        this::activeStripes);
    add("exporter_executor_queued_tasks", "Tasks waiting behind a task of their exporter.",
        tags, this::queuedTasks);
    add("exporter_executor_completed_tasks", "Tasks run to the end.", tags,
        this::completedTasks);
  }

  private void add(String name, String doc, Map<String, String> tags,
                   Supplier<Number> value) {
    MetricName metricName = metrics.metricName(name, METRIC_GROUP, doc, tags);
    // The gauge ignores config and time and asks the supplier afresh on every read.
    metrics.addMetric(metricName, (Gauge<Number>) (config, now) -> value.get());
    metricNames.add(metricName);
  }

  @Override
  public void shutdown() {
    // New submissions stop first. Tasks already waiting may still run after the gauges are gone.
    super.shutdown();
    metricNames.forEach(metrics::removeMetric);
  }
}
