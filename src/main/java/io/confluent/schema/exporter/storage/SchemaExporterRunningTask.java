/*
 * Runs on the leader only while the exporter's stored state is RUNNING, and copies only changes
 * newer than the stored offsets. A round exports keys and key deletes against the DEK offset. It
 * then exports versions, configs, modes, hard deletes and subject deletes against the store
 * offset, and keeps the largest offset any step reached. A step that exported nothing returns -1,
 * so it never lowers the result. The status is written back only if the round moved an offset and
 * a fresh read still shows RUNNING.
 */
package io.confluent.schema.exporter.storage;

import io.confluent.dekregistry.client.DekRegistryClient;
import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.dekregistry.storage.DataEncryptionKeyId;
import io.confluent.dekregistry.storage.EncryptionKeyId;
import io.confluent.dekregistry.storage.KeyEncryptionKeyId;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.storage.CloseableIterator;
import io.confluent.kafka.schemaregistry.storage.DeleteSubjectKey;
import io.confluent.kafka.schemaregistry.storage.DeleteSubjectValue;
import io.confluent.kafka.schemaregistry.storage.ModeKey;
import io.confluent.kafka.schemaregistry.storage.ModeValue;
import io.confluent.kafka.schemaregistry.storage.SchemaKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryValue;
import io.confluent.kafka.schemaregistry.storage.SubjectKey;
import io.confluent.kafka.schemaregistry.storage.SubjectValue;
import io.confluent.schema.exporter.storage.utils.SchemaExporterPatterns;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

/**
 * One round of a running exporter: exports what changed in the source after the offsets of its
 * status (KEKs and DEKs with their deletes, schema versions with their deletes, configs and
 * their deletes, modes, subject deletes), then moves the offsets on. A failure pauses the exporter.
 */
public class SchemaExporterRunningTask extends AbstractSchemaExporterTask {

  static final String PHASE = "RUNNING";

  /**
   * Sorted by offset, so tailMap can take exactly the deletes after a stored offset.
   */
  private final NavigableMap<Long, SubjectKey> hardDeletes;
  private final NavigableMap<Long, EncryptionKeyId> keyDeletes;
  /**
   * Contexts this task instance has already put in IMPORT mode, so each is set once per instance
   * rather than once per version.
   */
  private final Set<String> importContexts = new HashSet<>();

  /**
   * The hard deletes are the source's permanently deleted schema versions and configs, by store
   * offset; the key deletes its permanently deleted KEKs and DEKs, by DEK registry offset.
   */
  public SchemaExporterRunningTask(AbstractSchemaExporterService service,
      SchemaExporter exporter, NavigableMap<Long, SubjectKey> hardDeletes,
      NavigableMap<Long, EncryptionKeyId> keyDeletes) {
    super(service, exporter);
    this.hardDeletes = hardDeletes;
    this.keyDeletes = keyDeletes;
  }

  @Override
  public void run() {
    SchemaExporterStatus status = service.getExporterStatusFromStore(exporter);
    SchemaExporterInfo info = service.getExporterInfoFromStore(exporter);
    // If any check fails, the round ends without writing, so a paused, deleted or non-leader
    // exporter stays as stored.
    if (!service.isLeader() || service.isQuiesced() || info == null || status == null
        || status.getState() != SchemaExporterStatus.State.RUNNING) {
      return;
    }
    try {
      SchemaRegistryClient client = service.createExportClient(exporter, info.getConfig());
      List<String> subjects = AbstractSchemaExporterService.getSubjects(info.getSubjects());
      AbstractDekRegistry dekRegistry =
          (AbstractDekRegistry) schemaRegistry.properties().get("dekRegistry");
      // Taken before the key exports, so the end of the round can tell whether they raised the DEK
      // offset held in status.
      long deksOffset = status.getDeksOffset();
      if (dekRegistry != null) {
        DekRegistryClient dekClient =
            service.createDekExportClient(exporter, dekRegistry, info.getConfig());
        for (String subject : subjects) {
          // Long.MAX_VALUE as the upper bound exports every change after the DEK offset, with no
          // cap.
          exportKeys(exporter, dekClient, info, status, subject, deksOffset, Long.MAX_VALUE);
        }
        exportKeyDeletes(dekClient, info, status, subjects, deksOffset);
      }
      for (String subject : subjects) {
        // Every subject pattern starts from the same stored offset; the highest offset exported is
        // collected afterwards through maxOffset.
        exportValues(exporter, client, info, status, subject, status.getOffset(),
            Long.MAX_VALUE, false, 1, 0);
      }
      long offset = Math.max(Math.max(status.getOffset(), maxOffset),
          exportConfigs(client, info, subjects, status.getOffset()));
      offset = Math.max(offset, exportModes(client, info, subjects, status.getOffset()));
      offset = Math.max(offset, exportHardDeletes(client, info, status, subjects));
      offset = Math.max(offset, exportSubjectDeletes(client, info, subjects, status.getOffset()));
      // Read again because the state may have changed during the round; writing back the copy read
      // at the start could undo a pause.
      SchemaExporterStatus current = service.getExporterStatusFromStore(exporter);
      if ((offset > status.getOffset() || status.getDeksOffset() > deksOffset) && current != null
          && current.getState() == SchemaExporterStatus.State.RUNNING) {
        // Only the offsets, timestamp and counter are copied onto the fresh status, so its state
        // and other fields stay as last stored; the DEK offset takes the larger of the two reads,
        // so it never moves back.
        current.setOffset(offset);
        current.setTimestamp(System.currentTimeMillis());
        current.setDeksOffset(Math.max(current.getDeksOffset(), status.getDeksOffset()));
        current.setObjectsExported(status.getObjectsExported());
        service.putExporterStatus(exporter, current);
      }
    } catch (Exception e) {
      service.recordTaskFailure(exporter, PHASE, "exportSchemas", e);
    }
  }

  /**
   * Keeps in IMPORT mode the destination subjects and contexts whose mode changed in the source
   * after {@code fromOffset}: the copy takes versions with their ids only in that mode, so the
   * source's mode is not copied as it is.
   */
  private long exportModes(SchemaRegistryClient client, SchemaExporterInfo info,
      List<String> subjects, long fromOffset) throws Exception {
    long offset = -1L;
    try (CloseableIterator<SchemaRegistryValue> modes = schemaRegistry.getLookupCache()
        .getAll(new ModeKey(""), new SchemaKey("", 0))) {
      while (modes.hasNext()) {
        ModeValue mode = (ModeValue) modes.next();
        // An entry is acted on only when it is newer than fromOffset and exportTarget gives it a
        // target.
        String target = mode.getOffset() > fromOffset
            ? exportTarget(client, info, subjects, mode.getSubject()) : null;
        if (target != null) {
          service.setMode(exporter, client, target, false);
          // Tracks the highest mode offset acted on, or -1 if there was none.
          offset = Math.max(offset, mode.getOffset());
        }
      }
    }
    return offset;
  }

  /**
   * An exporter of every context meets contexts made after it started: their destination context
   * is put in IMPORT mode before the first version exported into it.
   */
  @Override
  protected void export(SchemaExporter exporter, SchemaRegistryClient client,
      SchemaExporterInfo info, SchemaExporterStatus status, String exportSubjectName,
      SubjectKey key, SubjectValue value, boolean skipIds) throws Exception {
    // ":*:" among the exported subjects marks an exporter of every context; other exporters skip
    // this step.
    if (AbstractSchemaExporterService.getSubjects(info.getSubjects()).contains(":*:")) {
      String context = SchemaExporterPatterns.translateContext(schemaRegistry,
          AbstractSchemaExporterService.isLocal(client), info, exporter.getTenant(),
          key.getSubject().substring(tenantPrefix(exporter.getTenant()).length()));
      // Set.add returns false for a context seen before, so setMode runs once per context in this
      // instance; a null context skips it.
      if (context != null && importContexts.add(context)) {
        service.setMode(exporter, client, context, false);
      }
    }
    super.export(exporter, client, info, status, exportSubjectName, key, value, skipIds);
  }

  /**
   * Deletes for good on the destination the exported versions deleted for good after
   * {@code fromOffset}, soft-deleting them first, and deletes the configs deleted.
   */
  private long exportHardDeletes(SchemaRegistryClient client, SchemaExporterInfo info,
      SchemaExporterStatus status, List<String> subjects) throws Exception {
    long offset = -1L;
    for (Map.Entry<Long, SubjectKey> delete
        : hardDeletes.tailMap(status.getOffset(), false).entrySet()) {
      String target = exportTarget(client, info, subjects, delete.getValue().getSubject());
      // Deletes of subjects that are not exported are skipped and do not move the offset.
      if (target == null) {
        continue;
      } else if (delete.getValue() instanceof SchemaKey) {
        SchemaKey key = (SchemaKey) delete.getValue();
        writer.deleteSchemaVersion(exporter, client, exporter.getTenant(), target,
            key.getVersion());
        writer.exportSchema(exporter, client, info, status, exporter.getTenant(), target, key,
            null);
      } else {
        writer.deleteConfig(exporter, client, exporter.getTenant(), target);
      }
      // Entries come in ascending order, so the last one handled is the highest.
      offset = delete.getKey();
    }
    return offset;
  }

  /**
   * Deletes for good on the destination the DEKs of the exported subjects deleted for good after
   * {@code fromOffset}, soft-deleting them first, and the KEKs deleted for good, which the
   * destination takes only if their soft delete reached it.
   */
  private void exportKeyDeletes(DekRegistryClient client, SchemaExporterInfo info,
      SchemaExporterStatus status, List<String> subjects, long fromOffset) throws Exception {
    String tenant = exporter.getTenant();
    for (Map.Entry<Long, EncryptionKeyId> delete
        : keyDeletes.tailMap(fromOffset, false).entrySet()) {
      EncryptionKeyId id = delete.getValue();
      // Key deletes of other tenants are skipped and do not move the DEK offset.
      if (!id.getTenant().equals(tenant)) {
        continue;
      } else if (id instanceof DataEncryptionKeyId) {
        DataEncryptionKeyId dekId = (DataEncryptionKeyId) id;
        // A DEK is deleted only when its subject matches one of the exported patterns; a KEK is
        // exported for any delete of this tenant.
        if (subjects.stream().noneMatch(pattern -> matches(pattern, dekId.getSubject()))) {
          continue;
        }
        writer.deleteDek(exporter, client, info, tenant, dekId);
        writer.exportDek(exporter, client, info, status, tenant, dekId, null);
      } else {
        writer.exportKek(exporter, client, info, status, tenant, (KeyEncryptionKeyId) id, null);
      }
      // Advances the DEK offset in the status read at the start of run, which run later copies
      // onto the fresh status.
      status.setDeksOffset(Math.max(status.getDeksOffset(), delete.getKey()));
    }
  }

  /** Deletes on the destination the exported subjects deleted after {@code fromOffset}. */
  private long exportSubjectDeletes(SchemaRegistryClient client, SchemaExporterInfo info,
      List<String> subjects, long fromOffset) throws Exception {
    long offset = -1L;
    try (CloseableIterator<SchemaRegistryValue> deletes = schemaRegistry.getLookupCache()
        .getAll(new DeleteSubjectKey(""),
            new DeleteSubjectKey(String.valueOf(Character.MAX_VALUE)))) {
      while (deletes.hasNext()) {
        DeleteSubjectValue delete = (DeleteSubjectValue) deletes.next();
        String target = delete.getOffset() > fromOffset
            ? exportTarget(client, info, subjects, delete.getSubject()) : null;
        if (target != null) {
          writer.deleteSubject(exporter, client, exporter.getTenant(), target);
          offset = Math.max(offset, delete.getOffset());
        }
      }
    }
    return offset;
  }
}
