// Stand-in for the catalog's class of this name, written from how this project calls it.
package io.confluent.catalog.web.rest.resources;

import io.confluent.catalog.model.typedef.TagDef;
import io.confluent.catalog.util.QualifiedNameGenerator;
import io.confluent.catalog.web.rest.entities.SearchResult;
import io.confluent.catalog.web.rest.entities.TagDefResponse;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaValue;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.apache.atlas.model.instance.AtlasEntityHeader;

/**
 * The catalog's routes: tag definitions kept in memory, and an attribute search over the tags
 * set on the entities of the registry's schemas, named {@code context:schemaId:path}.
 */
@Path("/catalog/v1")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CatalogResource {

  private final Map<String, TagDef> tagDefs = new ConcurrentSkipListMap<>();
  private final KafkaSchemaRegistry registry;

  public CatalogResource(KafkaSchemaRegistry registry) {
    this.registry = registry;
  }

  @GET
  @Path("types/tagdefs")
  public List<TagDefResponse> getTagDefs(@QueryParam("namePrefix") String namePrefix,
      @QueryParam("serviceType") String serviceType) {
    return tagDefs.values().stream()
        .filter(def -> namePrefix == null || def.getName().startsWith(namePrefix))
        .filter(def -> serviceType == null || serviceType.isEmpty()
            || serviceType.equals(def.getServiceType()))
        .map(def -> new TagDefResponse(def.getName(), null))
        .collect(Collectors.toList());
  }

  @POST
  @Path("types/tagdefs")
  public List<TagDefResponse> createTagDefs(List<TagDef> defs) {
    List<TagDefResponse> responses = new ArrayList<>();
    for (TagDef def : defs) {
      boolean created = tagDefs.putIfAbsent(def.getName(), def) == null;
      responses.add(new TagDefResponse(def.getName(), created ? null : "already exists"));
    }
    return responses;
  }

  @GET
  @Path("search/attribute")
  public SearchResult searchAttribute(@QueryParam("type") List<String> types,
      @QueryParam("attrName") String attrName, @QueryParam("attrValue") String attrValue,
      @QueryParam("limit") @DefaultValue("100") int limit,
      @QueryParam("offset") @DefaultValue("0") int offset) {
    Map<String, AtlasEntityHeader> found = new LinkedHashMap<>();
    String prefix = attrValue + QualifiedNameGenerator.NAME_DELIMITER;
    if ("qualifiedName".equals(attrName)) {
      for (String subject : registry.listSubjects(null, true)) {
        String context = QualifiedSubject.contextFor(registry.tenant(), subject);
        for (SchemaValue value : registry.versions(subject, true)) {
          String schemaName = QualifiedNameGenerator.getQualifiedName(context, value.getId());
          for (SchemaTags tags : value.getSchemaTags()) {
            String name = schemaName + QualifiedNameGenerator.NAME_DELIMITER
                + tags.getSchemaEntity().getEntityPath();
            String type = tags.getSchemaEntity().getEntityType().symbol();
            if ((name.equals(attrValue) || name.startsWith(prefix))
                && (types == null || types.isEmpty() || types.contains(type))) {
              AtlasEntityHeader header = found.computeIfAbsent(name, n -> entity(n, type));
              TreeSet<String> names = new TreeSet<>(header.getClassificationNames());
              names.addAll(tags.getTags());
              header.setClassificationNames(new ArrayList<>(names));
            }
          }
        }
      }
    }
    SearchResult result = new SearchResult();
    result.setEntities(found.values().stream().skip(offset).limit(limit)
        .collect(Collectors.toList()));
    return result;
  }

  private static AtlasEntityHeader entity(String qualifiedName, String type) {
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("qualifiedName", qualifiedName);
    AtlasEntityHeader header = new AtlasEntityHeader(type, attributes);
    header.setClassificationNames(new ArrayList<>());
    return header;
  }
}
