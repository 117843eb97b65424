/*
 * Checks the tag names carried by config-update, schema-registration and schema-tagging requests
 * against the tag definitions held by a remote catalog service. On the leader, unknown tags are
 * rejected, except in IMPORT mode, where they are created instead. For registration and tagging
 * requests, the leader also reads the tags the catalog already has on an existing schema's record
 * and field entities and appends them to the request's tags-to-add list. Every catalog call passes
 * the caller's header properties through. I/O failures become SchemaRegistryException, and catalog
 * REST errors become RestException with the catalog's status and error code.
 */
package io.confluent.schema.metadata.handler;

import io.confluent.catalog.DataCatalogResourceExtension;
import io.confluent.catalog.client.rest.CatalogRestService;
import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.catalog.web.rest.exceptions.RestInvalidTagException;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ConfigUpdateRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.TagSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.Mode;
import io.confluent.kafka.schemaregistry.storage.RuleSet;
import io.confluent.kafka.schemaregistry.storage.RuleSetHandler;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.rest.exceptions.RestException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.typedef.AtlasBaseTypeDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteCatalogRuleSetHandler extends RuleSetHandler {

    private static final Logger LOG = LoggerFactory.getLogger(
        RemoteCatalogRuleSetHandler.class
    );
    private final KafkaSchemaRegistry schemaRegistry;
    private final CatalogRestService catalogRestService;
    /**
     * Caps the single catalog search in getCatalogTags. The search always starts at offset 0 and
     * is never paged, so classifications on entities past the first 500 matches are not collected.
     */
    private final int searchLimit = 500;

    public RemoteCatalogRuleSetHandler(
        KafkaSchemaRegistry schemaRegistry,
        CatalogRestService catalogRestService
    ) {
        this.schemaRegistry = schemaRegistry;
        this.catalogRestService = catalogRestService;
    }

    @Override
    public RuleSet transform(
        io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet ruleSet
    ) {
        // A null client rule set maps to null rather than an empty storage RuleSet.
        return ruleSet != null ? new RuleSet(ruleSet) : null;
    }

    @Override
    public void handle(
        ConfigUpdateRequest request,
        Map<String, String> headerProperties
    ) throws SchemaRegistryException {
        // A global config update has no subject, so null reaches the mode lookup in
        // maybeCreateTagDefs.
        handle(null, request, headerProperties);
    }

    @Override
    public void handle(
        String subject,
        ConfigUpdateRequest request,
        Map<String, String> headerProperties
    ) throws SchemaRegistryException {
        // Tags from default and override metadata are merged into one set, ignoring the map keys.
        // For example, default {f1:[PII]} and override {f2:[PII,PHI]} give {PII, PHI}.
        Set<String> tags = new HashSet<>();
        Metadata metadata = request.getDefaultMetadata();
        if (metadata != null && metadata.getTags() != null) {
            metadata.getTags().forEach((key, value) -> tags.addAll(value));
        }
        metadata = request.getOverrideMetadata();
        if (metadata != null && metadata.getTags() != null) {
            metadata.getTags().forEach((key, value) -> tags.addAll(value));
        }
        maybeCreateTagDefs(subject, tags, headerProperties);
    }

    @Override
    public void handle(
        String subject,
        boolean normalize,
        RegisterSchemaRequest request,
        Map<String, String> headerProperties
    ) throws SchemaRegistryException {
        // Rule validation runs on every node and for every request, before the id and leader
        // checks below.
        DataCatalogResourceExtension.validateRules(
            schemaRegistry,
            subject,
            request.getRuleSet()
        );
        String tenant = schemaRegistry.tenant();
        // The tenant-qualified subject is used for the schema, the mode lookup, the latest-version
        // lookup and the catalog context.
        subject = QualifiedSubject.normalize(tenant, subject);
        Schema schema = new Schema(subject, request);
        // Only a request whose schema id is negative gets tag handling. An id of 0 or more returns
        // at once.
        boolean isNew = schema.getId() < 0;
        if (!isNew) {
            return;
        }

        // Catalog lookups and tag carry-over happen only on the leader. Followers stop after
        // validation.
        if (schemaRegistry.isLeader()) {
            Set<String> tags = new HashSet<>();
            if (request.getSchemaTagsToAdd() != null && !request.getSchemaTagsToAdd().isEmpty()) {
                // Tag names from all entries are flattened into one set, regardless of which
                // entity or path each entry targets.
                tags = request.getSchemaTagsToAdd().stream()
                        .map(SchemaTags::getTags)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet());
            }
            // check for tagdefs for inline tags
            ParsedSchema parsedSchema = schemaRegistry.parseSchema(schema, false, normalize);
            // Tags written inline in the schema text must also have catalog definitions, so they
            // join the same check.
            tags.addAll(parsedSchema.tags());

            maybeCreateTagDefs(subject, tags, headerProperties);

            // check if schema tags are newly added, then preserve the older deleted entities
            if (request.getSchemaTagsToAdd() == null || request.getSchemaTagsToAdd().isEmpty()) {
                // With no explicit tags to add, nothing is carried over, even though inline tags
                // were still checked above.
                return;
            }
            // Existing tags are read from the subject's latest registered version. When the
            // subject has no version yet, there is nothing to carry over.
            Schema previousSchema = schemaRegistry.getLatestVersion(subject);
            if (previousSchema == null) {
                return;
            }
            // The catalog search matches on this name, built from the subject's context and the
            // previous schema's id.
            String qualifiedSchemaName = QualifiedNameGenerator.getQualifiedName(
                    QualifiedSubject.contextFor(tenant, subject),
                    previousSchema.getId());
            List<SchemaTags> schemaTags = getCatalogTags(qualifiedSchemaName, headerProperties);
            // Catalog tags are appended after the request's own entries, so the list can hold two
            // entries for the same entity. The request object is mutated in place.
            request.getSchemaTagsToAdd().addAll(schemaTags);
        }
    }

    @Override
    public void handle(
        Schema schema,
        TagSchemaRequest request,
        Map<String, String> headerProperties
    ) throws SchemaRegistryException {
        // As with registration, rule validation runs on every node before the leader check.
        DataCatalogResourceExtension.validateRules(
            schemaRegistry,
            schema.getSubject(),
            request.getRuleSet()
        );
        if (schemaRegistry.isLeader()) {
            String tenant = schemaRegistry.tenant();
            String subject = QualifiedSubject.normalize(tenant, schema.getSubject());
            // Tag definitions are checked only when there are tags to add. The fetch of existing
            // catalog tags below runs either way.
            if (request.getTagsToAdd() != null && !request.getTagsToAdd().isEmpty()) {
                Set<String> tags = request.getTagsToAdd().stream()
                        .map(SchemaTags::getTags)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet());
                maybeCreateTagDefs(subject, tags, headerProperties);
            }

            // check if schema tags are newly added, then preserve the older deleted entities
            String qualifiedSchemaName = QualifiedNameGenerator.getQualifiedName(
                    QualifiedSubject.contextFor(tenant, subject),
                    schema.getId());
            // This runs even when the request has no tags to add, so the schema's current catalog
            // tags always end up in the request.
            List<SchemaTags> schemaTags = getCatalogTags(qualifiedSchemaName, headerProperties);
            if (request.getTagsToAdd() != null) {
                request.getTagsToAdd().addAll(schemaTags);
            } else {
                // A null tags-to-add list is replaced by the fetched list itself.
                request.setTagsToAdd(schemaTags);
            }
        }
    }

    /**
     * Outside IMPORT mode, any tag with no definition raises RestInvalidTagException naming all
     * missing tags. In IMPORT mode, each missing name is turned into a TagDef and created in one
     * batch. Non-leaders skip the whole check.
     */
    private void maybeCreateTagDefs(
        String subject,
        Set<String> tags,
        Map<String, String> headerProperties
    ) throws SchemaRegistryException {
        if (schemaRegistry.isLeader()) {
            Set<String> missingTags = checkTags(tags, headerProperties);
            if (!missingTags.isEmpty()) {
                if (schemaRegistry.getModeInScope(subject) != Mode.IMPORT) {
                    throw new RestInvalidTagException(missingTags);
                }
                List<TagDef> tagDefs = missingTags.stream()
                        .map(TagDef::new)
                        .collect(Collectors.toList());
                createTagDefs(tagDefs, headerProperties);
            }
        }
    }

    /**
     * Returns the tags that have no catalog definition. An empty input returns without calling the
     * catalog. Example: tags {A, B} with catalog definitions {A, C} returns {B}.
     */
    public Set<String> checkTags(
        Set<String> tags,
        Map<String, String> headerProperties
    ) throws SchemaRegistryException {
        if (tags.isEmpty()) {
            return Collections.emptySet();
        }
        // Check if tag def is already defined
        Set<String> tagDefs = getTagDefs(headerProperties);
        Set<String> missingTags = new HashSet<>();
        for (String tag : tags) {
            if (!tagDefs.contains(tag)) {
                missingTags.add(tag);
            }
        }
        return missingTags;
    }

    private Set<String> getTagDefs(
        Map<String, String> headerProperties
    ) throws SchemaRegistryException {
        List<TagDefResponse> tagDefResponseList;
        try {
            // Loads the full list of tag definitions on every check.
            tagDefResponseList = catalogRestService.getTagDefs(headerProperties, "", "");
        } catch (IOException e) {
            throw new SchemaRegistryException(
                    "Unexpected error while fetching tagdefs from catalog", e);
        } catch (RestClientException e) {
            // Keeping the catalog's status and error code lets the registry's HTTP response mirror
            // the catalog's failure.
            throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
        }

        // Only definition names matter for the membership test in checkTags.
        return tagDefResponseList.stream()
                .map(AtlasBaseTypeDef::getName)
                .collect(Collectors.toSet());
    }

    private void createTagDefs(
        List<TagDef> tagDefs,
        Map<String, String> headerProperties
    ) throws SchemaRegistryException {
        List<TagDefResponse> responses;
        try {
            responses = catalogRestService.createTagDefs(headerProperties, tagDefs);
        } catch (IOException e) {
            throw new SchemaRegistryException(
                    "Unexpected error while creating tagdefs", e);
        } catch (RestClientException e) {
            throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
        }
        // The first response carrying an error aborts with an exception. Definitions that
        // succeeded earlier in the same batch are not undone here.
        for (TagDefResponse response : responses) {
            if (response.getError() != null) {
                throw new SchemaRegistryException(
                        String.format("Failed to create tagDef: %s with error %s",
                                response.getName(), response.getError()));
            }
        }
    }

    private List<SchemaTags> getCatalogTags(
            String qualifiedSchemaName,
            Map<String, String> headerProperties
    ) throws SchemaRegistryException {
        SearchResult searchResult;
        try {
            // Searches record and field entities whose qualifiedName attribute matches the
            // schema's qualified name, using the 500-entity limit and offset 0.
            searchResult = catalogRestService.searchAttribute(
                    headerProperties,
                    Arrays.asList("sr_record", "sr_field"),
                    "qualifiedName",
                    qualifiedSchemaName,
                    false,
                    searchLimit,
                    0);
        } catch (IOException e) {
            throw new SchemaRegistryException(
                    "Unexpected error while getting existing tags", e);
        } catch (RestClientException e) {
            throw new RestException(e.getMessage(), e.getStatus(), e.getErrorCode(), e);
        }

        List<SchemaTags> allOldTags = new ArrayList<>();
        List<AtlasEntityHeader> entityHeaderList = searchResult.getEntities();
        // No matching entities yields an empty list, which callers append harmlessly.
        if (entityHeaderList == null || entityHeaderList.isEmpty()) {
            return allOldTags;
        }
        for (AtlasEntityHeader entityHeader : entityHeaderList) {
            List<String> tagNames = entityHeader.getClassificationNames();
            // Untagged entities are skipped, so only entities with classifications produce
            // SchemaTags entries.
            if (tagNames == null || tagNames.isEmpty()) {
                continue;
            }
            String qualifiedPath = (String) entityHeader.getAttribute("qualifiedName");
            // The entity path is the text after the last delimiter, so a name shaped X<d>Y<d>Z
            // yields Z. With no delimiter, lastIndexOf returns -1 and the whole name is kept.
            int index = qualifiedPath.lastIndexOf(QualifiedNameGenerator.NAME_DELIMITER);
            String path = qualifiedPath.substring(index + 1);
            // The catalog type name is mapped to the registry's entity type. Record and field were
            // the only types searched.
            SchemaTags schemaTags = new SchemaTags(
                    new SchemaEntity(path, SchemaEntity.EntityType
                            .get(entityHeader.getTypeName())), tagNames);
            allOldTags.add(schemaTags);
        }
        return allOldTags;
    }
}
