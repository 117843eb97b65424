// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import java.util.Objects;

/** A reference from a schema to a named version of another subject. */
public class SchemaReference {

  private String name;
  private String subject;
  private Integer version;

  public SchemaReference() {
  }

  public SchemaReference(String name, String subject, Integer version) {
    this.name = name;
    this.subject = subject;
    this.version = version;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public Integer getVersion() {
    return version;
  }

  public void setVersion(Integer version) {
    this.version = version;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SchemaReference && Objects.equals(name, ((SchemaReference) o).name)
        && Objects.equals(subject, ((SchemaReference) o).subject)
        && Objects.equals(version, ((SchemaReference) o).version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, subject, version);
  }
}
