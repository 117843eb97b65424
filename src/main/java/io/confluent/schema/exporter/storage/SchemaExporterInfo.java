/*
 * Final-field holder, read and written by Jackson, for an exporter's stored definition: its
 * subject patterns, its context handling, its rename formats and its encoded client config. The
 * tasks pass the config to the client factories and the subjects to the service's subject helpers.
 */
package io.confluent.schema.exporter.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.schema.exporter.client.rest.entities.ExporterInfo;

import java.util.List;
import java.util.Map;

/** The stored definition of one exporter; its config is kept as the encoder encoded it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaExporterInfo {

  private final String name;
  /**
   * Kept as given, with no copy; the tasks turn it into the exported subject list through the
   * service.
   */
  private final List<String> subjects;
  private final ExporterInfo.ContextType contextType;
  private final String context;
  private final String kekRenameFormat;
  private final String subjectRenameFormat;
  /**
   * Holds the encoded form, with sensitive values as encoder references. The constructor keeps the
   * caller's map and the getter returns that same map, so a change on either side is seen on both.
   */
  private final Map<String, String> config;

  @JsonCreator
  public SchemaExporterInfo(@JsonProperty("name") String name,
                            @JsonProperty("subjects") List<String> subjects,
                            @JsonProperty("contextType") ExporterInfo.ContextType contextType,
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

  public List<String> getSubjects() {
    return subjects;
  }

  public ExporterInfo.ContextType getContextType() {
    return contextType;
  }

  public String getContext() {
    return context;
  }

  public String getKekRenameFormat() {
    return kekRenameFormat;
  }

  public String getSubjectRenameFormat() {
    return subjectRenameFormat;
  }

  public Map<String, String> getConfig() {
    return config;
  }

  @Override
  public String toString() {
    // Leaves out the config and the rename formats, so printing an info shows no config values,
    // encoded or not.
    return "SchemaExporterInfo{name=" + name + ", subjects=" + subjects + ", contextType="
        + contextType + ", context=" + context + "}";
  }
}
