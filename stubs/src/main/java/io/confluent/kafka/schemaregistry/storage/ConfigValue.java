// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.client.rest.entities.Config;

/** The config of a subject or context, or the global one. */
public class ConfigValue extends SubjectValue {

  private final Config config;

  public ConfigValue(String subject, Config config) {
    super(subject);
    this.config = config;
  }

  public Config toConfigEntity() {
    return config;
  }

  public String getCompatibilityLevel() {
    return config.getCompatibilityLevel();
  }
}
