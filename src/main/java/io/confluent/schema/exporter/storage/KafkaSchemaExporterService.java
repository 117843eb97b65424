/*
 * Runs the exporter service over two KafkaCache stores keyed by exporter, one for each exporter's
 * info and one for its status, and maps the base service's store hooks onto them. It records
 * permanent deletes from the schema registry and the DEK registry into offset-ordered maps that
 * every running task is handed. A fixed-delay tick, acting only on the leader and when not
 * quiesced, starts a SchemaExporterRunningTask for each RUNNING exporter whose previous task has
 * finished. Gaining leadership restarts STARTING exporters, and the autoresume tick resumes
 * retriable PAUSED ones.
 */
package io.confluent.schema.exporter.storage;

import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.dekregistry.storage.EncryptionKeyId;
import io.confluent.kafka.schemaregistry.storage.ConfigKey;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SubjectKey;
import io.confluent.schema.exporter.metrics.MetricsManager;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.KafkaCache;
import io.kcache.KafkaCacheConfig;
import io.kcache.KeyValue;
import io.kcache.utils.InMemoryCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.serialization.Serde;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The exporter service over KCache stores: the exporters' infos on {@code exporter.config.topic}
 * and their statuses on {@code exporter.state.topic}, in the Kafka cluster of
 * {@code kafkastore.bootstrap.servers}.
 */
public class KafkaSchemaExporterService extends AbstractSchemaExporterService {

  private static final Logger log = LoggerFactory.getLogger(KafkaSchemaExporterService.class);
  /**
   * Fixed delay between ticks: the next tick starts one second after the previous one returns, so
   * ticks never overlap.
   */
  private static final long RUNNING_INTERVAL_MS = 1000;

  final Cache<SchemaExporter, SchemaExporterInfo> exporterInfos;
  final Cache<SchemaExporter, SchemaExporterStatus> exporterStatuses;
  // The running task in flight per exporter, so a slow round is not queued twice.
  private final Map<SchemaExporter, Future<?>> runningTasks = new ConcurrentHashMap<>();
  // The schema versions and configs permanently deleted in the source, by store offset. They are
  // gone from the store, so the running tasks take them from here.
  private final NavigableMap<Long, SubjectKey> hardDeletes = new ConcurrentSkipListMap<>();
  // The same for the KEKs and DEKs of the DEK registry, by its offset, once it is published.
  private final NavigableMap<Long, EncryptionKeyId> keyDeletes = new ConcurrentSkipListMap<>();
  /**
   * The last DEK registry a delete handler was added to, compared by identity, so each instance
   * gets exactly one handler although the check runs every tick.
   */
  private Object heardDekRegistry;

  public KafkaSchemaExporterService(SchemaRegistry schemaRegistry,
      MetricsManager metricsManager) {
    super(schemaRegistry, metricsManager);
    // No update handler is passed to either cache, so changes on these topics reach the service
    // only through reads of the caches.
    this.exporterInfos = createCache(new JsonSerde<>(SchemaExporter.class),
        new JsonSerde<>(SchemaExporterInfo.class),
        config().getString(SchemaExporterServerConfig.EXPORTER_CONFIG_TOPIC), null);
    this.exporterStatuses = createCache(new JsonSerde<>(SchemaExporter.class),
        new JsonSerde<>(SchemaExporterStatus.class),
        config().getString(SchemaExporterServerConfig.EXPORTER_STATE_TOPIC), null);
  }

  protected <K, V> Cache<K, V> createCache(Serde<K> keySerde, Serde<V> valueSerde,
      String topic, CacheUpdateHandler<K, V> cacheUpdateHandler) {
    Properties props = new Properties();
    // The caches read from the same bootstrap servers as the registry's own store and take its
    // group id; the client id is derived from the topic so the two caches differ.
    props.put(KafkaCacheConfig.KAFKACACHE_BOOTSTRAP_SERVERS_CONFIG, getSchemaRegistry().config()
        .originalProperties().getProperty("kafkastore.bootstrap.servers"));
    props.put(KafkaCacheConfig.KAFKACACHE_TOPIC_CONFIG, topic);
    props.put(KafkaCacheConfig.KAFKACACHE_GROUP_ID_CONFIG, getSchemaRegistry().getGroupId());
    props.put(KafkaCacheConfig.KAFKACACHE_CLIENT_ID_CONFIG, "exporter-" + topic);
    // Each cache is backed by an in-memory map.
    return new KafkaCache<>(new KafkaCacheConfig(props), keySerde, valueSerde,
        cacheUpdateHandler, new InMemoryCache<>());
  }

  /**
   * Starts the service. It hears the permanent deletes of the registry's store (and, from the
   * first tick on, of the DEK registry), and while the background lifecycle is active, a tick
   * every second submits a running task for each RUNNING exporter that has none in flight.
   */
  @Override
  public void init() {
    if (getSchemaRegistry() instanceof KafkaSchemaRegistry) {
      ((KafkaSchemaRegistry) getSchemaRegistry()).getUpdateHandlers().add(
          (key, value, oldValue, partition, offset, timestamp) -> {
            // Only a null value for a schema or config key counts; both key types are SubjectKeys,
            // which the cast relies on, and keying by store offset lets running tasks read deletes
            // in offset order.
            if (value == null && (key instanceof SchemaKey || key instanceof ConfigKey)) {
              hardDeletes.put(offset, (SubjectKey) key);
            }
          });
    }
    super.init();
    if (isBackgroundActive()) {
      scheduledExecutor().scheduleWithFixedDelay(this::submitRunningTasks,
          RUNNING_INTERVAL_MS, RUNNING_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }
  }

  private void submitRunningTasks() {
    // Runs before the leader check, so every node records DEK deletes, not just the leader, from
    // the first tick on which the registry is present.
    Object dekRegistry = getSchemaRegistry().properties().get("dekRegistry");
    if (dekRegistry instanceof AbstractDekRegistry && dekRegistry != heardDekRegistry) {
      heardDekRegistry = dekRegistry;
      ((AbstractDekRegistry) dekRegistry).getUpdateHandlers().add(
          (key, value, oldValue, partition, offset, timestamp) -> {
            if (value == null) {
              keyDeletes.put(offset, key);
            }
          });
    }
    if (!isLeader() || isQuiesced()) {
      return;
    }
    // Iterates a copy of the status cache, so status changes made meanwhile do not disturb the
    // loop.
    new HashMap<>(exporterStatuses).forEach((exporter, status) -> {
      Future<?> inFlight = runningTasks.get(exporter);
      // A task still running keeps its exporter from getting a second one; a finished or missing
      // future lets a new one go.
      if (status.getState() == SchemaExporterStatus.State.RUNNING
          && (inFlight == null || inFlight.isDone())) {
        Future<?> task = submit(new SchemaExporterRunningTask(this, exporter, hardDeletes,
            keyDeletes));
        // A null future is not recorded, so the next tick tries this exporter again.
        if (task != null) {
          runningTasks.put(exporter, task);
        }
      }
    });
  }

  @Override
  protected SchemaExporterInfo getExporterInfoFromStore(SchemaExporter exporter) {
    return exporterInfos.get(exporter);
  }

  @Override
  protected SchemaExporterStatus getExporterStatusFromStore(SchemaExporter exporter) {
    return exporterStatuses.get(exporter);
  }

  @Override
  protected boolean containsExporter(SchemaExporter exporter) {
    return exporterInfos.containsKey(exporter);
  }

  @Override
  protected void putExporterInfo(SchemaExporter exporter, SchemaExporterInfo exporterInfo) {
    exporterInfos.put(exporter, exporterInfo);
  }

  @Override
  protected void putExporterStatus(SchemaExporter exporter, SchemaExporterStatus status) {
    exporterStatuses.put(exporter, status);
  }

  @Override
  protected void removeExporterInfo(SchemaExporter exporter) {
    exporterInfos.remove(exporter);
  }

  @Override
  protected void removeExporterStatus(SchemaExporter exporter) {
    exporterStatuses.remove(exporter);
    // Dropping the in-flight future lets a later exporter with the same key be scheduled without
    // waiting on the old task.
    runningTasks.remove(exporter);
  }

  @Override
  protected List<KeyValue<SchemaExporter, SchemaExporterInfo>> getExporters(String tenant) {
    // Scans every tenant's infos in the cache and keeps only those of the given tenant.
    return exporterInfos.entrySet().stream()
        .filter(e -> e.getKey().getTenant().equals(tenant))
        .map(e -> new KeyValue<>(e.getKey(), e.getValue()))
        .collect(Collectors.toList());
  }

  @Override
  protected void syncStore() {
    exporterInfos.sync();
    exporterStatuses.sync();
  }

  @Override
  protected void initStore() {
    exporterInfos.init();
    exporterStatuses.init();
  }

  @Override
  protected void closeStore() throws IOException {
    exporterInfos.close();
    exporterStatuses.close();
  }

  /** Resubmits the starting task of every STARTING exporter, of every tenant. */
  @Override
  protected void onLeadershipAcquired() {
    // A quiesced service restarts nothing on gaining leadership.
    if (isQuiesced()) {
      return;
    }
    new HashMap<>(exporterStatuses).forEach((exporter, status) -> {
      if (status.getState() == SchemaExporterStatus.State.STARTING) {
        submitStartingTaskFor(exporter);
      }
    });
  }

  /** Resumes the exporters that a retriable failure paused. */
  @Override
  protected void onAutoresumeTick() {
    new HashMap<>(exporterStatuses).forEach((exporter, status) -> {
      // Only retriable pauses are resumed; a failure to resume one exporter is logged and the
      // others are still tried.
      if (status.getState() == SchemaExporterStatus.State.PAUSED && status.isRetriable()) {
        try {
          resumeExporter(exporter);
        } catch (Exception e) {
          log.warn("{}: Could not resume", exporter, e);
        }
      }
    });
  }

  @Override
  protected void submitStartingTaskFor(SchemaExporter exporter) {
    submit(new SchemaExporterStartingTask(this, exporter, metricsManager));
  }
}
