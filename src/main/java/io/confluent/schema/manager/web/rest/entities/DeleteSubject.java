/*
 * Carries a subject delete as an event: the subject and the highest version deleted. Both take
 * part in equality through fields.
 */
package io.confluent.schema.manager.web.rest.entities;

/** The versions of a subject up to and including a version were deleted. */
public class DeleteSubject extends SchemaRegistryEvent {

  private String subject;
  private int version;

  private DeleteSubject() {
  }

  public DeleteSubject(String subject, int version) {
    this.subject = subject;
    this.version = version;
  }

  public String getSubject() {
    return subject;
  }

  public int getVersion() {
    return version;
  }

  @Override
  protected Object[] fields() {
    return new Object[] {subject, version};
  }
}
