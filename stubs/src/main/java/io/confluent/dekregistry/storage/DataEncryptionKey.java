// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.storage;

import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;

/** A data encryption key, kept only as the encrypted key material it was created with. */
public class DataEncryptionKey extends EncryptionKey {

  private final String kekName;
  private final String subject;
  private final DekFormat algorithm;
  private final int version;
  private final String encryptedKeyMaterial;

  public DataEncryptionKey(String kekName, String subject, DekFormat algorithm, int version,
      String encryptedKeyMaterial, boolean deleted) {
    super(deleted);
    this.kekName = kekName;
    this.subject = subject;
    this.algorithm = algorithm;
    this.version = version;
    this.encryptedKeyMaterial = encryptedKeyMaterial;
  }

  public String getKekName() {
    return kekName;
  }

  public String getSubject() {
    return subject;
  }

  public DekFormat getAlgorithm() {
    return algorithm;
  }

  public int getVersion() {
    return version;
  }

  public String getEncryptedKeyMaterial() {
    return encryptedKeyMaterial;
  }

  /** Always null: with no KMS to decrypt with, the plain key is never held. */
  public String getKeyMaterial() {
    return null;
  }

  public DataEncryptionKeyId toKey(String tenant) {
    return new DataEncryptionKeyId(tenant, kekName, subject, algorithm, version);
  }

  @Override
  DataEncryptionKey withDeleted(boolean deleted) {
    return new DataEncryptionKey(kekName, subject, algorithm, version, encryptedKeyMaterial,
        deleted);
  }
}
