// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

/** The mode of a subject or context, or the global one. */
public class ModeValue extends SubjectValue {

  private final Mode mode;

  public ModeValue(String subject, Mode mode) {
    super(subject);
    this.mode = mode;
  }

  public Mode getMode() {
    return mode;
  }
}
