/*
 * Carries one schema version change as an event. version and id are boxed and may be null, in
 * which case the JSON leaves them out. deleted is a primitive and is always written.
 */
package io.confluent.schema.manager.web.rest.entities;

import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;

/** A version of a subject was registered, soft-deleted or (with no schema) deleted for good. */
public class Schema extends SchemaRegistryEvent {

  private String subject;
  private Integer version;
  private Integer id;
  private String md5;
  private String schemaType;
  private List<SchemaReference> references;
  private Metadata metadata;
  private RuleSet ruleSet;
  private String schema;
  private boolean deleted;

  private Schema() {
  }

  /**
   * Short form for events without md5, type, references, metadata or rule set. With no type,
   * toSchemaEntity falls back to AVRO.
   */
  public Schema(String subject, Integer version, Integer id, String schema, boolean deleted) {
    this(subject, version, id, null, null, null, null, null, schema, deleted);
  }

  public Schema(String subject, Integer version, Integer id, String md5, String schemaType,
                List<SchemaReference> references, Metadata metadata, RuleSet ruleSet,
                String schema, boolean deleted) {
    this.subject = subject;
    this.version = version;
    this.id = id;
    this.md5 = md5;
    this.schemaType = schemaType;
    this.references = references;
    this.metadata = metadata;
    this.ruleSet = ruleSet;
    this.schema = schema;
    this.deleted = deleted;
  }

  public String getSubject() {
    return subject;
  }

  public Integer getVersion() {
    return version;
  }

  public Integer getId() {
    return id;
  }

  public String getMd5() {
    return md5;
  }

  public String getSchemaType() {
    return schemaType;
  }

  public List<SchemaReference> getReferences() {
    return references;
  }

  public Metadata getMetadata() {
    return metadata;
  }

  public RuleSet getRuleSet() {
    return ruleSet;
  }

  public String getSchema() {
    return schema;
  }

  public boolean isDeleted() {
    return deleted;
  }

  /** The schema as the registry's client takes it; with no type given, AVRO. */
  public io.confluent.kafka.schemaregistry.client.rest.entities.Schema toSchemaEntity() {
    // md5 and deleted are not passed on. Only a null schemaType is replaced, so an explicit type
    // such as "JSON" passes through unchanged.
    return new io.confluent.kafka.schemaregistry.client.rest.entities.Schema(subject, version, id,
        schemaType != null ? schemaType : "AVRO", references, metadata, ruleSet, schema);
  }

  @Override
  protected Object[] fields() {
    // All ten fields take part in equality, the md5 included.
    return new Object[] {subject, version, id, md5, schemaType, references, metadata, ruleSet,
        schema, deleted};
  }
}
