/*
 * Manages schema exporters for the registry's current tenant. It builds clients toward a
 * destination registry, keeps exporter definitions and status through abstract store methods, and
 * serves create, update, config, pause, resume, reset and delete requests. Each public *OrForward
 * entry point takes the tenant lock and then either runs the leader-side method or forwards the
 * same REST request to the leader. The leader-side methods sync the store and check the exporter's
 * state before writing. init must run once after construction: it initializes the store, releases
 * waiters, and then registers leader hooks and a fixed-rate autoresume tick. Task failures become
 * a paused status with a trace, a retriable flag and an error counter.
 */
package io.confluent.schema.exporter.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.dekregistry.client.CachedDekRegistryClient;
import io.confluent.dekregistry.client.DekRegistryClient;
import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.RetryExecutor;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.client.rest.utils.UrlList;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryRequestForwardingException;
import io.confluent.kafka.schemaregistry.exceptions.UnknownLeaderException;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;
import io.confluent.kafka.schemaregistry.rest.client.LocalSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.storage.Mode;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.rest.RestConfigException;
import io.confluent.rest.exceptions.RestException;
import io.confluent.rest.exceptions.RestNotFoundException;
import io.confluent.schema.exporter.client.rest.entities.CreateExporterRequest;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo;
import io.confluent.schema.exporter.client.rest.entities.ExporterStatus;
import io.confluent.schema.exporter.client.rest.entities.UpdateExporterRequest;
import io.confluent.schema.exporter.licensing.LicenseEnforcementService;
import io.confluent.schema.exporter.metrics.MetricTags;
import io.confluent.schema.exporter.metrics.MetricsManager;
import io.confluent.schema.exporter.storage.exceptions.AlreadyExistsException;
import io.confluent.schema.exporter.storage.exceptions.AlreadyRunningException;
import io.confluent.schema.exporter.storage.exceptions.NotPausedException;
import io.confluent.schema.exporter.storage.exceptions.TooManyExportersException;
import io.confluent.schema.exporter.storage.utils.LocalDekRegistryClient;
import io.confluent.schema.exporter.storage.utils.SchemaExporterPatterns;
import io.confluent.schema.exporter.util.InstrumentedStripedExecutorService;
import io.confluent.schema.exporter.util.StripedExecutorService;
import io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors;
import io.kcache.KeyValue;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for the schema exporter services. It provides most of the logic;
 * subclasses implement the storage-specific methods.
 */
public abstract class AbstractSchemaExporterService implements Closeable {

  private static final Logger log =
      LoggerFactory.getLogger(AbstractSchemaExporterService.class);
  /**
   * Inter-node request header. When it is absent or "true", the node takes the tenant lock and may
   * serve the request as leader. Any other value, such as "false", skips the lock, and
   * isLeader(headers) then returns false.
   */
  public static final String X_FORWARD_HEADER = "X-Forward";
  /**
   * Added to every outbound export client request by getHttpHeaders(props, name), so the
   * destination can see which exporter sent it.
   */
  public static final String CONFLUENT_EXPORTER_NAME_HEADER =
      "Confluent-Schema-Exporter-Name";
  public static final String SCHEMA_REGISTRY_URL = "schema.registry.url";
  /**
   * Cache size for remote DEK clients. createDestinationClient also passes it as the cache size of
   * its remote schema client.
   */
  public static final int DEFAULT_MAX_DEKS = 1000;
  /**
   * Default per-subject schema cache size. computeMaxSchemasPerSubject still caps it by the
   * server's exporter cache capacity.
   */
  public static final int DEFAULT_MAX_SCHEMAS_PER_SUBJECT = 1000;
  /**
   * Optional exporter config key that overrides DEFAULT_MAX_SCHEMAS_PER_SUBJECT. It is still
   * bounded by the server cache capacity.
   */
  public static final String MAX_SCHEMAS_PER_SUBJECT = "max.schemas.per.subject";
  /**
   * Jackson type token that lets forwarded create, update, pause, resume and reset responses
   * deserialize into a SchemaExporter.
   */
  private static final TypeReference<SchemaExporter> SCHEMA_EXPORTER_TYPE =
      new TypeReference<SchemaExporter>() {
      };
  /**
   * Type token for the forwarded delete, whose response body is discarded.
   */
  private static final TypeReference<Void> VOID_TYPE =
      new TypeReference<Void>() {
      };

  private final SchemaRegistry schemaRegistry;
  private final SchemaExporterServerConfig config;
  private final SchemaExporterClientConfigEncoder encoder;
  private final RetryExecutor retryExecutor;
  /**
   * Seconds between autoresume ticks. The same value is used as the initial delay, so the first
   * tick fires one interval after init.
   */
  private final int exporterAutoresumeInterval;
  /**
   * Limit used by normalizeExporterLimit whenever the requested limit is out of range.
   */
  private final int exporterDefaultLimit;
  /**
   * Largest limit normalizeExporterLimit accepts as given. Anything larger falls back to the
   * default limit.
   */
  private final int exporterMaxLimit;
  /**
   * One ReentrantLock per tenant, created on first use by lockFor and never removed here. It
   * serializes mutating requests for the same tenant on this node.
   */
  private final Map<String, Lock> tenantToLock = new ConcurrentHashMap<>();
  /**
   * Set exactly once by init through compareAndSet. A second successful pass through init would
   * throw IllegalStateException.
   */
  private final AtomicBoolean initialized = new AtomicBoolean();
  /**
   * Counted down once in init, after the store is ready and the flag is set. waitForInit blocks on
   * it.
   */
  private final CountDownLatch initLatch = new CountDownLatch(1);
  /**
   * Checks the destination before create and config updates. It is built over an in-process client
   * of this registry.
   */
  private final LicenseEnforcementService licenseEnforcementService;
  // Starting of exporter goes through multiple steps, and we ensure ordering per exporter
  // so parallelism is achieved across exporters.
  private final StripedExecutorService startingStripedExecutor;
  // Tasks to be executed for a running exporter. We ensure ordering per exporter so
  // parallelism is achieved across exporters.
  private final StripedExecutorService runningStripedExecutor;
  /**
   * Single-threaded scheduler that runs only the autoresume ticks.
   */
  private final ScheduledExecutorService scheduledExecutor;

  /**
   * Source of the per-tenant gauges and counters that every state change below refreshes.
   */
  public final MetricsManager metricsManager;

  /**
   * Key of the single entry returned by getClusterLinkConfig, whose value is the serialized
   * association filter JSON.
   */
  public static final String CLUSTER_LINK_ASSOCIATION_FILTERS_CONFIG =
      "topic.config.sync.associations.filters";
  /**
   * Conflict status that isRetriable(RestClientException) always treats as retriable.
   */
  private static final int HTTP_CONFLICT = 409;

  protected AbstractSchemaExporterService(SchemaRegistry schemaRegistry,
                                          MetricsManager metricsManager) {
    // Delegates with a null service tag, which only matters for the instrumented executors.
    this(schemaRegistry, metricsManager, null);
  }

  /**
   * @param serviceTag optional tag passed to the instrumented striped executors;
   *        may be {@code null}.
   */
  protected AbstractSchemaExporterService(SchemaRegistry schemaRegistry,
                                          MetricsManager metricsManager,
                                          String serviceTag) {
    // Assigned before the try block, and the catch block counts start failures on the same manager
    // before it rethrows.
    this.metricsManager = metricsManager;
    try {
      this.schemaRegistry = schemaRegistry;
      // The exporter's server config is parsed from the registry's original properties, so
      // exporter settings live alongside the registry settings.
      this.config = new SchemaExporterServerConfig(schemaRegistry.config().originalProperties());
      this.exporterAutoresumeInterval = config.getExporterAutoresumeInterval();
      this.exporterDefaultLimit = config.getInt("exporter.search.default.limit");
      this.exporterMaxLimit = config.getInt("exporter.search.max.limit");
      this.encoder = new SchemaExporterClientConfigEncoder(config);
      // All destination calls wrapped in retryExecutor.retry use these retry counts and waits. The
      // isRetriable predicate decides which failures are attempted again and which are rethrown at
      // once.
      this.retryExecutor = new RetryExecutor(
          config.exporterMaxRetries(),
          config.exporterRetriesWaitMs(),
          config.exporterRetriesMaxWaitMs(),
          new Random(),
          AbstractSchemaExporterService::isRetriable
      );
      // Create a local client to enforce licensing
      SchemaRegistryClient localClient = new LocalSchemaRegistryClient(this.schemaRegistry,
          Arrays.asList(
              new AvroSchemaProvider(),
              new JsonSchemaProvider(),
              new ProtobufSchemaProvider()
          ));
      // The license check reads this registry through an in-process client that supports Avro,
      // JSON Schema and Protobuf.
      this.licenseEnforcementService = new LicenseEnforcementService(localClient);
      // Both branches create two executors with the same thread count. The instrumented ones also
      // report metrics, labelled "starting" or "running" along with the optional service tag.
      if (config.isInstrumentedStripedServiceEnabled()) {
        this.startingStripedExecutor = new InstrumentedStripedExecutorService(config.exporterNumThreads(),
            this.metricsManager.getMetrics(), "starting", serviceTag);
        this.runningStripedExecutor = new InstrumentedStripedExecutorService(config.exporterNumThreads(),
            this.metricsManager.getMetrics(), "running", serviceTag);
      } else {
        this.startingStripedExecutor = new StripedExecutorService(config.exporterNumThreads());
        this.runningStripedExecutor = new StripedExecutorService(config.exporterNumThreads());
      }
      // A single thread is enough because only runAutoresumeTick is scheduled on it.
      this.scheduledExecutor = Executors.newScheduledThreadPool(1);
    } catch (RestConfigException e) {
      // Config parsing errors are counted as service start failures and rethrown unchecked, so the
      // object is never half-built.
      metricsManager.exporterServiceStartFailures.increment(1);
      throw new IllegalArgumentException(
          "Could not instantiate SchemaExporterService", e);
    }
  }

  /**
   * Returns null when the exporter is unknown. Every leader-side method below treats null as "not
   * found".
   */
  protected abstract SchemaExporterInfo getExporterInfoFromStore(SchemaExporter exporter);

  /**
   * May return null. getExporterStatusOrDefault substitutes a fresh paused status in that case.
   */
  protected abstract SchemaExporterStatus getExporterStatusFromStore(SchemaExporter exporter);

  /**
   * createExporter uses this to reject a second exporter with the same tenant and name.
   */
  protected abstract boolean containsExporter(SchemaExporter exporter);

  /**
   * Persists the exporter definition. create, put and put-config call it, each with a fully built
   * SchemaExporterInfo.
   */
  protected abstract void putExporterInfo(SchemaExporter exporter, SchemaExporterInfo exporterInfo);

  /**
   * Persists the status. create, pause, resume, reset and the failure writer call it.
   */
  protected abstract void putExporterStatus(SchemaExporter exporter, SchemaExporterStatus status);

  protected abstract void removeExporterInfo(SchemaExporter exporter);

  protected abstract void removeExporterStatus(SchemaExporter exporter);

  /**
   * Returns all exporters of one tenant. createExporter compares this list's size against the
   * maximum exporter count.
   */
  protected abstract List<KeyValue<SchemaExporter, SchemaExporterInfo>> getExporters(String tenant);

  /**
   * Called first in every leader-side mutation, so existence and state checks see the latest
   * stored data.
   */
  protected abstract void syncStore();

  /**
   * Called by init before the initialized flag is set.
   */
  protected abstract void initStore();

  /**
   * Called first in close, before the executors are shut down.
   */
  protected abstract void closeStore() throws IOException;

  /**
   * Returns whether exporter background lifecycle hooks (autoresume, leader change) should be active.
   * Default true ⇒ full lifecycle.
   */
  protected boolean isBackgroundActive() {
    return true;
  }

  /**
   * Whether this runtime is currently in quiesce mode. Default false ⇒ full lifecycle.
   * When true, the autoresume tick is skipped.
   */
  protected boolean isQuiesced() {
    return false;
  }

  /**
   * Hook invoked when this node becomes leader and {@link #isBackgroundActive()} returns true.
   */
  protected void onLeadershipAcquired() {
  }

  /**
   * Periodic autoresume work, run on each scheduled tick unless the runtime is quiesced.
   */
  protected void onAutoresumeTick() {
  }

  /**
   * Called after an exporter's STARTING status is persisted, in both create and resume. The
   * default does nothing, so no starting task is queued unless this is overridden.
   */
  protected void submitStartingTaskFor(SchemaExporter exporter) {
  }

  /**
   * Called from runOnLeader each time this node becomes leader, before onLeadershipAcquired.
   */
  protected void initializeNetworkPolicy() {
  }

  /**
   * Called as the last step of deleteExporter, after the store and metrics entries are gone.
   */
  protected void updateNetworkPolicy(String tenant, String exporterName) {
  }

  protected void applyNetworkPolicy(
      String tenant, String exporterName, Map<String, ?> props) {
  }

  public SchemaRegistry getSchemaRegistry() {
    return schemaRegistry;
  }

  public SchemaExporterServerConfig config() {
    return config;
  }

  public SchemaExporterClientConfigEncoder encoder() {
    return encoder;
  }

  public RetryExecutor retryExecutor() {
    return retryExecutor;
  }

  public List<String> getSchemaRegistryUrls(Map<String, ?> props) {
    if (props == null) {
      throw new ConfigException("Missing exporter properties");
    }
    Object value = props.get(SCHEMA_REGISTRY_URL);
    if (value == null) {
      throw new ConfigException("Missing exporter property: " + SCHEMA_REGISTRY_URL);
    }
    return Arrays.asList(value.toString().split("\\s*,\\s*"));
  }

  /**
   * The base version returns an empty, immutable map. Overrides can supply auth or other headers
   * derived from the exporter props.
   */
  public Map<String, String> getHttpHeaders(Map<String, ?> props) {
    return Collections.emptyMap();
  }

  /**
   * Returns HTTP headers with the exporter name added.
   */
  public Map<String, String> getHttpHeaders(Map<String, ?> props, String exporterName) {
    // Copied into a HashMap because the base result is immutable and the name header has to be
    // added to it. A null or empty exporter name leaves the headers unchanged.
    Map<String, String> headers = new HashMap<>(getHttpHeaders(props));
    if (exporterName != null && !exporterName.isEmpty()) {
      headers.put(CONFLUENT_EXPORTER_NAME_HEADER, exporterName);
    }
    return headers;
  }

  /**
   * Any limit outside 1..exporterMaxLimit falls back to the default. For example, with a maximum
   * of 1000, a limit of 0, -5 or 2000 gives the default limit, while 50 stays 50.
   */
  public int normalizeExporterLimit(int limit) {
    int normalizedLimit = exporterDefaultLimit;
    if (limit > 0 && limit <= exporterMaxLimit) {
      normalizedLimit = limit;
    }
    return normalizedLimit;
  }

  public SchemaRegistryClient createExportClient(SchemaExporter exporter,
                                                 Map<String, String> exporterConfigs)
      throws SchemaRegistryException {
    // Turns the stored exporter configs into a client config, whose originals then feed the
    // header, URL and cache-size lookups.
    SchemaExporterClientConfig clientConfig = encoder.clientConfig(exporterConfigs);
    Map<String, ?> props = clientConfig.originals();
    // Get exporter name from the exporter object itself
    String exporterName = exporter.getName();

    Map<String, String> httpHeaders = getHttpHeaders(props, exporterName);
    List<String> urls = getSchemaRegistryUrls(props);

    // Determine cache capacity from the Schema Registry server config
    int exporterMaxCacheCapacity = config().exporterMaxCacheCapacity();
    log.debug("Found exporter max cache capacity in schema registry config: {}",
        exporterMaxCacheCapacity);

    Object maxSchemasPerSubjectObj = props.get(MAX_SCHEMAS_PER_SUBJECT);
    // The per-subject cache size is the exporter override or the default, capped by the server's
    // exporter cache capacity. See computeMaxSchemasPerSubject.
    int maxSchemasPerSubject = computeMaxSchemasPerSubject(maxSchemasPerSubjectObj,
        exporterMaxCacheCapacity);
    log.debug("SR client cache capacity: {}", maxSchemasPerSubject);

    List<SchemaProvider> providers = Arrays.asList(
        new AvroSchemaProvider(),
        new JsonSchemaProvider(),
        new ProtobufSchemaProvider()
    );

    if (urls.size() == 1 && urls.get(0).startsWith("local:///")) {
      // Only the credential source is logged, never the credentials themselves.
      String authInfo = getAuthenticationInfo(props);
      log.info("{}: Using local schema registry URL: {} (auth: {})",
          exporter, urls.get(0), authInfo);
      return new LocalSchemaRegistryClient(schemaRegistry, providers);
    }

    // Remote URLs are validated only when the server disallows IP-based registries. The check runs
    // before any client is built.
    if (config().isIpSchemaRegistryDisallowed()) {
      UrlDnsValidator.validateUrls(urls);
    }

    // The remote client gets every original prop, for example auth settings, plus the headers that
    // carry the exporter name.
    return new CachedSchemaRegistryClient(urls, maxSchemasPerSubject,
        providers, props, httpHeaders);
  }

  /**
   * Mirrors createExportClient for DEK traffic. It uses the same config, header and URL
   * resolution, but the remote cache has a fixed size and the local case wraps the given DEK
   * registry.
   */
  public DekRegistryClient createDekExportClient(SchemaExporter exporter,
                                                 AbstractDekRegistry dekRegistry,
                                                 Map<String, String> exporterConfigs)
      throws SchemaRegistryException {
    SchemaExporterClientConfig clientConfig = encoder.clientConfig(exporterConfigs);
    Map<String, ?> props = clientConfig.originals();
    String exporterName = exporter.getName();

    Map<String, String> httpHeaders = getHttpHeaders(props, exporterName);
    List<String> urls = getSchemaRegistryUrls(props);
    if (urls.size() == 1 && urls.get(0).startsWith("local:///")) {
      String  authInfo = getAuthenticationInfo(props);
      log.info("{}: Using local DEK registry URL: {} (auth: {})",
              exporter, urls.get(0), authInfo);
      return new LocalDekRegistryClient(dekRegistry);
    }

    if (config().isIpSchemaRegistryDisallowed()) {
      UrlDnsValidator.validateUrls(urls);
    }

    return new CachedDekRegistryClient(urls, DEFAULT_MAX_DEKS, -1,
            props, httpHeaders);
  }

  /**
   * setImportModes passes the result on to the pattern translation helpers.
   */
  public static boolean isLocal(SchemaRegistryClient client) {
    return client instanceof LocalSchemaRegistryClient;
  }

  public static boolean isLocal(DekRegistryClient client) {
    return client instanceof LocalDekRegistryClient;
  }

  /**
   * Puts the destination context or subject into IMPORT mode unless it already is. The current
   * mode is read with retries. A NOT_FOUND response is counted or logged and treated as "no mode",
   * and any other client error is counted and rethrown. The mode comparison ignores case, and
   * force is passed straight to setMode.
   */
  public void setMode(SchemaExporter exporter,
                      SchemaRegistryClient client,
                      String context,
                      boolean force)
      throws IOException, RestClientException {
    String tenant = exporter.getTenant();
    // Perform the setMode request on the destination as the request to the source
    // contain headers that are only useful to view the source
    String mode = null;
    try {
      // retry only repeats the call when isRetriable approves the failure. The exceptions caught
      // below are whatever remains after the retries.
      mode = retryExecutor.retry(() -> client.getMode(context));
    } catch (RestNotFoundException e) {
      log.info("{}: Setting mode for context {} ignoring because of NOT_FOUND", exporter, context);
      incrementSetModeErrorMetric(tenant, exporter, e, e.getStatus());
    } catch (RestClientException e) {
      // A RestClientException with status 404 is treated like RestNotFoundException, but it is
      // only logged and not counted.
      if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
        incrementSetModeErrorMetric(tenant, exporter, e, e.getStatus());
        throw e;
      } else {
        log.info("{}: Setting mode for context {} ignoring because of (NOT_FOUND)",
            exporter, context);
      }
    }
    // If we are in import mode, we don't need to do anything. If no mode was found,
    // we set import mode for the context as well
    boolean isReady = Mode.IMPORT.name().equalsIgnoreCase(mode);
    if (!isReady) {
      log.info("{}: Setting mode for context {}", exporter, context);
      retryExecutor.retry(() -> client.setMode(Mode.IMPORT.name(), context, force));
    }
  }

  /**
   * Builds the counter name from the operation "setMode" plus the exception's simple class name
   * and the status. For example, a 500 RestClientException is counted under
   * RestClientException_500.
   */
  private void incrementSetModeErrorMetric(String tenant, SchemaExporter exporter, Exception e, int status) {
    MetricName errorMetric = MetricTags.buildErrorMetricName(
        tenant, exporter.getName(), "setMode", e.getClass().getSimpleName() + "_" + status);
    metricsManager.getTenantMetrics(tenant).getCounter(errorMetric).increment(1);
  }

  /**
   * Chooses what to put into IMPORT mode from the exporter's subjects. A pattern ending in "*"
   * sets one translated context. The ":*:" entry sets every listed context. Otherwise each
   * translated subject is set separately, and a null translation skips that entry.
   */
  public void setImportModes(SchemaExporter exporter,
                             SchemaRegistryClient client,
                             SchemaExporterInfo info,
                             List<String> originalSubjects)
      throws IOException, RestClientException, SchemaRegistryException {
    boolean isLocal = isLocal(client);
    String tenant = exporter.getTenant();
    // Null or empty subjects become ["*"], so an exporter without subjects takes the prefix branch
    // below.
    List<String> subjects = getSubjects(originalSubjects);
    // As soon as any entry ends with "*", this branch wins, even if other entries are plain
    // subjects.
    boolean hasPrefix = subjects.stream().anyMatch(s -> s.endsWith("*"));
    if (hasPrefix) {
      // Need to resolve context from prefix
      String subjectWithoutTenant = subjects.get(0);
      String context = SchemaExporterPatterns.translateContext(
          schemaRegistry, isLocal, info, tenant, subjectWithoutTenant);
      if (context != null) {
        setMode(exporter, client, context, false);
      }
    } else if (subjects.contains(":*:")) {
      // Need to retrieve the list of contexts
      for (String subject : schemaRegistry.listContexts()) {
        // Each listed context name is wrapped as ":name:" so QualifiedSubject can parse it, and
        // then it is turned back into the unqualified context form that translateContext expects.
        QualifiedSubject qs = QualifiedSubject.create("default", ":" + subject + ":");
        String context = SchemaExporterPatterns.translateContext(
            schemaRegistry, isLocal, info, tenant, qs.toUnqualifiedContext());
        if (context != null) {
          setMode(exporter, client, context, false);
        }
      }
    } else {
      // No wildcard case
      for (String subjectWithoutTenant : subjects) {
        String subject = SchemaExporterPatterns.translateSubject(
            schemaRegistry, isLocal, info, tenant, subjectWithoutTenant);
        if (subject != null) {
          setMode(exporter, client, subject, false);
        }
      }
    }
  }

  /**
   * Runs the setup once: the store, then the flag and the latch, then, if the background lifecycle
   * is active, the leader hooks and the tick. The flag is set only after initStore returns. A
   * caller that loses the compareAndSet throws IllegalStateException after its own initStore call.
   */
  @PostConstruct
  public void init() {
    if (!initialized.get()) {
      initStore();
      boolean isInitialized = initialized.compareAndSet(false, true);
      if (!isInitialized) {
        log.error("Exporter service was already initialized");
        throw new IllegalStateException("Exporter service was already initialized");
      }
      // Released before the background checks, so waitForInit returns even when the background
      // lifecycle is inactive.
      initLatch.countDown();
      // Skip leader hooks and the autoresume tick when the background lifecycle is inactive.
      if (!isBackgroundActive()) {
        log.info("Exporter background lifecycle inactive; "
            + "skipping leader hooks and autoresume tick");
        return;
      }
      // Covers a node that is already leader at init. The listener below then handles later
      // elections and ignores the loss of leadership.
      if (isLeader()) {
        runOnLeader();
      }
      getSchemaRegistry().addLeaderChangeListener(isLeader -> {
        if (isLeader) {
          runOnLeader();
        }
      });
      // The tick never overlaps itself, because there is one scheduler thread and fixed-rate runs
      // of one task do not run concurrently.
      scheduledExecutor.scheduleAtFixedRate(this::runAutoresumeTick,
          exporterAutoresumeInterval, exporterAutoresumeInterval, TimeUnit.SECONDS);
    }
  }

  /**
   * The network policy is set up before the subclass leadership hook, so that the hook already
   * runs with the policy in place.
   */
  private void runOnLeader() {
    initializeNetworkPolicy();
    onLeadershipAcquired();
  }

  /**
   * Checks quiesce state on every tick so a quiesce signal arriving between scheduling
   * and execution still skips the body.
   */
  void runAutoresumeTick() {
    // Quiesce is checked when the tick runs, not when it is scheduled, so the body is skipped even
    // if the tick was scheduled before the runtime quiesced.
    if (isQuiesced()) {
      log.debug("Exporter runtime quiesced; skipping autoresume tick");
      return;
    }
    onAutoresumeTick();
  }

  /**
   * Blocks until init has counted the latch down. It waits forever if init never runs or fails
   * before that point.
   */
  public void waitForInit() throws InterruptedException {
    initLatch.await();
  }

  public boolean initialized() {
    return initialized.get();
  }

  /**
   * Returns whether this node is the leader.
   */
  public boolean isLeader() {
    return schemaRegistry.isLeader();
  }

  /**
   * Checks if this node is the leader and the request should be served by this node's store.
   */
  private boolean isLeader(Map<String, String> headerProperties) {
    String isLeaderRequest = headerProperties.get(X_FORWARD_HEADER);
    return isLeader() && (isLeaderRequest == null || Boolean.parseBoolean(isLeaderRequest));
  }

  /**
   * Returns the per-tenant lock, creating it on first use.
   */
  protected Lock lockFor(String tenant) {
    // computeIfAbsent makes concurrent first callers receive the same lock instance.
    return tenantToLock.computeIfAbsent(tenant, k -> new ReentrantLock());
  }

  /**
   * Takes the lock only when the header is absent or "true". Any other value leaves the lock
   * untaken.
   */
  private void lock(String tenant, Map<String, String> headerProperties) {
    String isLeaderRequest = headerProperties.get(X_FORWARD_HEADER);
    if (isLeaderRequest == null || Boolean.parseBoolean(isLeaderRequest)) {
      lockFor(tenant).lock();
    }
  }

  private void unlock(String tenant) {
    // lock() may have skipped locking, and unlocking a ReentrantLock the thread does not hold
    // throws IllegalMonitorStateException. The cast is valid because lockFor only ever creates
    // ReentrantLocks.
    if (((ReentrantLock) lockFor(tenant)).isHeldByCurrentThread()) {
      lockFor(tenant).unlock();
    }
  }

  /**
   * Routes by task type. SchemaExporterStartingTask instances go to the starting executor and
   * every other task goes to the running executor, so a task lands on exactly one of the two.
   */
  public Future<?> submit(AbstractSchemaExporterTask task) {
    if (task instanceof SchemaExporterStartingTask) {
      log.info("Submitting starting task for {}", task.exporter());
      return startingStripedExecutor.submit(task);
    } else {
      log.info("Submitting running task for {}", task.exporter());
      return runningStripedExecutor.submit(task);
    }
  }

  protected StripedExecutorService startingExecutor() {
    return startingStripedExecutor;
  }

  protected StripedExecutorService runningExecutor() {
    return runningStripedExecutor;
  }

  protected ScheduledExecutorService scheduledExecutor() {
    return scheduledExecutor;
  }

  @Override
  @PreDestroy
  public void close() throws IOException {
    log.info("Shutting down exporter service");
    // The store is closed first, and the executors are then shut down without waiting for their
    // queued tasks to finish.
    closeStore();
    if (startingStripedExecutor != null) {
      startingStripedExecutor.shutdown();
    }
    if (runningStripedExecutor != null) {
      runningStripedExecutor.shutdown();
    }
    if (scheduledExecutor != null) {
      scheduledExecutor.shutdown();
    }
  }

  /**
   * Names come from the current tenant's stored exporters, in the order getExporters returns them.
   */
  public List<String> getExporterNames() {
    String tenant = schemaRegistry.tenant();
    List<KeyValue<SchemaExporter, SchemaExporterInfo>> exporters =
        getExporters(tenant);
    return exporters.stream()
        .map(kv -> kv.key.getName())
        .collect(Collectors.toList());
  }

  /**
   * Returns null for an unknown exporter. Null or empty subjects are reported as ["*"] and a null
   * context type as AUTO. For AUTO, the context is recomputed from the registry instead of read
   * from the store. The config is returned with passwords hidden.
   */
  public ExporterInfo getExporterInfo(String name) {
    String tenant = schemaRegistry.tenant();
    SchemaExporter exporter = new SchemaExporter(tenant, name);
    SchemaExporterInfo info = getExporterInfoFromStore(exporter);
    if (info == null) {
      return null;
    }
    List<String> subjects = getSubjects(info.getSubjects());
    ExporterInfo.ContextType contextType = info.getContextType();
    if (contextType == null) {
      contextType = ExporterInfo.ContextType.AUTO;
    }
    String context = info.getContext();
    if (contextType == ExporterInfo.ContextType.AUTO) {
      context = SchemaExporterPatterns.getAutoContext(schemaRegistry, tenant);
    }
    SchemaExporterClientConfig clientConfig = encoder.clientConfig(info.getConfig());
    return new ExporterInfo(name,
        subjects,
        contextType,
        context,
        info.getKekRenameFormat(),
        info.getSubjectRenameFormat(),
        clientConfig.originalsStringsWithHiddenPasswords());
  }

  /**
   * Builds the association filter for a cluster link from the stored exporter. It matches every
   * subject ("*"), and sets a context only for CUSTOM or REPLACE. For AUTO it adds the source
   * deployment details. It returns null for an unknown exporter.
   */
  public Map<String, String> getClusterLinkConfig(String name) {
    String tenant = schemaRegistry.tenant();
    SchemaExporter exporter = new SchemaExporter(tenant, name);
    SchemaExporterInfo info = getExporterInfoFromStore(exporter);
    if (info == null) {
      return null;
    }

    ExporterInfo.ContextType contextType = info.getContextType();
    if (contextType == null) {
      contextType = ExporterInfo.ContextType.AUTO;
    }
    // AUTO and any other context type leave context null, so only an explicit CUSTOM or REPLACE
    // context reaches the filter.
    String context = (contextType == ExporterInfo.ContextType.CUSTOM
        || contextType == ExporterInfo.ContextType.REPLACE)
        ? info.getContext() : null;

    AssociationFilterConfig filterConfig = new AssociationFilterConfig(
        Collections.singletonList("*"),
        Collections.emptyList(),
        info.getSubjectRenameFormat(),
        contextType,
        context,
        null,
        null,
        null,
        null);

    if (contextType == ExporterInfo.ContextType.AUTO) {
      // The tenant "default" selects the on-prem source fields, the Kafka cluster id and the group
      // id. Any other tenant is recorded as a cloud source identified by the tenant itself.
      if ("default".equals(tenant)) {
        // On-prem schema registry has tenant=default
        filterConfig.setSourceSrDeployment(
            AssociationFilterConfig.SourceSrDeployment.CONFLUENT_PLATFORM);
        filterConfig.setSourceSrBackingKafkaId(schemaRegistry.getKafkaClusterId());
        filterConfig.setSourceSrGroupId(schemaRegistry.getGroupId());
      } else {
        // Cloud schema registry has tenant=lsrcXXXX
        filterConfig.setSourceSrDeployment(
            AssociationFilterConfig.SourceSrDeployment.CONFLUENT_CLOUD);
        filterConfig.setSourceLsrc(tenant);
      }
    }

    try {
      return Collections.singletonMap(
          CLUSTER_LINK_ASSOCIATION_FILTERS_CONFIG,
          JacksonMapper.INSTANCE.writeValueAsString(filterConfig));
    } catch (JsonProcessingException e) {
      // A Jackson serialization failure is rethrown unchecked, with the exporter name in the
      // message.
      throw new RuntimeException(
          "Error serializing cluster link config for exporter " + name, e);
    }
  }

  /**
   * Returns null for an unknown exporter. A missing status is reported as the fresh paused
   * default. The state is mapped between the two enums by name, so both enums need the same
   * constant names.
   */
  public ExporterStatus getExporterStatus(String name) {
    String tenant = schemaRegistry.tenant();
    SchemaExporter exporter = new SchemaExporter(tenant, name);
    SchemaExporterInfo info = getExporterInfoFromStore(exporter);
    if (info == null) {
      return null;
    }
    SchemaExporterStatus status = getExporterStatusOrDefault(exporter, name);
    ExporterStatus.State state = ExporterStatus.State.valueOf(status.getState().name());
    return new ExporterStatus(name,
        state,
        status.getOffset(),
        status.getTimestamp(),
        status.getDeksOffset(),
        status.getDeksTimestamp(),
        status.getTrace(),
        status.isRetriable(),
        status.getObjectsExported());
  }

  /**
   * The tenant lock is held for the whole local operation or forward and released in finally. With
   * no known leader, the request fails with UnknownLeaderException instead of being forwarded.
   */
  public SchemaExporter createExporterOrForward(CreateExporterRequest request,
                                                Map<String, String> headerProperties)
      throws SchemaRegistryException {
    String tenant = schemaRegistry.tenant();
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return createExporter(request);
      } else {
        // Forward create exporter request to the leader
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardCreateExporterRequestToLeader(request, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Sends POST /exporters to the leader with the JSON-serialized request and the caller's headers.
   * An IOException becomes a forwarding exception. A RestClientException becomes a RestException
   * with the leader's status and error code, so the caller sees the leader's error.
   */
  private SchemaExporter forwardCreateExporterRequestToLeader(
      CreateExporterRequest request,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();
    UriBuilder builder = UriBuilder.fromPath("/exporters");
    String path = builder.build().toString();

    log.debug(String.format("Forwarding create exporter request to %s",
        baseUrl));
    try {
      return leaderRestService.httpRequest(path, "POST", toJson(request),
          headerProperties, SCHEMA_EXPORTER_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(
          String.format("Unexpected error while forwarding the create exporter request to %s",
              baseUrl),
          e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Checks, in order, the exporter count, the duplicate name and the destination license, and then
   * persists info followed by a STARTING status. For example, with a maximum of 10 exporters and
   * 10 already stored, even a duplicate name fails with TooManyExportersException because the
   * count check comes first.
   */
  protected SchemaExporter createExporter(CreateExporterRequest request)
      throws SchemaRegistryException {
    syncStore();
    String tenant = schemaRegistry.tenant();
    String name = request.getName();

    // Check max exporters limit
    List<KeyValue<SchemaExporter, SchemaExporterInfo>> exporters = getExporters(tenant);
    if (exporters.size() >= config.exporterMaxExporters()) {
      throw new TooManyExportersException(name);
    }

    SchemaExporter exporter = new SchemaExporter(tenant, name);
    if (containsExporter(exporter)) {
      throw new AlreadyExistsException(name);
    }

    // Enforce license compatibility before creating the exporter
    enforceLicenseCompatibility(request.getConfig());

    // The stored config is the encoder's form of the request config. Reads pass it back through
    // encoder.clientConfig.
    Map<String, String> persistentProps = encoder.encode(request.getConfig());

    SchemaExporterInfo info = new SchemaExporterInfo(name,
        request.getSubjects(),
        request.getContextType(),
        request.getContext(),
        request.getKekRenameFormat(),
        request.getSubjectRenameFormat(),
        persistentProps);

    // Starts from the fresh default and switches to STARTING before writing. Until the status
    // leaves STARTING, put, put-config, reset and delete reject the exporter with
    // NotPausedException.
    SchemaExporterStatus status = newExporterStatus(name);
    status.setState(SchemaExporterStatus.State.STARTING);
    // Write exporter info and status to the persistent store.
    putExporterInfo(exporter, info);
    putExporterStatus(exporter, status);
    // Initiating the exporter
    submitStartingTaskFor(exporter);
    // Add the exporter gauges and counters
    metricsManager.getTenantMetrics(tenant).exporterStatusGauges.addExporterStatus(exporter, status);
    // Registers the exporter's default counters, so its metrics exist before any task reports.
    metricsManager.getTenantMetrics(tenant).initializeDefaultMetrics(exporter);
    return exporter;
  }

  /**
   * Same lock-then-leader-or-forward pattern as create. The leader-side result is null when the
   * exporter is unknown.
   */
  public SchemaExporter putExporterOrForward(String name,
                                             UpdateExporterRequest request,
                                             Map<String, String> headerProperties)
      throws SchemaRegistryException {
    String tenant = schemaRegistry.tenant();
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return putExporter(name, request);
      } else {
        // Forward update exporter request to the leader
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardPutExporterRequestToLeader(name, request, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Sends PUT /exporters/{name} to the leader. UriBuilder.build encodes the name into the path,
   * and errors map exactly as in the create forward.
   */
  private SchemaExporter forwardPutExporterRequestToLeader(
      String name,
      UpdateExporterRequest request,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/exporters/{name}");
    String path = builder.build(name).toString();

    log.debug(String.format("Forwarding put exporter request to %s",
        baseUrl));
    try {
      return leaderRestService.httpRequest(path, "PUT", toJson(request),
          headerProperties, SCHEMA_EXPORTER_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(
          String.format("Unexpected error while forwarding the put exporter request to %s",
              baseUrl),
          e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Applies a partial update to a stopped exporter. Each field is taken from the request only when
   * its optional getter is non-null, and otherwise the stored value is kept. For example, a
   * request carrying only subjects ["a"] keeps the stored context, rename formats and config. The
   * status is left unchanged. It returns null when the exporter is unknown.
   */
  protected SchemaExporter putExporter(String name,
                                       UpdateExporterRequest request)
      throws SchemaRegistryException {
    syncStore();
    String tenant = schemaRegistry.tenant();
    SchemaExporter exporter = new SchemaExporter(tenant, name);
    SchemaExporterInfo info = getExporterInfoFromStore(exporter);
    if (info == null) {
      return null;
    }
    SchemaExporterStatus status = getExporterStatusOrDefault(exporter, name);
    // RUNNING or STARTING exporters must be paused first. Any other state may be updated.
    if (status.getState() == SchemaExporterStatus.State.RUNNING
        || status.getState() == SchemaExporterStatus.State.STARTING) {
      throw new NotPausedException();
    }

    List<String> subjects = request.getOptionalSubjects() != null
        ? request.getSubjects()
        : info.getSubjects();
    ExporterInfo.ContextType contextType = request.getOptionalContextType() != null
        ? request.getContextType()
        : info.getContextType();
    String context = request.getOptionalContext() != null
        ? request.getContext()
        : info.getContext();
    String subjectRenameFormat = request.getOptionalSubjectRenameFormat() != null
        ? request.getSubjectRenameFormat()
        : info.getSubjectRenameFormat();
    String kekRenameFormat = request.getOptionalKekRenameFormat() != null
        ? request.getKekRenameFormat()
        : info.getKekRenameFormat();

    // Only encode config if a new config is provided
    Map<String, String> persistentProps;
    // The license is checked and the config re-encoded only when a new config is sent. Otherwise
    // the stored, already encoded config is reused unchanged.
    if (request.getOptionalConfig() != null) {
      // Enforce license compatibility before updating the exporter config
      enforceLicenseCompatibility(request.getConfig());
      persistentProps = encoder.encode(request.getConfig());
    } else {
      persistentProps = info.getConfig();
    }

    SchemaExporterInfo newInfo = new SchemaExporterInfo(name,
        subjects,
        contextType,
        context,
        kekRenameFormat,
        subjectRenameFormat,
        persistentProps);
    // Write exporter info to the persistent store.
    putExporterInfo(exporter, newInfo);
    // Refreshes the gauge with the unchanged status, because only the info was rewritten.
    metricsManager.getTenantMetrics(tenant).exporterStatusGauges.addExporterStatus(exporter, status);
    return exporter;
  }

  /**
   * Same lock-then-leader-or-forward pattern, used for config-only updates.
   */
  public SchemaExporter putExporterConfigOrForward(String name,
                                                   Map<String, String> config,
                                                   Map<String, String> headerProperties)
      throws SchemaRegistryException {
    String tenant = schemaRegistry.tenant();
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return putExporterConfig(name, config);
      } else {
        // Forward update exporter config request to the leader
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardPutExporterConfigRequestToLeader(name, config, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Sends PUT /exporters/{name}/config to the leader with the JSON-serialized config map.
   */
  private SchemaExporter forwardPutExporterConfigRequestToLeader(
      String name,
      Map<String, String> config,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/exporters/{name}/config");
    String path = builder.build(name).toString();

    log.debug(String.format("Forwarding put exporter config request to %s",
        baseUrl));
    try {
      return leaderRestService.httpRequest(path, "PUT", toJson(config),
          headerProperties, SCHEMA_EXPORTER_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(
          String.format("Unexpected error while forwarding the put exporter config request to %s",
              baseUrl),
          e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Replaces the whole config and keeps every other stored field. For example, sending
   * {schema.registry.url: X} drops any previously stored auth keys. The exporter must not be
   * RUNNING or STARTING, and the method returns null when the exporter is unknown.
   */
  protected SchemaExporter putExporterConfig(String name, Map<String, String> config)
      throws SchemaRegistryException {
    syncStore();
    String tenant = schemaRegistry.tenant();
    SchemaExporter exporter = new SchemaExporter(tenant, name);
    SchemaExporterInfo info = getExporterInfoFromStore(exporter);
    if (info == null) {
      return null;
    }
    SchemaExporterStatus status = getExporterStatusOrDefault(exporter, name);
    if (status.getState() == SchemaExporterStatus.State.RUNNING
        || status.getState() == SchemaExporterStatus.State.STARTING) {
      throw new NotPausedException();
    }

    // Enforce license compatibility before updating the exporter config
    enforceLicenseCompatibility(config);

    Map<String, String> persistentProps = encoder.encode(config);
    SchemaExporterInfo newInfo = new SchemaExporterInfo(name,
        info.getSubjects(),
        info.getContextType(),
        info.getContext(),
        info.getKekRenameFormat(),
        info.getSubjectRenameFormat(),
        persistentProps);
    // Write exporter info to the persistent store.
    putExporterInfo(exporter, newInfo);
    metricsManager.getTenantMetrics(tenant).exporterStatusGauges.addExporterStatus(exporter, status);
    return exporter;
  }

  /**
   * Same lock-then-leader-or-forward pattern, used for pause.
   */
  public SchemaExporter pauseExporterOrForward(String name, Map<String, String> headerProperties)
      throws SchemaRegistryException {
    String tenant = schemaRegistry.tenant();
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return pauseExporter(name);
      } else {
        // Forward pause exporter request to the leader
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardPauseExporterRequestToLeader(name, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Sends PUT /exporters/{name}/pause to the leader with no body.
   */
  private SchemaExporter forwardPauseExporterRequestToLeader(
      String name,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/exporters/{name}/pause");
    String path = builder.build(name).toString();

    log.debug(String.format("Forwarding pause exporter request to %s",
        baseUrl));
    try {
      return leaderRestService.httpRequest(path, "PUT", null,
          headerProperties, SCHEMA_EXPORTER_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(
          String.format("Unexpected error while forwarding the pause exporter request to %s",
              baseUrl),
          e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Pauses from any state with no state check, and keeps the offsets, trace and retriable flag.
   * Pausing an already paused exporter just rewrites the same status. It returns null when the
   * exporter is unknown.
   */
  protected SchemaExporter pauseExporter(String name)
      throws SchemaRegistryException {
    syncStore();
    String tenant = schemaRegistry.tenant();
    SchemaExporter exporter = new SchemaExporter(tenant, name);
    SchemaExporterInfo info = getExporterInfoFromStore(exporter);
    if (info == null) {
      return null;
    }
    SchemaExporterStatus status = getExporterStatusOrDefault(exporter, name);
    SchemaExporterStatus.State previousState = status.getState();
    status.setState(SchemaExporterStatus.State.PAUSED);
    if (previousState == SchemaExporterStatus.State.STARTING) {
      log.info("{}: Pausing exporter during startup"
          + " - starting task will abort", name);
    }
    putExporterStatus(exporter, status);
    metricsManager.getTenantMetrics(tenant).exporterStatusGauges.addExporterStatus(exporter, status);
    return exporter;
  }

  /**
   * Same lock-then-leader-or-forward pattern, used for resume.
   */
  public SchemaExporter resumeExporterOrForward(String name, Map<String, String> headerProperties)
      throws SchemaRegistryException {
    String tenant = schemaRegistry.tenant();
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return resumeExporter(name);
      } else {
        // Forward resume exporter request to the leader
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardResumeExporterRequestToLeader(name, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Sends PUT /exporters/{name}/resume to the leader with no body.
   */
  private SchemaExporter forwardResumeExporterRequestToLeader(
      String name,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/exporters/{name}/resume");
    String path = builder.build(name).toString();

    log.debug(String.format("Forwarding resume exporter request to %s",
        baseUrl));
    try {
      return leaderRestService.httpRequest(path, "PUT", null,
          headerProperties, SCHEMA_EXPORTER_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(
          String.format("Unexpected error while forwarding the resume exporter request to %s",
              baseUrl),
          e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  protected SchemaExporter resumeExporter(String name)
      throws SchemaRegistryException {
    String tenant = schemaRegistry.tenant();
    SchemaExporter exporter = new SchemaExporter(tenant, name);
    return resumeExporter(exporter);
  }

  /**
   * Also used for exporters already known as objects. Only RUNNING is rejected, so a STARTING
   * exporter is set to STARTING again and its starting task is submitted again. The old trace and
   * retriable flag are cleared before the write.
   */
  protected SchemaExporter resumeExporter(SchemaExporter exporter)
      throws SchemaRegistryException {
    syncStore();
    SchemaExporterInfo info = getExporterInfoFromStore(exporter);
    if (info == null) {
      return null;
    }
    String name = exporter.getName();
    SchemaExporterStatus status = getExporterStatusOrDefault(exporter, name);
    if (status.getState() == SchemaExporterStatus.State.RUNNING) {
      throw new AlreadyRunningException();
    }
    // Offsets are kept, so resuming continues from the stored position unless a reset cleared it
    // first.
    status.setState(SchemaExporterStatus.State.STARTING);
    status.setTrace(null);
    status.setRetriable(false);
    // Write exporter status to the persistent store.
    putExporterStatus(exporter, status);

    String tenant = schemaRegistry.tenant();
    // Initiating the exporter and adding the exporter gauges
    submitStartingTaskFor(exporter);
    metricsManager.getTenantMetrics(tenant).exporterStatusGauges.addExporterStatus(exporter, status);
    return exporter;
  }

  /**
   * Same lock-then-leader-or-forward pattern, used for reset.
   */
  public SchemaExporter resetExporterOrForward(String name, Map<String, String> headerProperties)
      throws SchemaRegistryException {
    String tenant = schemaRegistry.tenant();
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        return resetExporter(name);
      } else {
        // Forward reset exporter request to the leader
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        return forwardResetExporterRequestToLeader(name, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Sends PUT /exporters/{name}/reset to the leader with no body.
   */
  private SchemaExporter forwardResetExporterRequestToLeader(
      String name,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/exporters/{name}/reset");
    String path = builder.build(name).toString();

    log.debug(String.format("Forwarding reset exporter request to %s",
        baseUrl));
    try {
      return leaderRestService.httpRequest(path, "PUT", null,
          headerProperties, SCHEMA_EXPORTER_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(
          String.format("Unexpected error while forwarding the reset exporter request to %s",
              baseUrl),
          e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Clears progress on a stopped exporter. Both offsets go back to -1 and the timestamps and
   * exported count to 0, the values a fresh status starts with. The state, trace and retriable
   * flag are kept. It returns null when the exporter is unknown.
   */
  protected SchemaExporter resetExporter(String name)
      throws SchemaRegistryException {
    syncStore();
    String tenant = schemaRegistry.tenant();
    SchemaExporter exporter = new SchemaExporter(tenant, name);
    SchemaExporterInfo info = getExporterInfoFromStore(exporter);
    if (info == null) {
      return null;
    }
    SchemaExporterStatus status = getExporterStatusOrDefault(exporter, name);
    if (status.getState() == SchemaExporterStatus.State.RUNNING
        || status.getState() == SchemaExporterStatus.State.STARTING) {
      throw new NotPausedException();
    }
    status.setOffset(-1);
    status.setTimestamp(0);
    status.setDeksOffset(-1);
    status.setDeksTimestamp(0);
    status.setObjectsExported(0);
    // Write exporter status to the persistent store.
    putExporterStatus(exporter, status);
    metricsManager.getTenantMetrics(tenant).exporterStatusGauges.addExporterStatus(exporter, status);
    return exporter;
  }

  /**
   * Same lock-then-leader-or-forward pattern, used for delete. It returns nothing and reports
   * failures by throwing.
   */
  public void deleteExporterOrForward(String name, Map<String, String> headerProperties)
      throws SchemaRegistryException {
    String tenant = schemaRegistry.tenant();
    lock(tenant, headerProperties);
    try {
      if (isLeader(headerProperties)) {
        deleteExporter(name);
      } else {
        // Forward delete exporter request to the leader
        if (schemaRegistry.leaderIdentity() == null) {
          throw new UnknownLeaderException("Request failed since leader is unknown");
        }
        forwardDeleteExporterRequestToLeader(name, headerProperties);
      }
    } finally {
      unlock(tenant);
    }
  }

  /**
   * Sends DELETE /exporters/{name} to the leader and discards the response body.
   */
  private void forwardDeleteExporterRequestToLeader(
      String name,
      Map<String, String> headerProperties
  ) throws SchemaRegistryRequestForwardingException {
    RestService leaderRestService = schemaRegistry.leaderRestService();
    UrlList baseUrl = leaderRestService.getBaseUrls();

    UriBuilder builder = UriBuilder.fromPath("/exporters/{name}");
    String path = builder.build(name).toString();

    log.debug(String.format("Forwarding delete exporter request to %s",
        baseUrl));
    try {
      leaderRestService.httpRequest(path, "DELETE", null,
          headerProperties, VOID_TYPE);
    } catch (IOException e) {
      throw new SchemaRegistryRequestForwardingException(
          String.format("Unexpected error while forwarding the delete exporter request to %s",
              baseUrl),
          e);
    } catch (RestClientException e) {
      throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
    }
  }

  /**
   * Unlike the other leader-side methods, an unknown name throws a not-found error instead of
   * returning null. The status is removed before the info, then the metrics, and finally the
   * network policy is updated for the name.
   */
  protected void deleteExporter(String name)
      throws SchemaRegistryException {
    syncStore();
    String tenant = schemaRegistry.tenant();
    SchemaExporter exporter = new SchemaExporter(tenant, name);
    SchemaExporterInfo info = getExporterInfoFromStore(exporter);
    if (info == null) {
      throw ExporterErrors.exporterNotFoundException(name);
    }
    SchemaExporterStatus status = getExporterStatusOrDefault(exporter, name);
    if (status.getState() == SchemaExporterStatus.State.RUNNING
        || status.getState() == SchemaExporterStatus.State.STARTING) {
      throw new NotPausedException();
    }

    // Delete exporter status and info from persistent store.
    removeExporterStatus(exporter);
    removeExporterInfo(exporter);
    // Delete exporter metrics from MetricsManager
    metricsManager.getTenantMetrics(tenant).deleteExporter(exporter);

    updateNetworkPolicy(tenant, name);
  }

  /**
   * The default is only returned to the caller, not written. A missing status stays missing in the
   * store until a caller persists it.
   */
  protected SchemaExporterStatus getExporterStatusOrDefault(SchemaExporter exporter, String name) {
    SchemaExporterStatus status = getExporterStatusFromStore(exporter);
    return status != null ? status : newExporterStatus(name);
  }

  /**
   * A fresh status is PAUSED, with progress values matching the ones resetExporter writes and no
   * trace. It is not retriable.
   */
  protected static SchemaExporterStatus newExporterStatus(String name) {
    return new SchemaExporterStatus(name, SchemaExporterStatus.State.PAUSED,
        -1, 0, -1, 0, null, false, 0);
  }

  protected static List<String> getSubjects(List<String> subjects) {
    // Null or empty lists become an immutable ["*"]. A non-empty list is returned as the same
    // instance.
    return subjects != null && !subjects.isEmpty() ? subjects : Collections.singletonList("*");
  }

  /**
   * Captures the stack trace as UTF-8 text. The null return is reached only if the charset lookup
   * throws, which standard JVMs do not do for UTF-8.
   */
  public static String trace(Throwable t) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      t.printStackTrace(new PrintStream(output, false, StandardCharsets.UTF_8.name()));
      return output.toString("UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  /**
   * Used both as the RetryExecutor predicate and for the retriable flag stored on failure. Client
   * errors follow the REST rules below, IOException and OutOfMemoryError count as retriable, and
   * anything else does not.
   */
  public static boolean isRetriable(Throwable t) {
    if (t instanceof RestClientException) {
      return isRetriable((RestClientException) t);
    } else {
      return t instanceof IOException || t instanceof OutOfMemoryError;
    }
  }

  public static boolean isRetriable(RestClientException e) {
    // A 409 conflict is retriable in addition to whatever RestService considers retriable.
    return RestService.isRestClientExceptionRetriable(e)
        || e.getStatus() == HTTP_CONFLICT;
  }

  public void recordTaskFailure(SchemaExporter exporter,
                                String phaseTag,
                                String errorOperation,
                                Throwable t) {
    // Uses writeTaskFailureStatus as the writer, which pauses the exporter in the store.
    recordTaskFailure(exporter, phaseTag, errorOperation, t, this::writeTaskFailureStatus);
  }

  /**
   * Derives the trace and retriable flag, logs the full trace, and lets the writer persist them.
   * It then increments a counter named by the operation and the exception's simple class name. The
   * counter is incremented even when the writer finds no stored status.
   */
  public void recordTaskFailure(SchemaExporter exporter,
                                String phaseTag,
                                String errorOperation,
                                Throwable t,
                                FailureWriter writer) {
    String trace = trace(t);
    boolean retriable = isRetriable(t);
    log.error("{}: Error during export in {} ({}), is retriable ({})",
        exporter, phaseTag, trace, retriable);
    writer.write(exporter, trace, retriable);

    MetricName errorMetric = MetricTags.buildErrorMetricName(
        exporter.getTenant(), exporter.getName(), errorOperation,
        t.getClass().getSimpleName());
    metricsManager.getTenantMetrics(exporter.getTenant()).getCounter(errorMetric).increment(1);
  }

  /**
   * Default {@link FailureWriter}: persists the failure onto the stored exporter status and
   * triggers a gauge flush. No-op if the status has been removed from the store.
   */
  protected void writeTaskFailureStatus(SchemaExporter exporter, String trace, boolean retriable) {
    // The status is re-read from the store, so a concurrent delete results in no write instead of
    // the status being recreated.
    SchemaExporterStatus status = getExporterStatusFromStore(exporter);
    if (status == null) {
      return;
    }
    // With sanitizing on, the stored trace is a fixed message, while the full trace stays only in
    // the log line written by recordTaskFailure.
    String statusTrace = config().sanitizeExporterTrace()
        ? "Schema registry connection failed. Check logs for details." : trace;
    status.setState(SchemaExporterStatus.State.PAUSED);
    status.setTrace(statusTrace);
    status.setRetriable(retriable);
    putExporterStatus(exporter, status);
    metricsManager.getTenantMetrics(exporter.getTenant()).exporterStatusGauges.addExporterStatus(exporter, status);
  }

  /**
   * One gauge per exporter name and phase. Each call overwrites the previous value, so the gauge
   * always shows the latest latency.
   */
  public void recordLifecycleLatency(SchemaExporter exporter, String phaseTag, long elapsedMs) {
    metricsManager.getTenantMetrics(exporter.getTenant())
        .getOrCreateLifecycleLatencyGauge(exporter.getName(), phaseTag).set(elapsedMs);
    log.info("{}: {} task execution latency recorded: {} ms",
        exporter, phaseTag, elapsedMs);
  }

  /**
   * Picks the destination client's per-subject cache size. With capacity 500: no override gives
   * min(500, 1000) = 500, "200" gives 200, "2000" gives 500, and "abc" is ignored and gives 500.
   * With capacity 5000, "2000" gives 2000, above the default of 1000.
   */
  public static int computeMaxSchemasPerSubject(Object maxSchemasPerSubjectObj,
                                                int exporterMaxCacheCapacity) {
    int maxSchemasPerSubject = Math.min(exporterMaxCacheCapacity, DEFAULT_MAX_SCHEMAS_PER_SUBJECT);
    if (maxSchemasPerSubjectObj != null) {
      try {
        int msps = Integer.parseInt(maxSchemasPerSubjectObj.toString());
        maxSchemasPerSubject = Math.min(exporterMaxCacheCapacity, msps);
      } catch (NumberFormatException e) {
        // Ignore, use default
      }
    }
    return maxSchemasPerSubject;
  }

  /**
   * Produces a log label naming only the credential source. Basic auth wins when both are set, and
   * blank values count as unset. For example, a basic source of "USER_INFO" gives
   * "basic-auth(USER_INFO)".
   */
  public static String getAuthenticationInfo(Map<String, ?> props) {
    Object basicAuthSource = props.get("basic.auth.credentials.source");
    Object bearerAuthSource = props.get("bearer.auth.credentials.source");
    
    if (basicAuthSource != null && !basicAuthSource.toString().trim().isEmpty()) {
      return "basic-auth(" + basicAuthSource + ")";
    } else if (bearerAuthSource != null && !bearerAuthSource.toString().trim().isEmpty()) {
      return "bearer-auth(" + bearerAuthSource + ")";
    } else {
      return "none";
    }
  }

  /**
   * Body encoder for every forwarded request that sends a request object or config map.
   */
  private static byte[] toJson(Object o) throws JsonProcessingException {
    return JacksonMapper.INSTANCE.writeValueAsBytes(o);
  }

  /**
   * Enforces license compatibility for exporter creation/update by probing the destination
   * described by the given config.
   */
  protected void enforceLicenseCompatibility(Map<String, String> config)
      throws SchemaRegistryException {
    // Inside this method, config is the exporter map parameter, while config() is still the server
    // config. Validation covers only remote URLs and only when IP-based registries are disallowed.
    // Every exception, including a validation failure or a missing URL, is logged and rethrown as
    // SchemaRegistryException.
    try {
      if (config().isIpSchemaRegistryDisallowed()) {
        String schemaRegistryUrl = config.get(SCHEMA_REGISTRY_URL);
        if (schemaRegistryUrl != null) {
          List<String> urls = Arrays.asList(schemaRegistryUrl.split("\\s*,\\s*"));
          if (!(urls.size() == 1 && urls.get(0).startsWith("local:///"))) {
            UrlDnsValidator.validateUrls(urls);
          }
        }
      }
      // Create a temporary client with the new config to enforce licensing
      SchemaRegistryClient destinationClient = createDestinationClient(config, schemaRegistry);
      licenseEnforcementService.enforceLicenseCompatibility(destinationClient);
    } catch (Exception e) {
      log.error("License enforcement failed: {}", e.getMessage(), e);
      throw new SchemaRegistryException(
          "License enforcement failed: " + e.getMessage(), e);
    }
  }

  /**
   * Creates a schema registry client for the destination based on the provided configuration.
   * Handles both LocalSchemaRegistryClient and CachedSchemaRegistryClient.
   */
  public static SchemaRegistryClient createDestinationClient(
      Map<String, String> config, 
      SchemaRegistry schemaRegistry
  ) throws SchemaRegistryException {
    // Extract schema registry URL(s) from config
    String schemaRegistryUrl = config.get("schema.registry.url");
    // A missing URL is rejected here, and enforceLicenseCompatibility wraps the exception again in
    // its own message.
    if (schemaRegistryUrl == null) {
      throw new SchemaRegistryException(
          "Missing exporter config: schema.registry.url");
    }

    // Splits the URLs with the same comma-and-whitespace rule as getSchemaRegistryUrls.
    List<String> urls = Arrays.asList(schemaRegistryUrl.split("\\s*,\\s*"));
    List<SchemaProvider> providers = Arrays.asList(
        new AvroSchemaProvider(),
        new JsonSchemaProvider(),
        new ProtobufSchemaProvider()
    );

    // Check if URL is local
    if (urls.size() == 1 && urls.get(0).startsWith("local:///")) {
      log.debug("Creating LocalSchemaRegistryClient for local destination");
      return new LocalSchemaRegistryClient(schemaRegistry, providers);
    }

    // Create remote client with authentication and other properties
    log.debug("Creating CachedSchemaRegistryClient for remote destination");
    // Unlike createExportClient, the remote client here gets no extra HTTP headers. It is built
    // from the raw exporter config map with DEFAULT_MAX_DEKS as its cache size.
    return new CachedSchemaRegistryClient(
        urls, 
        DEFAULT_MAX_DEKS, 
        providers, 
        config
    );
  }

  /**
   * Lets a caller of recordTaskFailure replace how a failure is persisted while keeping the
   * logging and error counting.
   */
  @FunctionalInterface
  protected interface FailureWriter {
    void write(SchemaExporter exporter, String trace, boolean retriable);
  }
}
