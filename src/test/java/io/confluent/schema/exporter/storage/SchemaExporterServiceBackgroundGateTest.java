package io.confluent.schema.exporter.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.schema.exporter.metrics.MetricsManager;
import io.kcache.KeyValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Consumer;

import org.apache.kafka.common.metrics.Metrics;
import org.junit.Before;
import org.junit.Test;

/**
 * Behavioral coverage for the non-leader background gate in
 * {@link AbstractSchemaExporterService#init()}: when {@code isBackgroundActive()} is {@code
 * false} the store handshake still runs (and {@code init()} still waits for it), but
 * the {@code onLeadershipAcquired()} callback, network-policy provisioning, leader-change listener
 * registration, and the tick scheduler are all skipped, and {@code close()} stays safe. The
 * complementary active path pins that {@code isBackgroundActive()} defaults to {@code true}.
 * The gate is exercised at the concrete service seam with the storage loop stubbed.
 */
public class SchemaExporterServiceBackgroundGateTest {

  /**
   * The mocks are rebuilt before each test, so every test starts with an empty
   * leaderChangeListeners list.
   */
  private SchemaRegistry schemaRegistry;
  private MetricsManager metricsManager;
  private List<Consumer<Boolean>> leaderChangeListeners;

  @Before
  public void setUp() {
    schemaRegistry = mock(SchemaRegistry.class);
    metricsManager = mock(MetricsManager.class);
    // Gives the service a real Metrics registry, where Mockito would otherwise return null from
    // getMetrics().
    when(metricsManager.getMetrics()).thenReturn(new Metrics());

    // Record whether the service registers a leader-change listener. The non-leader path must
    // register none, so a node that later becomes leader is never promoted into a full active
    // exporter.
    leaderChangeListeners = new ArrayList<>();
    // Supplies a store bootstrap address, so code that reads config().originalProperties() gets a
    // value instead of Mockito's null.
    SchemaRegistryConfig srConfig = mock(SchemaRegistryConfig.class);
    Properties props = new Properties();
    props.put("kafkastore.bootstrap.servers",
        "PLAINTEXT://localhost:9092");
    when(srConfig.originalProperties()).thenReturn(props);
    when(schemaRegistry.config()).thenReturn(srConfig);
    // Captures every listener passed to addLeaderChangeListener, so tests can count registrations:
    // zero when gated, exactly one when active.
    doAnswer(inv -> {
      leaderChangeListeners.add(inv.getArgument(0));
      return null;
    }).when(schemaRegistry).addLeaderChangeListener(any());
  }

  /**
   * The timeout turns a blocked init() or waitForInit() into a failure instead of a hung build.
   */
  @Test(timeout = 10000)
  public void testInactiveInitCompletesHandshake() throws Exception {
    InactiveService service = newInactiveService();
    service.init();

    // The store handshake still runs, so init() returns and waitForInit does not block.
    assertTrue(service.storeInitialized);
    assertTrue(service.initialized());
    // Must return at once because the handshake already completed; a hang here trips the timeout.
    service.waitForInit();
    service.close();
  }

  @Test
  public void testInactiveInitRegistersNoLeaderChangeListener() throws Exception {
    InactiveService service = newInactiveService();
    service.init();

    // The gated service is never promoted into an active exporter on a later leadership
    // change: it registers no leader-change listener at all.
    assertTrue(leaderChangeListeners.isEmpty());
    service.close();
  }

  @Test
  public void testInactiveInitSkipsLeaderWork() throws Exception {
    InactiveService service = newInactiveService();
    service.init();

    // The non-leader branch in init() runs neither the leader-acquired callback nor the
    // network-policy provisioning.
    assertFalse(service.leadershipAcquired);
    assertFalse(service.networkPolicyInitialized);
    service.close();
  }

  @Test
  public void testInactiveInitSchedulesNothing() throws Exception {
    InactiveService service = newInactiveService();
    service.init();

    // No tick is scheduled on a non-leader background instance.
    assertTrue(service.scheduler().getQueue().isEmpty());
    service.close();
  }

  @Test
  public void testActiveByDefaultRunsLeaderWorkAndSchedulesTick() throws Exception {
    TestExporterService service = new TestExporterService(schemaRegistry, metricsManager);
    service.init();

    // Active default: the service is the leader instance, so it runs onLeadershipAcquired() and
    // initializeNetworkPolicy(), registers the leader-change listener, and schedules the tick.
    assertTrue(service.leadershipAcquired);
    assertTrue(service.networkPolicyInitialized);
    assertEquals(1L, leaderChangeListeners.size());
    // The tick is the only task the active path leaves in the executor queue.
    assertEquals(1L, service.scheduler().getQueue().size());
    service.close();
  }

  @Test
  public void testInactiveCloseSucceeds() throws Exception {
    InactiveService service = newInactiveService();
    service.init();

    // close() on a gated (non-leader background) instance must complete without throwing.
    service.close();
  }

  private InactiveService newInactiveService() {
    return new InactiveService(schemaRegistry, metricsManager);
  }

  /**
   * Concrete service that defaults to the leader instance ({@code isLeader()} is {@code
   * true}) and stubs the storage loop, leadership callback and network-policy hook,
   * so the active path can be asserted without a real store.
   */
  private static class TestExporterService extends AbstractSchemaExporterService {
    boolean leadershipAcquired;
    boolean networkPolicyInitialized;
    boolean storeInitialized;

    TestExporterService(SchemaRegistry schemaRegistry, MetricsManager metricsManager) {
      super(schemaRegistry, metricsManager);
    }

    /**
     * Forcing leader to true means the two paths differ only by isBackgroundActive().
     */
    @Override
    public boolean isLeader() {
      return true;
    }

    @Override
    protected void onLeadershipAcquired() {
      leadershipAcquired = true;
    }

    @Override
    protected void initializeNetworkPolicy() {
      networkPolicyInitialized = true;
    }

    /**
     * Assumes scheduledExecutor() returns a ScheduledThreadPoolExecutor; any other executor type
     * fails here with ClassCastException.
     */
    ScheduledThreadPoolExecutor scheduler() {
      return (ScheduledThreadPoolExecutor) scheduledExecutor();
    }

    /**
     * The store stubs report no exporters and do no IO, so init() and close() never touch a real
     * store.
     */
    @Override
    protected SchemaExporterInfo getExporterInfoFromStore(SchemaExporter exporter) {
      return null;
    }
    @Override
    protected SchemaExporterStatus getExporterStatusFromStore(SchemaExporter exporter) {
      return null;
    }
    @Override
    protected boolean containsExporter(SchemaExporter exporter) {
      return false;
    }
    @Override
    protected void putExporterInfo(SchemaExporter exporter, SchemaExporterInfo config) {}
    @Override
    protected void putExporterStatus(SchemaExporter exporter, SchemaExporterStatus status) {}
    @Override
    protected void removeExporterInfo(SchemaExporter exporter) {}
    @Override
    protected void removeExporterStatus(SchemaExporter exporter) {}
    @Override
    protected List<KeyValue<SchemaExporter, SchemaExporterInfo>> getExporters(String tenant) {
      return Collections.emptyList();
    }
    @Override
    protected void syncStore() {}
    /**
     * initStore() is the handshake hook; the flag proves it ran even on the gated path.
     */
    @Override
    protected void initStore() {
      storeInitialized = true;
    }
    @Override
    protected void closeStore() throws IOException {}
  }

  /** Gated subclass: the built-in service reporting {@code isBackgroundActive() == false}. */
  private static class InactiveService extends TestExporterService {
    InactiveService(SchemaRegistry schemaRegistry, MetricsManager metricsManager) {
      super(schemaRegistry, metricsManager);
    }

    /**
     * This is the only override, so any difference from TestExporterService comes from the gate.
     */
    @Override
    protected boolean isBackgroundActive() {
      return false;
    }
  }
}
