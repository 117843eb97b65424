// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;

/** A data encryption key as the REST API answers it. */
public class Dek {

  private final String kekName;
  private final String subject;
  private final Integer version;
  private final DekFormat algorithm;
  private final String encryptedKeyMaterial;
  private final Long timestamp;
  private final Boolean deleted;

  /**
   * Unlike the library's Dek, this stub has no keyMaterial field, so any plain key material in an
   * answer, such as the decrypted key of a shared KEK, is dropped when the answer is read.
   */
  @JsonCreator
  public Dek(@JsonProperty("kekName") String kekName, @JsonProperty("subject") String subject,
      @JsonProperty("version") Integer version, @JsonProperty("algorithm") DekFormat algorithm,
      @JsonProperty("encryptedKeyMaterial") String encryptedKeyMaterial,
      @JsonProperty("ts") Long timestamp, @JsonProperty("deleted") Boolean deleted) {
    this.kekName = kekName;
    this.subject = subject;
    this.version = version;
    this.algorithm = algorithm;
    this.encryptedKeyMaterial = encryptedKeyMaterial;
    this.timestamp = timestamp;
    this.deleted = deleted;
  }

  public String getKekName() {
    return kekName;
  }

  public String getSubject() {
    return subject;
  }

  public Integer getVersion() {
    return version;
  }

  public DekFormat getAlgorithm() {
    return algorithm;
  }

  public String getEncryptedKeyMaterial() {
    return encryptedKeyMaterial;
  }

  @JsonProperty("ts")
  public Long getTimestamp() {
    return timestamp;
  }

  public Boolean getDeleted() {
    return deleted;
  }
}
