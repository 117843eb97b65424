/*
 * Runs an exporter's STARTING phase by handing a source reader, the start step and the pause and
 * quiesce signal types to StartingTaskOrchestrator. Both signals are thrown from beforeExport,
 * which runs before each export and once more before the final status write. A pause or quiesce
 * therefore ends the walk between exports. Every export here starts from offset -1, so the
 * destination gets the full history.
 */
package io.confluent.schema.exporter.storage;

import io.confluent.dekregistry.client.DekRegistryClient;
import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.RetryExecutor;
import io.confluent.schema.exporter.metrics.MetricDescriptor;
import io.confluent.schema.exporter.metrics.MetricTags;
import io.confluent.schema.exporter.metrics.MetricsManager;
import io.confluent.schema.exporter.storage.exceptions.QuiescedException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts an exporter: sets IMPORT mode on the destination, exports the KEKs and DEKs, then the
 * schema versions with their versions and ids, then the configs, and moves the exporter to
 * RUNNING with its offsets at the end of what it exported. It stops when the exporter is paused
 * (its state is read before each export) and, quietly, when the service is quiesced.
 */
public class SchemaExporterStartingTask extends AbstractSchemaExporterTask {

  private static final Logger log = LoggerFactory.getLogger(SchemaExporterStartingTask.class);
  static final String PHASE = "STARTING";

  private final MetricsManager metricsManager;

  /** Stops the walk of an exporter that was paused while it started. */
  private static class PausedSignal extends RuntimeException {
  }

  public SchemaExporterStartingTask(AbstractSchemaExporterService service,
      SchemaExporter exporter, MetricsManager metricsManager) {
    super(service, exporter);
    this.metricsManager = metricsManager;
  }

  @Override
  protected RetryExecutor retryExecutor() {
    // Built anew on each call from the retry settings, with service::isQuiesced passed alongside
    // the retry count and waits.
    return new QuiesceAwareRetryExecutor(service.config().exporterMaxRetries(),
        service.config().exporterRetriesWaitMs(), service.config().exporterRetriesMaxWaitMs(),
        service::isQuiesced);
  }

  @Override
  protected void beforeExport() {
    // Quiesce is checked before the state, so a quiesced service ends as a quiesce even when the
    // exporter was also paused.
    if (service.isQuiesced()) {
      throw new QuiescedException("Exporter runtime is quiesced");
    }
    SchemaExporterStatus status = service.getExporterStatusFromStore(exporter);
    // A missing status counts as paused, the same as any state other than STARTING.
    if (status == null || status.getState() != SchemaExporterStatus.State.STARTING) {
      throw new PausedSignal();
    }
  }

  @Override
  public void run() {
    new StartingTaskOrchestrator(service, exporter)
        .sourceReader(() -> {
          // Yields null unless the stored state is still STARTING, so an exporter paused meanwhile
          // gets no info to start with.
          SchemaExporterStatus status = service.getExporterStatusFromStore(exporter);
          return status != null && status.getState() == SchemaExporterStatus.State.STARTING
              ? service.getExporterInfoFromStore(exporter) : null;
        })
        .phase(PHASE, this::start)
        .onPauseSignal(PausedSignal.class, e -> log.info("{}: Paused while starting", exporter))
        .onQuiesceSignal(QuiescedException.class)
        .run();
  }

  private void start(SchemaExporterInfo info, SchemaRegistryClient client) throws Exception {
    SchemaExporterStatus status = service.getExporterStatusFromStore(exporter);
    List<String> subjects = AbstractSchemaExporterService.getSubjects(info.getSubjects());
    AbstractDekRegistry dekRegistry =
        (AbstractDekRegistry) schemaRegistry.properties().get("dekRegistry");
    if (dekRegistry != null) {
      DekRegistryClient dekClient =
          service.createDekExportClient(exporter, dekRegistry, info.getConfig());
      for (String subject : subjects) {
        // -1L starts before the first offset, so every key is exported.
        exportKeys(exporter, dekClient, info, status, subject, -1L, Long.MAX_VALUE);
      }
    }
    for (int i = 0; i < subjects.size(); i++) {
      exportValues(exporter, client, info, status, subjects.get(i), -1L, Long.MAX_VALUE, false,
          1, 0);
      // Reports an integer percent after each subject: with 3 subjects it reports 33, 66 and 100.
      // With none, the loop never runs, so there is no division by zero.
      setProgress(100L * (i + 1) / subjects.size());
    }
    long offset = Math.max(Math.max(status.getOffset(), maxOffset),
        exportConfigs(client, info, subjects, -1L));
    // One last check before writing RUNNING, so a pause during the config export is not
    // overwritten.
    beforeExport();
    status.setState(SchemaExporterStatus.State.RUNNING);
    status.setOffset(offset);
    status.setTimestamp(System.currentTimeMillis());
    service.putExporterStatus(exporter, status);
    // Registered only after the status is stored, so the gauge reflects a RUNNING state that has
    // been persisted.
    metricsManager.getTenantMetrics(exporter.getTenant())
        .exporterStatusGauges.addExporterStatus(exporter, status);
    log.info("{}: Started, running from offset {}", exporter, offset);
  }

  private void setProgress(long percent) {
    metricsManager.getTenantMetrics(exporter.getTenant()).getGauge(
        MetricTags.buildMetricNameWithTenant(MetricDescriptor.EXPORTER_STARTING_PROGRESS,
            exporter.getTenant(), exporter.getName())).set(percent);
  }
}
