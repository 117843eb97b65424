// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

/** A store value of one subject; an empty subject stands for the global entry. */
public abstract class SubjectValue extends SchemaRegistryValue {

  private final String subject;

  protected SubjectValue(String subject) {
    this.subject = subject;
  }

  public String getSubject() {
    return subject;
  }
}
