// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.client.rest.entities;

import java.util.SortedMap;

public class CreateKekRequest {

  private String name;
  private String kmsType;
  private String kmsKeyId;
  private SortedMap<String, String> kmsProps;
  private String doc;
  private boolean shared;
  private boolean deleted;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getKmsType() {
    return kmsType;
  }

  public void setKmsType(String kmsType) {
    this.kmsType = kmsType;
  }

  public String getKmsKeyId() {
    return kmsKeyId;
  }

  public void setKmsKeyId(String kmsKeyId) {
    this.kmsKeyId = kmsKeyId;
  }

  public SortedMap<String, String> getKmsProps() {
    return kmsProps;
  }

  public void setKmsProps(SortedMap<String, String> kmsProps) {
    this.kmsProps = kmsProps;
  }

  public String getDoc() {
    return doc;
  }

  public void setDoc(String doc) {
    this.doc = doc;
  }

  public boolean isShared() {
    return shared;
  }

  public void setShared(boolean shared) {
    this.shared = shared;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }
}
