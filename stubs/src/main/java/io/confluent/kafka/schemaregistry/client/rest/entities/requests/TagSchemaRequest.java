// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest.entities.requests;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags;

import java.util.List;

/** Tags to add to and remove from the entities of a registered schema version. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TagSchemaRequest {

  private List<SchemaTags> tagsToAdd;
  private List<SchemaTags> tagsToRemove;
  private RuleSet ruleSet;

  public List<SchemaTags> getTagsToAdd() {
    return tagsToAdd;
  }

  public void setTagsToAdd(List<SchemaTags> tagsToAdd) {
    this.tagsToAdd = tagsToAdd;
  }

  public List<SchemaTags> getTagsToRemove() {
    return tagsToRemove;
  }

  public void setTagsToRemove(List<SchemaTags> tagsToRemove) {
    this.tagsToRemove = tagsToRemove;
  }

  public RuleSet getRuleSet() {
    return ruleSet;
  }

  public void setRuleSet(RuleSet ruleSet) {
    this.ruleSet = ruleSet;
  }
}
