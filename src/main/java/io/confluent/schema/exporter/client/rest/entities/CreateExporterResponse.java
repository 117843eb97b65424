/*
 * Holds the name the create route answers with. fromJson and toJson use a private plain
 * ObjectMapper through the getter and setter, and equality rests on the name alone, with two null
 * names counted as equal.
 */
package io.confluent.schema.exporter.client.rest.entities;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Objects;

/** The reply to a request that creates an exporter: the exporter's name. */
public class CreateExporterResponse {

  private static final ObjectMapper MAPPER = new ObjectMapper();

  private String name;

  /**
   * Under Jackson's default settings an unknown JSON property makes readValue fail.
   */
  public static CreateExporterResponse fromJson(String json) throws IOException {
    return MAPPER.readValue(json, CreateExporterResponse.class);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String toJson() throws IOException {
    return MAPPER.writeValueAsString(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return Objects.equals(name, ((CreateExporterResponse) o).name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }
}
