/*
 * Holds the association filter as a Jackson-serialized value, with no getters. Five
 * subject-selection fields are fixed at construction, and four source-registry fields can be
 * filled in later through setters. The class-level annotations make Jackson read the private
 * fields directly, so the field names become the JSON keys, and they leave out any field that is
 * null.
 */
package io.confluent.schema.exporter.storage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.confluent.schema.exporter.client.rest.entities.ExporterInfo;

import java.util.List;

/**
 * The subject association filter a cluster link needs to mirror what an exporter exports: which
 * subjects, how they are renamed and placed, and which registry they come from.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AssociationFilterConfig {

  /**
   * Where the source registry runs; Jackson writes it by constant name under its default enum
   * handling.
   */
  public enum SourceSrDeployment {
    CONFLUENT_PLATFORM, CONFLUENT_CLOUD
  }

  /**
   * The lists are stored as the references given, with no copy or validation, so a caller's later
   * change to a list shows up in the serialized form.
   */
  private final List<String> includeSubjects;
  private final List<String> excludeSubjects;
  private final String subjectRenameFormat;
  private final ExporterInfo.ContextType contextType;
  private final String context;
  /**
   * Non-final so the source fields can be set after construction; any left null are omitted from
   * the JSON.
   */
  private SourceSrDeployment sourceSrDeployment;
  private String sourceSrBackingKafkaId;
  private String sourceSrGroupId;
  private String sourceLsrc;

  public AssociationFilterConfig(List<String> includeSubjects,
                                 List<String> excludeSubjects,
                                 String subjectRenameFormat,
                                 ExporterInfo.ContextType contextType,
                                 String context,
                                 SourceSrDeployment sourceSrDeployment,
                                 String sourceSrBackingKafkaId,
                                 String sourceSrGroupId,
                                 String sourceLsrc) {
    this.includeSubjects = includeSubjects;
    this.excludeSubjects = excludeSubjects;
    this.subjectRenameFormat = subjectRenameFormat;
    this.contextType = contextType;
    this.context = context;
    this.sourceSrDeployment = sourceSrDeployment;
    this.sourceSrBackingKafkaId = sourceSrBackingKafkaId;
    this.sourceSrGroupId = sourceSrGroupId;
    this.sourceLsrc = sourceLsrc;
  }

  public void setSourceSrDeployment(SourceSrDeployment sourceSrDeployment) {
    this.sourceSrDeployment = sourceSrDeployment;
  }

  public void setSourceSrBackingKafkaId(String sourceSrBackingKafkaId) {
    this.sourceSrBackingKafkaId = sourceSrBackingKafkaId;
  }

  public void setSourceSrGroupId(String sourceSrGroupId) {
    this.sourceSrGroupId = sourceSrGroupId;
  }

  public void setSourceLsrc(String sourceLsrc) {
    this.sourceLsrc = sourceLsrc;
  }
}
