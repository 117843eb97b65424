// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

/** A key of the registry's store; keys sort by type, then by their own fields. */
public abstract class SchemaRegistryKey implements Comparable<SchemaRegistryKey> {

  private final SchemaRegistryKeyType keyType;

  protected SchemaRegistryKey(SchemaRegistryKeyType keyType) {
    this.keyType = keyType;
  }

  public SchemaRegistryKeyType getKeyType() {
    return keyType;
  }

  @Override
  public int compareTo(SchemaRegistryKey that) {
    return keyType.compareTo(that.keyType);
  }
}
