/*
 * A plain Jackson-mapped value that the service stores under a SchemaImporter key; nothing here
 * checks or copies its fields, and any of them may be null.
 */
package io.confluent.schema.importer.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The stored definition of one importer: the source subject pattern, the destination context and
 * the client config of the source registry, whose secrets are encoded.
 */
public class SchemaImporterInfo {

  private String name;
  /**
   * The subject list is kept as given, in its given order.
   */
  private List<String> subjects;
  private String context;
  /**
   * Holds the config as written by the service, sensitive values already encrypted and the rest
   * unchanged.
   */
  private Map<String, String> config;

  @JsonCreator
  public SchemaImporterInfo(@JsonProperty("name") String name,
                            @JsonProperty("subjects") List<String> subjects,
                            @JsonProperty("context") String context,
                            @JsonProperty("config") Map<String, String> config) {
    this.name = name;
    this.subjects = subjects;
    this.context = context;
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

  public String getContext() {
    return context;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public Map<String, String> getConfig() {
    return config;
  }

  public void setConfig(Map<String, String> config) {
    this.config = config;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SchemaImporterInfo)) {
      return false;
    }
    SchemaImporterInfo that = (SchemaImporterInfo) o;
    // Compares the config maps by their stored strings. Each encoding uses a fresh salt and IV, so
    // two infos made from the same plain config by separate encodings are not equal.
    return Objects.equals(name, that.name) && Objects.equals(subjects, that.subjects)
        && Objects.equals(context, that.context) && Objects.equals(config, that.config);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, subjects, context, config);
  }
}
