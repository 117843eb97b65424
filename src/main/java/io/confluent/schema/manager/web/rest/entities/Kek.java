/*
 * Carries one KEK change as an event with its name, KMS type, key id, properties, doc and shared
 * flag. kmsProps is a SortedMap, so its entries serialize in key order.
 */
package io.confluent.schema.manager.web.rest.entities;

import java.util.SortedMap;

/** A key encryption key was created, updated, soft-deleted or deleted for good. */
public class Kek extends SchemaRegistryEvent {

  private String name;
  private String kmsType;
  private String kmsKeyId;
  private SortedMap<String, String> kmsProps;
  private String doc;
  private boolean shared;
  private boolean deleted;

  /**
   * Used by Jackson, which sets the fields directly.
   */
  private Kek() {
  }

  public Kek(String name, String kmsType, String kmsKeyId, SortedMap<String, String> kmsProps,
             String doc, boolean shared, boolean deleted) {
    this.name = name;
    this.kmsType = kmsType;
    this.kmsKeyId = kmsKeyId;
    this.kmsProps = kmsProps;
    this.doc = doc;
    this.shared = shared;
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

  public boolean isDeleted() {
    return deleted;
  }

  @Override
  protected Object[] fields() {
    return new Object[] {name, kmsType, kmsKeyId, kmsProps, doc, shared, deleted};
  }
}
