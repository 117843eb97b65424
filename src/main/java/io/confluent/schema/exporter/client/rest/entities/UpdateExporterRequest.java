/*
 * Models a partial update in which every field has three states, so the server can tell an
 * untouched field from one cleared to null. The plain getters reduce absent and cleared alike to
 * null through value, and only the getOptional getters keep the difference. The String-typed
 * setters always mark a field present. ExporterRestService sends the object through the shared
 * mapper, while fromJson and toJson use the private mapper with the module.
 */
package io.confluent.schema.exporter.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The body of a request that updates an exporter. Only the fields present in it replace the
 * stored ones. Each field is null when absent, and an Optional (empty for an explicit null) when
 * present; absent fields are left out of the JSON. Jackson reads and writes the fields directly,
 * so a mapper needs the Jdk8Module for them.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateExporterRequest {

  private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module());

  private Optional<List<String>> subjects;
  private Optional<ExporterInfo.ContextType> contextType;
  private Optional<String> context;
  private Optional<String> kekRenameFormat;
  private Optional<String> subjectRenameFormat;
  private Optional<Map<String, String>> config;

  /**
   * Example: reading {"context":null} leaves subjects null and makes context an empty Optional;
   * getContext() and getSubjects() both return null, but getOptionalContext() is empty while
   * getOptionalSubjects() is null.
   */
  public static UpdateExporterRequest fromJson(String json) throws IOException {
    return MAPPER.readValue(json, UpdateExporterRequest.class);
  }

  /**
   * Maps both a null field and an empty Optional to null, so callers of the plain getters cannot
   * tell a cleared field from an untouched one.
   */
  private static <T> T value(Optional<T> field) {
    return field != null ? field.orElse(null) : null;
  }

  public Optional<List<String>> getOptionalSubjects() {
    return subjects;
  }

  public List<String> getSubjects() {
    return value(subjects);
  }

  public void setSubjects(List<String> subjects) {
    // Because of ofNullable, setSubjects(null) marks the field present and cleared rather than
    // absent; none of the plain setters can make a field absent again.
    this.subjects = Optional.ofNullable(subjects);
  }

  public Optional<ExporterInfo.ContextType> getOptionalContextType() {
    return contextType;
  }

  public ExporterInfo.ContextType getContextType() {
    return value(contextType);
  }

  public void setContextType(ExporterInfo.ContextType contextType) {
    this.contextType = Optional.ofNullable(contextType);
  }

  /**
   * Stores the Optional as given, so a null argument makes the field absent and an empty Optional
   * marks it cleared.
   */
  public void setContextType(Optional<ExporterInfo.ContextType> contextType) {
    this.contextType = contextType;
  }

  public Optional<String> getOptionalContext() {
    return context;
  }

  public String getContext() {
    return value(context);
  }

  public void setContext(String context) {
    this.context = Optional.ofNullable(context);
  }

  public Optional<String> getOptionalKekRenameFormat() {
    return kekRenameFormat;
  }

  public String getKekRenameFormat() {
    return value(kekRenameFormat);
  }

  public void setKekRenameFormat(String kekRenameFormat) {
    this.kekRenameFormat = Optional.ofNullable(kekRenameFormat);
  }

  public Optional<String> getOptionalSubjectRenameFormat() {
    return subjectRenameFormat;
  }

  public String getSubjectRenameFormat() {
    return value(subjectRenameFormat);
  }

  public void setSubjectRenameFormat(String subjectRenameFormat) {
    this.subjectRenameFormat = Optional.ofNullable(subjectRenameFormat);
  }

  public Optional<Map<String, String>> getOptionalConfig() {
    return config;
  }

  public Map<String, String> getConfig() {
    return value(config);
  }

  public void setConfig(Map<String, String> config) {
    this.config = Optional.ofNullable(config);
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
    UpdateExporterRequest that = (UpdateExporterRequest) o;
    // Compares the Optional wrappers, not their contents, so two requests that differ only in
    // absent versus cleared fields are unequal even though their plain getters agree.
    return Objects.equals(subjects, that.subjects)
        && Objects.equals(contextType, that.contextType)
        && Objects.equals(context, that.context)
        && Objects.equals(kekRenameFormat, that.kekRenameFormat)
        && Objects.equals(subjectRenameFormat, that.subjectRenameFormat)
        && Objects.equals(config, that.config);
  }

  @Override
  public int hashCode() {
    return Objects.hash(subjects, contextType, context, kekRenameFormat, subjectRenameFormat,
        config);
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
