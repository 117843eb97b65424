package io.confluent.schema.metadata.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.confluent.catalog.client.rest.CatalogRestService;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.catalog.web.rest.exceptions.RestInvalidTagException;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.Rule;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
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
import io.confluent.rest.exceptions.RestException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The handler's rules and error paths, against a mocked registry and catalog client. */
public class RemoteCatalogRuleSetHandlerTest {

  private final Map<String, String> headers = Collections.emptyMap();
  private KafkaSchemaRegistry registry;
  private CatalogRestService catalog;
  private RemoteCatalogRuleSetHandler handler;

  @BeforeEach
  public void setUp() throws Exception {
    registry = mock(KafkaSchemaRegistry.class);
    catalog = mock(CatalogRestService.class);
    when(registry.isLeader()).thenReturn(true);
    when(registry.tenant()).thenReturn("default");
    when(registry.getModeInScope(any())).thenReturn(Mode.READWRITE);
    when(catalog.getTagDefs(any(), anyString(), anyString()))
        .thenReturn(List.of(new TagDefResponse("PII", null)));
    handler = new RemoteCatalogRuleSetHandler(registry, catalog);
  }

  private static ConfigUpdateRequest config(String tag) {
    ConfigUpdateRequest request = new ConfigUpdateRequest();
    request.setOverrideMetadata(new Metadata(Map.of("path", Set.of(tag)), null, null));
    return request;
  }

  private static List<SchemaTags> tags(String path, String tag) {
    return new ArrayList<>(List.of(new SchemaTags(
        new SchemaEntity(path, SchemaEntity.EntityType.SR_FIELD), List.of(tag))));
  }

  private void catalogHolds(String qualifiedName, String tag) throws Exception {
    AtlasEntityHeader header = new AtlasEntityHeader("sr_field",
        Map.of("qualifiedName", qualifiedName));
    header.setClassificationNames(List.of(tag));
    SearchResult result = new SearchResult();
    result.setEntities(List.of(header));
    when(catalog.searchAttribute(any(), anyList(), eq("qualifiedName"), anyString(),
        anyBoolean(), eq(500), eq(0))).thenReturn(result);
  }

  @Test
  public void missingTagsAreRefusedOutsideImportAndCreatedInIt() throws Exception {
    assertThrows(RestInvalidTagException.class, () -> handler.handle(config("NEW"), headers));
    verify(registry).getModeInScope(null);
    verify(catalog, never()).createTagDefs(any(), anyList());

    when(registry.getModeInScope("s")).thenReturn(Mode.IMPORT);
    when(catalog.createTagDefs(any(), anyList()))
        .thenReturn(List.of(new TagDefResponse("NEW", null)));
    handler.handle("s", config("NEW"), headers);
    verify(catalog).createTagDefs(eq(headers), anyList());

    when(catalog.createTagDefs(any(), anyList()))
        .thenReturn(List.of(new TagDefResponse("NEW", "conflict")));
    SchemaRegistryException e = assertThrows(SchemaRegistryException.class,
        () -> handler.handle("s", config("NEW"), headers));
    assertTrue(e.getMessage().contains("conflict"));
  }

  @Test
  public void catalogErrorsPassOn() throws Exception {
    when(catalog.getTagDefs(any(), anyString(), anyString()))
        .thenThrow(new IOException("down"));
    assertThrows(SchemaRegistryException.class, () -> handler.handle("s", config("X"), headers));

    doThrow(new RestClientException("denied", 403, 40301))
        .when(catalog).getTagDefs(any(), anyString(), anyString());
    RestException e = assertThrows(RestException.class,
        () -> handler.handle("s", config("X"), headers));
    assertEquals(403, e.getStatus());
    assertEquals(40301, e.getErrorCode());
  }

  @Test
  public void followersAndKnownIdsSkipTheCatalogButRulesAreStillChecked() throws Exception {
    RegisterSchemaRequest withId = new RegisterSchemaRequest();
    withId.setSchema("\"string\"");
    withId.setId(7);
    withId.setSchemaTagsToAdd(tags("f", "NEW"));
    handler.handle("s", false, withId, headers);

    when(registry.isLeader()).thenReturn(false);
    handler.handle("s", config("NEW"), headers);
    verifyNoInteractions(catalog);

    Rule rule = new Rule("r", null, null, null, null, null, null, null, null, null, false);
    withId.setRuleSet(new RuleSet(List.of(rule), List.of(rule)));
    assertThrows(RestException.class, () -> handler.handle("s", false, withId, headers));
  }

  @Test
  public void newSchemaWithTagsGetsThePreviousVersionsCatalogTags() throws Exception {
    ParsedSchema parsed = mock(ParsedSchema.class);
    when(parsed.tags()).thenReturn(Set.of());
    when(registry.parseSchema(any(), anyBoolean(), anyBoolean())).thenReturn(parsed);
    when(registry.getLatestVersion("s"))
        .thenReturn(new Schema("s", 1, 3, "AVRO", null, null, null, "\"string\""));
    catalogHolds(".:3:Rec.old", "PII");

    RegisterSchemaRequest request = new RegisterSchemaRequest();
    request.setSchema("\"string\"");
    request.setSchemaTagsToAdd(tags("Rec.new", "PII"));
    handler.handle("s", false, request, headers);

    verify(catalog).searchAttribute(eq(headers), eq(List.of("sr_record", "sr_field")),
        eq("qualifiedName"), eq(".:3"), eq(false), anyInt(), anyInt());
    assertEquals(List.of("Rec.new", "Rec.old"), request.getSchemaTagsToAdd().stream()
        .map(t -> t.getSchemaEntity().getEntityPath()).toList());
  }

  @Test
  public void tagRequestWithoutTagsTakesTheCatalogTags() throws Exception {
    catalogHolds(".ctx:5:Rec.f", "PII");
    TagSchemaRequest request = new TagSchemaRequest();
    handler.handle(new Schema(":.ctx:s", 1, 5, "AVRO", null, null, null, "\"string\""),
        request, headers);
    assertEquals(tags("Rec.f", "PII"), request.getTagsToAdd());
    verify(catalog, never()).getTagDefs(any(), anyString(), anyString());
  }
}
