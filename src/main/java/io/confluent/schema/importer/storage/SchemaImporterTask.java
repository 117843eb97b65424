/*
 * Replays schema registry events from a source context into the local schema registry and, when
 * one is configured, the local DEK registry, under a destination context. Each run reads the
 * importer's persisted status, forces the destination context into IMPORT mode, and polls one
 * batch from the events client starting at the stored timestamp. It then applies the events in
 * order, saving a status carrying each event's timestamp, so the next task resumes from the last
 * applied event. After a full batch it schedules a new task one second later, handing it the batch
 * so an identical repeat can be skipped. A pause, before or during a batch, or any thrown error
 * ends the chain, and errors also mark the importer PAUSED with a trace and a retriable flag. Each
 * subject-based write or delete first rewrites the subject through getFinalContext,
 * removeExistingContext and tenant qualification.
 */
package io.confluent.schema.importer.storage;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.dekregistry.web.rest.exceptions.RestConflictException;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryStoreException;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;
import io.confluent.kafka.schemaregistry.rest.client.LocalSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.storage.Mode;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.rest.exceptions.RestNotFoundException;
import io.confluent.schema.exporter.storage.utils.LocalDekRegistryClient;
import io.confluent.schema.exporter.storage.utils.SchemaExporterPatterns;
import io.confluent.schema.importer.client.rest.EventsContextsClient;
import io.confluent.schema.importer.client.rest.entities.ImporterStatus;
import io.confluent.schema.importer.metrics.MetricTags;
import io.confluent.schema.importer.metrics.MetricsManager;
import io.confluent.schema.importer.storage.exceptions.DekRegistyNotEnabledException;
import io.confluent.schema.manager.web.rest.SchemaRegistryEventsResponse;
import io.confluent.schema.manager.web.rest.entities.Config;
import io.confluent.schema.manager.web.rest.entities.Dek;
import io.confluent.schema.manager.web.rest.entities.DeleteSubject;
import io.confluent.schema.manager.web.rest.entities.Kek;
import io.confluent.schema.manager.web.rest.entities.Schema;
import io.confluent.schema.manager.web.rest.entities.SchemaRegistryEvent;

import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.MetricName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one cycle: its cursor, contexts and previous batch are fixed at
 * construction, and the next cycle runs on a new instance built by rescheduleNextCycle.
 */
public class SchemaImporterTask implements Runnable {

  private SchemaImporterService schemaImporterService;
  private SchemaImporter importer;
  private ScheduledExecutorService scheduler;
  private String url;
  /**
   * Context to poll, derived in the constructor from the first subject pattern. For example
   * ":.ctx:*" becomes ":.ctx:" and a bare "*" becomes ":.:", while ":*:" is kept whole and is the
   * value getFinalContext tests for to nest each subject's own context.
   */
  private String sourceContext;
  /**
   * Target context, normalized in the constructor to either "." or a colon-wrapped name.
   */
  private String destContext;
  /**
   * Poll cursor, loaded once in the constructor from the importer's persisted status. run saves a
   * new status per applied event, so the task built for the next cycle starts from the last
   * applied event's timestamp.
   */
  private long timestamp;
  /**
   * Maximum number of events requested per poll; it is passed straight to the events client and
   * carried to the next task.
   */
  private long limit;
  /**
   * Batch handled by the task that scheduled this one; it stays null for a task not built by
   * rescheduleNextCycle, so a first cycle is never treated as a repeat.
   */
  private List<SchemaRegistryEvent> previousBatch;
  private static final Logger log = LoggerFactory.getLogger(SchemaImporterTask.class);

  private LocalSchemaRegistryClient localSchemaRegistryClient;
  /**
   * Stays null when the registry properties hold no "dekRegistry" entry; each DEK and KEK path
   * checks for this and throws DekRegistyNotEnabledException after counting an error.
   */
  private LocalDekRegistryClient localDekRegistryClient;
  private EventsContextsClient eventsContextsClient;

  private final MetricsManager metricsManager;
  /**
   * Avro, JSON Schema and Protobuf providers handed to the local schema registry client, which
   * registerSchema uses to parse incoming schemas.
   */
  private final List<SchemaProvider> providers = Arrays.asList(
      new AvroSchemaProvider(),
      new JsonSchemaProvider(),
      new ProtobufSchemaProvider());

  /**
   * Looks up the importer's info and status in the service and dereferences both without null
   * checks, so both entries must exist when a task is built.
   */
  public SchemaImporterTask(SchemaImporterService schemaImporterService,
      SchemaImporter importer,
      ScheduledExecutorService scheduler,
      MetricsManager metricsManager,
      long eventsContextLimit,
      EventsContextsClient eventsContextsClient) {
    this.schemaImporterService = schemaImporterService;
    this.importer = importer;
    this.scheduler = scheduler;
    this.metricsManager = metricsManager;
    SchemaImporterInfo info = schemaImporterService.importerInfos().get(importer);
    limit = eventsContextLimit;
    url = info.getConfig().get("schema.registry.url");
    String contextWithWildcard = "*";
    // Only the first subject pattern is used; with no patterns the pattern defaults to "*".
    if (info.getSubjects() != null && !info.getSubjects().isEmpty()) {
      contextWithWildcard = info.getSubjects().get(0);
    }
    // Any pattern other than ":*:" loses its last character, dropping a trailing "*"; for example
    // ":.ctx:*" becomes ":.ctx:".
    if (!contextWithWildcard.equals(":*:")) {
      sourceContext = contextWithWildcard.substring(0, contextWithWildcard.length() - 1);
    } else {
      sourceContext = contextWithWildcard;
    }
    // A bare "*" strips down to an empty string, which is replaced here by ":.:".
    if (sourceContext.isEmpty()) {
      sourceContext = ":.:";
    }
    destContext = info.getContext();
    // If the context is null or empty, set it to default context.
    // Otherwise make sure it is wrapped in ":" obviously accounting for the single "." case.
    if (destContext == null || destContext.isEmpty() || destContext.equals(".")) {
      destContext = ".";
    } else if (!destContext.startsWith(":")) {
      destContext = ":" + destContext + ":";
    }
    // The cursor comes from the persisted status rather than from the scheduling task, so progress
    // saved during the previous run is picked up here.
    timestamp = schemaImporterService.getImporterStatus(importer.getName()).getTimestamp();
    localSchemaRegistryClient = new LocalSchemaRegistryClient(
        schemaImporterService.getSchemaRegistry(),
        providers);
    // The DEK registry is read from the schema registry's properties map; when the entry is
    // absent, DEK and KEK events fail later instead of failing here.
    AbstractDekRegistry dekRegistry =  (AbstractDekRegistry) schemaImporterService
        .getSchemaRegistry()
        .properties()
        .get("dekRegistry");
    if (dekRegistry != null) {
      localDekRegistryClient = new LocalDekRegistryClient(dekRegistry);
    }

    this.eventsContextsClient = eventsContextsClient;
  }

  /**
   * Requests up to limit events for the source context, using the cursor timestamp as the starting
   * point.
   */
  private SchemaRegistryEventsResponse eventsPollByContext()
      throws IOException, InterruptedException, RestClientException {
    return eventsContextsClient.getSchemaRegistryEvents(sourceContext, timestamp, limit);
  }

  /**
   * Reads the context's current mode and sets IMPORT, with the given force flag, unless the mode
   * is already IMPORT or FORWARD. A not-found answer leaves mode null, so IMPORT gets set. Any
   * other client error is counted under "setMode" and rethrown, which aborts the caller's run.
   */
  protected void setMode(String context, boolean force)
      throws IOException, RestClientException {
    // Get the current Mode.
    String mode = null;
    // Both "." and ":*:" reach the client as a null context, so the default destination and the
    // wildcard source read and set the mode without naming a context.
    if (context != null && (context.equals(".") || context.equals(":*:"))) {
      context = null;
    }
    try {
      mode = localSchemaRegistryClient.getMode(context);
    } catch (RestNotFoundException e) {
      log.info("{}: Setting mode for context {} ignoring because of NOT_FOUND", importer, context);
    } catch (RestClientException e) {
      // A context without a mode is not an error; anything else is rethrown.
      if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
        MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
            "setMode", e.getClass().getSimpleName());
        schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
            .getCounter(errorMetric).increment(1);
        throw e;
      } else {
        log.info("{}: Setting mode for context {} ignoring because of"
            + " (NOT_FOUND)", importer, context);
      }
    }
    // equalsIgnoreCase returns false for a null mode, so a context whose mode was not found counts
    // as not ready.
    boolean isReady = Mode.IMPORT.name().equalsIgnoreCase(mode)
        || Mode.FORWARD.name().equalsIgnoreCase(mode);

    if (!isReady) {
      log.info("{}: Setting mode for context {}", importer, context);
      localSchemaRegistryClient.setMode(Mode.IMPORT.name(), context, force);
    }
  }


  @Override
  public void run() {
    // The status is read again on each run; a paused importer returns here without rescheduling,
    // so no later cycle follows from this task.
    ImporterStatus status = schemaImporterService
        .getImporterStatus(importer.getName());
    if (status.getState().equals(ImporterStatus.State.PAUSED)) {
      log.debug("Schema Importer: {} is paused. skipping importer task", importer.getName());
      return;
    }
    log.debug("Running Schema Importer Task for importer: {}", importer.getName());
    try {
      // Make sure the destination context about to be written to is in IMPORT mode.
      setMode(destContext, true);

      // Poll the events of the source context.
      SchemaRegistryEventsResponse response = eventsPollByContext();
      // A batch identical to the previous one that does not end past the cursor
      // has nothing new to apply, so skip it and just reschedule.
      boolean identical = response.getSchemas().equals(previousBatch);
      // For example, if the last batch ended at timestamp 100 and the cursor is 100, an equal
      // batch is skipped. If the cursor had stayed at 90, the tip 100 is greater than 90 and the
      // batch is applied again.
      if (!identical || endsPastCursor(response.getSchemas())) {
        for (SchemaRegistryEvent event : response.getSchemas()) {
          applyEvent(event);
          // Check if importer was paused mid-batch
          SchemaImporterStatus currentStatus = schemaImporterService.importerStatuses().get(importer);
          boolean paused = currentStatus != null
              && currentStatus.getState() == SchemaImporterStatus.State.PAUSED;
          // The new status uses the event's timestamp as the cursor and clears the trace and the
          // retriable flag, replacing whatever error an earlier run left.
          SchemaImporterStatus schemaImporterStatus = new SchemaImporterStatus(
              importer.getName(),
              paused ? SchemaImporterStatus.State.PAUSED : SchemaImporterStatus.State.RUNNING,
              event.getTimestamp(),
              null,
              false);
          // Persist status
          schemaImporterService.importerStatuses().put(importer, schemaImporterStatus);
          if (paused) {
            log.info("Schema Importer: {} was paused mid-batch, stopping import",
                importer.getName());
            return;
          }
        }
        // Rescheduling happens only once the whole batch has been applied; an empty batch also
        // reaches here and reschedules.
        rescheduleNextCycle(response.getSchemas());
      } else {
        log.debug("Schema Importer: {} polled a batch identical to the previous cycle;"
                + " skipping re-apply",
            importer.getName());
        // The old batch is passed on, not the new response, so consecutive identical polls keep
        // comparing against the same list.
        rescheduleNextCycle(previousBatch);
      }
    } catch (Throwable t) {
      String trace = trace(t);
      boolean retriable = isRetriable(t);
      log.error("Error during import for {}: {}", importer.getName(), trace);
      SchemaImporterStatus schemaImporterStatus = schemaImporterService
          .importerStatuses().get(importer);
      // With no status entry for the importer, the failure is only logged: no state change and no
      // metric.
      if (schemaImporterStatus != null) {
        schemaImporterStatus.setState(SchemaImporterStatus.State.PAUSED);
        // When sanitizing is configured, the stored status gets a generic message, while the full
        // trace is still written to the log above.
        String statusTrace = schemaImporterService.config().sanitizeImporterTrace()
            ? "Schema registry connection failed. Check logs for details." : trace;
        schemaImporterStatus.setTrace(statusTrace);
        schemaImporterStatus.setRetriable(retriable);
        schemaImporterService.importerStatuses().put(importer, schemaImporterStatus);
        MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
            "importSchemasAndKeys", t.getClass().getSimpleName());
        metricsManager.getTenantMetrics(importer.getTenant())
            .getCounter(errorMetric).increment(1);
        // saveStatus writes the same status to the map again and also refreshes the tenant's
        // importer status gauge.
        saveStatus(importer, schemaImporterStatus);
      }
    }
  }

  /**
   * Dispatches on the event's class; an event of any other class is ignored. For Schema, Dek and
   * Kek the permanent flag is tested first, so an event flagged both permanent and deleted takes
   * the permanent path.
   */
  private void applyEvent(SchemaRegistryEvent event)
      throws IOException, RestClientException, SchemaRegistryStoreException,
      DekRegistyNotEnabledException {
    // A permanently deleted schema is removed from the local schema registry.
    if (event instanceof Schema) {
      Schema schema = (Schema) event;
      if (schema.isPermanentDeleted()) {
        deleteSchemaVersion(schema.getSubject(), schema.getVersion(), true);
      } else if (schema.isDeleted()) {
        // A soft deleted schema is soft deleted locally as well.
        deleteSchemaVersion(schema.getSubject(), schema.getVersion(), false);
      } else {
        registerSchema(schema);
      }
    // A permanently deleted config is removed locally, any other config is updated.
    } else if (event instanceof Config) {
      Config config = (Config) event;
      if (config.isPermanentDeleted()) {
        deleteConfig(config);
      } else {
        updateConfig(config);
      }
    } else if(event instanceof DeleteSubject){
      DeleteSubject deleteSubject = (DeleteSubject) event;
      deleteSubject(deleteSubject);
    } else if(event instanceof Dek) {
      Dek dek = (Dek) event;
      if (dek.isPermanentDeleted()) {
        deleteDek(dek, true);
      } else if (dek.isDeleted()) {
        deleteDek(dek, false);
      } else {
        createDek(dek);
      }
    } else if (event instanceof Kek) {
      Kek kek = (Kek) event;
      if (kek.isPermanentDeleted()) {
        deleteKek(kek, true);
      } else if (kek.isDeleted()) {
        deleteKek(kek, false);
      } else {
        createKek(kek);
      }
    }
  }

  /**
   * True when the batch is not empty and its last event's timestamp is past
   * {@code this.timestamp}.
   */
  private boolean endsPastCursor(List<SchemaRegistryEvent> batch) {
    if (batch.isEmpty()) {
      return false;
    }
    // Only the last event is compared. For example, timestamps 90, 95 and 120 against a cursor of
    // 100 give a tip of 120, which is greater than 100, so the result is true.
    long tip = batch.get(batch.size() - 1).getTimestamp();
    return tip > this.timestamp;
  }

  /**
   * Schedules a fresh task for the next cycle, one second from now.
   * Carries {@code appliedBatch} forward so the next cycle can tell whether
   * it polled the same batch again.
   */
  private void rescheduleNextCycle(List<SchemaRegistryEvent> appliedBatch) {
    // The new task re-reads the importer info and persisted status in its constructor, so the
    // advanced cursor and any config change apply to the next cycle.
    SchemaImporterTask next = new SchemaImporterTask(
        schemaImporterService,
        importer,
        scheduler,
        metricsManager,
        limit,
        eventsContextsClient);
    next.previousBatch = appliedBatch;
    // Only one follow-up task is scheduled per completed cycle, spaced one second after this run
    // ends.
    scheduler.schedule(next, 1, TimeUnit.SECONDS);
  }

  /**
   * RestClientExceptions are judged by HTTP status; IOExceptions and OutOfMemoryErrors are
   * retriable, and anything else is not.
   */
  protected boolean isRetriable(Throwable t) {
    if (t instanceof RestClientException) {
      return isRetriable((RestClientException) t);
    }
    return t instanceof IOException
        || t instanceof OutOfMemoryError;
  }

  /**
   * For example, status 503 gives true, while 404 or 409 gives false.
   */
  public static boolean isRetriable(RestClientException e) {
    int status = e.getStatus();
    // Retriable
    boolean isClientErrorToIgnore = status == 408 // REQUEST_TIMEOUT
        || status == 429; // TOO_MANY_REQUESTS
    boolean isServerErrorToIgnore = status == 500 // INTERNAL_SERVER_ERROR
        || status == 502 // BAD_GATEWAY
        || status == 503 // SERVICE_UNAVAILABLE
        || status == 504; // GATEWAY_TIMEOUT
    return isClientErrorToIgnore || isServerErrorToIgnore;
  }

  /**
   * Captures the stack trace in memory as UTF-8 text, for both the log and the stored status.
   */
  public static String trace(Throwable t) {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      t.printStackTrace(new PrintStream(output, false, StandardCharsets.UTF_8.name()));
      return output.toString("UTF-8");
    } catch (UnsupportedEncodingException e) {}
    return null;
  }

  /**
   * A DEK that already exists, reported as RestConflictException or as a client error with status
   * 409, is left untouched, unlike a KEK, which createKek may update. Other client errors are
   * counted under "createDek" and rethrown.
   */
  private void exportDek(final Dek key)
      throws IOException, RestClientException, DekRegistyNotEnabledException {
    try {
      registerDek(key);
    } catch (RestConflictException e) {
      // Ignore if key exists
    } catch (RestClientException e) {
      // Anything other than a conflict is rethrown.
      if (e.getStatus() != Response.Status.CONFLICT.getStatusCode()) {
        MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
            "createDek", e.getClass().getSimpleName());
        schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
            .getCounter(errorMetric).increment(1);
        throw e;
      }
    }
  }

  /**
   * Sends the encrypted key material and the deleted flag, but not the plain key material, to the
   * local DEK registry.
   */
  private void registerDek(Dek dek)
      throws RestClientException, IOException, DekRegistyNotEnabledException {
    if (localDekRegistryClient == null) {
      String errorClass = DekRegistyNotEnabledException.class.getName();
      MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
          "registerDek", errorClass);
      schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
          .getCounter(errorMetric).increment(1);
      throw new DekRegistyNotEnabledException("Dek Registry is not enabled but we "
          + "received a Dek to register in the Importer.");
    }
    localDekRegistryClient.createDek(
        dek.getKekName(),
        dek.getSubject(),
        dek.getVersion(),
        dek.getAlgorithm(),
        dek.getEncryptedKeyMaterial(),
        dek.isDeleted()
    );
  }

  /**
   * Sends all KEK fields, including shared and deleted, as a new KEK; a conflict from an existing
   * KEK is handled by createKek.
   */
  private void registerKek(Kek kek)
      throws RestClientException,
      IOException,
      DekRegistyNotEnabledException {
    if (localDekRegistryClient == null) {
      String errorClass = DekRegistyNotEnabledException.class.getName();
      MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
          "createKek", errorClass);
      schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
          .getCounter(errorMetric).increment(1);
      throw new DekRegistyNotEnabledException("Dek Registry is not enabled but we "
          + "received a Kek to register in the Importer.");
    }
    localDekRegistryClient.createKek(
        kek.getName(),
        kek.getKmsType(),
        kek.getKmsKeyId(),
        kek.getKmsProps(),
        kek.getDoc(),
        kek.isShared(),
        kek.isDeleted()
    );
  }

  /**
   * Called after a create conflict, with that conflict passed in as e. It loads the stored KEK and
   * either rethrows e or updates only the mutable fields.
   */
  private void maybeUpdateKek(Kek kek, Exception e)
      throws RestClientException, IOException, DekRegistyNotEnabledException {
    if (localDekRegistryClient == null) {
      String errorClass = DekRegistyNotEnabledException.class.getName();
      MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
          "updateKek", errorClass);
      schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
          .getCounter(errorMetric).increment(1);
      throw new DekRegistyNotEnabledException("Dek Registry is not enabled but we "
          + "received a Kek to update in the Importer.");
    }
    io.confluent.dekregistry.client.rest.entities.Kek oldKek =
        localDekRegistryClient.getKek(kek.getName(), true);
    // An update is allowed only when the key ids are equivalent under SchemaExporterPatterns and
    // the KMS types match exactly; otherwise the original conflict is rethrown.
    boolean updateAllowed = SchemaExporterPatterns.areKeyIdsEquivalent(
        kek.getKmsKeyId(), oldKek.getKmsKeyId())
        && kek.getKmsType().equals(oldKek.getKmsType());
    if (!updateAllowed) {
      // e is rethrown with its own type where the signature allows it; any other exception type is
      // wrapped in a RuntimeException. Each branch counts the error under "updateKek".
      if (e instanceof IOException) {
        MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
            "updateKek", e.getClass().getSimpleName());
        schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
            .getCounter(errorMetric).increment(1);
        throw (IOException) e;
      } else if (e instanceof RestClientException) {
        MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
            "updateKek", e.getClass().getSimpleName());
        schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
            .getCounter(errorMetric).increment(1);
        throw (RestClientException) e;
      } else {
        MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
            "updateKek", e.getClass().getSimpleName());
        schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
            .getCounter(errorMetric).increment(1);
        throw new RuntimeException(e);
      }
    } else {
      // Only props, doc and shared are compared; when all three match nothing is written, so a
      // repeated KEK event changes nothing.
      if (!Objects.equals(kek.getKmsProps(), oldKek.getKmsProps())
          || !Objects.equals(kek.getDoc(), oldKek.getDoc())
          || !Objects.equals(kek.isShared(), oldKek.isShared())) {
        updateKek(kek);
      }
    }
  }

  /**
   * Stores the status in the service's map first, then publishes it to the tenant's importer
   * status gauge.
   */
  protected void saveStatus(SchemaImporter importer, SchemaImporterStatus status) {
    schemaImporterService.importerStatuses().put(importer, status);
    schemaImporterService
        .metricsManager
        .getTenantMetrics(importer.getTenant())
        .importerStatusGauges
        .addImporterStatus(importer, status);
  }

  /**
   * Has no client null check because it is only reached from maybeUpdateKek, which checks first;
   * only props, doc and shared are sent.
   */
  private void updateKek(Kek kek) throws RestClientException, IOException {
    localDekRegistryClient.updateKek(
        kek.getName(),
        kek.getKmsProps(),
        kek.getDoc(),
        kek.isShared()
    );
  }

  /**
   * KEKs are deleted by name alone, with no subject or context mapping.
   */
  @VisibleForTesting
  protected void deleteKek(final Kek kek, Boolean isPermanent)
      throws IOException, RestClientException, DekRegistyNotEnabledException {
    if (localDekRegistryClient == null) {
      String errorClass = DekRegistyNotEnabledException.class.getName();
      MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
          "deleteKek", errorClass);
      schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
          .getCounter(errorMetric).increment(1);
      throw new DekRegistyNotEnabledException("Dek Registry is not enabled but we "
          + "received a Kek to delete in the Importer.");
    }
    try {
      localDekRegistryClient.deleteKek(kek.getName(), isPermanent);
    } catch (RestNotFoundException e) {
      // A not-found from a soft delete, or with any other error code, is swallowed, so deleting a
      // missing KEK succeeds quietly.
      if (isPermanent && e.getErrorCode() == 40471) {
        // Not soft deleted yet: soft delete it first, then delete it permanently.
        log.debug("Kek "  + kek.getName() + " was not soft deleted before permanent delete, soft deleting it first");
        try {
          localDekRegistryClient.deleteKek(kek.getName(), false);
          localDekRegistryClient.deleteKek(kek.getName(), true);
        } catch (RestNotFoundException exp) {
          // Nothing left to delete.
        }
      }
    } catch (RestClientException e) {
      // Other 404 client errors are ignored as well; any other status is counted under "deleteKek"
      // and rethrown.
      if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
        MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
            "deleteKek", e.getClass().getSimpleName());
        schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
            .getCounter(errorMetric).increment(1);
        throw e;
      }
    }
  }

  /**
   * A conflict in either form goes to maybeUpdateKek; other client errors are counted under
   * "createKek" and rethrown.
   */
  private void createKek(final Kek key)
      throws IOException, RestClientException, DekRegistyNotEnabledException {
    try {
      registerKek(key);
    } catch (RestConflictException e) {
      // The kek exists already; update it if allowed.
      maybeUpdateKek(key, e);
    } catch (RestClientException e) {
      if (e.getStatus() != Response.Status.CONFLICT.getStatusCode()) {
        MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
            "createKek", e.getClass().getSimpleName());
        schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
            .getCounter(errorMetric).increment(1);
        throw e;
      }
      maybeUpdateKek(key, e);
    }
  }

  /**
   * Maps the subject the same way createDek does, so the delete targets the subject createDek
   * wrote.
   */
  @VisibleForTesting
  protected void deleteDek(Dek dek, Boolean isPermanent)
      throws IOException,
          RestClientException,
          DekRegistyNotEnabledException {
    String subject = dek.getSubject();
    try {
      // Map the subject into the destination context.
      String finalContext = getFinalContext(subject);
      subject = removeExistingContext(subject);
      subject = QualifiedSubject.qualifySubjectWithParent(
          importer.getTenant(),
          finalContext,
          subject
      ).toQualifiedSubject();
      // The client check runs after the subject mapping, inside the try; the exception it throws
      // is not one the catches below take.
      if (localDekRegistryClient == null) {
        String errorClass = DekRegistyNotEnabledException.class.getName();
        MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
            "deleteDek", errorClass);
        schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
            .getCounter(errorMetric).increment(1);
        throw new DekRegistyNotEnabledException("Dek Registry is not enabled but we "
            + "received a Dek to delete in the Importer.");
      }
      localDekRegistryClient.deleteDekVersion(
          dek.getKekName(),
          subject,
          dek.getVersion(),
          dek.getAlgorithm(),
          isPermanent
      );
    } catch (RestNotFoundException e) {
      // subject already holds the mapped name here whenever the failure came from
      // deleteDekVersion, so the retries hit the same local subject.
      if (isPermanent && e.getErrorCode() == 40471) {
        // Not soft deleted yet: soft delete it first, then delete it permanently.
        log.debug("Dek "  + dek.getSubject()
            + " version " + dek.getVersion()
            + " was not soft deleted before permanent delete, soft deleting it first");
        try {
          localDekRegistryClient.deleteDekVersion(
              dek.getKekName(),
              subject,
              dek.getVersion(),
              dek.getAlgorithm(),
              false
          );
          localDekRegistryClient.deleteDekVersion(
              dek.getKekName(),
              subject,
              dek.getVersion(),
              dek.getAlgorithm(),
              true
          );
        } catch (RestNotFoundException exp) {
          // Nothing left to delete.
        }

      }
    } catch (RestClientException e) {
      // Other 404 client errors count as already deleted; any other status is counted under
      // "deleteDek" and rethrown.
      if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
        MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
            "deleteDek", e.getClass().getSimpleName());
        schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
            .getCounter(errorMetric).increment(1);
        throw e;
      }
    }
  }

  /**
   * When the source is not ":*:", the configured destination is returned for every subject. With a
   * ":*:" source and a "." destination, the subject keeps its own context. Otherwise, if the
   * destination's context part is D and the subject's is O, the result is ":" + D + O + ":", with
   * O left out when it is ".".
   */
  String getFinalContext(String subject) {
    if (sourceContext.equals(":*:")) {
      if (destContext.equals(".") || destContext.isEmpty()) {
        // If the destination context is either "." or "" (empty), use the original context
        return getOriginalContext(subject);
      }
      // Nest the subject's original context below the destination context, so that
      // identical subjects from different source contexts don't collide.

      // Create a qualified subject with the default tenant and destination context
      QualifiedSubject destQs = QualifiedSubject.createFromUnqualified("default", destContext);

      // Create a qualified subject with the default tenant and the original context
      QualifiedSubject origQs = QualifiedSubject.createFromUnqualified("default", getOriginalContext(subject));

      // Combine both contexts, leaving out the original one if it is the default context
      String combinedInner =
          destQs.getContext() + (origQs.getContext().equals(".") ? "" : origQs.getContext());

      // Wrap the combined inner context with ":" and return it
      return ":" + combinedInner + ":";
    } else {
      // if the context was provided just use that
      return destContext;
    }
  }

  /**
   * Builds a copy of the DEK under the mapped subject and keeps the source timestamp, so that only
   * the subject differs before exportDek registers it.
   */
  private void createDek(Dek dek)
      throws RestClientException, IOException, DekRegistyNotEnabledException {
    String subject = dek.getSubject();
    // Map the subject into the destination context.
    String finalContext = getFinalContext(subject);
    subject = removeExistingContext(subject);
    subject = QualifiedSubject.qualifySubjectWithParent(
        importer.getTenant(),
        finalContext,
        subject
    ).toQualifiedSubject();

    Dek transformedDek = new Dek(
        dek.getKekName(),
        subject,
        dek.getVersion(),
        dek.getAlgorithm(),
        dek.getEncryptedKeyMaterial(),
        dek.getKeyMaterial(),
        dek.isDeleted()
    );
    transformedDek.setTimestamp(dek.getTimestamp());
    exportDek(transformedDek);
  }


  /**
   * Records a PAUSED status that keeps the cursor this task started with and the exception message
   * as trace, then calls sync on the status store.
   */
  private void pauseImporter(Exception e) {
    SchemaImporterStatus status = new SchemaImporterStatus(
        importer.getName(),
        SchemaImporterStatus.State.PAUSED,
        timestamp,
        e.getMessage(),
        false
    );
    schemaImporterService.importerStatuses().put(importer, status);
    schemaImporterService.importerStatuses().sync();
  }

  /**
   * Picks the tenant used to split the subject, then returns only the subject part. For example,
   * "orders" (no colon, not starting with "lsrc") and ":.ctx:t_orders" (colon before the first
   * underscore) use "default". "lsrc1_orders" has no colon but starts with "lsrc", so it uses an
   * empty tenant.
   */
  @VisibleForTesting
  protected String removeExistingContext(String subject) {
    // Check if the incoming schema contains a context, if it does, remove it since the importer
    // will take care of adding it.
    int contextPrefixIndex = subject.indexOf(":");
    int tenantPrefixIndex = subject.indexOf("_");

    if ((contextPrefixIndex != -1 && tenantPrefixIndex > contextPrefixIndex)
        || (contextPrefixIndex == -1 && !subject.startsWith("lsrc"))) {
      return QualifiedSubject.create("default", subject).getSubject();
    } else {
      return QualifiedSubject.create("", subject).getSubject();
    }
  }

  /**
   * Parses the subject with an empty tenant and returns its context in unqualified form, which
   * getFinalContext compares with ".".
   */
  private String getOriginalContext(String subject) {
    QualifiedSubject qualifiedSubject = QualifiedSubject.create("", subject);
    return qualifiedSubject.toUnqualifiedContext();
  }

  /**
   * Parses the schema with the local client; an empty parse result is counted under
   * "registerSchema" and thrown as an IOException naming the schema, its type and its references.
   */
  private void registerSchema(Schema schema)
      throws IOException,
      SchemaRegistryStoreException,
      RestClientException {
    Optional<ParsedSchema> optParsedSchema = localSchemaRegistryClient.parseSchema(schema.toSchemaEntity());
    if (schema != null && optParsedSchema.isPresent()) {
      ParsedSchema parsedSchema = optParsedSchema.get();
      // Map the subject into the destination context.
      String finalContext = getFinalContext(schema.getSubject());
      String subject = removeExistingContext(schema.getSubject());
      subject = QualifiedSubject.qualifySubjectWithParent(
          importer.getTenant(),
          finalContext,
          subject
      ).toQualifiedSubject();
      // The mode is set for the final context, because with a ":*:" source a subject can land in a
      // nested context other than the destination context that run prepared.
      setMode(finalContext, true);

      // Passes the source version and id along with the mapped subject and the parsed schema.
      localSchemaRegistryClient.register(
          subject, parsedSchema, schema.getVersion(), schema.getId());
    } else {
      MetricName errorMetric = MetricTags.buildErrorMetricName(importer.getTenant(), importer.getName(),
          "registerSchema", IOException.class.getName());
      schemaImporterService.metricsManager.getTenantMetrics(importer.getTenant())
          .getCounter(errorMetric).increment(1);
      throw new IOException(String.format("Could not parse schema %s with type %s"
          + " with references %s", schema.getSchema(), schema.getSchemaType(),
          schema.getReferences()));
    }
  }

  /**
   * Deletes the config of the mapped subject; unlike the delete paths for subjects and versions,
   * any not-found error propagates.
   */
  private void deleteConfig(Config config) throws RestClientException, IOException {
    String finalContext = getFinalContext(config.getSubject());
    String subject = removeExistingContext(config.getSubject());
    subject = QualifiedSubject.qualifySubjectWithParent(
        importer.getTenant(),
        finalContext,
        subject
    ).toQualifiedSubject();
    localSchemaRegistryClient.deleteConfig(subject);
  }

  /**
   * Writes the source config to the mapped subject after converting it to the client's config
   * entity.
   */
  private void updateConfig(Config config) throws RestClientException, IOException {
    String finalContext = getFinalContext(config.getSubject());
    String subject = removeExistingContext(config.getSubject());
    subject = QualifiedSubject.qualifySubjectWithParent(
        importer.getTenant(),
        finalContext,
        subject
    ).toQualifiedSubject();
    localSchemaRegistryClient.updateConfig(subject, config.toConfigEntity());
  }

  /**
   * Maps the subject like the other writes, so the delete hits the subject that registerSchema
   * created.
   */
  private void deleteSubject(DeleteSubject deleteSubject) throws RestClientException, IOException {
    String finalContext = getFinalContext(deleteSubject.getSubject());
    String subject = removeExistingContext(deleteSubject.getSubject());
    subject = QualifiedSubject.qualifySubjectWithParent(
        importer.getTenant(),
        finalContext,
        subject
    ).toQualifiedSubject();
    try {
      localSchemaRegistryClient.deleteSubject(subject);
    } catch (RestNotFoundException e) {
      log.debug("Subject "  + subject + " not found in local schema registry, probably already deleted");
    }
  }

  /**
   * Soft or permanent delete of one version of the mapped subject; any not-found error is logged
   * and swallowed, so the batch continues.
   */
  @VisibleForTesting
  protected void deleteSchemaVersion(String subject, int version, boolean permanent)
      throws RestClientException,
      IOException {
    String finalContext = getFinalContext(subject);
    subject = removeExistingContext(subject);
    subject = QualifiedSubject.qualifySubjectWithParent(
        importer.getTenant(),
        finalContext,
        subject
    ).toQualifiedSubject();
    try {
      localSchemaRegistryClient.deleteSchemaVersion(subject, String.valueOf(version), permanent);
    } catch (RestNotFoundException e) {
      // Only a permanent delete with this error code gets the soft-then-permanent retry; a
      // not-found during the retry is ignored.
      if (permanent && e.getErrorCode() == 40407) {
        // Not soft deleted yet: soft delete it first, then delete it permanently.
        log.debug("Subject " + subject + " version " + version +
            " was not soft deleted before permanent delete, soft deleting it first");
        try {
          localSchemaRegistryClient.deleteSchemaVersion(subject, String.valueOf(version), false);
          localSchemaRegistryClient.deleteSchemaVersion(subject, String.valueOf(version), true);
        } catch (RestNotFoundException exp) {
          // Nothing left to delete.
        }
      } else {
        // The schema version may already be gone; just log it and continue.
        log.debug("Subject " + subject + " version " + version + " not found in local schema registry, probably already deleted");
      }
    }
  }
}
