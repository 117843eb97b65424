// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedMap;

/** A key encryption key as the REST API answers it. */
public class Kek {

  private final String name;
  private final String kmsType;
  private final String kmsKeyId;
  private final SortedMap<String, String> kmsProps;
  private final String doc;
  private final boolean shared;
  private final Long timestamp;
  private final Boolean deleted;

  @JsonCreator
  public Kek(@JsonProperty("name") String name, @JsonProperty("kmsType") String kmsType,
      @JsonProperty("kmsKeyId") String kmsKeyId,
      @JsonProperty("kmsProps") SortedMap<String, String> kmsProps,
      @JsonProperty("doc") String doc, @JsonProperty("shared") boolean shared,
      @JsonProperty("ts") Long timestamp, @JsonProperty("deleted") Boolean deleted) {
    this.name = name;
    this.kmsType = kmsType;
    this.kmsKeyId = kmsKeyId;
    this.kmsProps = kmsProps;
    this.doc = doc;
    this.shared = shared;
    this.timestamp = timestamp;
    this.deleted = deleted;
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

  @JsonProperty("ts")
  public Long getTimestamp() {
    return timestamp;
  }

  public Boolean getDeleted() {
    return deleted;
  }
}
