// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.storage;

import io.confluent.dekregistry.client.rest.entities.KeyType;
import io.confluent.dekregistry.web.rest.exceptions.RestConflictException;
import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.exceptions.RestException;
import io.confluent.rest.exceptions.RestNotFoundException;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.KeyValueIterator;

import java.util.List;
import java.util.SortedMap;
import java.util.stream.Stream;

/**
 * The KEKs and DEKs of the registry's current tenant, over a sorted store of every tenant's keys.
 * Lookups answer null for a missing (or, unless asked for, soft-deleted) key; writes answer a
 * missing key with 404, an existing one with 409, and a permanent delete of a key that is not
 * soft-deleted with 404 and error code 40471.
 */
public abstract class AbstractDekRegistry {

  private final SchemaRegistry schemaRegistry;

  protected AbstractDekRegistry(SchemaRegistry schemaRegistry) {
    this.schemaRegistry = schemaRegistry;
  }

  public SchemaRegistry getSchemaRegistry() {
    return schemaRegistry;
  }

  public abstract Cache<EncryptionKeyId, EncryptionKey> keys();

  public abstract boolean initialized();

  /** The handlers told of every key write, for the extensions to wire. */
  public abstract List<CacheUpdateHandler<EncryptionKeyId, EncryptionKey>> getUpdateHandlers();

  /** Stores a key, or removes it if the value is null. */
  protected abstract void write(EncryptionKeyId id, EncryptionKey value);

  public EncryptionKey getKey(EncryptionKeyId id) {
    return keys().get(id);
  }

  public KeyValueIterator<EncryptionKeyId, EncryptionKey> rangeKeys(EncryptionKeyId from,
      boolean fromInclusive, EncryptionKeyId to, boolean toInclusive) {
    return keys().range(from, fromInclusive, to, toInclusive);
  }

  @SuppressWarnings("unchecked")
  private <T extends EncryptionKey> Stream<T> all(KeyType type, boolean lookupDeleted) {
    String tenant = schemaRegistry.tenant();
    return keys().entrySet().stream()
        .filter(e -> e.getKey().getTenant().equals(tenant) && e.getKey().getType() == type
            && (lookupDeleted || !e.getValue().isDeleted()))
        .map(e -> (T) e.getValue());
  }

  private Stream<DataEncryptionKey> deks(String kekName, boolean lookupDeleted) {
    return this.<DataEncryptionKey>all(KeyType.DEK, lookupDeleted)
        .filter(d -> d.getKekName().equals(kekName));
  }

  @SuppressWarnings("unchecked")
  private <T extends EncryptionKey> T get(EncryptionKeyId id, boolean lookupDeleted) {
    EncryptionKey key = getKey(id);
    return key == null || key.isDeleted() && !lookupDeleted ? null : (T) key;
  }

  /** The KEK names, only those with a DEK of a subject that starts with the prefix if one given. */
  public List<String> getKekNames(String subjectPrefix, boolean lookupDeleted) {
    return this.<KeyEncryptionKey>all(KeyType.KEK, lookupDeleted).map(KeyEncryptionKey::getName)
        .filter(n -> subjectPrefix == null
            || deks(n, lookupDeleted).anyMatch(d -> d.getSubject().startsWith(subjectPrefix)))
        .toList();
  }

  public KeyEncryptionKey getKek(String name, boolean lookupDeleted) {
    return get(new KeyEncryptionKeyId(schemaRegistry.tenant(), name), lookupDeleted);
  }

  public List<String> getDekSubjects(String kekName, boolean lookupDeleted) {
    return deks(kekName, lookupDeleted).map(DataEncryptionKey::getSubject).distinct().toList();
  }

  public List<Integer> getDekVersions(String kekName, String subject, DekFormat algorithm,
      boolean lookupDeleted) {
    DekFormat alg = algorithm(algorithm);
    return deks(kekName, lookupDeleted)
        .filter(d -> d.getSubject().equals(subject) && d.getAlgorithm() == alg)
        .map(DataEncryptionKey::getVersion).toList();
  }

  /** A version of a DEK, the latest one if the version is negative. */
  public DataEncryptionKey getDek(String kekName, String subject, int version,
      DekFormat algorithm, boolean lookupDeleted) {
    if (version < 0) {
      List<Integer> versions = getDekVersions(kekName, subject, algorithm, lookupDeleted);
      if (versions.isEmpty()) {
        return null;
      }
      version = versions.get(versions.size() - 1);
    }
    return get(new DataEncryptionKeyId(schemaRegistry.tenant(), kekName, subject,
        algorithm(algorithm), version), lookupDeleted);
  }

  private static DekFormat algorithm(DekFormat algorithm) {
    return algorithm != null ? algorithm : DekFormat.AES256_GCM;
  }

  private static boolean blank(String s) {
    return s == null || s.isEmpty();
  }

  private static RestNotFoundException kekNotFound(String name) {
    return new RestNotFoundException("Key encryption key '" + name + "' not found", 40470);
  }

  private KeyEncryptionKey existingKek(String name, boolean lookupDeleted) {
    KeyEncryptionKey kek = getKek(name, lookupDeleted);
    if (kek == null) {
      throw kekNotFound(name);
    }
    return kek;
  }

  public synchronized KeyEncryptionKey createKek(String name, String kmsType, String kmsKeyId,
      SortedMap<String, String> kmsProps, String doc, boolean shared, boolean deleted) {
    if (blank(name) || blank(kmsType) || blank(kmsKeyId)) {
      throw new RestException("A key encryption key needs a name, a KMS type and a KMS key id",
          422, 42270);
    }
    if (getKek(name, true) != null) {
      throw new RestConflictException("Key encryption key '" + name + "' already exists", 40970);
    }
    KeyEncryptionKey kek =
        new KeyEncryptionKey(name, kmsType, kmsKeyId, kmsProps, doc, shared, deleted);
    write(kek.toKey(schemaRegistry.tenant()), kek);
    return kek;
  }

  /** Sets the KMS properties, doc and shared flag of a KEK; a null one is left as it is. */
  public synchronized KeyEncryptionKey updateKek(String name, SortedMap<String, String> kmsProps,
      String doc, Boolean shared) {
    KeyEncryptionKey old = existingKek(name, true);
    KeyEncryptionKey kek = new KeyEncryptionKey(name, old.getKmsType(), old.getKmsKeyId(),
        kmsProps != null ? kmsProps : old.getKmsProps(), doc != null ? doc : old.getDoc(),
        shared != null ? shared : old.isShared(), old.isDeleted());
    write(kek.toKey(schemaRegistry.tenant()), kek);
    return kek;
  }

  public synchronized void deleteKek(String name, boolean permanent) {
    KeyEncryptionKey kek = existingKek(name, permanent);
    delete(kek.toKey(schemaRegistry.tenant()), kek, permanent);
  }

  public synchronized void undeleteKek(String name) {
    KeyEncryptionKey kek = existingKek(name, true);
    if (kek.isDeleted()) {
      write(kek.toKey(schemaRegistry.tenant()), kek.withDeleted(false));
    }
  }

  /**
   * Stores a DEK with the encrypted key material given, under a KEK that exists (and is not
   * soft-deleted, unless the DEK is); with no version, as the next one.
   */
  public synchronized DataEncryptionKey createDek(String kekName, String subject, Integer version,
      DekFormat algorithm, String encryptedKeyMaterial, boolean deleted) {
    existingKek(kekName, deleted);
    if (blank(subject) || blank(encryptedKeyMaterial)) {
      throw new RestException("A data encryption key needs a subject and its encrypted key "
          + "material", 422, 42271);
    }
    if (version == null || version <= 0) {
      List<Integer> versions = getDekVersions(kekName, subject, algorithm, true);
      version = versions.isEmpty() ? 1 : versions.get(versions.size() - 1) + 1;
    }
    DataEncryptionKey dek = new DataEncryptionKey(kekName, subject, algorithm(algorithm),
        version, encryptedKeyMaterial, deleted);
    DataEncryptionKeyId id = dek.toKey(schemaRegistry.tenant());
    if (getKey(id) != null) {
      throw new RestConflictException("Data encryption key " + id + " already exists", 40971);
    }
    write(id, dek);
    return dek;
  }

  public synchronized void deleteDekVersion(String kekName, String subject, int version,
      DekFormat algorithm, boolean permanent) {
    DataEncryptionKeyId id = new DataEncryptionKeyId(schemaRegistry.tenant(), kekName, subject,
        algorithm(algorithm), version);
    EncryptionKey dek = get(id, permanent);
    if (dek == null) {
      throw new RestNotFoundException("Data encryption key " + id + " not found", 40472);
    }
    delete(id, dek, permanent);
  }

  /** Deletes every version of the DEK of a subject. */
  public synchronized void deleteDek(String kekName, String subject, DekFormat algorithm,
      boolean permanent) {
    List<Integer> versions = getDekVersions(kekName, subject, algorithm, permanent);
    if (versions.isEmpty()) {
      throw new RestNotFoundException("Data encryption key of '" + subject + "' not found",
          40472);
    }
    if (permanent && !getDekVersions(kekName, subject, algorithm, false).isEmpty()) {
      throw notSoftDeleted(subject);
    }
    versions.forEach(v -> deleteDekVersion(kekName, subject, v, algorithm, permanent));
  }

  private static RestNotFoundException notSoftDeleted(Object key) {
    return new RestNotFoundException(key + " must be soft-deleted first", 40471);
  }

  private void delete(EncryptionKeyId id, EncryptionKey key, boolean permanent) {
    if (!permanent) {
      write(id, key.withDeleted(true));
    } else if (!key.isDeleted()) {
      throw notSoftDeleted(id);
    } else {
      write(id, null);
    }
  }
}
