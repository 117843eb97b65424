// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/** One registered version of a subject, with the tags set on its entities. */
public class SchemaValue extends SubjectValue {

  private final int version;
  private final int id;
  private final String schemaType;
  private final List<SchemaReference> references;
  private final Metadata metadata;
  private final RuleSet ruleSet;
  private final String schema;
  private boolean deleted;
  private final List<SchemaTags> schemaTags = new ArrayList<>();

  public SchemaValue(String subject, int version, int id, String schema, boolean deleted) {
    this(subject, version, id, "AVRO", Collections.emptyList(), null, null, schema, deleted);
  }

  public SchemaValue(String subject, int version, int id, String schemaType,
      List<SchemaReference> references, Metadata metadata, RuleSet ruleSet, String schema,
      boolean deleted) {
    super(subject);
    this.version = version;
    this.id = id;
    this.schemaType = schemaType;
    this.references = references == null ? Collections.emptyList() : references;
    this.metadata = metadata;
    this.ruleSet = ruleSet;
    this.schema = schema;
    this.deleted = deleted;
  }

  public int getVersion() {
    return version;
  }

  public int getId() {
    return id;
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

  /** The MD5 digest of the schema text, in hex. */
  public String getMd5() {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
          .digest(schema.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean isDeleted() {
    return deleted;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public List<SchemaTags> getSchemaTags() {
    return schemaTags;
  }
}
