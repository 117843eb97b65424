// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;

import java.util.List;
import java.util.Objects;

/** A registered schema version as the REST API shows it. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Schema {

  private String subject;
  private Integer version;
  private Integer id;
  private String schemaType;
  private List<SchemaReference> references;
  private Metadata metadata;
  private RuleSet ruleSet;
  private String schema;

  public Schema() {
  }

  public Schema(String subject, Integer version, Integer id, String schemaType,
      List<SchemaReference> references, Metadata metadata, RuleSet ruleSet, String schema) {
    this.subject = subject;
    this.version = version;
    this.id = id;
    this.schemaType = schemaType;
    this.references = references;
    this.metadata = metadata;
    this.ruleSet = ruleSet;
    this.schema = schema;
  }

  /** A schema to register: without an id in the request, the id is -1 (new). */
  public Schema(String subject, RegisterSchemaRequest request) {
    this(subject, request.getVersion() != null ? request.getVersion() : 0,
        request.getId() != null ? request.getId() : -1,
        request.getSchemaType() != null ? request.getSchemaType() : "AVRO",
        request.getReferences(), request.getMetadata(), request.getRuleSet(),
        request.getSchema());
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

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getSchemaType() {
    return schemaType;
  }

  public void setSchemaType(String schemaType) {
    this.schemaType = schemaType;
  }

  public List<SchemaReference> getReferences() {
    return references;
  }

  public void setReferences(List<SchemaReference> references) {
    this.references = references;
  }

  public Metadata getMetadata() {
    return metadata;
  }

  public void setMetadata(Metadata metadata) {
    this.metadata = metadata;
  }

  public RuleSet getRuleSet() {
    return ruleSet;
  }

  public void setRuleSet(RuleSet ruleSet) {
    this.ruleSet = ruleSet;
  }

  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Schema)) {
      return false;
    }
    Schema that = (Schema) o;
    return Objects.equals(subject, that.subject) && Objects.equals(version, that.version)
        && Objects.equals(id, that.id) && Objects.equals(schemaType, that.schemaType)
        && Objects.equals(references, that.references) && Objects.equals(metadata, that.metadata)
        && Objects.equals(ruleSet, that.ruleSet) && Objects.equals(schema, that.schema);
  }

  @Override
  public int hashCode() {
    return Objects.hash(subject, version, id, schemaType, schema);
  }
}
