// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import java.util.Comparator;
import java.util.Objects;

/** A store key of one subject; an empty subject stands for the global (top-level) entry. */
public abstract class SubjectKey extends SchemaRegistryKey {

  private static final Comparator<String> SUBJECTS =
      Comparator.nullsFirst(Comparator.naturalOrder());

  private final String subject;

  protected SubjectKey(SchemaRegistryKeyType keyType, String subject) {
    super(keyType);
    this.subject = subject;
  }

  public String getSubject() {
    return subject;
  }

  @Override
  public int compareTo(SchemaRegistryKey that) {
    int byType = super.compareTo(that);
    return byType != 0 ? byType : SUBJECTS.compare(subject, ((SubjectKey) that).subject);
  }

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass()
        && Objects.equals(subject, ((SubjectKey) o).subject);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getKeyType(), subject);
  }

  @Override
  public String toString() {
    return getKeyType() + ":" + subject;
  }
}
