// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

public class ModeKey extends SubjectKey {

  public ModeKey(String subject) {
    super(SchemaRegistryKeyType.MODE, subject);
  }
}
