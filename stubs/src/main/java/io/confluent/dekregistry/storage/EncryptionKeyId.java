// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.storage;

import io.confluent.dekregistry.client.rest.entities.KeyType;

/** The store key of a KEK or a DEK of a tenant; keys sort by tenant, type, then own fields. */
public abstract class EncryptionKeyId implements Comparable<EncryptionKeyId> {

  private final String tenant;
  private final KeyType type;

  protected EncryptionKeyId(String tenant, KeyType type) {
    this.tenant = tenant;
    this.type = type;
  }

  public String getTenant() {
    return tenant;
  }

  public KeyType getType() {
    return type;
  }

  /** Compares the fields of an id of the same type. */
  protected abstract int compareFields(EncryptionKeyId that);

  @Override
  public int compareTo(EncryptionKeyId that) {
    int c = tenant.compareTo(that.tenant);
    if (c == 0) {
      c = type.compareTo(that.type);
    }
    return c != 0 ? c : compareFields(that);
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && compareTo((EncryptionKeyId) o) == 0;
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
