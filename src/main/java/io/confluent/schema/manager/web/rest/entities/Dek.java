/*
 * Carries one DEK version change as an event, with its KEK name, subject, version, algorithm and
 * both encrypted and plain key material. version and deleted are primitives, so they are always
 * written, even as 0 or false, because only nulls are left out.
 */
package io.confluent.schema.manager.web.rest.entities;

import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;

/** A version of a data encryption key was created, soft-deleted or deleted for good. */
public class Dek extends SchemaRegistryEvent {

  private String kekName;
  private String subject;
  private int version;
  private DekFormat algorithm;
  private String encryptedKeyMaterial;
  private String keyMaterial;
  private boolean deleted;

  /**
   * Used by Jackson, which sets the fields directly.
   */
  private Dek() {
  }

  public Dek(String kekName, String subject, int version, DekFormat algorithm,
             String encryptedKeyMaterial, String keyMaterial, boolean deleted) {
    this.kekName = kekName;
    this.subject = subject;
    this.version = version;
    this.algorithm = algorithm;
    this.encryptedKeyMaterial = encryptedKeyMaterial;
    this.keyMaterial = keyMaterial;
    this.deleted = deleted;
  }

  public String getKekName() {
    return kekName;
  }

  public String getSubject() {
    return subject;
  }

  public int getVersion() {
    return version;
  }

  public DekFormat getAlgorithm() {
    return algorithm;
  }

  public String getEncryptedKeyMaterial() {
    return encryptedKeyMaterial;
  }

  public String getKeyMaterial() {
    return keyMaterial;
  }

  public boolean isDeleted() {
    return deleted;
  }

  @Override
  protected Object[] fields() {
    // Lists all seven fields, so equality also compares the key material.
    return new Object[] {kekName, subject, version, algorithm, encryptedKeyMaterial, keyMaterial,
        deleted};
  }
}
