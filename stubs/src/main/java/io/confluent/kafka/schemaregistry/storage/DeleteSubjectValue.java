// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

/** Marks a subject as deleted up to and including a version. */
public class DeleteSubjectValue extends SubjectValue {

  private final int version;

  public DeleteSubjectValue(String subject, int version) {
    super(subject);
    this.version = version;
  }

  public int getVersion() {
    return version;
  }
}
