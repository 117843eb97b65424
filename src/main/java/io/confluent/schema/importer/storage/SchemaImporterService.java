/*
 * Coordinates importers through two KafkaCache stores keyed by SchemaImporter: infos on the config
 * topic, statuses on the state topic. init creates and starts both stores before anything may use
 * them. Requests write the stores first and start or stop task chains only while this node leads;
 * a leader-change listener starts every RUNNING importer on gaining leadership and stops every
 * chain on losing it. Each chain is a single-thread scheduled executor held in running and fed one
 * SchemaImporterTask. A daemon scheduler resumes PAUSED, retriable importers; close stops the
 * scheduler, then the chains, then the stores.
 */
package io.confluent.schema.importer.storage;

import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.RestConfigException;
import io.confluent.schema.importer.client.rest.EventsContextsClient;
import io.confluent.schema.importer.client.rest.entities.CreateImporterRequest;
import io.confluent.schema.importer.client.rest.entities.ImporterInfo;
import io.confluent.schema.importer.client.rest.entities.ImporterStatus;
import io.confluent.schema.importer.metrics.MetricsManager;
import io.confluent.schema.importer.metrics.TenantMetrics;
import io.confluent.schema.importer.storage.SchemaImporterStatus.State;
import io.confluent.schema.importer.storage.serialization.SchemaImporterInfoSerde;
import io.confluent.schema.importer.storage.serialization.SchemaImporterSerde;
import io.confluent.schema.importer.storage.serialization.SchemaImporterStatusSerde;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.KafkaCache;
import io.kcache.KafkaCacheConfig;
import io.kcache.utils.InMemoryCache;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.common.serialization.Serde;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the importers' infos and statuses in two stores on the importer topics, and, on the
 * leader, runs one chain of {@link SchemaImporterTask}s per running importer, each on a thread of
 * its own. Importers paused by a retriable failure are resumed every autoresume interval.
 */
public class SchemaImporterService implements Closeable {

  private static final Logger log = LoggerFactory.getLogger(SchemaImporterService.class);
  /** The most events one poll asks for; the source caps it at its own limit. */
  static final long EVENTS_LIMIT = 100;
  /**
   * Stored client configs keep the schema.registry. prefix on their keys, which start strips
   * before configuring the client.
   */
  static final String URL = "schema.registry.url";

  private final SchemaRegistry schemaRegistry;
  private final SchemaImporterServerConfig config;
  private final SchemaImporterClientConfigEncoder encoder;
  final MetricsManager metricsManager;
  Cache<SchemaImporter, SchemaImporterInfo> importerInfos;
  Cache<SchemaImporter, SchemaImporterStatus> importerStatuses;
  /**
   * Holds at most one executor per importer. Request threads, the leader listener and the
   * autoresume thread all touch it, hence the concurrent map.
   */
  private final Map<SchemaImporter, ScheduledExecutorService> running = new ConcurrentHashMap<>();
  private final ScheduledExecutorService autoresume =
      new ScheduledThreadPoolExecutor(1, daemon("importer-autoresume"));

  public SchemaImporterService(SchemaRegistry schemaRegistry, MetricsManager metricsManager) {
    this.schemaRegistry = schemaRegistry;
    this.metricsManager = metricsManager;
    try {
      // Built from all of the registry's original properties; a bad importer setting counts as a
      // start failure and aborts construction.
      this.config = new SchemaImporterServerConfig(schemaRegistry.config().originalProperties());
    } catch (RestConfigException e) {
      metricsManager.importerServiceStartFailures.increment(1);
      throw new IllegalArgumentException("Could not instantiate SchemaImporterService", e);
    }
    // Secrets are read once here, so changing them needs a new service.
    this.encoder = new SchemaImporterClientConfigEncoder(config);
  }

  private static ThreadFactory daemon(String name) {
    return r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    };
  }

  @PostConstruct
  public void init() {
    importerInfos = createCache(new SchemaImporterSerde(), new SchemaImporterInfoSerde(),
        config.importerConfigTopic(), null);
    importerStatuses = createCache(new SchemaImporterSerde(), new SchemaImporterStatusSerde(),
        config.importerStateTopic(), null);
    // Both stores are started before the listener is added or startAll runs, since those read the
    // status store.
    importerInfos.init();
    importerStatuses.init();
    schemaRegistry.addLeaderChangeListener(leader -> {
      if (leader) {
        startAll();
      } else {
        running.keySet().forEach(this::stop);
      }
    });
    // Starts importers when this node already leads at init; start stops any chain an importer
    // has, so a later listener call only restarts it.
    if (isLeader()) {
      startAll();
    }
    int secs = config.importerAutoresumeIntervalSecs();
    // The first run comes after one interval, then one runs every interval, 60 seconds by default.
    autoresume.scheduleAtFixedRate(this::autoresume, secs, secs, TimeUnit.SECONDS);
  }

  /** A store on the topic, on the brokers of kafkastore.bootstrap.servers. */
  protected <K, V> Cache<K, V> createCache(Serde<K> keySerde, Serde<V> valueSerde,
                                           String topic, CacheUpdateHandler<K, V> updateHandler) {
    Properties props = new Properties();
    // The stores use the registry's own bootstrap servers and group id, with a client id such as
    // importer-_importer_configs.
    props.put(KafkaCacheConfig.KAFKACACHE_BOOTSTRAP_SERVERS_CONFIG, schemaRegistry.config()
        .originalProperties().getProperty("kafkastore.bootstrap.servers"));
    props.put(KafkaCacheConfig.KAFKACACHE_TOPIC_CONFIG, topic);
    props.put(KafkaCacheConfig.KAFKACACHE_GROUP_ID_CONFIG, schemaRegistry.getGroupId());
    props.put(KafkaCacheConfig.KAFKACACHE_CLIENT_ID_CONFIG, "importer-" + topic);
    return new KafkaCache<>(new KafkaCacheConfig(props), keySerde, valueSerde, updateHandler,
        new InMemoryCache<>());
  }

  public boolean isLeader() {
    return schemaRegistry.isLeader();
  }

  public SchemaRegistry getSchemaRegistry() {
    return schemaRegistry;
  }

  public SchemaImporterServerConfig config() {
    return config;
  }

  public Cache<SchemaImporter, SchemaImporterInfo> importerInfos() {
    return importerInfos;
  }

  public Cache<SchemaImporter, SchemaImporterStatus> importerStatuses() {
    return importerStatuses;
  }

  private SchemaImporter importer(String name) {
    // Scopes every name to the registry's current tenant, which may be null.
    return new SchemaImporter(schemaRegistry.tenant(), name);
  }

  /** The source registry's URLs in a client config. */
  public List<String> getSchemaRegistryUrls(Map<String, String> config) {
    String urls = config == null ? null : config.get(URL);
    if (urls == null) {
      throw new ConfigException("Missing " + URL);
    }
    // A value of "u1, u2" gives [u1, u2]; a null map or a missing key throws ConfigException.
    return Arrays.stream(urls.split(",")).map(String::trim).collect(Collectors.toList());
  }

  /** The names of the tenant's importers. */
  public List<String> getImporterNames() {
    // A null tenant matches null, so a registry without a tenant lists only importers stored
    // without one.
    return importerInfos.keySet().stream()
        .filter(i -> Objects.equals(i.getTenant(), schemaRegistry.tenant()))
        .map(SchemaImporter::getName).collect(Collectors.toList());
  }

  /** The importer's info with its secrets hidden, or null if there is no such importer. */
  public ImporterInfo getImporterInfo(String name) {
    SchemaImporterInfo info = importerInfos.get(importer(name));
    if (info == null) {
      return null;
    }
    ImporterInfo result = new ImporterInfo();
    result.setName(name);
    result.setSubjects(info.getSubjects());
    result.setContext(info.getContext());
    Map<String, String> config = new HashMap<>();
    // Sensitive values are returned as the hidden marker rather than as ciphertext; the others are
    // returned as stored.
    info.getConfig().forEach((k, v) ->
        config.put(k, SchemaImporterClientConfigEncoder.isSensitive(k) ? Password.HIDDEN : v));
    result.setConfig(config);
    return result;
  }

  /** The importer's status, or null if there is no such importer. */
  public ImporterStatus getImporterStatus(String name) {
    SchemaImporterStatus s = importerStatuses.get(importer(name));
    // Maps the stored state to the client enum by name, so both enums must have the same constant
    // names or valueOf throws.
    return s == null ? null : new ImporterStatus(s.getName(),
        ImporterStatus.State.valueOf(s.getState().name()), s.getTimestamp(), s.getTrace(),
        s.isRetriable());
  }

  /** Stores a new importer, its secrets encoded, and starts it from the first event. */
  public void createImporter(CreateImporterRequest request) {
    SchemaImporter importer = importer(request.getName());
    // Encoding runs before anything is stored, so a sensitive key with no secret set leaves the
    // stores untouched. An existing importer of that name is overwritten and, on the leader, its
    // chain restarted.
    importerInfos.put(importer, new SchemaImporterInfo(request.getName(), request.getSubjects(),
        request.getContext(), encoder.encode(request.getConfig())));
    // The new status is RUNNING with timestamp 0, no trace, and not retriable.
    putStatus(importer, new SchemaImporterStatus(request.getName(), State.RUNNING, 0, null, false));
    if (isLeader()) {
      start(importer);
    }
  }

  /** Pauses the importer; a batch being applied stops after its current event. */
  public void pauseImporter(String name) {
    SchemaImporter importer = importer(name);
    // Written before stopping, so startAll, which only picks RUNNING importers, will not restart
    // it meanwhile.
    setState(importer, State.PAUSED);
    // Waits up to 30 seconds for the chain to end.
    stop(importer);
    // Again, in case the stopped task wrote its last status over the pause.
    setState(importer, State.PAUSED);
  }

  /** Resumes the importer from its cursor, with its trace cleared. */
  public void resumeImporter(String name) {
    resume(importer(name));
  }

  public void deleteImporter(String name) {
    SchemaImporter importer = importer(name);
    // The chain is stopped before the entries are removed; then the tenant's metrics drop the
    // importer if that tenant has any.
    stop(importer);
    importerInfos.remove(importer);
    importerStatuses.remove(importer);
    TenantMetrics metrics = metricsManager.getTenantMetrics(importer.getTenant());
    if (metrics != null) {
      metrics.deleteImporter(importer);
    }
  }

  private void resume(SchemaImporter importer) {
    setState(importer, State.RUNNING);
    // A follower only records RUNNING; the chain starts when this node becomes leader, through
    // startAll.
    if (isLeader()) {
      start(importer);
    }
  }

  private void setState(SchemaImporter importer, State state) {
    SchemaImporterStatus status = importerStatuses.get(importer);
    // The cached status is changed in place and then put back, so both the store and the gauges
    // get the new state.
    status.setState(state);
    if (state == State.RUNNING) {
      // Resuming clears the failure trace and the retriable flag, so autoresume, which needs that
      // flag set, no longer selects the importer.
      status.setTrace(null);
      status.setRetriable(false);
    }
    putStatus(importer, status);
  }

  private void putStatus(SchemaImporter importer, SchemaImporterStatus status) {
    importerStatuses.put(importer, status);
    TenantMetrics metrics = metricsManager.getTenantMetrics(importer.getTenant());
    if (metrics != null) {
      metrics.importerStatusGauges.addImporterStatus(importer, status);
    }
  }

  private void startAll() {
    // Copies the entries first so that the starts, which may block in stop, run over a fixed
    // snapshot.
    new ArrayList<>(importerStatuses.entrySet()).stream()
        .filter(e -> e.getValue().getState() == State.RUNNING)
        .forEach(e -> start(e.getKey()));
  }

  private void autoresume() {
    if (!isLeader()) {
      return;
    }
    new ArrayList<>(importerStatuses.entrySet()).stream()
        .filter(e -> e.getValue().getState() == State.PAUSED && e.getValue().isRetriable())
        .forEach(e -> {
          try {
            log.info("Resuming importer {}", e.getKey());
            resume(e.getKey());
          } catch (RuntimeException ex) {
            log.error("Could not resume importer {}", e.getKey(), ex);
          }
        });
  }

  /** Starts a chain of tasks on a thread of the importer's own; a chain it had is stopped. */
  private synchronized void start(SchemaImporter importer) {
    stop(importer);
    // A task that reschedules itself after its chain was stopped is dropped.
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1,
        daemon("importer-" + importer.getQualifiedName()), new ThreadPoolExecutor.DiscardPolicy());
    // Delayed tasks still queued at shutdown are dropped too, so a chain waiting between polls
    // ends at once.
    executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    try {
      SchemaImporterInfo info = importerInfos.get(importer);
      Map<String, Object> settings = new HashMap<>();
      // Strips the prefix, so schema.registry.basic.auth.user.info becomes basic.auth.user.info;
      // the values come from the decoded config.
      encoder.clientConfig(info.getConfig()).originals().forEach((k, v) -> settings.put(
          k.replaceFirst("^" + SchemaImporterClientConfig.SCHEMA_REGISTRY_PREFIX, ""), v));
      // URLs are trimmed and joined back with commas; the client carries the registry's cluster
      // and group ids and the importer's name.
      EventsContextsClient client =
          new EventsContextsClient(String.join(",", getSchemaRegistryUrls(info.getConfig())))
              .configure(settings)
              .withKafkaClusterId(schemaRegistry.getKafkaClusterId())
              .withGroupId(schemaRegistry.getGroupId())
              .withImporterName(importer.getName());
      executor.submit(new SchemaImporterTask(
          this, importer, executor, metricsManager, EVENTS_LIMIT, client));
      // Recorded only after the first task is submitted. On failure the executor is shut down and
      // the error is logged, not thrown, so the caller's request still succeeds.
      running.put(importer, executor);
    } catch (RuntimeException e) {
      executor.shutdown();
      log.error("Could not start importer {}", importer, e);
    }
  }

  /** Stops the importer's chain, waiting for a batch being applied. */
  private void stop(SchemaImporter importer) {
    // Removing first makes a second stop of the same importer a no-op.
    ScheduledExecutorService executor = running.remove(importer);
    if (executor != null) {
      executor.shutdown();
      try {
        // Gives up after 30 seconds, which can leave a task still running on its thread; an
        // interrupt is passed on by restoring the flag.
        executor.awaitTermination(30, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  @PreDestroy
  public void close() throws IOException {
    // The autoresume thread is stopped first so it cannot start a chain while the chains are being
    // stopped.
    autoresume.shutdownNow();
    running.keySet().forEach(this::stop);
    // The stores are null when init never ran.
    if (importerInfos != null) {
      importerInfos.close();
      importerStatuses.close();
    }
  }
}
