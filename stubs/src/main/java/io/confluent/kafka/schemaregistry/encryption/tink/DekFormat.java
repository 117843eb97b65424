// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.encryption.tink;

/** The algorithm a data encryption key is for. */
public enum DekFormat {
  AES128_GCM,
  AES256_GCM,
  AES256_SIV
}
