// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.client.rest.entities;

import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;

/** A DEK to create under a KEK; with no version it becomes the next one of its subject. */
public class CreateDekRequest {

  private String subject;
  private Integer version;
  private DekFormat algorithm;
  private String encryptedKeyMaterial;
  private boolean deleted;

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  public DekFormat getAlgorithm() {
    return algorithm;
  }

  public void setAlgorithm(DekFormat algorithm) {
    this.algorithm = algorithm;
  }

  public String getEncryptedKeyMaterial() {
    return encryptedKeyMaterial;
  }

  public void setEncryptedKeyMaterial(String encryptedKeyMaterial) {
    this.encryptedKeyMaterial = encryptedKeyMaterial;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }
}
