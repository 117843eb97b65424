/*
 * Describes a stored exporter as the describe route returns it. There is no no-argument
 * constructor, so Jackson builds the object through the annotated constructor and writes it
 * through the getters; each JSON property name must therefore match both its parameter annotation
 * and its getter. The setters let the fields change after construction, and equals and hashCode
 * cover all seven fields.
 */
package io.confluent.schema.exporter.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An exporter as the REST API reports it: name, subjects, context settings, rename formats and
 * client config.
 */
public class ExporterInfo {

  /** How the subjects are placed in a context on the destination. */
  public enum ContextType {
    /**
     * The JSON form is the constant name. ExporterCommand parses the same names for --context-type
     * and accepts a context name only with CUSTOM or REPLACE.
     */
    AUTO, CUSTOM, DEFAULT, NONE, REPLACE
  }

  private String name;
  private List<String> subjects;
  private ContextType contextType;
  private String context;
  private String kekRenameFormat;
  private String subjectRenameFormat;
  private Map<String, String> config;

  /**
   * With Jackson's default settings a property missing from the JSON arrives here as null, so
   * every getter can return null, while an unknown contextType name makes reading fail.
   */
  @JsonCreator
  public ExporterInfo(@JsonProperty("name") String name,
                      @JsonProperty("subjects") List<String> subjects,
                      @JsonProperty("contextType") ContextType contextType,
                      @JsonProperty("context") String context,
                      @JsonProperty("kekRenameFormat") String kekRenameFormat,
                      @JsonProperty("subjectRenameFormat") String subjectRenameFormat,
                      @JsonProperty("config") Map<String, String> config) {
    this.name = name;
    this.subjects = subjects;
    this.contextType = contextType;
    this.context = context;
    this.kekRenameFormat = kekRenameFormat;
    this.subjectRenameFormat = subjectRenameFormat;
    this.config = config;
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

  public ContextType getContextType() {
    return contextType;
  }

  public void setContextType(ContextType contextType) {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExporterInfo that = (ExporterInfo) o;
    // contextType is compared with == because enum constants are singletons.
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
    // Must hash exactly the fields that equals compares.
    return Objects.hash(name, subjects, contextType, context, kekRenameFormat,
        subjectRenameFormat, config);
  }
}
