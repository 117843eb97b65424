// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.storage;

import java.util.SortedMap;

/** A key encryption key: the name of a key held in a KMS, which the registry never calls. */
public class KeyEncryptionKey extends EncryptionKey {

  private final String name;
  private final String kmsType;
  private final String kmsKeyId;
  private final SortedMap<String, String> kmsProps;
  private final String doc;
  private final boolean shared;

  public KeyEncryptionKey(String name, String kmsType, String kmsKeyId,
      SortedMap<String, String> kmsProps, String doc, boolean shared, boolean deleted) {
    super(deleted);
    this.name = name;
    this.kmsType = kmsType;
    this.kmsKeyId = kmsKeyId;
    this.kmsProps = kmsProps;
    this.doc = doc;
    this.shared = shared;
  }

  public String getName() {
    return name;
  }

  public String getKmsType() {
    return kmsType;
  }

  public String getKmsKeyId() {
    return kmsKeyId;
  }

  public SortedMap<String, String> getKmsProps() {
    return kmsProps;
  }

  public String getDoc() {
    return doc;
  }

  public boolean isShared() {
    return shared;
  }

  public KeyEncryptionKeyId toKey(String tenant) {
    return new KeyEncryptionKeyId(tenant, name);
  }

  @Override
  KeyEncryptionKey withDeleted(boolean deleted) {
    return new KeyEncryptionKey(name, kmsType, kmsKeyId, kmsProps, doc, shared, deleted);
  }
}
