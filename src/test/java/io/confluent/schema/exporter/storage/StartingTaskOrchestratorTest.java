/*
 * Unit tests that pin down the run sequence of StartingTaskOrchestrator against a mocked
 * AbstractSchemaExporterService. The tests expect this order: a leader check, optional tenant
 * setup, a source read, network policy, client creation and import modes, and then each registered
 * phase body in turn. They also fix the failure rules. An exception from setup or from a phase is
 * recorded as a task failure tagged with the current phase, while configured pause or quiesce
 * signal types skip that record. Every phase that started gets a latency record, and invalid
 * builder state raises IllegalStateException.
 */
package io.confluent.schema.exporter.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;

/**
 * Unit tests for {@link StartingTaskOrchestrator}. Mocks
 * {@link AbstractSchemaExporterService} and verifies the calls the
 * orchestrator makes on it.
 */
public class StartingTaskOrchestratorTest {

  /**
   * Mock rebuilt by setUp before every test, so stubbing that one test changes never carries over
   * into the next.
   */
  private AbstractSchemaExporterService service;
  private SchemaExporter exporter;
  private SchemaExporterInfo info;
  private SchemaRegistryClient destClient;

  /**
   * Stubs the service so that a run succeeds by default, and each test overrides only the call it
   * wants to fail or observe. The encoder and client-config chain is stubbed so that any lookup of
   * client-config originals gets an empty map rather than a null from an unstubbed mock.
   */
  @Before
  public void setUp() throws Exception {
    service = mock(AbstractSchemaExporterService.class);
    // A real exporter instance rather than a mock, so the eq(exporter) matchers in the
    // verifications compare against this exact object.
    exporter = new SchemaExporter("tenant1", "exp1");
    info = mock(SchemaExporterInfo.class);
    destClient = mock(SchemaRegistryClient.class);
    // Default is leader; the not-leader test overrides this to false.
    when(service.isLeader()).thenReturn(true);

    SchemaExporterClientConfigEncoder encoder =
        mock(SchemaExporterClientConfigEncoder.class);
    SchemaExporterClientConfig clientConfig = mock(SchemaExporterClientConfig.class);
    when(service.encoder()).thenReturn(encoder);
    when(encoder.clientConfig(any())).thenReturn(clientConfig);
    when(clientConfig.originals()).thenReturn(Collections.emptyMap());
    // Every test that reaches client creation gets destClient, which the happy-path test then
    // expects to see handed to the phase body.
    when(service.createExportClient(any(), any())).thenReturn(destClient);
  }

  /**
   * Shared builder with the source reader already set to return the info mock; each test adds its
   * own phases and signal handlers before calling run.
   */
  private StartingTaskOrchestrator orchestrator() {
    return new StartingTaskOrchestrator(service, exporter)
        .sourceReader(() -> info);
  }

  // -------------------------------------------------------------------------
  // Happy path
  // -------------------------------------------------------------------------

  @Test
  public void run_singlePhase_happyPath_recordsLatencyAndNoFailure() {
    // Holders let the phase lambda record its arguments, since the lambda can only capture
    // effectively final locals.
    AtomicReference<SchemaExporterInfo> receivedInfo = new AtomicReference<>();
    AtomicReference<SchemaRegistryClient> receivedClient = new AtomicReference<>();

    orchestrator()
        .phase("STARTING", (i, c) -> { receivedInfo.set(i); receivedClient.set(c); })
        .run();

    // Phase body ran with the info + client.
    assertEquals("Phase body should receive the info from sourceReader",
        info, receivedInfo.get());
    // assertSame checks identity, so the phase must get the very client that createExportClient
    // returned, not a copy or wrapper.
    assertSame("Phase body should receive the client built by createExportClient",
        destClient, receivedClient.get());

    // Plain verify means exactly one latency record for the phase; anyLong is used because the
    // measured duration varies from run to run.
    verify(service).recordLifecycleLatency(eq(exporter), eq("STARTING"), anyLong());
    verify(service, never()).recordTaskFailure(any(), anyString(), anyString(), any());
  }

  // -------------------------------------------------------------------------
  // Leader gate: no side effect fires when not leader
  // -------------------------------------------------------------------------

  @Test
  public void run_notLeader_returnsEarly_noSideEffects_noLatency() throws Exception {
    // With leadership lost, run is expected to return before the source read and before any
    // service call beyond isLeader.
    when(service.isLeader()).thenReturn(false);

    AtomicReference<Boolean> phaseRan = new AtomicReference<>(false);
    AtomicReference<Boolean> sourceRead = new AtomicReference<>(false);

    // Built directly instead of through orchestrator() so that the source reader can flag whether
    // it was ever called.
    new StartingTaskOrchestrator(service, exporter)
        .sourceReader(() -> { sourceRead.set(true); return info; })
        .phase("STARTING", (i, c) -> phaseRan.set(true))
        .run();

    // Source-reader + phase body must NOT have run.
    assertEquals(false, sourceRead.get());
    assertEquals(false, phaseRan.get());
    // No pre-phase call should have fired.
    verify(service, never()).applyNetworkPolicy(any(), any(), any());
    verify(service, never()).createExportClient(any(), any());
    verify(service, never()).setImportModes(any(), any(), any(), any());
    verify(service, never()).recordLifecycleLatency(any(), anyString(), anyLong());
    verify(service, never()).recordTaskFailure(any(), anyString(), anyString(), any());
  }

  /**
   * A null result from the source reader is treated as an abort. No setup runs, no latency is
   * recorded and no failure is recorded, so null is not reported as an error.
   */
  @Test
  public void run_sourceReaderReturnsNull_aborts_noSideEffects_noLatency() throws Exception {
    AtomicReference<Boolean> phaseRan = new AtomicReference<>(false);

    new StartingTaskOrchestrator(service, exporter)
        .sourceReader(() -> null)
        .phase("STARTING", (i, c) -> phaseRan.set(true))
        .run();

    assertEquals(false, phaseRan.get());
    verify(service, never()).applyNetworkPolicy(any(), any(), any());
    verify(service, never()).createExportClient(any(), any());
    verify(service, never()).setImportModes(any(), any(), any(), any());
    verify(service, never()).recordLifecycleLatency(any(), anyString(), anyLong());
    verify(service, never()).recordTaskFailure(any(), anyString(), anyString(), any());
  }

  // -------------------------------------------------------------------------
  // Pre-phase calls fire in order
  // -------------------------------------------------------------------------

  @Test
  public void run_preSetupCalls_fireInOrder_betweenSourceReadAndPhaseBody() throws Exception {
    // Every stubbed step appends a tag to this one list, so the final contents record the actual
    // call sequence. The expected list places tenant setup after the leader check and before the
    // source read, and places all three service setup calls between the source read and the phase
    // body.
    final List<String> order = new ArrayList<>();
    when(service.isLeader()).thenAnswer(invocation -> {
      order.add("leader");
      return true;
    });
    doAnswer(invocation -> {
      order.add("netpolicy");
      return null;
    }).when(service).applyNetworkPolicy(any(), any(), any());
    when(service.createExportClient(any(), any())).thenAnswer(invocation -> {
      order.add("client");
      return destClient;
    });
    doAnswer(invocation -> {
      order.add("modes");
      return null;
    }).when(service).setImportModes(any(), any(), any(), any());

    new StartingTaskOrchestrator(service, exporter)
        .tenantContextSetup(() -> order.add("tenant"))
        .sourceReader(() -> { order.add("source"); return info; })
        .phase("STARTING", (i, c) -> order.add("phase"))
        .run();

    assertEquals(
        List.of("leader", "tenant", "source", "netpolicy", "client", "modes", "phase"),
        order);
  }

  /**
   * Adds the latency record to the ordered checks, so it must come after setImportModes on the
   * success path.
   */
  @Test
  public void run_preSetupCalls_useInOrderVerify_forArgumentOrdering() throws Exception {
    orchestrator().phase("STARTING", (i, c) -> { }).run();

    InOrder ordered = inOrder(service);
    ordered.verify(service).applyNetworkPolicy(any(), any(), any());
    ordered.verify(service).createExportClient(any(), any());
    ordered.verify(service).setImportModes(any(), any(), any(), any());
    ordered.verify(service).recordLifecycleLatency(eq(exporter), eq("STARTING"), anyLong());
  }

  // -------------------------------------------------------------------------
  // Pre-phase failure → first phase's latency + failure
  // -------------------------------------------------------------------------

  @Test
  public void run_applyNetworkPolicyThrows_routedToRecordTaskFailureWithFirstPhaseTag() {
    // A failure before any phase body runs is charged to the first registered phase. It uses the
    // default operation name exportSchemas and the original exception object, and a latency record
    // for that phase is still expected.
    RuntimeException boom = new RuntimeException("netpolicy boom");
    AtomicReference<Boolean> phaseRan = new AtomicReference<>(false);
    doThrow(boom).when(service).applyNetworkPolicy(any(), any(), any());

    orchestrator().phase("STARTING", (i, c) -> phaseRan.set(true)).run();

    assertEquals(false, phaseRan.get());
    // Failure recorded against the first phase's task type.
    verify(service).recordTaskFailure(eq(exporter), eq("STARTING"),
        eq("exportSchemas"), eq(boom));
    verify(service).recordLifecycleLatency(eq(exporter), eq("STARTING"), anyLong());
  }

  @Test
  public void run_createExportClientThrows_routedToRecordTaskFailureWithFirstPhaseTag()
      throws Exception {
    // Same rule as the network-policy case: an error while building the client is tagged with the
    // first phase name.
    RuntimeException boom = new RuntimeException("client build boom");
    when(service.createExportClient(any(), any())).thenThrow(boom);

    orchestrator().phase("STARTING", (i, c) -> { }).run();

    verify(service).recordTaskFailure(eq(exporter), eq("STARTING"),
        eq("exportSchemas"), eq(boom));
    verify(service).recordLifecycleLatency(eq(exporter), eq("STARTING"), anyLong());
  }

  @Test
  public void run_setImportModesThrows_routedToRecordTaskFailureWithFirstPhaseTag()
      throws Exception {
    // Same rule for the last setup step, so all three setup calls share one failure path.
    RuntimeException boom = new RuntimeException("import modes boom");
    doThrow(boom).when(service).setImportModes(any(), any(), any(), any());

    orchestrator().phase("STARTING", (i, c) -> { }).run();

    verify(service).recordTaskFailure(eq(exporter), eq("STARTING"),
        eq("exportSchemas"), eq(boom));
    verify(service).recordLifecycleLatency(eq(exporter), eq("STARTING"), anyLong());
  }

  // -------------------------------------------------------------------------
  // Phase body failure → recordTaskFailure + recordLifecycleLatency
  // -------------------------------------------------------------------------

  @Test
  public void run_phaseBodyThrows_recordsFailureAndLatency() {
    // With no errorOperation configured, the failure record is expected to carry exportSchemas as
    // the operation.
    RuntimeException boom = new RuntimeException("boom");
    orchestrator()
        .phase("STARTING", (i, c) -> { throw boom; })
        .run();

    verify(service).recordTaskFailure(eq(exporter), eq("STARTING"),
        eq("exportSchemas"), eq(boom));
    verify(service).recordLifecycleLatency(eq(exporter), eq("STARTING"), anyLong());
  }

  @Test
  public void run_phaseBodyThrows_customErrorOperation_usedOnRecordTaskFailure() {
    // errorOperation replaces the operation string passed to recordTaskFailure; the phase tag is
    // still the phase name.
    RuntimeException boom = new RuntimeException("boom");
    orchestrator()
        .errorOperation("customOp")
        .phase("STARTING", (i, c) -> { throw boom; })
        .run();

    verify(service).recordTaskFailure(eq(exporter), eq("STARTING"),
        eq("customOp"), eq(boom));
  }

  // -------------------------------------------------------------------------
  // Signal handlers — pause / quiesce / no-handler
  // -------------------------------------------------------------------------

  /** Marker signal class for tests. */
  private static class PausedSignal extends RuntimeException {
    /**
     * RuntimeException is Serializable, so each marker subclass declares its own version id.
     */
    private static final long serialVersionUID = 1L;
  }

  /** Marker signal class for tests. */
  private static class QuiesceSignal extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }

  /** Subclass of PausedSignal — used to verify handler-order precedence. */
  private static class BothSignal extends PausedSignal {
    /**
     * Because BothSignal is also a PausedSignal, one thrown instance can match both the pause and
     * the quiesce registrations.
     */
    private static final long serialVersionUID = 1L;
  }

  @Test
  public void run_phaseBodyThrowsPauseSignal_invokesHandlerNotRecordTaskFailure() {
    // The pause handler is expected to receive the thrown signal object itself. No task failure is
    // recorded, but latency still is.
    PausedSignal signal = new PausedSignal();
    AtomicReference<Throwable> handlerArg = new AtomicReference<>();

    orchestrator()
        .phase("STARTING", (i, c) -> { throw signal; })
        .onPauseSignal(PausedSignal.class, handlerArg::set)
        .run();

    assertEquals(signal, handlerArg.get());
    verify(service, never()).recordTaskFailure(any(), anyString(), anyString(), any());
    verify(service).recordLifecycleLatency(eq(exporter), eq("STARTING"), anyLong());
  }

  @Test
  public void run_phaseBodyThrowsQuiesceSignal_bypassesRecordTaskFailure_noHandler() {
    // The quiesce signal has no handler callback; the orchestrator returns
    // quietly without recording a task failure.
    QuiesceSignal signal = new QuiesceSignal();

    // onQuiesceSignal takes only a type with no callback, so a matching throw simply ends run with
    // latency recorded and no failure recorded.
    orchestrator()
        .phase("STARTING", (i, c) -> { throw signal; })
        .onQuiesceSignal(QuiesceSignal.class)
        .run();

    verify(service, never()).recordTaskFailure(any(), anyString(), anyString(), any());
    verify(service).recordLifecycleLatency(eq(exporter), eq("STARTING"), anyLong());
  }

  @Test
  public void run_quiesceSignal_bothHandlersRegisteredDifferentTypes_exitsQuietly() {
    // Both handlers are registered for unrelated types. A quiesce signal must match only the
    // quiesce registration and leave the pause handler untouched, so its captured argument stays
    // null.
    QuiesceSignal signal = new QuiesceSignal();
    AtomicReference<Throwable> pauseHandlerArg = new AtomicReference<>();

    orchestrator()
        .phase("STARTING", (i, c) -> { throw signal; })
        .onPauseSignal(PausedSignal.class, pauseHandlerArg::set)
        .onQuiesceSignal(QuiesceSignal.class)
        .run();

    assertEquals(null, pauseHandlerArg.get());
    verify(service, never()).recordTaskFailure(any(), anyString(), anyString(), any());
    verify(service).recordLifecycleLatency(eq(exporter), eq("STARTING"), anyLong());
  }

  @Test
  public void run_bothSignalSubtype_pauseTakesPrecedence() {
    // The pause check runs first.
    BothSignal signal = new BothSignal();
    AtomicReference<Throwable> pauseHandlerArg = new AtomicReference<>();

    // BothSignal matches the PausedSignal pause registration and the BothSignal quiesce
    // registration. The pause handler receiving it shows that the pause type test is applied
    // before the quiesce one.
    orchestrator()
        .phase("STARTING", (i, c) -> { throw signal; })
        .onPauseSignal(PausedSignal.class, pauseHandlerArg::set)
        .onQuiesceSignal(BothSignal.class)
        .run();

    assertSame(signal, pauseHandlerArg.get());
    verify(service, never()).recordTaskFailure(any(), anyString(), anyString(), any());
    verify(service).recordLifecycleLatency(eq(exporter), eq("STARTING"), anyLong());
  }

  @Test
  public void run_phaseBodyThrowsNonPauseSubtype_routedToRecordTaskFailure() {
    // A plain RuntimeException is not a PausedSignal instance, so a registered pause handler does
    // not intercept it and it is recorded as a normal failure.
    RuntimeException boom = new RuntimeException("not paused");
    orchestrator()
        .phase("STARTING", (i, c) -> { throw boom; })
        .onPauseSignal(PausedSignal.class, t -> { })
        .run();

    // Pause signal is type-bound to PausedSignal subclass; non-matching exception
    // routes to recordTaskFailure as a normal failure.
    verify(service).recordTaskFailure(eq(exporter), eq("STARTING"),
        eq("exportSchemas"), eq(boom));
  }

  // -------------------------------------------------------------------------
  // Multi-phase
  // -------------------------------------------------------------------------

  @Test
  public void run_twoPhases_bothComplete_eachPhaseLatencyRecordedSeparately() {
    // Phases run in registration order, and each records its own latency under its own phase name.
    final List<String> order = new ArrayList<>();
    orchestrator()
        .phase("INITIALIZING", (i, c) -> order.add("init"))
        .phase("CATCHING_UP", (i, c) -> order.add("catch_up"))
        .run();

    assertEquals(List.of("init", "catch_up"), order);
    verify(service).recordLifecycleLatency(eq(exporter), eq("INITIALIZING"), anyLong());
    verify(service).recordLifecycleLatency(eq(exporter), eq("CATCHING_UP"), anyLong());
  }

  @Test
  public void run_twoPhases_failureInFirst_secondNotRun_failureTaggedFirstPhase() {
    // A throw in the first phase stops the run. The second body never executes and gets no latency
    // record, and the failure is tagged INITIALIZING.
    RuntimeException boom = new RuntimeException("init failed");
    final List<String> order = new ArrayList<>();
    orchestrator()
        .phase("INITIALIZING", (i, c) -> { order.add("init"); throw boom; })
        .phase("CATCHING_UP", (i, c) -> order.add("catch_up"))
        .run();

    assertEquals(List.of("init"), order);
    verify(service).recordTaskFailure(eq(exporter), eq("INITIALIZING"),
        eq("exportSchemas"), eq(boom));
    verify(service).recordLifecycleLatency(eq(exporter), eq("INITIALIZING"), anyLong());
    verify(service, never()).recordLifecycleLatency(eq(exporter), eq("CATCHING_UP"), anyLong());
  }

  @Test
  public void run_twoPhases_failureInSecond_firstLatencyAlreadyRecorded_secondLatencyOnFailure() {
    // The first phase finished, so its latency is already recorded. The failing second phase gets
    // both a failure record and its own latency record.
    RuntimeException boom = new RuntimeException("catch_up failed");
    orchestrator()
        .phase("INITIALIZING", (i, c) -> { })
        .phase("CATCHING_UP", (i, c) -> { throw boom; })
        .run();

    verify(service).recordTaskFailure(eq(exporter), eq("CATCHING_UP"),
        eq("exportSchemas"), eq(boom));
    verify(service).recordLifecycleLatency(eq(exporter), eq("INITIALIZING"), anyLong());
    verify(service).recordLifecycleLatency(eq(exporter), eq("CATCHING_UP"), anyLong());
  }

  // -------------------------------------------------------------------------
  // Per-phase latency captures value argument
  // -------------------------------------------------------------------------

  @Test
  public void run_perPhaseLatency_monotonicallyAdvances() {
    // Thread.sleep throws InterruptedException, so the phase functional interface must declare a
    // checked exception for these lambdas to compile.
    orchestrator()
        .phase("INITIALIZING", (i, c) -> Thread.sleep(15))
        .phase("CATCHING_UP", (i, c) -> Thread.sleep(15))
        .run();

    ArgumentCaptor<Long> initCaptor = ArgumentCaptor.forClass(Long.class);
    ArgumentCaptor<Long> catchCaptor = ArgumentCaptor.forClass(Long.class);
    verify(service).recordLifecycleLatency(eq(exporter), eq("INITIALIZING"), initCaptor.capture());
    verify(service).recordLifecycleLatency(eq(exporter), eq("CATCHING_UP"), catchCaptor.capture());

    // A 15 ms sleep should give a value of at least 10, leaving slack for timer granularity. The
    // 1000 cap rejects durations far beyond the sleep while tolerating scheduler delays.
    assertTrue("INITIALIZING latency should be ~15ms, was " + initCaptor.getValue(),
        initCaptor.getValue() >= 10 && initCaptor.getValue() < 1000);
    assertTrue("CATCHING_UP latency should be ~15ms (per-phase), was " + catchCaptor.getValue(),
        catchCaptor.getValue() >= 10 && catchCaptor.getValue() < 1000);
  }

  // -------------------------------------------------------------------------
  // Precondition validation
  // -------------------------------------------------------------------------

  @Test
  public void run_missingSourceReader_throwsIllegalState() {
    // Only a phase is configured; run is expected to reject the missing source reader with
    // IllegalStateException.
    StartingTaskOrchestrator o = new StartingTaskOrchestrator(service, exporter)
        .phase("STARTING", (i, c) -> { });
    assertThrows(IllegalStateException.class, o::run);
  }

  @Test
  public void run_noPhases_throwsIllegalState() {
    // A source reader with zero phases is also invalid and is expected to throw
    // IllegalStateException from run.
    StartingTaskOrchestrator o = new StartingTaskOrchestrator(service, exporter)
        .sourceReader(() -> info);
    assertThrows(IllegalStateException.class, o::run);
  }

  @Test
  public void run_pauseSignalHandlerItselfThrows_propagatesAfterLatencyRecorded() {
    // A failure inside the pause handler is not swallowed; the handler's own
    // exception propagates out of run().
    PausedSignal signal = new PausedSignal();
    // An exception thrown inside the pause handler is expected to escape run as the same object.
    // The phase latency is still recorded, so latency recording does not depend on the handler
    // returning normally.
    RuntimeException handlerBug = new RuntimeException("handler bug");

    StartingTaskOrchestrator o = orchestrator()
        .phase("STARTING", (i, c) -> { throw signal; })
        .onPauseSignal(PausedSignal.class, t -> { throw handlerBug; });

    RuntimeException caught = assertThrows(RuntimeException.class, o::run);
    assertEquals(handlerBug, caught);

    // Latency is still recorded for the phase.
    verify(service).recordLifecycleLatency(eq(exporter), eq("STARTING"), anyLong());
  }
}
