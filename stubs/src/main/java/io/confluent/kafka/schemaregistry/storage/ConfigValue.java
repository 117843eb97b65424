// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.client.rest.entities.Config;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;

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

  public Boolean isNormalize() {
    return config.isNormalize();
  }

  public Metadata getDefaultMetadata() {
    return config.getDefaultMetadata();
  }

  public Metadata getOverrideMetadata() {
    return config.getOverrideMetadata();
  }

  public RuleSet getDefaultRuleSet() {
    return config.getDefaultRuleSet();
  }

  public RuleSet getOverrideRuleSet() {
    return config.getOverrideRuleSet();
  }

  public String getAlias() {
    return config.getAlias();
  }

  public Boolean isValidateFields() {
    return config.isValidateFields();
  }

  public Boolean isValidateRules() {
    return config.isValidateRules();
  }

  public String getCompatibilityGroup() {
    return config.getCompatibilityGroup();
  }
}
