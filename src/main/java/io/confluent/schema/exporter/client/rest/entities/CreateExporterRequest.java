/*
 * Carries the seven settings of a new exporter as a mutable bean that ExporterRestService fills
 * with setters and sends. fromJson and toJson convert it with a private plain ObjectMapper through
 * the getters and setters, reading through the no-argument constructor. No inclusion rule is set,
 * so toJson writes unset fields as JSON nulls. equals and hashCode cover all seven fields, so two
 * requests are equal only when every field matches.
 */
package io.confluent.schema.exporter.client.rest.entities;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The body of a request that creates an exporter. */
public class CreateExporterRequest {

  /**
   * A plain mapper without modules is enough, because every field is a String, list, map or enum.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private String name;
  private List<String> subjects;
  private ExporterInfo.ContextType contextType;
  private String context;
  private String kekRenameFormat;
  private String subjectRenameFormat;
  private Map<String, String> config;

  /**
   * Under Jackson's default settings an unknown JSON property makes readValue fail.
   */
  public static CreateExporterRequest fromJson(String json) throws IOException {
    return MAPPER.readValue(json, CreateExporterRequest.class);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<String> getSubjects() {
    return subjects;
  }

  public void setSubjects(List<String> subjects) {
    this.subjects = subjects;
  }

  public ExporterInfo.ContextType getContextType() {
    return contextType;
  }

  public void setContextType(ExporterInfo.ContextType contextType) {
    this.contextType = contextType;
  }

  public String getContext() {
    return context;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public String getKekRenameFormat() {
    return kekRenameFormat;
  }

  public void setKekRenameFormat(String kekRenameFormat) {
    this.kekRenameFormat = kekRenameFormat;
  }

  public String getSubjectRenameFormat() {
    return subjectRenameFormat;
  }

  public void setSubjectRenameFormat(String subjectRenameFormat) {
    this.subjectRenameFormat = subjectRenameFormat;
  }

  public Map<String, String> getConfig() {
    return config;
  }

  public void setConfig(Map<String, String> config) {
    this.config = config;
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
    CreateExporterRequest that = (CreateExporterRequest) o;
    // Enum constants are singletons, so == is enough for contextType.
    return Objects.equals(name, that.name)
        && Objects.equals(subjects, that.subjects)
        && contextType == that.contextType
        && Objects.equals(context, that.context)
        && Objects.equals(kekRenameFormat, that.kekRenameFormat)
        && Objects.equals(subjectRenameFormat, that.subjectRenameFormat)
        && Objects.equals(config, that.config);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, which keeps the two consistent.
    return Objects.hash(name, subjects, contextType, context, kekRenameFormat,
        subjectRenameFormat, config);
  }

  /** The JSON form; a failure to write it comes out as IllegalStateException. */
  @Override
  public String toString() {
    try {
      return toJson();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
