// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/** The compatibility level, metadata and rule sets that apply to a subject or context. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Config {

  private String compatibilityLevel;
  private Boolean normalize;
  private Metadata defaultMetadata;
  private Metadata overrideMetadata;
  private RuleSet defaultRuleSet;
  private RuleSet overrideRuleSet;
  private String alias;
  private Boolean validateFields;
  private Boolean validateRules;
  private String compatibilityGroup;

  public Config() {
  }

  public Config(String compatibilityLevel) {
    this.compatibilityLevel = compatibilityLevel;
  }

  public String getCompatibilityLevel() {
    return compatibilityLevel;
  }

  public void setCompatibilityLevel(String compatibilityLevel) {
    this.compatibilityLevel = compatibilityLevel;
  }

  public Boolean isNormalize() {
    return normalize;
  }

  public void setNormalize(Boolean normalize) {
    this.normalize = normalize;
  }

  public Metadata getDefaultMetadata() {
    return defaultMetadata;
  }

  public void setDefaultMetadata(Metadata defaultMetadata) {
    this.defaultMetadata = defaultMetadata;
  }

  public Metadata getOverrideMetadata() {
    return overrideMetadata;
  }

  public void setOverrideMetadata(Metadata overrideMetadata) {
    this.overrideMetadata = overrideMetadata;
  }

  public RuleSet getDefaultRuleSet() {
    return defaultRuleSet;
  }

  public void setDefaultRuleSet(RuleSet defaultRuleSet) {
    this.defaultRuleSet = defaultRuleSet;
  }

  public RuleSet getOverrideRuleSet() {
    return overrideRuleSet;
  }

  public void setOverrideRuleSet(RuleSet overrideRuleSet) {
    this.overrideRuleSet = overrideRuleSet;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public Boolean isValidateFields() {
    return validateFields;
  }

  public void setValidateFields(Boolean validateFields) {
    this.validateFields = validateFields;
  }

  public Boolean isValidateRules() {
    return validateRules;
  }

  public void setValidateRules(Boolean validateRules) {
    this.validateRules = validateRules;
  }

  public String getCompatibilityGroup() {
    return compatibilityGroup;
  }

  public void setCompatibilityGroup(String compatibilityGroup) {
    this.compatibilityGroup = compatibilityGroup;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Config)) {
      return false;
    }
    Config that = (Config) o;
    return Objects.equals(compatibilityLevel, that.compatibilityLevel)
        && Objects.equals(normalize, that.normalize)
        && Objects.equals(defaultMetadata, that.defaultMetadata)
        && Objects.equals(overrideMetadata, that.overrideMetadata)
        && Objects.equals(defaultRuleSet, that.defaultRuleSet)
        && Objects.equals(overrideRuleSet, that.overrideRuleSet)
        && Objects.equals(alias, that.alias)
        && Objects.equals(validateFields, that.validateFields)
        && Objects.equals(validateRules, that.validateRules)
        && Objects.equals(compatibilityGroup, that.compatibilityGroup);
  }

  @Override
  public int hashCode() {
    return Objects.hash(compatibilityLevel, normalize, defaultMetadata, overrideMetadata);
  }
}
