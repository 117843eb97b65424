/*
 * Pure static functions that compute destination names from an exporter's SchemaExporterInfo.
 * Subject and context translation share translate, which picks a context by type and builds it
 * with dotted and nest. applyKekRename rebuilds a schema's metadata and rules with renamed KEK
 * names and returns the original instance when nothing changed. areKeyIdsEquivalent compares KMS
 * key ids, treating replicas of one multi-region key as equal.
 */
package io.confluent.schema.exporter.storage.utils;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.Rule;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo.ContextType;
import io.confluent.schema.exporter.storage.SchemaExporterInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * How an exporter names things on the destination: the context a source subject lands in (by the
 * exporter's context type), the subject rename format ({@code ${subject}}) and the KEK rename
 * format ({@code ${kek}}). Subjects are given without the tenant prefix; for a local destination
 * (the same registry) the result carries the tenant prefix.
 */
public class SchemaExporterPatterns {

  /**
   * String.replace swaps every occurrence. A format without the placeholder gives the same name
   * for every value.
   */
  public static final String SUBJECT_PLACEHOLDER = "${subject}";
  public static final String KEK_PLACEHOLDER = "${kek}";
  /**
   * The key renamed both in schema metadata properties and in rule params.
   */
  public static final String KEK_NAME = "encrypt.kek.name";
  // An AWS multi-region key: the same key in every region it is replicated to.
  private static final Pattern MULTI_REGION_KEY =
      Pattern.compile("arn:([^:]+):kms:[^:]*:([^:]+):key/(mrk-.+)");

  private SchemaExporterPatterns() {
  }

  /** The destination subject, or null if the renamed subject is not a valid name. */
  public static String translateSubject(SchemaRegistry schemaRegistry, boolean isLocal,
      SchemaExporterInfo info, String tenant, String subject) {
    QualifiedSubject source = QualifiedSubject.createFromUnqualified(tenant, subject);
    // Only the bare subject is renamed; the context goes through translate. Example: format
    // dc_${subject} with subject orders-value gives dc_orders-value.
    String name = rename(info.getSubjectRenameFormat(), SUBJECT_PLACEHOLDER, source.getSubject());
    // Callers must handle null: a format that yields any ISO control character rejects the
    // subject.
    if (name.chars().anyMatch(Character::isISOControl)) {
      return null;
    }
    QualifiedSubject dest = new QualifiedSubject(
        tenant, translate(schemaRegistry, info, tenant, source.getContext()), name);
    // A local destination keeps the qualified form; a remote one gets the unqualified form.
    return isLocal ? dest.toQualifiedSubject() : dest.toUnqualifiedSubject();
  }

  /** The destination context of a subject or pattern as {@code :.ctx:}, "" for the default one. */
  public static String translateContext(SchemaRegistry schemaRegistry, boolean isLocal,
      SchemaExporterInfo info, String tenant, String subject) {
    QualifiedSubject source = QualifiedSubject.createFromUnqualified(tenant, subject);
    QualifiedSubject dest = new QualifiedSubject(
        tenant, translate(schemaRegistry, info, tenant, source.getContext()), "");
    // Unlike translateSubject, the default tenant gets the unqualified form even when the
    // destination is local.
    return isLocal && !QualifiedSubject.isDefaultTenant(tenant)
        ? dest.toQualifiedContext() : dest.toUnqualifiedContext();
  }

  private static String translate(SchemaRegistry schemaRegistry, SchemaExporterInfo info,
      String tenant, String context) {
    // A missing context type behaves as AUTO.
    ContextType type = info.getContextType() != null ? info.getContextType() : ContextType.AUTO;
    switch (type) {
      case NONE:
        // NONE keeps the source context.
        return context;
      case DEFAULT:
        // DEFAULT moves every subject to the default context and drops its source context.
        return QualifiedSubject.DEFAULT_CONTEXT;
      case REPLACE:
        // REPLACE drops the source context for the exporter's own.
        return dotted(info.getContext());
      case CUSTOM:
        // CUSTOM puts the source context under the exporter's context.
        return nest(dotted(info.getContext()), context);
      default:
        return nest(getAutoContext(schemaRegistry, tenant), context);
    }
  }

  private static String dotted(String context) {
    // Examples: ctx becomes .ctx, .ctx stays unchanged, and null or empty becomes the default
    // context.
    return context == null || context.isEmpty() ? QualifiedSubject.DEFAULT_CONTEXT
        : context.startsWith(".") ? context : "." + context;
  }

  private static String nest(String parent, String context) {
    // Example: parent .a and context .b give .a.b. A default parent returns the context, and a
    // default context returns the parent; if both are default, the result is the default context.
    return QualifiedSubject.DEFAULT_CONTEXT.equals(parent) ? context
        : QualifiedSubject.DEFAULT_CONTEXT.equals(context) ? parent : parent + context;
  }

  /**
   * The context AUTO exports under: the tenant's name, or for the default tenant (a self-managed
   * registry) its Kafka cluster id and group id.
   */
  public static String getAutoContext(SchemaRegistry schemaRegistry, String tenant) {
    // Example: cluster id abc and group id sr give .abc-sr, while tenant t1 gives .t1.
    return QualifiedSubject.isDefaultTenant(tenant)
        ? "." + schemaRegistry.getKafkaClusterId() + "-" + schemaRegistry.getGroupId()
        : "." + tenant;
  }

  /** The format with the placeholder replaced by the value; the value itself without a format. */
  public static String rename(String format, String placeholder, String value) {
    // Example: a null format returns the value; format x returns x for every value.
    return format == null || format.isEmpty() ? value : format.replace(placeholder, value);
  }

  /** The schema with its KEK names renamed, in metadata and rule params; itself if unchanged. */
  public static ParsedSchema applyKekRename(SchemaExporterInfo info, ParsedSchema schema) {
    String format = info.getKekRenameFormat();
    if (format == null || format.isEmpty()) {
      // Without a format the same instance is returned and no copy is made.
      return schema;
    }
    Metadata metadata = schema.metadata();
    if (metadata != null && metadata.getProperties() != null) {
      // Metadata with null properties is kept as is; only properties are renamed, while tags and
      // sensitive are carried over.
      metadata = new Metadata(metadata.getTags(),
          renameKek(format, metadata.getProperties()), metadata.getSensitive());
    }
    RuleSet ruleSet = schema.ruleSet();
    if (ruleSet != null) {
      // Both rule lists are rebuilt, so a RuleSet with no KEK params is still a new object that is
      // equal to the old one.
      ruleSet = new RuleSet(renameKek(format, ruleSet.getMigrationRules()),
          renameKek(format, ruleSet.getDomainRules()));
    }
    // Compared by equals: rebuilt but equal parts, for example under format ${kek}, return the
    // original schema instead of a copy.
    return Objects.equals(metadata, schema.metadata()) && Objects.equals(ruleSet, schema.ruleSet())
        ? schema : schema.copy(metadata, ruleSet);
  }

  private static Map<String, String> renameKek(String format, Map<String, String> params) {
    // Maps without the key are returned as the same instance; others are copied, never mutated in
    // place.
    if (params == null || !params.containsKey(KEK_NAME)) {
      return params;
    }
    Map<String, String> renamed = new HashMap<>(params);
    renamed.put(KEK_NAME, rename(format, KEK_PLACEHOLDER, params.get(KEK_NAME)));
    return renamed;
  }

  private static List<Rule> renameKek(String format, List<Rule> rules) {
    // Every rule is rebuilt with all its other fields kept; a null list stays null.
    return rules == null ? null : rules.stream()
        .map(r -> new Rule(r.getName(), r.getDoc(), r.getKind(), r.getMode(), r.getType(),
            r.getTags(), renameKek(format, r.getParams()), r.getExpr(), r.getOnSuccess(),
            r.getOnFailure(), r.isDisabled()))
        .collect(Collectors.toList());
  }

  /**
   * Whether two KMS key ids name the same key: equal ids, or replicas of one AWS multi-region key
   * (same partition, account and key, any region).
   */
  public static boolean areKeyIdsEquivalent(String keyId, String otherKeyId) {
    // Two null ids count as equivalent; one null never matches a non-null id.
    if (Objects.equals(keyId, otherKeyId)) {
      return true;
    }
    if (keyId == null || otherKeyId == null) {
      return false;
    }
    Matcher m = MULTI_REGION_KEY.matcher(keyId);
    Matcher o = MULTI_REGION_KEY.matcher(otherKeyId);
    // Two ARNs that differ only in region match. Keys without mrk- match only when identical.
    return m.matches() && o.matches() && m.group(1).equals(o.group(1))
        && m.group(2).equals(o.group(2)) && m.group(3).equals(o.group(3));
  }
}
