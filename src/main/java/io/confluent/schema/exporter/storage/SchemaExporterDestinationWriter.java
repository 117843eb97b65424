/*
 * Pushes changes from a source registry onto a destination Schema Registry and DEK registry, one
 * object per call. Each public method takes the destination client, the exporter (used only in log
 * text and, by name, in metric names) and the tenant. Create, update, delete and fetch calls to
 * the destination go through the shared RetryExecutor, and each outcome bumps a per-tenant counter
 * from MetricsManager. For schemas, KEKs and DEKs a null value selects a hard delete and a present
 * value a register, while the separate delete methods soft-delete through softDeleteTolerant.
 * Schemas are parsed into the destination's form, KEK names are renamed and DEK ids are translated
 * before sending; all three fields are final and set once in the constructor.
 */
package io.confluent.schema.exporter.storage;

import io.confluent.dekregistry.client.DekRegistryClient;
import io.confluent.dekregistry.client.rest.entities.Kek;
import io.confluent.dekregistry.storage.DataEncryptionKey;
import io.confluent.dekregistry.storage.DataEncryptionKeyId;
import io.confluent.dekregistry.storage.KeyEncryptionKey;
import io.confluent.dekregistry.storage.KeyEncryptionKeyId;
import io.confluent.dekregistry.web.rest.exceptions.RestConflictException;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.RetryExecutor;
import io.confluent.kafka.schemaregistry.client.rest.entities.Config;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryStoreException;
import io.confluent.kafka.schemaregistry.storage.SchemaKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaValue;
import io.confluent.rest.exceptions.RestNotFoundException;
import io.confluent.schema.exporter.metrics.MetricDescriptor;
import io.confluent.schema.exporter.metrics.MetricTags;
import io.confluent.schema.exporter.metrics.MetricsManager;
import io.confluent.schema.exporter.storage.exceptions.QuiescedException;
import io.confluent.schema.exporter.storage.utils.SchemaExporterPatterns;

import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.apache.kafka.common.MetricName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes schemas, KEKs, DEKs, configs and subject deletions to a destination Schema Registry.
 * Deletes of objects that are already absent on the destination (NOT_FOUND) are ignored;
 * other client errors are counted and rethrown.
 */
public class SchemaExporterDestinationWriter {

  private static final Logger log = LoggerFactory.getLogger(SchemaExporterDestinationWriter.class);

  /**
   * Used only to turn a stored SchemaValue into a schema entity for parsing and to translate DEK
   * subjects; nothing is written to it here.
   */
  private final SchemaRegistry schemaRegistry;
  /**
   * Wraps every destination call except schema parsing; its retry returns the call's result
   * (maybeUpdateKek reads a Kek from it), so void client calls are wrapped in lambdas that return
   * true.
   */
  private final RetryExecutor retryExecutor;
  /**
   * Source of per-tenant counters; each success and error path looks up its counter by a
   * MetricName built from the tenant and the exporter's name.
   */
  private final MetricsManager metricsManager;

  /**
   * Holds the three collaborators for the writer's lifetime; nothing is checked here, so a null
   * argument surfaces only when a method uses it.
   */
  public SchemaExporterDestinationWriter(SchemaRegistry schemaRegistry,
      RetryExecutor retryExecutor, MetricsManager metricsManager) {
    this.schemaRegistry = schemaRegistry;
    this.retryExecutor = retryExecutor;
    this.metricsManager = metricsManager;
  }

  /**
   * Exports a schema. When {@code schemaValue} is null the schema version is hard-deleted from
   * the destination; when it is marked deleted the version is soft-deleted (registering it
   * first if the destination does not have it while starting); otherwise it is registered.
   */
  public void exportSchema(
      SchemaExporter currentSchemaExporter,
      SchemaRegistryClient client,
      SchemaExporterInfo schemaExporterInfo,
      SchemaExporterStatus status,
      String tenant,
      String subject,
      SchemaKey key,
      SchemaValue schemaValue
  ) throws IOException, RestClientException {
    // The version for the delete comes from the key, because there is no value to read it from.
    if (schemaValue == null) {
      // schema may have already been deleted, which is ok
      try {
        log.info("Hard-deleting schema for {}", currentSchemaExporter);
        // The trailing true asks for a permanent delete, matching the log line; the version number
        // is sent as a string, so version 3 is sent as "3".
        retryExecutor.retry(() ->
            client.deleteSchemaVersion(subject, String.valueOf(key.getVersion()), true)
        );
        // Only incremented on successful hard delete
        MetricName opMetricName = MetricTags.buildOperationMetricName(
            tenant, currentSchemaExporter.getName(), "schema", "delete"
        );
        metricsManager.getTenantMetrics(tenant).getCounter(opMetricName).increment(1);
      } catch (RestNotFoundException e) {
        // Two exception types can carry NOT_FOUND: the RestNotFoundException caught here and a
        // RestClientException with status 404 caught below. Both end the method normally.
        log.info(
            "{}: Hard-deleting schema for {} ignoring because of NOT_FOUND",
            currentSchemaExporter, subject
        );
        // Sanitize error message by including the specific HTTP error code in the metric name
        MetricName errorMetricName = MetricTags.buildErrorMetricName(
            tenant, currentSchemaExporter.getName(),
            "hardDeleteSchema", e.getClass().getSimpleName() + "_" + e.getStatus()
        );
        metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
      } catch (RestClientException e) {
        // Only 404 is tolerated; any other status is counted under the class name alone and
        // rethrown. A 404 here is logged but not counted, unlike the RestNotFoundException branch
        // above.
        if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
          // Sanitize error message for client exceptions by using just the exception class name
          MetricName errorMetricName = MetricTags.buildErrorMetricName(
              tenant, currentSchemaExporter.getName(),
              "hardDeleteSchema", e.getClass().getSimpleName()
          );
          metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
          throw e;
        }
        log.info(
            "{}: Hard-deleting schema for {} ignoring because of (NOT_FOUND)",
            currentSchemaExporter, subject
        );
      }
    } else if (schemaValue.isDeleted()) {
      // Only in the STARTING state is the version looked up before the soft delete; in any other
      // state the soft delete is sent directly.
      if (status.getState() == SchemaExporterStatus.State.STARTING) {
        // Check whether the destination has this version, including soft-deleted ones
        try {
          retryExecutor.retry(() ->
              client.getByVersion(subject, key.getVersion(), true));
        } catch (QuiescedException e) {
          // QuiescedException is rethrown ahead of the broad catch below, so it is neither counted
          // nor swallowed like other failures.
          throw e;
        } catch (Exception e) {
          // NOT_FOUND is recognised on the caught exception itself, as the clients throw it, or
          // as its cause. Any other failure is counted and swallowed, and the soft delete below
          // still runs.
          Throwable cause = e instanceof RestClientException ? e : e.getCause();
          // Sanitize error message by using just the exception class name, not the full message
          MetricName errorMetricName = MetricTags.buildErrorMetricName(
              tenant, currentSchemaExporter.getName(),
              "getByVersion", e.getClass().getSimpleName()
          );
          // This counter is bumped for every failure that reaches here, including the NOT_FOUND
          // that leads to registration, and it is named by the class of e, not of its cause.
          metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
          // && binds tighter than ||, so a RestNotFoundException qualifies on its own. Example: a
          // RestClientException with status 404 sets cause to e itself and matches; an exception
          // wrapping one with status 404 matches through getCause; status 500 matches neither, so
          // nothing is registered.
          if (e instanceof RestNotFoundException || cause instanceof RestClientException
              && ((RestClientException) cause).getStatus()
              == Response.Status.NOT_FOUND.getStatusCode()) {
            // Version is missing on the destination, so register it before deleting
            registerSchema(currentSchemaExporter, schemaExporterInfo, client, subject, schemaValue);
          }
        }
      }

      // This soft delete runs after any registration above, so a version just registered during
      // STARTING is then marked deleted on the destination.
      try {
        // Delete the schema from the destination cluster
        log.info("Deleting schema for {}", currentSchemaExporter);
        retryExecutor.retry(() ->
            client.deleteSchemaVersion(subject, String.valueOf(key.getVersion()))
        );
        // Only incremented on successful delete
        MetricName opMetricName = MetricTags.buildOperationMetricName(
            tenant, currentSchemaExporter.getName(), "schema", "delete"
        );
        metricsManager.getTenantMetrics(tenant).getCounter(opMetricName).increment(1);
      } catch (RestNotFoundException e) {
        log.info("{}: Deleting schema for {} ignoring because of NOT_FOUND",
            currentSchemaExporter, subject
        );
        // Sanitize error message by including the specific HTTP error code in the metric name
        MetricName errorMetricName = MetricTags.buildErrorMetricName(
            tenant, currentSchemaExporter.getName(),
            "deleteSchema", e.getClass().getSimpleName() + "_" + e.getStatus()
        );
        metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
      } catch (RestClientException e) {
        // As in the hard delete, a 404 RestClientException is only logged; other statuses are
        // counted and rethrown.
        if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
          // Sanitize error message for client exceptions by using just the exception class name
          MetricName errorMetricName = MetricTags.buildErrorMetricName(
              tenant, currentSchemaExporter.getName(),
              "deleteSchema", e.getClass().getSimpleName()
          );
          metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
          throw e;
        }
        log.info(
            "{}: Deleting schema for {} ignoring because of (NOT_FOUND)",
            currentSchemaExporter, subject
        );
      }
    } else {
      // Register the schema to the destination cluster
      // Version of schema is consistent with the source cluster
      registerSchema(currentSchemaExporter, schemaExporterInfo, client, subject, schemaValue);
      
      // Track successful schema export operation
      MetricName opMetricName = MetricTags.buildOperationMetricName(
          tenant, currentSchemaExporter.getName(), "schema", "export"
      );
      // The export counter is bumped only after registerSchema returns; a failed parse or
      // registration throws past both counters.
      metricsManager.getTenantMetrics(tenant).getCounter(opMetricName).increment(1);
      // Metric failures inside this call are caught and logged, so they cannot fail an export that
      // has already been registered.
      incrementSchemaTransferSuccess(currentSchemaExporter, tenant);
    }
  }

  /**
   * Converts the stored value into a schema entity, parses it with the destination client, applies
   * the KEK rename, then registers it. A SchemaRegistryStoreException during conversion or parsing
   * and an empty Optional both end in the same IOException, whose message carries the schema text,
   * type and references.
   */
  private void registerSchema(
      SchemaExporter currentSchemaExporter,
      SchemaExporterInfo schemaExporterInfo,
      SchemaRegistryClient client,
      String subject,
      SchemaValue schemaValue
  ) throws IOException, RestClientException {
    // parse the schema to match its parsedSchema to the destination cluster
    Optional<ParsedSchema> schema = null;
    try {
      schema = client.parseSchema(schemaRegistry.toSchemaEntity(schemaValue));
    } catch (SchemaRegistryStoreException e) {
      // For schema IO deserialization error we leave the schema as null
    }

    // null covers the caught store exception and empty covers a parse that yielded no schema.
    if (schema == null || !schema.isPresent()) {
      throw new IOException("Could not parse schema " + schemaValue.getSchema()
          + " with type " + schemaValue.getSchemaType()
          + " with references " + schemaValue.getReferences());
    }

    // A separate variable is needed for the lambda below: schema is assigned twice, so it is not
    // effectively final and cannot be captured.
    final ParsedSchema finalSchema =
        SchemaExporterPatterns.applyKekRename(schemaExporterInfo, schema.get());

    // Keep the version consistent with the source cluster
    log.info("{}: Registering schema {}", currentSchemaExporter, subject);
    // Passing the source version and id asks the destination to keep both the same as the source,
    // e.g. version 3 with id 100001 is registered as version 3 with id 100001.
    retryExecutor.retry(() -> client.register(
        subject, finalSchema, schemaValue.getVersion(), schemaValue.getId()));
  }

  /**
   * Bumps the tenant-aware transfer success counter; any exception is logged with its message and
   * dropped.
   */
  private void incrementSchemaTransferSuccess(SchemaExporter currentSchemaExporter, String tenant) {
    try {
      // Use tenant-aware metric name
      MetricName successCountMetricName = MetricTags.buildMetricNameWithTenant(
          MetricDescriptor.SCHEMA_TRANSFER_SUCCESS_TOTAL,
          tenant, currentSchemaExporter.getName()
      );
      metricsManager.getTenantMetrics(tenant).getCounter(successCountMetricName).increment(1);
    } catch (Exception e) {
      log.error("{}: Error {} updating schema transfer success metric",
          currentSchemaExporter, e.getMessage()
      );
    }
  }

  /**
   * Overload for a present KEK: kek.toKey(tenant) needs kek to be non-null, so hard deletes go
   * through the overload that takes the id separately.
   */
  public void exportKek(
      SchemaExporter currentSchemaExporter,
      DekRegistryClient client,
      SchemaExporterInfo schemaExporterInfo,
      SchemaExporterStatus status,
      String tenant,
      KeyEncryptionKey kek
  ) throws IOException, RestClientException {
    exportKek(currentSchemaExporter, client, schemaExporterInfo, status, tenant, kek.toKey(tenant),
        kek);
  }

  /**
   * Hard-deletes the renamed KEK when keyEncryptionKey is null; otherwise creates it under the
   * renamed name and, on a 409 conflict, lets maybeUpdateKek decide between updating it and
   * rethrowing.
   */
  public void exportKek(
      SchemaExporter currentSchemaExporter,
      DekRegistryClient client,
      SchemaExporterInfo schemaExporterInfo,
      SchemaExporterStatus status,
      String tenant,
      KeyEncryptionKeyId keyEncryptionKeyId,
      KeyEncryptionKey keyEncryptionKey
  ) throws IOException, RestClientException {
    // The destination name is the exporter's KEK rename format applied to the source name; it is
    // computed once and used for the delete, the rebuilt key and the log lines.
    final String newKekName = SchemaExporterPatterns.rename(
        schemaExporterInfo.getKekRenameFormat(), "${kek}", keyEncryptionKeyId.getName());
    if (keyEncryptionKey == null) {
      try {
        log.info("{}: Hard-deleting kek {}", currentSchemaExporter, newKekName);
        retryExecutor.retry(() -> {
          // The true flag is the permanent form; deleteKek below passes false for its soft delete.
          client.deleteKek(newKekName, true);
          return true;
        });

        // Only incremented on successful hard delete
        MetricName opMetricName = MetricTags.buildOperationMetricName(
            tenant, currentSchemaExporter.getName(), "kek", "delete"
        );
        metricsManager.getTenantMetrics(tenant).getCounter(opMetricName).increment(1);
      } catch (RestNotFoundException e) {
        log.info("{}: Hard-deleting kek {} (NOT_FOUND)", currentSchemaExporter, newKekName);
        // Sanitize error message by including the specific HTTP error code in the metric name
        MetricName errorMetricName = MetricTags.buildErrorMetricName(
            tenant, currentSchemaExporter.getName(),
            "deleteKek", e.getClass().getSimpleName() + "_" + e.getStatus()
        );
        metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
      } catch (RestClientException e) {
        // Unlike the schema paths, the error detail here includes the status. A 404
        // RestClientException leaves the method with no log line and no counter.
        if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
          // Sanitize error message by including the specific HTTP error code in the metric name
          MetricName errorMetricName = MetricTags.buildErrorMetricName(
              tenant, currentSchemaExporter.getName(), "deleteKek",
              e.getClass().getSimpleName() + "_" + e.getStatus()
          );
          metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
          throw e;
        }
      }
    } else {
      // Rebuilds only when the rename changed the name, copying every other field, so the key that
      // is created and later compared carries the destination name.
      if (!newKekName.equals(keyEncryptionKeyId.getName())) {
        keyEncryptionKey = new KeyEncryptionKey(
            newKekName,
            keyEncryptionKey.getKmsType(),
            keyEncryptionKey.getKmsKeyId(),
            keyEncryptionKey.getKmsProps(),
            keyEncryptionKey.getDoc(),
            keyEncryptionKey.isShared(),
            keyEncryptionKey.isDeleted()
        );
      }
      try {
        registerKek(currentSchemaExporter, client, keyEncryptionKey);
        // Counted as an export only when creation succeeds with no conflict.
        MetricName opMetricName = MetricTags.buildOperationMetricName(
            tenant, currentSchemaExporter.getName(), "kek", "export"
        );
        metricsManager.getTenantMetrics(tenant).getCounter(opMetricName).increment(1);
      } catch (RestConflictException e) {
        // maybeUpdateKek runs before the error counter, so when it rethrows the conflict this
        // counter is not bumped.
        log.info("{}: Registering kek {} (CONFLICT)", currentSchemaExporter, newKekName);
        maybeUpdateKek(currentSchemaExporter, client, tenant, keyEncryptionKey, e);
        MetricName errorMetricName = MetricTags.buildErrorMetricName(
            tenant, currentSchemaExporter.getName(), "registerKek",
            e.getClass().getSimpleName() + "_" + e.getStatus()
        );
        metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
      } catch (RestClientException e) {
        // Only 409 continues to maybeUpdateKek; other statuses are counted by class name and
        // rethrown.
        if (e.getStatus() != Response.Status.CONFLICT.getStatusCode()) {
          // Sanitize error message for generic client exceptions
          MetricName errorMetricName = MetricTags.buildErrorMetricName(
              tenant, currentSchemaExporter.getName(), "registerKek",
              e.getClass().getSimpleName()
          );
          metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
          throw e;
        }
        log.info(
            "{}: Registering kek {} (CONFLICT)", currentSchemaExporter, newKekName);
        maybeUpdateKek(currentSchemaExporter, client, tenant, keyEncryptionKey, e);
      }
    }
  }

  /**
   * Sends all seven fields of the key, including its deleted flag exactly as given.
   */
  private void registerKek(
      SchemaExporter currentSchemaExporter, 
      DekRegistryClient client, 
      KeyEncryptionKey keyEncryptionKey
  ) throws IOException, RestClientException {
    log.info("{}: Registering kek {}", currentSchemaExporter, keyEncryptionKey.getName());
    retryExecutor.retry(() -> client.createKek(keyEncryptionKey.getName(),
        keyEncryptionKey.getKmsType(),
        keyEncryptionKey.getKmsKeyId(),
        keyEncryptionKey.getKmsProps(),
        keyEncryptionKey.getDoc(),
        keyEncryptionKey.isShared(),
        keyEncryptionKey.isDeleted()));
  }

  /**
   * Reads the destination's KEK of the same name and compares KMS key id (through
   * areKeyIdsEquivalent) and KMS type, which updateKek never sends. If either differs, the
   * original conflict is rethrown with its own checked type, or wrapped in RuntimeException if it
   * is neither; otherwise control passes to updateKekIfChanged.
   */
  private void maybeUpdateKek(
      SchemaExporter currentSchemaExporter,
      DekRegistryClient client,
      String tenant,
      KeyEncryptionKey keyEncryptionKey,
      Exception e
  ) throws IOException, RestClientException {
    Kek oldKek = retryExecutor.retry(() -> 
        client.getKek(keyEncryptionKey.getName(), true));
    if (!SchemaExporterPatterns.areKeyIdsEquivalent(
        keyEncryptionKey.getKmsKeyId(), oldKek.getKmsKeyId())
        || !keyEncryptionKey.getKmsType().equals(oldKek.getKmsType())) {
      if (e instanceof IOException) {
        throw (IOException) e;
      } else if (e instanceof RestClientException) {
        throw (RestClientException) e;
      } else {
        throw new RuntimeException(e);
      }
    }
    updateKekIfChanged(currentSchemaExporter, client, tenant, keyEncryptionKey, oldKek);
  }

  /**
   * Brings a KEK that the destination has (as {@code oldKek}) in line with the source: the fields
   * that an update sends are written when they differ there.
   */
  void updateKekIfChanged(
      SchemaExporter currentSchemaExporter,
      DekRegistryClient client,
      String tenant,
      KeyEncryptionKey keyEncryptionKey,
      Kek oldKek
  ) throws IOException, RestClientException {
    // Objects.equals treats two nulls as equal, so a null doc on both sides causes no update.
    // Example: equal props and doc but shared true at the source and false on the destination
    // triggers one update.
    if (!Objects.equals(keyEncryptionKey.getKmsProps(), oldKek.getKmsProps())
        || !Objects.equals(keyEncryptionKey.getDoc(), oldKek.getDoc())
        || !Objects.equals(keyEncryptionKey.isShared(), oldKek.isShared())) {
      updateKek(currentSchemaExporter, client, tenant, keyEncryptionKey);
    }
  }

  /**
   * Sends only the name, KMS props, doc and shared flag, then counts a kek update; if the retry
   * throws, the counter is skipped.
   */
  private void updateKek(
      SchemaExporter currentSchemaExporter,
      DekRegistryClient client,
      String tenant,
      KeyEncryptionKey keyEncryptionKey
  ) throws IOException, RestClientException {
    log.info("{}: Updating kek {}", currentSchemaExporter, keyEncryptionKey.getName());
    retryExecutor.retry(() ->
        client.updateKek(keyEncryptionKey.getName(),
            keyEncryptionKey.getKmsProps(),
            keyEncryptionKey.getDoc(),
            keyEncryptionKey.isShared()));
    MetricName opMetricName = MetricTags.buildOperationMetricName(
        tenant, currentSchemaExporter.getName(), "kek", "update"
    );
    metricsManager.getTenantMetrics(tenant).getCounter(opMetricName).increment(1);
  }

  /**
   * Soft-deletes the renamed KEK with the false flag; NOT_FOUND handling and counters come from
   * softDeleteTolerant.
   */
  public void deleteKek(
      SchemaExporter currentSchemaExporter,
      DekRegistryClient client,
      SchemaExporterInfo schemaExporterInfo,
      String tenant,
      KeyEncryptionKeyId keyEncryptionKeyId
  ) throws IOException, RestClientException {
    final String newKekName = SchemaExporterPatterns.rename(
        schemaExporterInfo.getKekRenameFormat(), "${kek}", keyEncryptionKeyId.getName());
    softDeleteTolerant(currentSchemaExporter, tenant, "kek", "deleteKek", newKekName,
        () -> client.deleteKek(newKekName, false));
  }

  /**
   * Maps a source DEK id to its destination id. Returns null when translateSubject gives null,
   * which callers treat as a subject to skip; returns dekId itself when neither KEK name nor
   * subject changes, which exportDek detects by reference; otherwise builds a new id for the given
   * tenant with the same algorithm and version.
   */
  private DataEncryptionKeyId translateDekId(
      DekRegistryClient client,
      SchemaExporterInfo schemaExporterInfo,
      String tenant,
      DataEncryptionKeyId dekId
  ) {
    final String newKekName = SchemaExporterPatterns.rename(
        schemaExporterInfo.getKekRenameFormat(), "${kek}", dekId.getKekName());
    boolean isLocal = AbstractSchemaExporterService.isLocal(client);
    final String newSubject = SchemaExporterPatterns.translateSubject(
        schemaRegistry, isLocal, schemaExporterInfo, tenant, dekId.getSubject());
    if (newSubject == null) {
      return null;
    } else if (newKekName.equals(dekId.getKekName()) && newSubject.equals(dekId.getSubject())) {
      return dekId;
    } else {
      return new DataEncryptionKeyId(
          tenant,
          newKekName,
          newSubject,
          dekId.getAlgorithm(),
          dekId.getVersion());
    }
  }

  /**
   * Overload for a present DEK; dek.toKey(tenant) needs dek to be non-null, so deletions use the
   * overload that takes the id separately.
   */
  public void exportDek(
      SchemaExporter currentSchemaExporter,
      DekRegistryClient client,
      SchemaExporterInfo schemaExporterInfo,
      SchemaExporterStatus status,
      String tenant,
      DataEncryptionKey dek
  ) throws IOException, RestClientException {
    exportDek(currentSchemaExporter, client, schemaExporterInfo, status, tenant, dek.toKey(tenant),
        dek);
  }

  /**
   * Translates the id and skips untranslatable subjects. When the id changed, rebuilds the DEK
   * with the destination KEK name and subject, copying algorithm, version, key material and
   * deleted flag. With a null dek nothing is rebuilt, and the translated id drives the delete.
   */
  public void exportDek(
      SchemaExporter currentSchemaExporter,
      DekRegistryClient client,
      SchemaExporterInfo schemaExporterInfo,
      SchemaExporterStatus status,
      String tenant,
      DataEncryptionKeyId dekId,
      DataEncryptionKey dek
  ) throws IOException, RestClientException {
    DataEncryptionKeyId destDekId =
        translateDekId(client, schemaExporterInfo, tenant, dekId);
    if (destDekId == null) {
      // Debug log only; nothing is written or counted for a skipped subject.
      log.debug("Skipping subject " + dekId.getSubject());
      return;
    } else if (destDekId != dekId && dek != null) {
      dek = new DataEncryptionKey(destDekId.getKekName(),
          destDekId.getSubject(),
          dek.getAlgorithm(),
          dek.getVersion(),
          dek.getEncryptedKeyMaterial(),
          dek.isDeleted()
      );
    }
    exportDek(currentSchemaExporter, client, status, tenant, destDekId, dek);
  }

  /**
   * Writes an already translated DEK: a null dek hard-deletes that one version, otherwise the DEK
   * is created. Unlike KEKs, a 409 on create is counted (RestConflictException) or only logged,
   * and then accepted with no comparison or update.
   */
  private void exportDek(
      SchemaExporter currentSchemaExporter,
      DekRegistryClient client, 
      SchemaExporterStatus status,
      String tenant,
      DataEncryptionKeyId dekId,
      DataEncryptionKey dek
  ) throws IOException, RestClientException {
    if (dek == null) {
      try {
        log.info("{}: Deleting dek {}", currentSchemaExporter, dekId.getSubject());
        retryExecutor.retry(() -> {
          // The trailing true is the permanent flag; deleteDek passes false for its soft delete.
          client.deleteDekVersion(
              dekId.getKekName(), 
              dekId.getSubject(),
              dekId.getVersion(), 
              dekId.getAlgorithm(), 
              true
          );
          return true;
        });
        MetricName opMetricName = MetricTags.buildOperationMetricName(
            tenant, currentSchemaExporter.getName(), "dek", "delete"
        );
        metricsManager.getTenantMetrics(tenant).getCounter(opMetricName).increment(1);
      } catch (RestNotFoundException e) {
        log.info("{}: Deleting dek {} ignoring because of NOT_FOUND",
            currentSchemaExporter, dekId.getSubject()
        );
        // Sanitize error message by including the specific HTTP error code in the metric name
        MetricName errorMetricName = MetricTags.buildErrorMetricName(
            tenant, currentSchemaExporter.getName(),
            "deleteDek", e.getClass().getSimpleName() + "_" + e.getStatus()
        );
        metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
      } catch (RestClientException e) {
        // A 404 RestClientException is only logged; other statuses are counted by class name and
        // rethrown.
        if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
          // Sanitize error message for generic client exceptions
          MetricName errorMetricName = MetricTags.buildErrorMetricName(
              tenant, currentSchemaExporter.getName(),
              "deleteDek", e.getClass().getSimpleName()
          );
          metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
          throw e;
        }
        log.info(
            "{}: Deleting dek {} ignoring because of (NOT_FOUND)",
            currentSchemaExporter, dekId.getSubject()
        );
      }
    } else {
      try {
        registerDek(currentSchemaExporter, client, dek);
        MetricName opMetricName = MetricTags.buildOperationMetricName(
            tenant, currentSchemaExporter.getName(), "dek", "export"
        );
        metricsManager.getTenantMetrics(tenant).getCounter(opMetricName).increment(1);
      } catch (RestConflictException e) {
        log.info("{}: Registering dek {} (CONFLICT)", currentSchemaExporter, dekId.getSubject());
        // Sanitize error message by including the specific HTTP error code in the metric name
        MetricName errorMetricName = MetricTags.buildErrorMetricName(
            tenant, currentSchemaExporter.getName(),
            "registerDek", e.getClass().getSimpleName() + "_" + e.getStatus()
        );
        metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
      } catch (RestClientException e) {
        if (e.getStatus() != Response.Status.CONFLICT.getStatusCode()) {
          // Sanitize error message for generic client exceptions
          MetricName errorMetricName = MetricTags.buildErrorMetricName(
              tenant, currentSchemaExporter.getName(),
              "registerDek", e.getClass().getSimpleName()
          );
          metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
          throw e;
        }
        log.info("{}: Registering dek {} (CONFLICT)", currentSchemaExporter, dekId.getSubject());
      }
    }
  }

  /**
   * Creates the DEK with its KEK name, subject, version, algorithm, encrypted key material and
   * deleted flag as they stand.
   */
  private void registerDek(
      SchemaExporter currentSchemaExporter, 
      DekRegistryClient client, 
      DataEncryptionKey dek
  ) throws IOException, RestClientException {
    log.info("{}: Registering dek {}", currentSchemaExporter, dek.getSubject());
    retryExecutor.retry(() ->
        client.createDek(dek.getKekName(),
            dek.getSubject(),
            dek.getVersion(),
            dek.getAlgorithm(),
            dek.getEncryptedKeyMaterial(),
            dek.isDeleted())
    );
  }

  /**
   * Translates the id as exportDek does and skips when translation yields null; otherwise
   * soft-deletes that one version, with the destination subject as the log label.
   */
  public void deleteDek(
      SchemaExporter currentSchemaExporter,
      DekRegistryClient client,
      SchemaExporterInfo schemaExporterInfo,
      String tenant,
      DataEncryptionKeyId dekId
  ) throws IOException, RestClientException {
    DataEncryptionKeyId destDekId =
        translateDekId(client, schemaExporterInfo, tenant, dekId);
    if (destDekId == null) {
      log.debug("Skipping subject " + dekId.getSubject());
      return;
    }
    softDeleteTolerant(currentSchemaExporter, tenant, "dek", "deleteDek", destDekId.getSubject(),
        () -> client.deleteDekVersion(destDekId.getKekName(), destDekId.getSubject(),
            destDekId.getVersion(), destDekId.getAlgorithm(), false));
  }

  /**
   * Soft-deletes one version, sent as a string; the subject is used as given, with no translation.
   */
  public void deleteSchemaVersion(
      SchemaExporter currentSchemaExporter,
      SchemaRegistryClient client,
      String tenant,
      String subject,
      int version
  ) throws IOException, RestClientException {
    softDeleteTolerant(currentSchemaExporter, tenant, "schema", "deleteSchema", subject,
        () -> client.deleteSchemaVersion(subject, Integer.toString(version)));
  }

  /**
   * A soft-delete call against the destination, run by {@code softDeleteTolerant} through the
   * retry executor. NOT_FOUND from the call is treated as already deleted.
   */
  @FunctionalInterface
  private interface DeleteCall {
    /**
     * Declares both checked exceptions, so a lambda around a void client call can throw them,
     * which a Runnable could not.
     */
    void run() throws IOException, RestClientException;
  }

  /**
   * Shared soft-delete path. resource names the operation counter (e.g. "kek" gives a kek delete
   * counter) and appears in the log text, errorOp names the error counter, and label is used only
   * in logs. Both NOT_FOUND forms are logged and counted with the detail class name, underscore,
   * status (e.g. RestClientException_404), then return normally. Any other RestClientException is
   * counted the same way and rethrown, and an IOException passes through uncounted.
   */
  private void softDeleteTolerant(
      SchemaExporter currentSchemaExporter,
      String tenant,
      String resource,
      String errorOp,
      String label,
      DeleteCall call
  ) throws IOException, RestClientException {
    try {
      log.info("{}: Soft-deleting {} {}", currentSchemaExporter, resource, label);
      // The lambda returns true only to give retry a value.
      retryExecutor.retry(() -> {
        call.run();
        return true;
      });
      metricsManager.getTenantMetrics(tenant).getCounter(
          MetricTags.buildOperationMetricName(
              tenant, currentSchemaExporter.getName(), resource, "delete")).increment(1);
    } catch (RestNotFoundException e) {
      log.info("{}: Soft-deleting {} {} ignoring because of NOT_FOUND",
          currentSchemaExporter, resource, label);
      incrementDeleteError(tenant, currentSchemaExporter, errorOp,
          e.getClass().getSimpleName() + "_" + e.getStatus());
    } catch (RestClientException e) {
      if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
        incrementDeleteError(tenant, currentSchemaExporter, errorOp,
            e.getClass().getSimpleName() + "_" + e.getStatus());
        throw e;
      }
      log.info("{}: Soft-deleting {} {} ignoring because of NOT_FOUND",
          currentSchemaExporter, resource, label);
      incrementDeleteError(tenant, currentSchemaExporter, errorOp,
          e.getClass().getSimpleName() + "_" + e.getStatus());
    }
  }

  /**
   * Counts one error for errorOp with the detail string that the caller built.
   */
  private void incrementDeleteError(
      String tenant, SchemaExporter currentSchemaExporter, String errorOp, String detail
  ) {
    metricsManager.getTenantMetrics(tenant).getCounter(
        MetricTags.buildErrorMetricName(tenant, currentSchemaExporter.getName(),
            errorOp, detail)).increment(1);
  }

  /**
   * No error handling: any failure from the retried update propagates, and the config update
   * counter is bumped only after success; target is passed to the client unchanged.
   */
  public void updateConfig(
      SchemaExporter currentSchemaExporter,
      SchemaRegistryClient client,
      String tenant,
      String target,
      Config configEntity
  ) throws IOException, RestClientException {
    log.info("{}: Updating config {}", currentSchemaExporter, target);
    retryExecutor.retry(() -> client.updateConfig(target, configEntity));

    // Track successful config update metrics
    MetricName opMetricName = MetricTags.buildOperationMetricName(
        tenant, currentSchemaExporter.getName(), "config", "update"
    );
    
    metricsManager.getTenantMetrics(tenant).getCounter(opMetricName).increment(1);
  }

  /**
   * Deletes the config for target, accepting NOT_FOUND in both exception forms.
   */
  public void deleteConfig(
      SchemaExporter currentSchemaExporter,
      SchemaRegistryClient client,
      String tenant,
      String target
  ) throws IOException, RestClientException {
    try {
      log.info("{}: Deleting config for {}", currentSchemaExporter, target);
      retryExecutor.retry(() -> {
        client.deleteConfig(target);
        return true;
      });
      MetricName opMetricName = MetricTags.buildOperationMetricName(
          tenant, currentSchemaExporter.getName(), "config", "delete"
      );
      metricsManager.getTenantMetrics(tenant).getCounter(opMetricName).increment(1);
    } catch (RestNotFoundException e) {
      // The detail here is the class name, a space and NOT_FOUND, e.g. "RestNotFoundException
      // NOT_FOUND", not the underscore-and-status form the other methods use.
      log.info("{}: Deleting config for {} ignoring because of NOT_FOUND",
          currentSchemaExporter, target
      );
      // Sanitize error message by including the error kind in the metric name
      MetricName errorMetricName = MetricTags.buildErrorMetricName(
          tenant, currentSchemaExporter.getName(),
          "deleteConfig", e.getClass().getSimpleName() + " NOT_FOUND"
      );
      metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
    } catch (RestClientException e) {
      // A 404 RestClientException is only logged and not counted; other statuses are counted by
      // class name and rethrown.
      if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
        // Sanitize error message for generic client exceptions
        MetricName errorMetricName = MetricTags.buildErrorMetricName(
            tenant, currentSchemaExporter.getName(),
            "deleteConfig", e.getClass().getSimpleName()
        );
        metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
        throw e;
      }
      log.info(
          "{}: Deleting config for {} ignoring because of (NOT_FOUND)",
          currentSchemaExporter, target
      );
    }
  }

  /**
   * Deletes the whole subject and counts it under the schema delete counter, the same name used
   * for single versions.
   */
  public void deleteSubject(
      SchemaExporter currentSchemaExporter,
      SchemaRegistryClient client,
      String tenant,
      String subject
  ) throws IOException, RestClientException {
    try {
      log.info("{}: Deleting subject {}", currentSchemaExporter, subject);
      retryExecutor.retry(() ->
          client.deleteSubject(subject)
      );
      // Track successful subject deletion
      MetricName opMetricName = MetricTags.buildOperationMetricName(
          tenant, currentSchemaExporter.getName(), "schema", "delete"
      );
      metricsManager.getTenantMetrics(tenant).getCounter(opMetricName).increment(1);
    } catch (RestNotFoundException e) {
      log.info("{}: Deleting subject {} ignoring because of NOT_FOUND",
          currentSchemaExporter, subject
      );
      // Sanitize error message by including the specific HTTP error code in the metric name
      MetricName errorMetricName = MetricTags.buildErrorMetricName(
          tenant, currentSchemaExporter.getName(),
          "deleteSubject", e.getClass().getSimpleName() + "_" + e.getStatus()
      );
      metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
    } catch (RestClientException e) {
      // A 404 RestClientException is only logged; other statuses are counted by class name and
      // rethrown.
      if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
        // Sanitize error message for generic client exceptions
        MetricName errorMetricName = MetricTags.buildErrorMetricName(
            tenant, currentSchemaExporter.getName(),
            "deleteSubject", e.getClass().getSimpleName()
        );
        metricsManager.getTenantMetrics(tenant).getCounter(errorMetricName).increment(1);
        throw e;
      }
      log.info(
          "{}: Deleting subject {} ignoring because of (NOT_FOUND)",
          currentSchemaExporter, subject
      );
    }
  }

}
