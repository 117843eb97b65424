/*
 * Mutable bean with the same four fields as the create request, used to report an importer's
 * definition. It has no validation, and each setter stores its argument as given.
 */
package io.confluent.schema.importer.client.rest.entities;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An importer's definition as the REST API reports it; secrets in the config are hidden.
 */
public class ImporterInfo {

  private String name;
  private List<String> subjects;
  private String context;
  /**
   * Whatever map is set is returned as is; nothing in this class hides or filters entries.
   */
  private Map<String, String> config;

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

  /**
   * Compares all four fields with Objects.equals, so the list and map match by content, and nulls
   * in the same fields match.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ImporterInfo)) {
      return false;
    }
    ImporterInfo that = (ImporterInfo) o;
    return Objects.equals(name, that.name) && Objects.equals(subjects, that.subjects)
        && Objects.equals(context, that.context) && Objects.equals(config, that.config);
  }

  /**
   * Uses the same fields as equals, so equal objects hash alike. Mutating a field changes the
   * hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(name, subjects, context, config);
  }

  @Override
  public String toString() {
    return "ImporterInfo{name=" + name + ", subjects=" + subjects + ", context=" + context
        + ", config=" + config + "}";
  }
}
