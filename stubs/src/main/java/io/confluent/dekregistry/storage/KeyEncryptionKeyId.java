// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.storage;

import io.confluent.dekregistry.client.rest.entities.KeyType;

public class KeyEncryptionKeyId extends EncryptionKeyId {

  private final String name;

  public KeyEncryptionKeyId(String tenant, String name) {
    super(tenant, KeyType.KEK);
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  protected int compareFields(EncryptionKeyId that) {
    return name.compareTo(((KeyEncryptionKeyId) that).name);
  }

  @Override
  public String toString() {
    return getTenant() + ":kek:" + name;
  }
}
