// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Metadata of a schema: tags per path, properties and the names of sensitive properties. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Metadata {

  private final Map<String, Set<String>> tags;
  private final Map<String, String> properties;
  private final Set<String> sensitive;

  @JsonCreator
  public Metadata(@JsonProperty("tags") Map<String, Set<String>> tags,
      @JsonProperty("properties") Map<String, String> properties,
      @JsonProperty("sensitive") Set<String> sensitive) {
    this.tags = tags;
    this.properties = properties;
    this.sensitive = sensitive;
  }

  public Map<String, Set<String>> getTags() {
    return tags;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public Set<String> getSensitive() {
    return sensitive;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Metadata && Objects.equals(tags, ((Metadata) o).tags)
        && Objects.equals(properties, ((Metadata) o).properties)
        && Objects.equals(sensitive, ((Metadata) o).sensitive);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tags, properties, sensitive);
  }
}
