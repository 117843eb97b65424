/*
 * Tests a schema exporter service by building an anonymous subclass over a mocked registry and
 * metrics manager. The subclass uses in-memory caches, always reports leadership, reads a
 * test-controlled quiesce flag and counts task submissions instead of running them. Leadership
 * changes are simulated by capturing the listeners the service registers and firing them when the
 * mocked registry's setLeader is called. Most tests seed the service's exporter info and status
 * maps directly, then drive leader startup, auto-resume ticks or failure recording and check the
 * resulting state, gauges and error counters. Other tests call helpers for URLs, headers, auth
 * summaries, retriability, subject lists and per-subject caps, and two factories build extra
 * services that each test closes itself.
 */
package io.confluent.schema.exporter.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;
import io.confluent.dekregistry.client.DekRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryIdentity;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo;
import io.confluent.schema.exporter.metrics.ExporterGauge;
import io.confluent.schema.exporter.metrics.MetricTags;
import io.confluent.schema.exporter.metrics.MetricsManager;
import io.confluent.schema.exporter.metrics.TenantMetrics;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.utils.InMemoryCache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.serialization.Serde;
import org.awaitility.Awaitility;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SchemaExporterServiceTest {
  private KafkaSchemaExporterService service;
  private SchemaRegistry schemaRegistry;
  private MetricsManager metricsManager;
  /**
   * Collects every listener passed to addLeaderChangeListener, so the setLeader stub can call them
   * later; it is rebuilt in each setUp so listeners never carry over between tests.
   */
  private List<Consumer<Boolean>> leaderChangeListeners;
  /**
   * Counts calls to the overridden submit; a plain int is enough because the assertions read it
   * only after leader startup has called the listeners on the test thread.
   */
  private int submitCount;
  /**
   * Volatile so that a flag flipped on the test thread is seen by any service thread that calls
   * isQuiesced, such as one running auto-resume ticks.
   */
  private volatile boolean quiesced;

  @Before
  public void setUp() throws Exception {
    schemaRegistry = mock(SchemaRegistry.class);
    metricsManager = mock(MetricsManager.class);
    // A real Metrics registry is returned so that code which registers sensors or gauges through
    // the manager works against a live registry rather than a mock.
    when(metricsManager.getMetrics()).thenReturn(new Metrics());
    leaderChangeListeners = new ArrayList<>();
    submitCount = 0;

    SchemaRegistryConfig srConfig = mock(SchemaRegistryConfig.class);
    Properties props = new Properties();
    props.put("kafkastore.bootstrap.servers", "PLAINTEXT://localhost:9092");
    // A five-second auto-resume interval, which the ten-second await in testAutoresumeExporters
    // relies on to see at least one tick.
    props.put("exporter.autoresume.interval.secs", 5);
    when(srConfig.originalProperties()).thenReturn(props);
    when(schemaRegistry.config()).thenReturn(srConfig);
    // Captures each listener the service registers instead of discarding it, which is what lets
    // setLeader below reach the service.
    doAnswer(invocation -> {
      Consumer<Boolean> listener = invocation.getArgument(0);
      leaderChangeListeners.add(listener);
      return null;
    }).when(schemaRegistry).addLeaderChangeListener(any());
    // Ignores the identity argument and tells every captured listener it is now leader, standing
    // in for a real leader election.
    doAnswer(invocation -> {
      for (Consumer<Boolean> listener : leaderChangeListeners) {
        listener.accept(true);
      }
      return null;
    }).when(schemaRegistry).setLeader(any());

    quiesced = false;
    // The subclass isolates the service from Kafka and from real task execution: leadership is
    // fixed to true, quiescence follows the field, and caches are in-memory.
    service = new KafkaSchemaExporterService(schemaRegistry, metricsManager) {
      @Override
      public boolean isLeader() {
        return true;
      }

      @Override
      protected boolean isQuiesced() {
        return quiesced;
      }

      // Returns null instead of a Future, so tests can only count submissions and must not wait on
      // the result.
      @Override
      public Future<?> submit(AbstractSchemaExporterTask task) {
        submitCount++;
        return null;
      }

      @Override
      protected <K, V> Cache<K, V> createCache(
          Serde<K> keySerde,
          Serde<V> valueSerde,
          String topic,
          CacheUpdateHandler<K, V> updateHandler
      ) {
        // The in-memory cache ignores the serdes, topic and update handler.
        return new InMemoryCache<>();
      }
    };
    // init runs after all stubs are in place, since it reads the config and may register leader
    // listeners through the mocked registry.
    service.init();
  }

  @After
  public void tearDown() throws Exception {
    // Closes the shared service after each test; the extra services from the factory helpers are
    // closed by the tests that create them.
    service.close();
  }

  @Test
  public void testRestartStartingTasks() throws Exception {
    SchemaExporter exporter = new SchemaExporter("tenant1", "test");
    Map<String, String> config = new HashMap<>();
    config.put("schema.registry.url", "mock://");
    SchemaExporterInfo info = new SchemaExporterInfo(
        "test",
        Collections.singletonList("mysubject"),
        ExporterInfo.ContextType.AUTO,
        null,
        null,
        null,
        config);
    SchemaExporterStatus status = new SchemaExporterStatus(
        "test",
        SchemaExporterStatus.State.STARTING,
        -1,
        0,
        -1,
        0,
        null,
        false,
        0L);
    // Seeding both maps directly sets up a pre-existing STARTING exporter without going through
    // any create path, as if it had been read back from storage.
    service.exporterInfos.put(exporter, info);
    service.exporterStatuses.put(exporter, status);

    SchemaRegistryIdentity identity =
        new SchemaRegistryIdentity("localhost", 8081, true, "http");
    // Fires the captured listeners with true, which is the leader startup path expected to
    // resubmit STARTING exporters.
    schemaRegistry.setLeader(identity);

    // Leader startup should submit one task for the pre-existing STARTING exporter.
    assertEquals(1, submitCount);
  }

  @Test
  public void testAutoresumeExporters() throws Exception {
    SchemaExporter exporter = new SchemaExporter("tenant1", "test");
    Map<String, String> config = new HashMap<>();
    config.put("schema.registry.url", "mock://");
    SchemaExporterInfo info = new SchemaExporterInfo(
        "test",
        Collections.singletonList("mysubject"),
        ExporterInfo.ContextType.AUTO,
        null,
        null,
        null,
        config);
    SchemaExporterStatus status = new SchemaExporterStatus(
        "test",
        SchemaExporterStatus.State.PAUSED,
        -1,
        0,
        -1,
        0,
        AbstractSchemaExporterTask.trace(new RuntimeException()),
        true,
        0L);
    service.exporterInfos.put(exporter, info);
    service.exporterStatuses.put(exporter, status);

    // Polls for up to ten seconds because the resume happens on the service's own auto-resume
    // schedule; the expected outcome is STARTING with the trace cleared and retriable reset to
    // false.
    Awaitility.await()
        .atMost(Duration.ofSeconds(10))
        .untilAsserted(() -> {
          SchemaExporterStatus newStatus = service.exporterStatuses.get(exporter);
          assertEquals(SchemaExporterStatus.State.STARTING, newStatus.getState());
          assertNull(newStatus.getTrace());
          assertFalse(newStatus.isRetriable());
        });
  }

  /**
   * A paused exporter must stay paused while quiesced: an auto-resume tick writes nothing, and
   * only after quiescence clears does the next tick move the exporter to STARTING.
   */
  @Test
  public void testQuiescedAutoresumeTickDoesNotResurrectPausedExporter() throws Exception {
    // Set before seeding so that no tick can see the exporter while not quiesced.
    quiesced = true;
    SchemaExporter exporter = new SchemaExporter("tenant1", "test");
    Map<String, String> config = new HashMap<>();
    config.put("schema.registry.url", "mock://");
    SchemaExporterInfo info = new SchemaExporterInfo(
        "test",
        Collections.singletonList("mysubject"),
        ExporterInfo.ContextType.AUTO,
        null,
        null,
        null,
        config);
    SchemaExporterStatus status = new SchemaExporterStatus(
        "test",
        SchemaExporterStatus.State.PAUSED,
        -1,
        0,
        -1,
        0,
        AbstractSchemaExporterTask.trace(new RuntimeException()),
        true,
        0L);
    service.exporterInfos.put(exporter, info);
    service.exporterStatuses.put(exporter, status);

    // Runs one auto-resume pass synchronously instead of waiting on the scheduled ticks, which
    // keeps the before and after checks deterministic.
    service.runAutoresumeTick();

    SchemaExporterStatus afterQuiescedTick = service.exporterStatuses.get(exporter);
    assertEquals(SchemaExporterStatus.State.PAUSED, afterQuiescedTick.getState());
    // The retriable flag surviving shows the quiesced tick left the status untouched rather than
    // rewriting it.
    assertTrue(afterQuiescedTick.isRetriable());

    quiesced = false;
    // Same seeded status, now with quiescence cleared, so the only difference between the two
    // ticks is the flag.
    service.runAutoresumeTick();

    SchemaExporterStatus afterOpenTick = service.exporterStatuses.get(exporter);
    assertEquals(SchemaExporterStatus.State.STARTING, afterOpenTick.getState());
  }

  /**
   * Becoming leader while quiesced must not submit an existing STARTING exporter as a local task.
   */
  @Test
  public void testQuiescedLeadershipDoesNotSubmitStartingTasks() throws Exception {
    quiesced = true;
    SchemaExporter exporter = new SchemaExporter("tenant1", "test");
    Map<String, String> config = new HashMap<>();
    config.put("schema.registry.url", "mock://");
    SchemaExporterInfo info = new SchemaExporterInfo(
        "test",
        Collections.singletonList("mysubject"),
        ExporterInfo.ContextType.AUTO,
        null,
        null,
        null,
        config);
    SchemaExporterStatus status = new SchemaExporterStatus(
        "test",
        SchemaExporterStatus.State.STARTING,
        -1,
        0,
        -1,
        0,
        null,
        false,
        0L);
    service.exporterInfos.put(exporter, info);
    service.exporterStatuses.put(exporter, status);

    SchemaRegistryIdentity identity =
        new SchemaRegistryIdentity("localhost", 8081, true, "http");
    schemaRegistry.setLeader(identity);

    // Zero submissions shows leader startup skipped the STARTING exporter; compare
    // testRestartStartingTasks, where the same setup without quiescence yields one.
    assertEquals(0, submitCount);
  }

  @Test
  public void testGetSchemaRegistryUrlsSingle() {
    Map<String, String> config = new HashMap<>();
    config.put("schema.registry.url", "http://localhost:8081");
    List<String> expected = Collections.singletonList("http://localhost:8081");
    // A single URL with no commas comes back as a one-element list.
    List<String> actual = service.getSchemaRegistryUrls(config);
    assertEquals(expected, actual);
  }

  @Test
  public void testGetSchemaRegistryUrlsMultiple() {
    Map<String, String> config = new HashMap<>();
    config.put("schema.registry.url", "http://localhost:8081,http://localhost:8082");
    List<String> expected = Arrays.asList("http://localhost:8081", "http://localhost:8082");
    List<String> actual = service.getSchemaRegistryUrls(config);
    assertEquals(expected, actual);
  }

  @Test
  public void testGetSchemaRegistryUrlsWithSpaces() {
    Map<String, String> config = new HashMap<>();
    // Spaces around the comma are trimmed from each entry, so both URLs match the unpadded forms.
    config.put("schema.registry.url", "http://localhost:8081 , http://localhost:8082");
    List<String> expected = Arrays.asList("http://localhost:8081", "http://localhost:8082");
    List<String> actual = service.getSchemaRegistryUrls(config);
    assertEquals(expected, actual);
  }

  @Test
  public void testGetSchemaRegistryUrlsMissing() {
    Map<String, String> config = new HashMap<>();
    // A config map without the schema.registry.url key is rejected with ConfigException rather
    // than giving an empty list.
    assertThrows(ConfigException.class, () -> service.getSchemaRegistryUrls(config));
  }

  @Test
  public void testGetSchemaRegistryUrlNullMap() {
    // A null map is treated like a missing key and also raises ConfigException.
    assertThrows(ConfigException.class, () -> service.getSchemaRegistryUrls(null));
  }

  @Test
  public void testGetHttpHeadersWithUrls() {
    Map<String, Object> properties = new HashMap<>();
    // The value mixes two host shapes and ends with a trailing comma; the test expects no headers
    // from such a list.
    properties.put("schema.registry.url",
        "lsrc-xyz.us-west-2.aws.intranet.confluent.cloud,psrc-abc.us-west-2.aws.confluent.cloud,");

    Map<String, String> headers = service.getHttpHeaders(properties);
    assertTrue(headers.isEmpty());
  }

  @Test
  public void testGetHttpHeadersWithPsrcOnly() {
    Map<String, Object> properties = new HashMap<>();
    properties.put("schema.registry.url",
        "psrc-abc.us-west-2.aws.confluent.cloud,psrc-def.us-west-2.gcp.confluent.cloud");

    Map<String, String> headers = service.getHttpHeaders(properties);
    assertTrue(headers.isEmpty());
  }

  @Test
  public void testGetHttpHeadersWithInvalidUrls() {
    Map<String, Object> properties = new HashMap<>();
    properties.put("schema.registry.url",
        "invalid.url.format,another.invalid.url");

    // Hosts that do not match any expected shape give an empty header map rather than an
    // exception.
    Map<String, String> headers = service.getHttpHeaders(properties);
    assertTrue(headers.isEmpty());
  }

  @Test
  public void testGetHttpHeadersWithNoUrls() {
    Map<String, Object> properties = new HashMap<>();

    // With no URL key at all the result is an empty map, not null.
    Map<String, String> headers = service.getHttpHeaders(properties);
    assertTrue(headers.isEmpty());

  }

  @Test
  public void testGetHttpHeadersWithNullConfig() {
    // A null properties map also gives an empty, non-null header map.
    Map<String, String> headers = service.getHttpHeaders(null);
    assertTrue(headers.isEmpty());
  }

  @Test
  public void testInstrumentedStripedExecutorEnabled() throws Exception {
    Metrics metrics = new Metrics();
    KafkaSchemaExporterService svc = createServiceWithInstrumentedConfig(true, metrics);
    try {
      // assertFalse on noneMatch means at least one metric name starting with exporter_executor_
      // must exist; the helper never calls init, so these metrics must appear from construction
      // alone.
      assertFalse("Expected executor metrics to be registered",
          metrics.metrics().keySet().stream().noneMatch(n -> n.name().startsWith("exporter_executor_")));
    } finally {
      svc.close();
    }
  }

  @Test
  public void testInstrumentedStripedExecutorDisabled() throws Exception {
    Metrics metrics = new Metrics();
    KafkaSchemaExporterService svc = createServiceWithInstrumentedConfig(false, metrics);
    try {
      // Here noneMatch must hold: with the flag set to false, not one registered metric may carry
      // the exporter_executor_ prefix.
      assertTrue("Expected no executor metrics to be registered",
          metrics.metrics().keySet().stream().noneMatch(n -> n.name().startsWith("exporter_executor_")));
    } finally {
      svc.close();
    }
  }

  @Test
  public void recordTaskFailure_writesPausedStateAndIncrementsErrorCounter() {
    Metrics metrics = new Metrics();
    // A real TenantMetrics over a fresh registry lets the test read the error counter's actual
    // value instead of verifying mock calls.
    TenantMetrics tenantMetrics = new TenantMetrics(metrics, "tenant1");
    when(metricsManager.getTenantMetrics(any(String.class))).thenReturn(tenantMetrics);

    SchemaExporter exporter = new SchemaExporter("tenant1", "exp1");
    SchemaExporterStatus status = new SchemaExporterStatus("exp1", SchemaExporterStatus.State.STARTING, 0, 0, 0, 0, null, false, 0L);
    service.exporterStatuses.put(exporter, status);

    IOException boom = new IOException("boom");
    // The second argument names the state the task was in and the third the operation that failed;
    // the operation also feeds into the error metric name below.
    service.recordTaskFailure(exporter, "STARTING", "exportSchemas", boom);

    SchemaExporterStatus written = service.exporterStatuses.get(exporter);
    assertEquals(SchemaExporterStatus.State.PAUSED, written.getState());
    assertTrue("Expected trace to contain the exception message; was: " + written.getTrace(),
        written.getTrace() != null && written.getTrace().contains("boom"));
    // Compared with the service's own isRetriable verdict, so the test holds whichever way an
    // IOException is classified.
    assertEquals(KafkaSchemaExporterService.isRetriable(boom), written.isRetriable());

    // The error metric name is keyed by tenant, exporter name, operation and the exception's
    // simple class name, and one failure must leave it at exactly 1.0.
    MetricName errorMetricName = MetricTags.buildErrorMetricName("tenant1", "exp1", "exportSchemas", "IOException");
    assertEquals(1.0, ((Number) metrics.metric(errorMetricName).metricValue()).doubleValue(), 0.0);
  }

  @Test
  public void recordTaskFailure_nullStatus_noWriteNoException() {
    Metrics metrics = new Metrics();
    TenantMetrics tenantMetrics = new TenantMetrics(metrics, "tenant1");
    when(metricsManager.getTenantMetrics(any(String.class))).thenReturn(tenantMetrics);

    SchemaExporter exporter = new SchemaExporter("tenant1", "nope");
    // Recording a failure must tolerate a missing status (status == null).
    service.recordTaskFailure(exporter, "STARTING", "exportSchemas", new IOException("boom"));

    // No status row is created for an exporter that had none, so recording a failure never inserts
    // new exporters into the status map.
    assertNull(service.exporterStatuses.get(exporter));
    // A missing status must not produce a spurious PAUSED gauge entry.
    assertTrue("Expected no status gauge entry when status was missing",
        tenantMetrics.exporterStatusGauges.exporterStatusMap.isEmpty());
    // Counter still fires even when there is no status row to rewrite.
    MetricName errorMetricName = MetricTags.buildErrorMetricName("tenant1", "nope", "exportSchemas", "IOException");
    assertEquals(1.0, ((Number) metrics.metric(errorMetricName).metricValue()).doubleValue(), 0.0);
  }

  /**
   * After a task failure rotates the exporter to PAUSED, the per-exporter status gauge map
   * reflects PAUSED, and the old STARTING series is drained.
   */
  @Test
  public void writeTaskFailureStatus_rotatesPerExporterStatusGaugeToPaused() {
    Metrics metrics = new Metrics();
    TenantMetrics tenantMetrics = new TenantMetrics(metrics, "tenant1");
    when(metricsManager.getTenantMetrics(any(String.class))).thenReturn(tenantMetrics);

    SchemaExporter exporter = new SchemaExporter("tenant1", "exp1");
    SchemaExporterStatus initial = new SchemaExporterStatus(
        "exp1", SchemaExporterStatus.State.STARTING, 0, 0, 0, 0, null, false, 0L);
    service.exporterStatuses.put(exporter, initial);
    // Seed the STARTING gauge.
    tenantMetrics.exporterStatusGauges.addExporterStatus(exporter, initial);

    IOException boom = new IOException("boom");
    service.recordTaskFailure(exporter, "STARTING", "exportSchemas", boom);

    // Reads the snapshot kept by the tenant's status gauges, which must now hold the PAUSED status
    // with the failure's trace and retriable verdict.
    SchemaExporterStatus snapshot =
        tenantMetrics.exporterStatusGauges.exporterStatusMap.get(exporter);
    assertEquals(SchemaExporterStatus.State.PAUSED, snapshot.getState());
    assertTrue(snapshot.getTrace() != null && snapshot.getTrace().contains("boom"));
    assertEquals(KafkaSchemaExporterService.isRetriable(boom), snapshot.isRetriable());

    // Old STARTING series drained; PAUSED series live exactly once.
    long pausedSeries = tenantMetrics.exporterStatusGauges.perExporterGaugeMap.keySet().stream()
        .filter(name -> "PAUSED".equals(name.tags().get("exporter_state")))
        .count();
    // Series are told apart by the exporter_state tag on each metric name; seeding STARTING
    // earlier is what makes the zero count prove a removal.
    long startingSeries = tenantMetrics.exporterStatusGauges.perExporterGaugeMap.keySet().stream()
        .filter(name -> "STARTING".equals(name.tags().get("exporter_state")))
        .count();
    assertEquals(1, pausedSeries);
    assertEquals(0, startingSeries);
  }

  @Test
  public void recordTaskFailure_withSuppliedWriter_routesWriteAndStillLogsAndCounts() {
    Metrics metrics = new Metrics();
    TenantMetrics tenantMetrics = new TenantMetrics(metrics, "tenant1");
    when(metricsManager.getTenantMetrics(any(String.class))).thenReturn(tenantMetrics);

    SchemaExporter exporter = new SchemaExporter("tenant1", "exp1");
    SchemaExporterStatus status =
        new SchemaExporterStatus("exp1", SchemaExporterStatus.State.STARTING, 0, 0, 0, 0, null, false, 0L);
    service.exporterStatuses.put(exporter, status);

    IOException boom = new IOException("boom");
    // Route the status write through a supplied writer instead of the default status update.
    AtomicReference<SchemaExporter> writerExporter =
        new AtomicReference<>();
    AtomicReference<String> writerTrace =
        new AtomicReference<>();
    AtomicBoolean writerRetriable =
        new AtomicBoolean();
    // Atomics are used because the lambda can only capture effectively final locals; the counter
    // proves the writer ran exactly once.
    AtomicInteger writerCalls = new AtomicInteger();

    // The extra argument is a writer taking the exporter, the trace string and the retriable flag;
    // when given, it takes the place of the default update of the status map.
    service.recordTaskFailure(exporter, "STARTING", "exportSchemas", boom,
        (exp, t, retriable) -> {
          writerCalls.incrementAndGet();
          writerExporter.set(exp);
          writerTrace.set(t);
          writerRetriable.set(retriable);
        });

    // A single call shows the failure was not written twice, once by the writer and once by the
    // default path.
    assertEquals(1, writerCalls.get());
    assertEquals(exporter, writerExporter.get());
    assertTrue("Expected the writer trace to contain the exception message; was: " + writerTrace.get(),
        writerTrace.get() != null && writerTrace.get().contains("boom"));
    assertEquals(KafkaSchemaExporterService.isRetriable(boom), writerRetriable.get());
    // The default status row was NOT mutated — the supplied writer owned the persistence.
    assertEquals(SchemaExporterStatus.State.STARTING,
        service.exporterStatuses.get(exporter).getState());
    // The error counter still fires for the supplied-writer path.
    MetricName errorMetricName = MetricTags.buildErrorMetricName("tenant1", "exp1", "exportSchemas", "IOException");
    assertEquals(1.0, ((Number) metrics.metric(errorMetricName).metricValue()).doubleValue(), 0.0);
  }

  @Test
  public void isLocal_returnsFalseForNullSchemaRegistryClient() {
    // The casts pick between the two isLocal overloads, which a bare null would leave ambiguous;
    // both give false for null.
    assertFalse(AbstractSchemaExporterService.isLocal((SchemaRegistryClient) null));
  }

  @Test
  public void isLocal_returnsFalseForNullDekRegistryClient() {
    assertFalse(AbstractSchemaExporterService.isLocal((DekRegistryClient) null));
  }

  @Test
  public void createDekExportClient_rejectsNullExporter() {
    // The config alone would be enough to build a client, so the exception can come only from the
    // null exporter argument.
    Map<String, String> config = new HashMap<>();
    config.put("schema.registry.url", "mock://");
    // Contract: exporter must be non-null even when the config map is sufficient.
    assertThrows(NullPointerException.class, () -> service.createDekExportClient(null, null, config));
  }

  @Test
  public void createDekExportClient_sendsTheConfiguredCredentials() throws Exception {
    AtomicReference<String> authorization = new AtomicReference<>();
    // Port 0 lets the OS pick a free port, read back below via getAddress, so parallel runs do not
    // clash.
    HttpServer destination = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler only records the Authorization header of the last request; the response content
    // does not matter for this test.
    destination.createContext("/", exchange -> {
      authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
      // A length of -1 tells the JDK server to send no response body, so the client sees a bare
      // 404.
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    destination.start();
    try {
      // The client is pointed at the local server and given basic.auth.user.info, so any request
      // it makes should carry basic credentials.
      DekRegistryClient client = service.createDekExportClient(new SchemaExporter("t", "exp"),
          null, Map.of("schema.registry.url", "http://localhost:" + destination.getAddress()
              .getPort(), "basic.auth.user.info", "user:secret"));
      // The 404 surfaces as RestClientException; the call exists only to make the client send one
      // request.
      assertThrows(RestClientException.class, () -> client.getKek("k", false));
      // Compares against a fixed expected header value, which proves the configured user info
      // reached the wire rather than being dropped by createDekExportClient.
      assertEquals("Basic dXNlcjpzZWNyZXQ=", authorization.get());
    } finally {
      // Stopping with zero delay in finally frees the port even when an assertion above fails.
      destination.stop(0);
    }
  }

  @Test
  public void recordLifecycleLatency_setsGaugeOnTenantTaggedSeries() {
    // Both the tenant metrics and the gauge are mocks, so the test checks only which gauge is
    // asked for and what value it is set to.
    TenantMetrics tenantMetrics = mock(TenantMetrics.class);
    ExporterGauge gauge = mock(ExporterGauge.class);
    when(metricsManager.getTenantMetrics(any(String.class))).thenReturn(tenantMetrics);
    when(tenantMetrics.getOrCreateLifecycleLatencyGauge(any(), any())).thenReturn(gauge);

    SchemaExporter exporter = new SchemaExporter("tenant1", "exp1");
    service.recordLifecycleLatency(exporter, "STARTING", 1234L);

    // The gauge is looked up by exporter name and state; the tenant is used only to pick the
    // TenantMetrics through the manager.
    verify(tenantMetrics).getOrCreateLifecycleLatencyGauge("exp1", "STARTING");
    verify(gauge).set(1234L);
  }

  @Test
  public void getSubjectsNormalizesNullAndEmptyToWildcardFanOut() {
    // Null or empty subject lists normalize to the "*" wildcard.
    assertEquals(Collections.singletonList("*"), AbstractSchemaExporterService.getSubjects(null));
    assertEquals(Collections.singletonList("*"), AbstractSchemaExporterService.getSubjects(Collections.emptyList()));
    // A concrete subject list is returned unchanged (no wildcard injected).
    assertEquals(Arrays.asList("foo", "bar"),
        AbstractSchemaExporterService.getSubjects(Arrays.asList("foo", "bar")));
  }

  @Test
  public void testComputeMaxSchemasPerSubject() {
    // A capacity of 500 is below the 1000 cap, so the fallback cases return it unchanged.
    int exporterMaxCacheCapacity = 500;

    // Case 1: no override falls back to the exporter max cache capacity.
    int result = AbstractSchemaExporterService.computeMaxSchemasPerSubject(null, exporterMaxCacheCapacity);
    assertEquals(exporterMaxCacheCapacity, result);

    // Case 2: a valid override is used as-is.
    result = AbstractSchemaExporterService.computeMaxSchemasPerSubject("200", exporterMaxCacheCapacity);
    // The int result is widened to long here, so this is a numeric comparison with the override
    // value 200.
    assertEquals(200L, result);

    // Case 3: an invalid override falls back to the exporter max cache capacity.
    result = AbstractSchemaExporterService.computeMaxSchemasPerSubject("notanumber", exporterMaxCacheCapacity);
    assertEquals(exporterMaxCacheCapacity, result);

    // Case 4: a capacity above 1000 yields 1000.
    int localExporterMaxCacheCapacity = 1200;

    // With no override, 1200 would be the fallback, but the cap replaces it with
    // DEFAULT_MAX_SCHEMAS_PER_SUBJECT.
    result = AbstractSchemaExporterService.computeMaxSchemasPerSubject(null, localExporterMaxCacheCapacity);
    assertEquals(AbstractSchemaExporterService.DEFAULT_MAX_SCHEMAS_PER_SUBJECT, result);
  }

  @Test
  public void testGetAuthenticationInfoWithNoAuth() {
    // Create a properties map with no authentication configured
    Map<String, Object> properties = new HashMap<>();

    // Test that no authentication results in "none"
    String result = AbstractSchemaExporterService.getAuthenticationInfo(properties);
    assertEquals("Should return 'none' when no authentication is configured", "none", result);
  }

  @Test
  public void testGetAuthenticationInfoWithBasicAuth() {
    // Create a properties map with basic auth configured
    Map<String, Object> properties = new HashMap<>();
    properties.put("basic.auth.credentials.source", "USER_INFO");

    // Test that basic auth configuration is detected
    String result = AbstractSchemaExporterService.getAuthenticationInfo(properties);
    // The summary has the form scheme-auth(source), with the configured source value placed inside
    // the parentheses.
    assertEquals("Should return basic auth info", "basic-auth(USER_INFO)", result);
  }

  @Test
  public void testGetAuthenticationInfoWithBearerAuth() {
    // Create a properties map with bearer auth configured
    Map<String, Object> properties = new HashMap<>();
    properties.put("bearer.auth.credentials.source", "STATIC_TOKEN");
    String result = AbstractSchemaExporterService.getAuthenticationInfo(properties);
    assertEquals("Should return bearer auth info", "bearer-auth(STATIC_TOKEN)", result);
  }

  @Test
  public void testGetAuthenticationInfoWithEmptyBasicAuth() {
    // Create a properties map with empty basic auth configured
    Map<String, Object> properties = new HashMap<>();
    // An empty source string counts as unset, so the summary falls back to none just as with no
    // key.
    properties.put("basic.auth.credentials.source", "");
    String result = AbstractSchemaExporterService.getAuthenticationInfo(properties);
    assertEquals("Should return 'none' when basic auth source is empty", "none", result);
  }

  @Test
  public void testConflictIsRetriableForExporter() {
    // A 409 conflict with error code 40921 is treated as retriable, unlike a plain not-found.
    assertTrue(
        AbstractSchemaExporterService.isRetriable(new RestClientException("associations found", 409, 40921)));
    // HTTP 429 is retriable here, even with an error code of 50001.
    assertTrue(AbstractSchemaExporterService.isRetriable(new RestClientException("throttled", 429, 50001)));
    // A 404 with code 40401 is not retriable, so exporters pause on it instead of retrying.
    assertFalse(AbstractSchemaExporterService.isRetriable(new RestClientException("not found", 404, 40401)));
  }

  @Test
  public void testRetryExecutorWithSERetryPredicate() throws Exception {
    // Built by the fast-retry factory so the retry loop waits about a millisecond between attempts
    // instead of seconds.
    KafkaSchemaExporterService svc = createServiceWithFastRetries();
    try {
      AtomicInteger attempts = new AtomicInteger();
      RestClientException conflict = new RestClientException("associations found", 409, 40921);
      // The callable throws the same 409 conflict on its first two calls and returns ok on the
      // third, so the call succeeds only if the retry predicate accepts that conflict and the
      // budget allows at least three attempts.
      String result = svc.retryExecutor().retry(
          () -> {
            if (attempts.incrementAndGet() < 3) {
              throw conflict;
            }
            return "ok";
          });
      assertEquals("ok", result);
      // Exactly three attempts shows the loop stopped at the first success rather than retrying
      // further.
      assertEquals(3, attempts.get());
    } finally {
      svc.close();
    }
  }

  /**
   * Unlike setUp, this service is never init'ed and has no leadership or submit overrides; it
   * exists only so the executor metrics can be checked against the supplied registry.
   */
  private KafkaSchemaExporterService createServiceWithInstrumentedConfig(boolean enabled, Metrics metrics)
      throws Exception {
    SchemaRegistry sr = mock(SchemaRegistry.class);
    MetricsManager mm = mock(MetricsManager.class);
    when(mm.getMetrics()).thenReturn(metrics);

    SchemaRegistryConfig srConfig = mock(SchemaRegistryConfig.class);
    Properties props = new Properties();
    props.put("kafkastore.bootstrap.servers", "PLAINTEXT://localhost:9092");
    // The flag is passed as a string, the form a properties file would give it.
    props.put("exporter.instrumented.striped.service.enabled", String.valueOf(enabled));
    when(srConfig.originalProperties()).thenReturn(props);
    when(sr.config()).thenReturn(srConfig);
    // Listener registration is accepted and dropped, since these tests never simulate leadership.
    doAnswer(inv -> null).when(sr).addLeaderChangeListener(any());

    return new KafkaSchemaExporterService(sr, mm) {
      @Override
      protected <K, V> Cache<K, V> createCache(
          Serde<K> keySerde, Serde<V> valueSerde, String topic, CacheUpdateHandler<K, V> updateHandler) {
        return new InMemoryCache<>();
      }
    };
  }

  /**
   * Creates an unstarted service with minimal retry backoff so retry-predicate tests exercise
   * {@link KafkaSchemaExporterService#retryExecutor()} without multi-second sleeps.
   */
  private KafkaSchemaExporterService createServiceWithFastRetries() throws Exception {
    SchemaRegistry sr = mock(SchemaRegistry.class);
    SchemaRegistryConfig srConfig = mock(SchemaRegistryConfig.class);
    Properties props = new Properties();
    props.put("kafkastore.bootstrap.servers", "PLAINTEXT://localhost:9092");
    // Few attempts, minimal backoff: enough to prove "retried until success" without slowing the suite.
    props.put("exporter.max.retries", "2");
    // Both the initial and the maximum wait are one millisecond, so backoff growth cannot make the
    // retry test slow.
    props.put("exporter.retries.wait.ms", "1");
    props.put("exporter.retries.max.wait.ms", "1");
    when(srConfig.originalProperties()).thenReturn(props);
    when(sr.config()).thenReturn(srConfig);
    doAnswer(inv -> null).when(sr).addLeaderChangeListener(any());

    // A bare mocked MetricsManager is enough here, since the retry test never reads metrics.
    return new KafkaSchemaExporterService(sr, mock(MetricsManager.class)) {
      @Override
      protected <K, V> Cache<K, V> createCache(
          Serde<K> keySerde, Serde<V> valueSerde, String topic, CacheUpdateHandler<K, V> updateHandler) {
        return new InMemoryCache<>();
      }
    };
  }
}
