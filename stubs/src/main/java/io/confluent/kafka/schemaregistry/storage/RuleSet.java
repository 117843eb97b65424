// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

/** The stored form of a rule set, made from the REST entity by a {@link RuleSetHandler}. */
public class RuleSet {

  private final io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet ruleSet;

  public RuleSet(io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet ruleSet) {
    this.ruleSet = ruleSet;
  }
}
