// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

/** The store key of one version of a subject. */
public class SchemaKey extends SubjectKey {

  private final int version;

  public SchemaKey(String subject, int version) {
    super(SchemaRegistryKeyType.SCHEMA, subject);
    this.version = version;
  }

  public int getVersion() {
    return version;
  }

  @Override
  public int compareTo(SchemaRegistryKey that) {
    int bySubject = super.compareTo(that);
    return bySubject != 0 ? bySubject : Integer.compare(version, ((SchemaKey) that).version);
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && version == ((SchemaKey) o).version;
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + version;
  }

  @Override
  public String toString() {
    return super.toString() + ":" + version;
  }
}
