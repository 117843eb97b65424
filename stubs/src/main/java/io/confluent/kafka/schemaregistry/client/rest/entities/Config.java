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
        && Objects.equals(overrideRuleSet, that.overrideRuleSet);
  }

  @Override
  public int hashCode() {
    return Objects.hash(compatibilityLevel, normalize, defaultMetadata, overrideMetadata);
  }
}
