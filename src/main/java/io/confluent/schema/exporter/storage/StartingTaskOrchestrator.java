/*
 * Builder-style runner: chain the setters, then call run, which reads the configuration the
 * setters filled in. A run makes one sourceReader call, one client for all phases, and one latency
 * record per phase that was reached. phases and tags are parallel lists that only phase() fills,
 * so index i of one always matches index i of the other. Only Exception is caught, so an Error
 * escapes run without any latency or failure being recorded.
 */
package io.confluent.schema.exporter.storage;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Runs the steps of starting an exporter on the leader: reads the exporter's info, applies the
 * network policy, builds the destination client and sets its import modes, then runs the phases
 * in order. Each phase's latency is recorded, also when it fails; a failure before the first phase
 * counts against the first phase. A failure is recorded on the exporter and skips the later
 * phases, unless it is a pause signal (handed to its handler) or a quiesce signal (a quiet stop).
 */
public class StartingTaskOrchestrator {

  /** One phase of the start. */
  @FunctionalInterface
  public interface Phase {
    /**
     * Within one run every phase receives the same info and the same client objects, so a phase
     * sees whatever earlier phases changed on them.
     */
    void run(SchemaExporterInfo info, SchemaRegistryClient client) throws Exception;
  }

  private final AbstractSchemaExporterService service;
  private final SchemaExporter exporter;
  /**
   * tags.get(i) labels the latency and the failure of phases.get(i). Duplicate tags are allowed,
   * and each one is recorded on its own.
   */
  private final List<String> tags = new ArrayList<>();
  private final List<Phase> phases = new ArrayList<>();
  private Supplier<SchemaExporterInfo> sourceReader;
  /**
   * Defaults to a no-op, so run works without a tenant setup.
   */
  private Runnable tenantContextSetup = () -> { };
  /**
   * The operation name passed to recordTaskFailure unless errorOperation replaces it.
   */
  private String errorOperation = "exportSchemas";
  /**
   * Null until onPauseSignal is called, and then no exception counts as a pause. pauseHandler is
   * set in the same call, so the two are never set apart.
   */
  private Class<? extends RuntimeException> pauseSignal;
  private Consumer<? super Throwable> pauseHandler;
  private Class<? extends RuntimeException> quiesceSignal;

  public StartingTaskOrchestrator(AbstractSchemaExporterService service, SchemaExporter exporter) {
    this.service = service;
    this.exporter = exporter;
  }

  /** Reads the exporter's info; a null info ends the run quietly. */
  public StartingTaskOrchestrator sourceReader(Supplier<SchemaExporterInfo> sourceReader) {
    this.sourceReader = sourceReader;
    return this;
  }

  public StartingTaskOrchestrator tenantContextSetup(Runnable tenantContextSetup) {
    this.tenantContextSetup = tenantContextSetup;
    return this;
  }

  public StartingTaskOrchestrator phase(String tag, Phase body) {
    tags.add(tag);
    phases.add(body);
    return this;
  }

  public StartingTaskOrchestrator errorOperation(String errorOperation) {
    this.errorOperation = errorOperation;
    return this;
  }

  public StartingTaskOrchestrator onPauseSignal(Class<? extends RuntimeException> signal,
      Consumer<? super Throwable> handler) {
    this.pauseSignal = signal;
    this.pauseHandler = handler;
    return this;
  }

  public StartingTaskOrchestrator onQuiesceSignal(Class<? extends RuntimeException> signal) {
    this.quiesceSignal = signal;
    return this;
  }

  public void run() {
    // Checked before leadership, so a misconfigured orchestrator fails on every node, not only on
    // the leader.
    if (sourceReader == null || phases.isEmpty()) {
      throw new IllegalStateException("A starting task needs a source reader and a phase");
    }
    // A non-leader returns before tenant setup or any read, so nothing at all is recorded.
    if (!service.isLeader()) {
      return;
    }
    // Runs before sourceReader, so the read happens inside the tenant context.
    tenantContextSetup.run();
    SchemaExporterInfo info = sourceReader.get();
    if (info == null) {
      return;
    }
    // phase stays 0 and the clock starts here, so setup time counts toward the first phase.
    // Example: 40 ms of setup plus a 60 ms first phase records 100 ms under tags.get(0).
    int phase = 0;
    long start = System.currentTimeMillis();
    try {
      service.applyNetworkPolicy(exporter.getTenant(), exporter.getName(),
          service.encoder().clientConfig(info.getConfig()).originals());
      SchemaRegistryClient client = service.createExportClient(exporter, info.getConfig());
      service.setImportModes(exporter, client, info, info.getSubjects());
      for (; phase < phases.size(); phase++) {
        // Later phases restart the clock; the first keeps the setup start.
        if (phase > 0) {
          start = System.currentTimeMillis();
        }
        phases.get(phase).run(info, client);
        service.recordLifecycleLatency(exporter, tags.get(phase),
            System.currentTimeMillis() - start);
      }
    } catch (Exception e) {
      // phase has not been incremented past the failing index, so the latency and failure go to
      // the phase that threw. A setup failure lands on index 0.
      service.recordLifecycleLatency(exporter, tags.get(phase),
          System.currentTimeMillis() - start);
      // Tested before quiesce, so a class registered as both signals is treated as a pause.
      if (pauseSignal != null && pauseSignal.isInstance(e)) {
        pauseHandler.accept(e);
      } else if (quiesceSignal == null || !quiesceSignal.isInstance(e)) {
        service.recordTaskFailure(exporter, tags.get(phase), errorOperation, e);
      }
    }
  }
}
