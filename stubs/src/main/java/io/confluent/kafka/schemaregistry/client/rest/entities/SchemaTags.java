// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/** Tags on one entity of a schema. */
public class SchemaTags {

  private final SchemaEntity schemaEntity;
  private final List<String> tags;

  @JsonCreator
  public SchemaTags(@JsonProperty("entity") SchemaEntity schemaEntity,
      @JsonProperty("tags") List<String> tags) {
    this.schemaEntity = schemaEntity;
    this.tags = tags;
  }

  @JsonProperty("entity")
  public SchemaEntity getSchemaEntity() {
    return schemaEntity;
  }

  public List<String> getTags() {
    return tags;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SchemaTags && Objects.equals(schemaEntity, ((SchemaTags) o).schemaEntity)
        && Objects.equals(tags, ((SchemaTags) o).tags);
  }

  @Override
  public int hashCode() {
    return Objects.hash(schemaEntity, tags);
  }
}
