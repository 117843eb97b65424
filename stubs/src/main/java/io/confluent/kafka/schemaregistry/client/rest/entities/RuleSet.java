// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/** The migration and domain rules of a schema. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RuleSet {

  private final List<Rule> migrationRules;
  private final List<Rule> domainRules;

  @JsonCreator
  public RuleSet(@JsonProperty("migrationRules") List<Rule> migrationRules,
      @JsonProperty("domainRules") List<Rule> domainRules) {
    this.migrationRules = migrationRules;
    this.domainRules = domainRules;
  }

  public List<Rule> getMigrationRules() {
    return migrationRules;
  }

  public List<Rule> getDomainRules() {
    return domainRules;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RuleSet && Objects.equals(migrationRules, ((RuleSet) o).migrationRules)
        && Objects.equals(domainRules, ((RuleSet) o).domainRules);
  }

  @Override
  public int hashCode() {
    return Objects.hash(migrationRules, domainRules);
  }
}
