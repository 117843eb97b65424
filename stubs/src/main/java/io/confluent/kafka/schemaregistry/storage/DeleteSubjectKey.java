// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

public class DeleteSubjectKey extends SubjectKey {

  public DeleteSubjectKey(String subject) {
    super(SchemaRegistryKeyType.DELETE_SUBJECT, subject);
  }
}
