package io.confluent.schema.exporter.storage;

import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.confluent.dekregistry.client.DekRegistryClient;
import io.confluent.dekregistry.client.rest.entities.Kek;
import io.confluent.dekregistry.storage.DataEncryptionKey;
import io.confluent.dekregistry.storage.DataEncryptionKeyId;
import io.confluent.dekregistry.storage.KeyEncryptionKey;
import io.confluent.dekregistry.storage.KeyEncryptionKeyId;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.RetryExecutor;
import io.confluent.kafka.schemaregistry.client.rest.entities.Config;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;
import io.confluent.kafka.schemaregistry.storage.SchemaKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaValue;
import io.confluent.rest.exceptions.RestNotFoundException;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo;
import io.confluent.schema.exporter.metrics.Counter;
import io.confluent.schema.exporter.metrics.MetricTags;
import io.confluent.schema.exporter.metrics.MetricsManager;
import io.confluent.schema.exporter.metrics.TenantMetrics;
import io.confluent.schema.exporter.storage.exceptions.QuiescedException;

import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.kafka.common.MetricName;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for {@link SchemaExporterDestinationWriter}: KEK conflict reconciliation, DEK export,
 * schema export and the delete/config paths, including which errors are tolerated.
 */
public class SchemaExporterDestinationWriterTest {

  private static final String TENANT = "t1";
  private static final String EXPORTER = "exp";
  private static final String KEK = "kek1";
  private static final String KMS_TYPE = "aws-kms";
  private static final String KEY_ID = "arn:aws:kms:us-east-1:123:key/abc";

  private DekRegistryClient client;
  private SchemaExporter exporter;
  private SchemaExporterInfo info;
  private SchemaExporterStatus status;
  private TenantMetrics tenantMetrics;
  private Counter counter;
  private SchemaExporterDestinationWriter writer;

  @Before
  public void setUp() {
    client = mock(DekRegistryClient.class);
    exporter = mock(SchemaExporter.class);
    when(exporter.getName()).thenReturn(EXPORTER);
    when(exporter.getTenant()).thenReturn(TENANT);
    info = mock(SchemaExporterInfo.class);
    // No KEK rename unless a test sets one.
    when(info.getKekRenameFormat()).thenReturn(null);
    status = mock(SchemaExporterStatus.class);

    tenantMetrics = mock(TenantMetrics.class);
    counter = mock(Counter.class);
    // Stub every counter lookup with the same Counter mock; we assert against specific
    // build*() metric names below rather than counting calls on the underlying TenantMetrics.
    when(tenantMetrics.getCounter(any())).thenReturn(counter);
    MetricsManager metricsManager = mock(MetricsManager.class);
    when(metricsManager.getTenantMetrics(anyString())).thenReturn(tenantMetrics);

    SchemaRegistry schemaRegistry = mock(SchemaRegistry.class);
    RetryExecutor retryExecutor = new RetryExecutor(0, 0, 0);
    writer = new SchemaExporterDestinationWriter(schemaRegistry, retryExecutor, metricsManager);
  }

  private static KeyEncryptionKey kek(String doc, boolean shared) {
    return new KeyEncryptionKey(KEK, KMS_TYPE, KEY_ID, new TreeMap<>(), doc, shared, false);
  }

  private static Kek destKek(String kmsKeyId, String doc, boolean shared) {
    return new Kek(KEK, KMS_TYPE, kmsKeyId, new TreeMap<>(), doc, shared, null, false);
  }

  private static DataEncryptionKey dek() {
    return new DataEncryptionKey(KEK, "sub", DekFormat.AES128_GCM, 1, "encMaterial", false);
  }

  private static RestClientException conflict() {
    return new RestClientException("already exists", 409, 40901);
  }

  @Test
  public void exportKek_register_emitsExportSyncCounter() throws Exception {
    // Happy path: register succeeds and the writer increments the
    // (tenant, exporter, kek, export) counter.
    writer.exportKek(exporter, client, info, status, TENANT, kek("doc", true));

    verify(client).createKek(anyString(), anyString(), anyString(), any(), any(),
        anyBoolean(), anyBoolean());
    MetricName exportCounter =
        MetricTags.buildOperationMetricName(TENANT, EXPORTER, "kek", "export");
    verify(tenantMetrics).getCounter(exportCounter);
    verify(counter).increment(1L);
  }

  @Test
  public void exportKek_conflictWithDrift_reconcilesViaUpdateKek() throws Exception {
    // Destination already holds the same KMS key id but a stale doc; writer should reconcile
    // via updateKek.
    when(client.createKek(
        anyString(), anyString(), anyString(), any(), any(), anyBoolean(), anyBoolean()))
        .thenThrow(conflict());
    when(client.getKek(KEK, true)).thenReturn(destKek(KEY_ID, "stale-doc", true));

    writer.exportKek(exporter, client, info, status, TENANT, kek("new-doc", true));

    verify(client).updateKek(eq(KEK), any(), eq("new-doc"), eq(true));
  }

  @Test
  public void exportKek_conflictWithKmsPropsDrift_reconcilesViaUpdateKek() throws Exception {
    // Only KmsProps differ — kmsKeyId and doc match. The reconciler should still detect drift.
    when(client.createKek(
        anyString(), anyString(), anyString(), any(), any(), anyBoolean(), anyBoolean()))
        .thenThrow(conflict());
    when(client.getKek(KEK, true)).thenReturn(destKek(KEY_ID, "doc", true));

    SortedMap<String, String> srcProps = new TreeMap<>();
    srcProps.put("region", "us-east-1");
    KeyEncryptionKey sourceKek = new KeyEncryptionKey(KEK, KMS_TYPE, KEY_ID, srcProps, "doc", true, false);
    writer.exportKek(exporter, client, info, status, TENANT, sourceKek);

    verify(client).updateKek(eq(KEK), eq(srcProps), eq("doc"), eq(true));
  }

  @Test
  public void exportKek_conflictNoDrift_doesNotUpdate() throws Exception {
    // Destination has identical (name, kmsType, kmsKeyId, doc, shared) and equal kmsProps —
    // idempotent re-export, no update.
    when(client.createKek(
        anyString(), anyString(), anyString(), any(), any(), anyBoolean(), anyBoolean()))
        .thenThrow(conflict());
    when(client.getKek(KEK, true)).thenReturn(destKek(KEY_ID, "doc", true));

    writer.exportKek(exporter, client, info, status, TENANT, kek("doc", true));

    verify(client, never()).updateKek(anyString(), any(), any(), any());
  }

  @Test
  public void exportKek_conflictIdentityMismatch_rethrows() throws Exception {
    // Different kmsKeyId at the same name — refuse to last-write-wins.
    RestClientException conflict = conflict();
    when(client.createKek(
        anyString(), anyString(), anyString(), any(), any(), anyBoolean(), anyBoolean()))
        .thenThrow(conflict);
    when(client.getKek(KEK, true))
        .thenReturn(destKek("arn:aws:kms:us-east-1:999:key/zzz", "doc", true));

    assertThrows(RestClientException.class, () ->
        writer.exportKek(exporter, client, info, status, TENANT, kek("doc", true)));
  }

  @Test
  public void exportDek_conflictIsSwallowed() throws Exception {
    // A conflict on DEK registration is treated as already-registered.
    when(client.createDek(anyString(), anyString(), anyInt(), any(), any(), anyBoolean()))
        .thenThrow(conflict());

    // Should not throw.
    writer.exportDek(exporter, client, info, status, TENANT, dek());

    // The writer must not look up the KEK on a DEK conflict.
    verify(client, never()).getKek(anyString(), anyBoolean());
  }

  @Test
  public void exportDek_subjectTranslationNull_skips() throws Exception {
    // Subject can't be translated → skip the DEK export entirely.
    when(info.getSubjectRenameFormat()).thenReturn("\u0001");
    writer.exportDek(exporter, client, info, status, TENANT, dek());
    verify(client, never()).createDek(anyString(), anyString(), anyInt(), any(), any(), anyBoolean());
  }

  @Test
  public void exportDek_appliesRename_reconstructsDek() throws Exception {
    // KEK rename format → registers DEK under renamed KEK name.
    when(info.getContextType()).thenReturn(ExporterInfo.ContextType.NONE);
    when(info.getKekRenameFormat()).thenReturn("dst_${kek}");
    writer.exportDek(exporter, client, info, status, TENANT, dek());
    verify(client).createDek("dst_kek1", "sub", 1, DekFormat.AES128_GCM, "encMaterial", false);
  }

  @Test
  public void exportSchema_startingDeletedMissingOnDest_registersBeforeDeleting() throws Exception {
    // During STARTING (full sync), a soft-deleted source version that is missing on the
    // destination gets registered there first, then soft-deleted.
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    when(status.getState()).thenReturn(SchemaExporterStatus.State.STARTING);
    SchemaKey key = mock(SchemaKey.class);
    when(key.getVersion()).thenReturn(1);
    SchemaValue value = mock(SchemaValue.class);
    when(value.isDeleted()).thenReturn(true);
    when(value.getVersion()).thenReturn(1);
    when(value.getId()).thenReturn(10);
    // Dest doesn't have it yet — getByVersion returns 404.
    when(srClient.getByVersion("sub", 1, true))
        .thenThrow(new RuntimeException(new RestClientException("not found", 404, 40401)));
    ParsedSchema parsed = mock(ParsedSchema.class);
    when(srClient.parseSchema(any())).thenReturn(Optional.of(parsed));

    writer.exportSchema(exporter, srClient, info, status, TENANT, "sub", key, value);

    verify(srClient).register("sub", parsed, 1, 10);
    verify(srClient).deleteSchemaVersion("sub", "1");
  }

  @Test
  public void exportSchema_startingDeletedNotFoundFromClient_registersBeforeDeleting()
      throws Exception {
    // The client throws the 404 itself, not wrapped; the version is still registered first.
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    when(status.getState()).thenReturn(SchemaExporterStatus.State.STARTING);
    SchemaKey key = new SchemaKey("legacy", 1);
    SchemaValue value = mock(SchemaValue.class);
    when(value.isDeleted()).thenReturn(true);
    when(value.getVersion()).thenReturn(1);
    when(value.getId()).thenReturn(10);
    when(srClient.getByVersion("sub", 1, true))
        .thenThrow(new RestClientException("not found", 404, 40402));
    ParsedSchema parsed = mock(ParsedSchema.class);
    when(srClient.parseSchema(any())).thenReturn(Optional.of(parsed));

    writer.exportSchema(exporter, srClient, info, status, TENANT, "sub", key, value);

    verify(srClient).register("sub", parsed, 1, 10);
    verify(srClient).deleteSchemaVersion("sub", "1");
  }

  @Test
  public void exportSchema_hardDeleteNon404_rethrows() throws Exception {
    // With no schema value the version is hard-deleted; a non-404 error from that delete
    // propagates.
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    SchemaKey key = mock(SchemaKey.class);
    when(key.getVersion()).thenReturn(1);
    when(srClient.deleteSchemaVersion("sub", "1", true))
        .thenThrow(new RestClientException("server error", 500, 50001));
    assertThrows(RestClientException.class, () ->
        writer.exportSchema(exporter, srClient, info, status, TENANT, "sub", key, null));
  }

  @Test
  public void exportSchema_startingDeletedQuiescedMidRetry_propagatesWithoutErrorCounter() {
    // When the retry executor reports quiescing, the QuiescedException propagates out of
    // exportSchema and no getByVersion error counter is emitted.
    MetricsManager metricsManager = mock(MetricsManager.class);
    when(metricsManager.getTenantMetrics(anyString())).thenReturn(tenantMetrics);
    RetryExecutor quiescedExecutor =
        new QuiesceAwareRetryExecutor(0, 0, 0, () -> true);
    SchemaExporterDestinationWriter quiescedWriter = new SchemaExporterDestinationWriter(
        mock(SchemaRegistry.class), quiescedExecutor, metricsManager);

    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    when(status.getState()).thenReturn(SchemaExporterStatus.State.STARTING);
    SchemaKey key = mock(SchemaKey.class);
    when(key.getVersion()).thenReturn(1);
    SchemaValue value = mock(SchemaValue.class);
    when(value.isDeleted()).thenReturn(true);

    assertThrows(QuiescedException.class, () -> {
      quiescedWriter.exportSchema(exporter, srClient, info, status, TENANT, "sub", key, value);
    });
    // No error counter for the getByVersion path.
    MetricName getByVersionError = MetricTags.buildErrorMetricName(
        TENANT, EXPORTER, "getByVersion", QuiescedException.class.getSimpleName());
    verify(tenantMetrics, never()).getCounter(getByVersionError);
  }

  @Test
  public void deleteKek_softDeletesOnDestination() throws Exception {
    // Soft-delete forwards to client.deleteKek(name, false).
    KeyEncryptionKeyId kekId = mock(KeyEncryptionKeyId.class);
    when(kekId.getName()).thenReturn(KEK);

    writer.deleteKek(exporter, client, info, TENANT, kekId);

    verify(client).deleteKek(KEK, false);
  }

  @Test
  public void deleteKek_non404_rethrows() throws Exception {
    KeyEncryptionKeyId kekId = mock(KeyEncryptionKeyId.class);
    when(kekId.getName()).thenReturn(KEK);
    // Non-404 errors propagate.
    doThrow(new RestClientException("server error", 500, 50001))
        .when(client).deleteKek(KEK, false);

    assertThrows(RestClientException.class, () ->
        writer.deleteKek(exporter, client, info, TENANT, kekId));
  }

  @Test
  public void deleteKek_notFoundTolerated() throws Exception {
    // 404 is treated as success: the KEK is already absent on the destination.
    KeyEncryptionKeyId kekId = mock(KeyEncryptionKeyId.class);
    when(kekId.getName()).thenReturn(KEK);
    doThrow(new RestClientException("not found", 404, 40401))
        .when(client).deleteKek(KEK, false);

    // Should not throw.
    writer.deleteKek(exporter, client, info, TENANT, kekId);
  }

  private DataEncryptionKeyId dekId() {
    DataEncryptionKeyId dekId = mock(DataEncryptionKeyId.class);
    when(dekId.getKekName()).thenReturn(KEK);
    when(dekId.getSubject()).thenReturn("sub");
    when(dekId.getVersion()).thenReturn(1);
    when(dekId.getAlgorithm()).thenReturn(DekFormat.AES128_GCM);
    return dekId;
  }

  @Test
  public void deleteDek_softDeletesOnDestination() throws Exception {
    // Soft-delete forwards with permanent=false, as deleteKek does.
    when(info.getContextType()).thenReturn(ExporterInfo.ContextType.NONE);
    writer.deleteDek(exporter, client, info, TENANT, dekId());
    verify(client).deleteDekVersion(KEK, "sub", 1, DekFormat.AES128_GCM, false);
  }

  @Test
  public void deleteDek_appliesKekRenameToDestinationIdentity() throws Exception {
    // The KEK rename applies to the destination DEK being deleted, as it does on registration.
    when(info.getContextType()).thenReturn(ExporterInfo.ContextType.NONE);
    when(info.getKekRenameFormat()).thenReturn("dst_${kek}");
    writer.deleteDek(exporter, client, info, TENANT, dekId());
    verify(client).deleteDekVersion("dst_kek1", "sub", 1, DekFormat.AES128_GCM, false);
  }

  @Test
  public void deleteDek_appliesSubjectRenameToDestinationIdentity() throws Exception {
    when(info.getContextType()).thenReturn(ExporterInfo.ContextType.NONE);
    when(info.getSubjectRenameFormat()).thenReturn("dst_${subject}");
    writer.deleteDek(exporter, client, info, TENANT, dekId());
    verify(client).deleteDekVersion(KEK, "dst_sub", 1, DekFormat.AES128_GCM, false);
  }

  @Test
  public void deleteDek_subjectTranslationNull_skips() throws Exception {
    // Mirrors exportDek: a subject that can't be mapped through the rename rules is skipped.
    when(info.getSubjectRenameFormat()).thenReturn("\u0001${subject}");
    writer.deleteDek(exporter, client, info, TENANT, dekId());
    verify(client, never()).deleteDekVersion(anyString(), anyString(), anyInt(), any(), anyBoolean());
  }

  @Test
  public void deleteDek_notFoundTolerated() throws Exception {
    // Mirrors deleteKek: 404 means the dest already has it absent — same end state as success.
    when(info.getContextType()).thenReturn(ExporterInfo.ContextType.NONE);
    doThrow(new RestClientException("not found", 404, 40401))
        .when(client).deleteDekVersion(KEK, "sub", 1, DekFormat.AES128_GCM, false);
    writer.deleteDek(exporter, client, info, TENANT, dekId());
  }

  @Test
  public void deleteDek_localNotFoundTolerated() throws Exception {
    // A local RestNotFoundException is tolerated like the REST-level 404.
    when(info.getContextType()).thenReturn(ExporterInfo.ContextType.NONE);
    doThrow(new RestNotFoundException("not found", 40401))
        .when(client).deleteDekVersion(KEK, "sub", 1, DekFormat.AES128_GCM, false);
    writer.deleteDek(exporter, client, info, TENANT, dekId());
  }

  @Test
  public void deleteDek_non404_rethrows() throws Exception {
    // Non-404 errors propagate.
    when(info.getContextType()).thenReturn(ExporterInfo.ContextType.NONE);
    doThrow(new RestClientException("server error", 500, 50001))
        .when(client).deleteDekVersion(KEK, "sub", 1, DekFormat.AES128_GCM, false);
    assertThrows(RestClientException.class, () ->
        writer.deleteDek(exporter, client, info, TENANT, dekId()));
  }

  @Test
  public void deleteSchemaVersion_softDeletesOnDestination() throws Exception {
    // Soft-delete forwards to client.deleteSchemaVersion(subject, version).
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);

    writer.deleteSchemaVersion(exporter, srClient, TENANT, "sub", 1);

    verify(srClient).deleteSchemaVersion("sub", "1");
  }

  @Test
  public void deleteSchemaVersion_notFoundTolerated() throws Exception {
    // 404 is treated as success: the version is already absent on the destination.
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    doThrow(new RestClientException("not found", 404, 40401))
        .when(srClient).deleteSchemaVersion("sub", "1");

    // Should not throw.
    writer.deleteSchemaVersion(exporter, srClient, TENANT, "sub", 1);
  }

  @Test
  public void deleteSchemaVersion_localNotFoundTolerated() throws Exception {
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    doThrow(new RestNotFoundException("not found", 40401))
        .when(srClient).deleteSchemaVersion("sub", "1");
    writer.deleteSchemaVersion(exporter, srClient, TENANT, "sub", 1);
  }

  @Test
  public void deleteSchemaVersion_non404_rethrows() throws Exception {
    // Non-404 errors propagate.
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    doThrow(new RestClientException("server error", 500, 50001))
        .when(srClient).deleteSchemaVersion("sub", "1");
    assertThrows(RestClientException.class, () ->
        writer.deleteSchemaVersion(exporter, srClient, TENANT, "sub", 1));
  }

  @Test
  public void updateConfig_pushesAndEmitsUpdateMetric() throws Exception {
    // Pushes the config to the destination and increments the
    // (tenant, exporter, config, update) counter.
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    Config cfg = mock(Config.class);

    writer.updateConfig(exporter, srClient, TENANT, "sub", cfg);

    verify(srClient).updateConfig("sub", cfg);
    verify(tenantMetrics)
        .getCounter(MetricTags.buildOperationMetricName(TENANT, EXPORTER, "config", "update"));
    verify(counter).increment(1L);
  }

  @Test
  public void deleteConfig_deletesOnDestination() throws Exception {
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);

    writer.deleteConfig(exporter, srClient, TENANT, "sub");

    verify(srClient).deleteConfig("sub");
  }

  @Test
  public void deleteConfig_notFoundTolerated() throws Exception {
    // 404 means there is no config for this subject on the destination — same end state,
    // so it's success.
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    doThrow(new RestClientException("not found", 404, 40401))
        .when(srClient).deleteConfig("sub");

    writer.deleteConfig(exporter, srClient, TENANT, "sub");
  }

  @Test
  public void deleteConfig_non404_rethrows() throws Exception {
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    doThrow(new RestClientException("server error", 500, 50001))
        .when(srClient).deleteConfig("sub");
    assertThrows(RestClientException.class, () ->
        writer.deleteConfig(exporter, srClient, TENANT, "sub"));
  }

  @Test
  public void deleteSubject_deletesOnDestination() throws Exception {
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);

    writer.deleteSubject(exporter, srClient, TENANT, "sub");

    verify(srClient).deleteSubject("sub");
  }

  @Test
  public void deleteSubject_notFoundTolerated() throws Exception {
    // 404 means the subject is already absent on the destination — same end state,
    // so it's success.
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    doThrow(new RestClientException("not found", 404, 40401))
        .when(srClient).deleteSubject("sub");

    writer.deleteSubject(exporter, srClient, TENANT, "sub");
  }

  @Test
  public void deleteSubject_non404_rethrows() throws Exception {
    SchemaRegistryClient srClient = mock(SchemaRegistryClient.class);
    doThrow(new RestClientException("server error", 500, 50001))
        .when(srClient).deleteSubject("sub");
    assertThrows(RestClientException.class, () ->
        writer.deleteSubject(exporter, srClient, TENANT, "sub"));
  }
}
