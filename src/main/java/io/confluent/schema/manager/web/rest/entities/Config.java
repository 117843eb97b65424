/*
 * Carries a config change as an event. It holds every field of the registry's config plus the
 * subject the config applies to. All fields are references that may be null, and the base class's
 * include rule leaves null ones out of the JSON.
 */
package io.confluent.schema.manager.web.rest.entities;

import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;

/** The config of a subject or context was set or (with no fields) deleted. */
public class Config extends SchemaRegistryEvent {

  private String subject;
  private String alias;
  private Boolean normalize;
  private Boolean validateFields;
  private Boolean validateRules;
  private String compatibilityLevel;
  private String compatibilityGroup;
  private Metadata defaultMetadata;
  private Metadata overrideMetadata;
  private RuleSet defaultRuleSet;
  private RuleSet overrideRuleSet;

  /**
   * Used by Jackson, which fills the fields directly because the base class makes fields visible
   * and setters invisible.
   */
  private Config() {
  }

  /**
   * Short form; every field other than subject and level stays null.
   */
  public Config(String subject, String compatibilityLevel) {
    this.subject = subject;
    this.compatibilityLevel = compatibilityLevel;
  }

  public Config(String subject, String alias, Boolean normalize, Boolean validateFields,
                Boolean validateRules, String compatibilityLevel, String compatibilityGroup,
                Metadata defaultMetadata, Metadata overrideMetadata, RuleSet defaultRuleSet,
                RuleSet overrideRuleSet) {
    // Delegates for subject and level, then sets the rest.
    this(subject, compatibilityLevel);
    this.alias = alias;
    this.normalize = normalize;
    this.validateFields = validateFields;
    this.validateRules = validateRules;
    this.compatibilityGroup = compatibilityGroup;
    this.defaultMetadata = defaultMetadata;
    this.overrideMetadata = overrideMetadata;
    this.defaultRuleSet = defaultRuleSet;
    this.overrideRuleSet = overrideRuleSet;
  }

  public String getSubject() {
    return subject;
  }

  public String getAlias() {
    return alias;
  }

  /**
   * A boxed Boolean: null means not set, which is distinct from false.
   */
  public Boolean isNormalize() {
    return normalize;
  }

  public Boolean isValidateFields() {
    return validateFields;
  }

  public Boolean isValidateRules() {
    return validateRules;
  }

  public String getCompatibilityLevel() {
    return compatibilityLevel;
  }

  public String getCompatibilityGroup() {
    return compatibilityGroup;
  }

  public Metadata getDefaultMetadata() {
    return defaultMetadata;
  }

  public Metadata getOverrideMetadata() {
    return overrideMetadata;
  }

  public RuleSet getDefaultRuleSet() {
    return defaultRuleSet;
  }

  public RuleSet getOverrideRuleSet() {
    return overrideRuleSet;
  }

  /** The config as the registry's client takes it, without the subject. */
  public io.confluent.kafka.schemaregistry.client.rest.entities.Config toConfigEntity() {
    io.confluent.kafka.schemaregistry.client.rest.entities.Config config =
        new io.confluent.kafka.schemaregistry.client.rest.entities.Config(compatibilityLevel);
    config.setNormalize(normalize);
    config.setDefaultMetadata(defaultMetadata);
    config.setOverrideMetadata(overrideMetadata);
    config.setDefaultRuleSet(defaultRuleSet);
    config.setOverrideRuleSet(overrideRuleSet);
    config.setAlias(alias);
    config.setValidateFields(validateFields);
    config.setValidateRules(validateRules);
    config.setCompatibilityGroup(compatibilityGroup);
    return config;
  }

  @Override
  protected Object[] fields() {
    // Must list every field, because a field left out would be ignored by the base class's equals,
    // hashCode and toString.
    return new Object[] {subject, alias, normalize, validateFields, validateRules,
        compatibilityLevel, compatibilityGroup, defaultMetadata, overrideMetadata,
        defaultRuleSet, overrideRuleSet};
  }
}
