// Stand-in for the catalog's class of this name, written from how this project calls it.
package io.confluent.catalog;

import io.confluent.catalog.web.rest.resources.CatalogResource;
import io.confluent.kafka.schemaregistry.client.rest.entities.Rule;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.exceptions.RestException;

import jakarta.ws.rs.core.Configurable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Serves the catalog's routes from the host that loads it. */
public class DataCatalogResourceExtension implements SchemaRegistryResourceExtension {

  @Override
  public void register(Configurable<?> config, SchemaRegistryConfig schemaRegistryConfig,
      SchemaRegistry schemaRegistry) {
    config.register(new CatalogResource((KafkaSchemaRegistry) schemaRegistry));
  }

  /** Every rule of a rule set needs a name, unique within the set. */
  public static void validateRules(KafkaSchemaRegistry schemaRegistry, String subject,
      RuleSet ruleSet) {
    if (ruleSet == null) {
      return;
    }
    List<Rule> rules = new ArrayList<>();
    if (ruleSet.getMigrationRules() != null) {
      rules.addAll(ruleSet.getMigrationRules());
    }
    if (ruleSet.getDomainRules() != null) {
      rules.addAll(ruleSet.getDomainRules());
    }
    Set<String> names = new HashSet<>();
    for (Rule rule : rules) {
      if (rule.getName() == null || rule.getName().isEmpty() || !names.add(rule.getName())) {
        throw new RestException("Invalid rule set of " + subject
            + ": each rule needs a unique name", 422, 42213);
      }
    }
  }

  @Override
  public void close() {
  }
}
