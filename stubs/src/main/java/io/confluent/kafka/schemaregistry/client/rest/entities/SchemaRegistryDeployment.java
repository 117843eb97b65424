// Stand-in for the registry host's SchemaRegistryDeployment, written from how this project calls
// it.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** Deployment metadata of a registry: a list of attribute strings. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaRegistryDeployment {

  private List<String> attributes;

  public SchemaRegistryDeployment() {
  }

  public SchemaRegistryDeployment(List<String> attributes) {
    this.attributes = attributes;
  }

  public List<String> getAttributes() {
    return attributes;
  }

  public void setAttributes(List<String> attributes) {
    this.attributes = attributes;
  }
}
