// Stand-in for the registry host's SchemaRegistryServerVersion, written from how this project
// calls it.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The version a registry server reports, such as "8.1.0". */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaRegistryServerVersion {

  private String version;

  public SchemaRegistryServerVersion() {
  }

  public SchemaRegistryServerVersion(String version) {
    this.version = version;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }
}
