// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

public enum Mode {
  READWRITE, READONLY, READONLY_OVERRIDE, IMPORT, FORWARD
}
