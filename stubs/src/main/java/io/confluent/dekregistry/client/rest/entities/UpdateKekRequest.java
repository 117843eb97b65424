// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.client.rest.entities;

import java.util.SortedMap;

/** New KMS properties, doc and shared flag of a KEK; a null one is left as it is. */
public class UpdateKekRequest {

  private SortedMap<String, String> kmsProps;
  private String doc;
  private Boolean shared;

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

  public Boolean getShared() {
    return shared;
  }

  public void setShared(Boolean shared) {
    this.shared = shared;
  }
}
