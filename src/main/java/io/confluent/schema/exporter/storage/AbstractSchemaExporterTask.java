/*
 * Base of the exporter's background tasks: walks the registry's lookup cache and the DEK registry
 * for what one exporter must copy and sends each item through a SchemaExporterDestinationWriter.
 * exportValues walks schema versions by key range and offset window, exportConfigs walks configs,
 * and exportKeys walks KEKs and DEKs. Each walk filters by tenant prefix, by the subject pattern
 * and by isOwnCopy, then translates the subject before writing. Subclasses hook beforeExport,
 * which runs before every write, and read maxOffset and the status DEK offsets that the walks
 * advance.
 */
package io.confluent.schema.exporter.storage;

import io.confluent.dekregistry.client.DekRegistryClient;
import io.confluent.dekregistry.client.rest.entities.Kek;
import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.dekregistry.storage.DataEncryptionKey;
import io.confluent.dekregistry.storage.DataEncryptionKeyId;
import io.confluent.dekregistry.storage.EncryptionKey;
import io.confluent.dekregistry.storage.EncryptionKeyId;
import io.confluent.dekregistry.storage.KeyEncryptionKey;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.RetryExecutor;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;
import io.confluent.kafka.schemaregistry.storage.CloseableIterator;
import io.confluent.kafka.schemaregistry.storage.ConfigKey;
import io.confluent.kafka.schemaregistry.storage.ConfigValue;
import io.confluent.kafka.schemaregistry.storage.ModeKey;
import io.confluent.kafka.schemaregistry.storage.SchemaKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryValue;
import io.confluent.kafka.schemaregistry.storage.SchemaValue;
import io.confluent.kafka.schemaregistry.storage.SubjectKey;
import io.confluent.kafka.schemaregistry.storage.SubjectValue;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.rest.exceptions.RestNotFoundException;
import io.confluent.schema.exporter.storage.utils.SchemaExporterPatterns;
import io.confluent.schema.exporter.util.StripedExecutorService;
import io.kcache.KeyValueIterator;

import jakarta.ws.rs.core.Response;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A unit of work for one exporter. Tasks of the same exporter run in order, as they share the
 * exporter as their stripe.
 */
public abstract class AbstractSchemaExporterTask
    implements Runnable, StripedExecutorService.Striped {

  /**
   * Upper bound for the per-subject cache size returned by computeMaxSchemasPerSubject, whatever
   * the configured or exporter capacity.
   */
  private static final int MAX_SCHEMAS_PER_SUBJECT = 1000;

  protected final AbstractSchemaExporterService service;
  protected final SchemaExporter exporter;
  protected final SchemaRegistry schemaRegistry;
  protected final SchemaExporterDestinationWriter writer;
  // The highest store offset among the values the walks of this task went through.
  protected long maxOffset = -1L;

  public AbstractSchemaExporterTask(AbstractSchemaExporterService service,
      SchemaExporter exporter) {
    this.service = service;
    this.exporter = exporter;
    this.schemaRegistry = service.getSchemaRegistry();
    // The writer is built once per task with the service's retry executor and metrics manager, so
    // every write of the task shares them.
    this.writer = new SchemaExporterDestinationWriter(schemaRegistry, retryExecutor(),
        service.metricsManager);
  }

  /** The retry executor of the calls to the destination. */
  protected RetryExecutor retryExecutor() {
    return service.retryExecutor();
  }

  public SchemaExporter exporter() {
    return exporter;
  }

  @Override
  public Object getStripe() {
    // Using the exporter itself as the stripe keys ordering on SchemaExporter equality, so tasks
    // for equal exporters share a stripe.
    return exporter;
  }

  /** Called before each export to the destination; a task may stop its walk here by throwing. */
  protected void beforeExport() {
  }

  /**
   * Exports the schema versions of the subjects that match the pattern (a subject, a prefix
   * ending in "*", or ":*:" for every context) whose store offsets lie after {@code fromOffset}
   * and up to {@code toOffset}, from {@code firstVersion} on, at most {@code limit} of them when
   * the limit is positive. Returns the last value walked, or null.
   */
  public SubjectValue exportValues(SchemaExporter exporter, SchemaRegistryClient client,
      SchemaExporterInfo info, SchemaExporterStatus status, String subjectPattern,
      long fromOffset, long toOffset, boolean skipIds, int firstVersion, int limit)
      throws Exception {
    String tenant = exporter.getTenant();
    String prefix = tenantPrefix(tenant);
    boolean wildcard = subjectPattern.endsWith("*") || subjectPattern.equals(":*:");
    String start = prefix + (subjectPattern.equals(":*:") ? ""
        : wildcard ? subjectPattern.substring(0, subjectPattern.length() - 1) : subjectPattern);
    SchemaKey to = wildcard ? new SchemaKey(start + Character.MAX_VALUE, 0)
        : new SchemaKey(start, Integer.MAX_VALUE);
    boolean isLocal = AbstractSchemaExporterService.isLocal(client);
    SubjectValue last = null;
    int count = 0;
    try (CloseableIterator<SchemaRegistryValue> values = schemaRegistry.getLookupCache()
        .getAll(new SchemaKey(start, firstVersion), to)) {
      // The limit counts only values actually exported, not those skipped or left untranslated;
      // zero or a negative limit means no cap.
      while (values.hasNext() && (limit <= 0 || count < limit)) {
        SchemaValue value = (SchemaValue) values.next();
        Long offset = value.getOffset();
        // The tenant prefix is stripped before matching and translating, since patterns are
        // written without it.
        String subject = value.getSubject().substring(prefix.length());
        // A value with no offset is never dropped by the offset window; the pattern check is still
        // needed because "*" covers the whole tenant range yet excludes subjects starting with
        // ":.", and isOwnCopy keeps a local exporter from re-exporting what it wrote.
        if (offset != null && (offset <= fromOffset || offset > toOffset)
            || !matches(subjectPattern, subject) || isOwnCopy(isLocal, info, subject)) {
          continue;
        }
        // Runs before translation and the write, so a subclass that throws here stops the walk
        // with nothing sent for this value.
        beforeExport();
        String exportSubject = SchemaExporterPatterns.translateSubject(
            schemaRegistry, isLocal, info, tenant, subject);
        // A null translation means the subject is not sent, but the value still counts as walked
        // for last and maxOffset below.
        if (exportSubject != null) {
          export(exporter, client, info, status, exportSubject,
              new SchemaKey(value.getSubject(), value.getVersion()), value, skipIds);
          count++;
        }
        last = value;
        // maxOffset only moves upward; a value without an offset contributes -1, which changes
        // nothing once any offset is seen.
        maxOffset = Math.max(maxOffset, offset != null ? offset : -1L);
      }
    }
    return last;
  }

  /**
   * Exports the configs of the exported subjects and contexts written after {@code fromOffset};
   * returns the highest offset exported, or -1.
   */
  protected long exportConfigs(SchemaRegistryClient client, SchemaExporterInfo info,
      List<String> subjects, long fromOffset) throws Exception {
    long offset = -1L;
    try (CloseableIterator<SchemaRegistryValue> configs = schemaRegistry.getLookupCache()
        .getAll(new ConfigKey(""), new ModeKey(null))) {
      while (configs.hasNext()) {
        ConfigValue config = (ConfigValue) configs.next();
        // Configs at or before fromOffset skip exportTarget entirely; the returned offset covers
        // only configs actually written, so it stays -1 when none are.
        String target = config.getOffset() > fromOffset
            ? exportTarget(client, info, subjects, config.getSubject()) : null;
        if (target != null) {
          beforeExport();
          writer.updateConfig(exporter, client, exporter.getTenant(), target,
              config.toConfigEntity());
          offset = Math.max(offset, config.getOffset());
        }
      }
    }
    return offset;
  }

  /**
   * The destination subject of a subject of the store (or of a context), or null when it is
   * another tenant's or the exporter does not export it.
   */
  protected String exportTarget(SchemaRegistryClient client, SchemaExporterInfo info,
      List<String> subjects, String storeSubject) {
    String prefix = tenantPrefix(exporter.getTenant());
    // A config with no subject, or a subject under another tenant's prefix, is never exported.
    if (storeSubject == null || !storeSubject.startsWith(prefix)) {
      return null;
    }
    String subject = storeSubject.substring(prefix.length());
    boolean isLocal = AbstractSchemaExporterService.isLocal(client);
    // A subject must match at least one of the exporter's patterns and lie outside the exporter's
    // own local context before it is translated; translateSubject can still return null.
    return subjects.stream().anyMatch(pattern -> matches(pattern, subject))
        && !isOwnCopy(isLocal, info, subject) ? SchemaExporterPatterns.translateSubject(
            schemaRegistry, isLocal, info, exporter.getTenant(), subject) : null;
  }

  /**
   * Whether a subject (without its tenant) lies in a context that this exporter writes to in its
   * own registry: an exporter of every context leaves its copies alone.
   */
  boolean isOwnCopy(boolean isLocal, SchemaExporterInfo info, String subject) {
    String tenant = exporter.getTenant();
    // For a remote client the base is "." and the method always answers false; locally the
    // exporter's rename rules are applied to the placeholder subject "_" to learn which context
    // its copies land in.
    String base = isLocal ? QualifiedSubject.contextFor(tenant,
        SchemaExporterPatterns.translateSubject(schemaRegistry, true, info, tenant, "_")) : ".";
    String context = QualifiedSubject.contextFor(tenant, subject);
    // A match covers the base context and any context nested under it: with base ".dest", contexts
    // ".dest" and ".dest.a" match but ".destx" does not.
    return !base.equals(".") && (context.equals(base) || context.startsWith(base + "."));
  }


  /**
   * Exports the KEKs and the DEKs of the subjects that match the pattern, whose offsets lie after
   * {@code fromOffset} and up to {@code toOffset}, with their soft deletes; each KEK goes (live)
   * before its first DEK and is soft-deleted after them. A KEK of those subjects changed on its
   * own is exported too. A running exporter soft-deletes a DEK without creating it first, as it
   * does schema versions. The DEK offsets of the status move to the last key exported.
   */
  public void exportKeys(SchemaExporter exporter, DekRegistryClient client,
      SchemaExporterInfo info, SchemaExporterStatus status, String subjectPattern,
      long fromOffset, long toOffset) throws Exception {
    // The DEK registry is taken from the schema registry's properties under "dekRegistry" and cast
    // without a check, so it must be set before keys are exported.
    AbstractDekRegistry dekRegistry =
        (AbstractDekRegistry) schemaRegistry.properties().get("dekRegistry");
    String tenant = exporter.getTenant();
    boolean running = status.getState() == SchemaExporterStatus.State.RUNNING;
    for (String kekName : dekRegistry.getKekNames(null, true)) {
      KeyEncryptionKey kek = null;
      boolean used = false;
      try (KeyValueIterator<EncryptionKeyId, EncryptionKey> deks = dekRegistry.rangeKeys(
          new DataEncryptionKeyId(tenant, kekName, "", DekFormat.AES128_GCM, 0), true,
          new DataEncryptionKeyId(tenant, kekName, String.valueOf(Character.MAX_VALUE),
              DekFormat.AES128_GCM, 0), false)) {
        while (deks.hasNext()) {
          DataEncryptionKey dek = (DataEncryptionKey) deks.next().value;
          if (!matches(subjectPattern, dek.getSubject())) {
            continue;
          }
          // used is set before the offset check, so a KEK whose matching DEKs all lie outside the
          // window can still be exported below when the KEK itself changed.
          used = true;
          if (dek.getOffset() <= fromOffset || dek.getOffset() > toOffset) {
            continue;
          }
          beforeExport();
          // Only a running exporter skips creating a deleted DEK; otherwise the KEK is fetched and
          // sent once, lazily, before the first DEK it wraps, and kek stays set for the rest of
          // this KEK name.
          if (!running || !dek.isDeleted()) {
            if (kek == null) {
              kek = exportKek(client, info, status, dekRegistry.getKek(kekName, true),
                  fromOffset, toOffset);
            }
            writer.exportDek(exporter, client, info, status, tenant, dek);
          }
          // The soft delete follows the create, so a non-running exporter sends a deleted DEK live
          // first and then deletes it.
          if (dek.isDeleted()) {
            writer.deleteDek(exporter, client, info, tenant, dek.toKey(tenant));
          }
          // The status DEK offset advances after each DEK inside the window, deleted or not.
          moveDeksOffset(status, dek);
        }
      }
      // Reached when some DEK matched the pattern but none in the window caused the KEK to be
      // sent; the KEK is re-read and sent only if its own offset lies in the window.
      if (used && kek == null) {
        beforeExport();
        KeyEncryptionKey changed = dekRegistry.getKek(kekName, true);
        if (changed.getOffset() > fromOffset && changed.getOffset() <= toOffset) {
          kek = exportKek(client, info, status, changed, fromOffset, toOffset);
        }
      }
      if (kek != null) {
        // The KEK was always sent live, so a deleted KEK gets its soft delete here, after all its
        // DEKs.
        if (kek.isDeleted()) {
          writer.deleteKek(exporter, client, info, tenant, kek.toKey(tenant));
        }
        moveDeksOffset(status, kek);
      }
    }
  }

  /**
   * Sends a KEK, live. A running exporter registers it only when the destination lacks it: one
   * that the destination has is brought in line when it changed in the walked range, since
   * registering it again would conflict, and the running retries repeat a conflict.
   */
  private KeyEncryptionKey exportKek(DekRegistryClient client, SchemaExporterInfo info,
      SchemaExporterStatus status, KeyEncryptionKey kek, long fromOffset, long toOffset)
      throws Exception {
    // Only a running exporter looks at the destination first; any other state always registers the
    // KEK.
    if (status.getState() == SchemaExporterStatus.State.RUNNING) {
      // The lookup uses the destination name, built from the exporter's KEK rename format with
      // "${kek}" replaced by the source name.
      String name = SchemaExporterPatterns.rename(info.getKekRenameFormat(), "${kek}",
          kek.getName());
      Kek old = destinationKek(client, name);
      if (old != null) {
        // An existing destination KEK is updated, always live, only when the source KEK changed
        // within the window; either way the source KEK is returned so the caller sees its deleted
        // flag.
        if (kek.getOffset() > fromOffset && kek.getOffset() <= toOffset) {
          writer.updateKekIfChanged(exporter, client, exporter.getTenant(),
              new KeyEncryptionKey(name, kek.getKmsType(), kek.getKmsKeyId(), kek.getKmsProps(),
                  kek.getDoc(), kek.isShared(), false), old);
        }
        return kek;
      }
    }
    // The copy keeps the source name and fields but passes false as the last constructor argument,
    // so it is sent live.
    writer.exportKek(exporter, client, info, status, exporter.getTenant(),
        new KeyEncryptionKey(kek.getName(), kek.getKmsType(), kek.getKmsKeyId(),
            kek.getKmsProps(), kek.getDoc(), kek.isShared(), false));
    return kek;
  }

  /** The destination's KEK of this name, soft-deleted too, or null when it has none. */
  private Kek destinationKek(DekRegistryClient client, String name) throws Exception {
    try {
      // The lookup goes through the retry executor and also asks for soft-deleted KEKs.
      return retryExecutor().retry(() -> client.getKek(name, true));
    } catch (RestNotFoundException e) {
      return null;
    } catch (RestClientException e) {
      // Both a RestNotFoundException and a RestClientException with status 404 mean the KEK is
      // absent; any other REST error is rethrown.
      if (e.getStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
        throw e;
      }
      return null;
    }
  }

  static void moveDeksOffset(SchemaExporterStatus status, EncryptionKey key) {
    // The offset only moves forward and the timestamp moves with it; a key without a timestamp
    // records 0.
    if (key.getOffset() > status.getDeksOffset()) {
      status.setDeksOffset(key.getOffset());
      status.setDeksTimestamp(key.getTimestamp() != null ? key.getTimestamp() : 0L);
    }
  }

  /** The prefix of the tenant's subjects in the store. */
  static String tenantPrefix(String tenant) {
    // Example: tenant "t1" gives "t1_", while the default tenant gives "", so its subjects are
    // stored unprefixed.
    return QualifiedSubject.isDefaultTenant(tenant) ? "" : tenant + "_";
  }

  /** Whether a subject (without its tenant) is one the exporter's subject pattern names. */
  static boolean matches(String pattern, String subject) {
    // Examples: ":*:" matches everything; "*" matches "orders" but not ":.ctx:orders"; "ord*"
    // matches "orders"; "orders" matches only "orders".
    if (pattern.equals(":*:")) {
      return true;
    } else if (pattern.equals("*")) {
      return !subject.startsWith(":.");
    }
    return pattern.endsWith("*")
        ? subject.startsWith(pattern.substring(0, pattern.length() - 1))
        : subject.equals(pattern);
  }

  /** Exports one schema version under its destination subject. */
  protected void export(SchemaExporter exporter, SchemaRegistryClient client,
      SchemaExporterInfo exporterInfo, SchemaExporterStatus exporterStatus,
      String exportSubjectName, SubjectKey key, SubjectValue subjectValue, boolean skipIds)
      throws Exception {
    writer.exportSchema(exporter, client, exporterInfo, exporterStatus, exporter.getTenant(),
        exportSubjectName, (SchemaKey) key, (SchemaValue) subjectValue);
    // The count grows by one for each version passed to the writer.
    exporterStatus.setObjectsExported(exporterStatus.getObjectsExported() + 1);
  }

  /**
   * The cache capacity per subject of a destination client: the configured value, capped by the
   * exporter cache capacity and by 1000; an invalid value gives 1000.
   */
  public static int computeMaxSchemasPerSubject(String maxSchemasPerSubject,
      int exporterMaxCacheCapacity) {
    // Example with exporter capacity 500: null gives 500, "2000" gives 500, "200" gives 200, and
    // "abc" gives 1000, because a parse failure returns the bare ceiling without the exporter cap.
    int cap = Math.min(exporterMaxCacheCapacity, MAX_SCHEMAS_PER_SUBJECT);
    if (maxSchemasPerSubject == null) {
      return cap;
    }
    try {
      return Math.min(Integer.parseInt(maxSchemasPerSubject), cap);
    } catch (NumberFormatException e) {
      return MAX_SCHEMAS_PER_SUBJECT;
    }
  }

  public static String getAuthenticationInfo(Map<String, ?> props) {
    return AbstractSchemaExporterService.getAuthenticationInfo(props);
  }

  public static String trace(Throwable t) {
    return AbstractSchemaExporterService.trace(t);
  }

  /** The registry's store values, as a walk over them returns them. */
  public static class DelegatingIterator implements CloseableIterator<SchemaRegistryValue> {

    private final Iterator<SchemaRegistryValue> delegate;

    public DelegatingIterator(Iterator<SchemaRegistryValue> delegate) {
      this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
      return delegate.hasNext();
    }

    @Override
    public SchemaRegistryValue next() {
      return delegate.next();
    }

    /**
     * close() is empty: it adapts a plain Iterator to CloseableIterator and neither closes nor
     * drains the wrapped iterator.
     */
    @Override
    public void close() {
    }
  }
}
