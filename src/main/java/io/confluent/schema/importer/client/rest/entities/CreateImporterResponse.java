/*
 * Mutable bean that holds the name returned by a create call.
 */
package io.confluent.schema.importer.client.rest.entities;

import java.util.Objects;

/** The reply to a create request: the new importer's name. */
public class CreateImporterResponse {

  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Two responses that both have a null name are equal.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof CreateImporterResponse
        && Objects.equals(name, ((CreateImporterResponse) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return "CreateImporterResponse{name=" + name + "}";
  }
}
