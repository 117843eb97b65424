// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry;

import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** A schema text parsed by the provider of its type. */
public interface ParsedSchema {

  String schemaType();

  String canonicalString();

  /** The metadata the schema carries, or null. */
  Metadata metadata();

  /** The rules the schema carries, or null. */
  RuleSet ruleSet();

  /** The same schema text with the given metadata and rules. */
  ParsedSchema copy(Metadata metadata, RuleSet ruleSet);

  /** The tags written inline in the schema text. */
  default Set<String> tags() {
    return Collections.emptySet();
  }

  /**
   * Collects the tags written inline in a JSON schema text: every "tags" member holding an array
   * of strings, on the schema and on any object within it.
   */
  static Set<String> inlineTags(JsonNode node) {
    Set<String> tags = new TreeSet<>();
    if (node.isContainerNode()) {
      JsonNode own = node.get("tags");
      if (own != null && own.isArray()) {
        own.forEach(tag -> {
          if (tag.isTextual()) {
            tags.add(tag.asText());
          }
        });
      }
      node.forEach(child -> tags.addAll(inlineTags(child)));
    }
    return tags;
  }
}
