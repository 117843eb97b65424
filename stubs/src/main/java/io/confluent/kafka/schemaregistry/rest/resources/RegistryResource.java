// Stand-in for the registry host's REST layer, written from how this project calls it.
package io.confluent.kafka.schemaregistry.rest.resources;

import io.confluent.kafka.schemaregistry.client.rest.entities.Config;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryServerVersion;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ConfigUpdateRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.TagSchemaRequest;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.Mode;
import io.confluent.rest.exceptions.RestNotFoundException;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The core routes of the registry: subjects, versions, ids, modes, configs and contexts. */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class RegistryResource {

  public static final String VERSION = "8.1.0";

  private final KafkaSchemaRegistry registry;

  public RegistryResource(KafkaSchemaRegistry registry) {
    this.registry = registry;
  }

  private static Map<String, String> headers(HttpHeaders headers) {
    Map<String, String> properties = new HashMap<>();
    headers.getRequestHeaders().forEach((name, values) -> properties.put(name, values.get(0)));
    return properties;
  }

  private int version(String subject, String version) throws SchemaRegistryException {
    // Only "latest" names the newest version in this stub. The public registry also takes -1 as
    // the latest version and rejects a non-numeric version with error 42202. Here -1 parses to -1
    // and finds no version, and any other non-number throws NumberFormatException.
    if (!"latest".equals(version)) {
      return Integer.parseInt(version);
    }
    Schema latest = registry.getLatestVersion(subject);
    if (latest == null) {
      throw new RestNotFoundException("Subject '" + subject + "' not found.", 40401);
    }
    return latest.getVersion();
  }

  @GET
  @Path("subjects")
  public List<String> subjects(@QueryParam("subjectPrefix") String prefix,
      @QueryParam("deleted") boolean deleted) {
    return registry.listSubjects(prefix, deleted);
  }

  @GET
  @Path("subjects/{subject}/versions")
  public List<Integer> versions(@PathParam("subject") String subject,
      @QueryParam("deleted") boolean deleted) {
    return registry.versions(subject, deleted).stream().map(v -> v.getVersion()).toList();
  }

  @GET
  @Path("subjects/{subject}/versions/{version}")
  public Schema getVersion(@PathParam("subject") String subject,
      @PathParam("version") String version, @QueryParam("deleted") boolean deleted)
      throws SchemaRegistryException {
    return registry.get(subject, version(subject, version), deleted);
  }

  @POST
  @Path("subjects/{subject}/versions")
  public Map<String, Integer> register(@PathParam("subject") String subject,
      @QueryParam("normalize") boolean normalize, RegisterSchemaRequest request,
      @Context HttpHeaders headers) throws SchemaRegistryException {
    return Map.of("id", registry.register(subject, request, normalize, headers(headers)));
  }

  @POST
  @Path("subjects/{subject}/versions/{version}/tags")
  public Schema tag(@PathParam("subject") String subject, @PathParam("version") String version,
      TagSchemaRequest request, @Context HttpHeaders headers) throws SchemaRegistryException {
    return registry.tagSchema(subject, version(subject, version), request, headers(headers));
  }

  @DELETE
  @Path("subjects/{subject}/versions/{version}")
  public int deleteVersion(@PathParam("subject") String subject,
      @PathParam("version") String version, @QueryParam("permanent") boolean permanent)
      throws SchemaRegistryException {
    return registry.deleteSchemaVersion(subject, version(subject, version), permanent);
  }

  @DELETE
  @Path("subjects/{subject}")
  public List<Integer> deleteSubject(@PathParam("subject") String subject,
      @QueryParam("permanent") boolean permanent) {
    return registry.deleteSubject(subject, permanent);
  }

  @GET
  @Path("schemas/ids/{id}")
  public Schema byId(@PathParam("id") int id, @QueryParam("subject") String subject) {
    return registry.getById(id, subject);
  }

  @GET
  @Path("contexts")
  public List<String> contexts() throws SchemaRegistryException {
    return registry.listContexts();
  }

  @GET
  @Path("v1/metadata/version")
  public SchemaRegistryServerVersion serverVersion() {
    return new SchemaRegistryServerVersion(VERSION);
  }

  /** This host holds no licence, so its deployment has no attributes. */
  @GET
  @Path("v1/metadata/deployment")
  public SchemaRegistryDeployment deployment() {
    return new SchemaRegistryDeployment(List.of());
  }

  @GET
  @Path("mode")
  public Map<String, String> globalMode() throws SchemaRegistryException {
    return Map.of("mode", registry.getModeInScope(null).name());
  }

  @PUT
  @Path("mode")
  public Map<String, String> setGlobalMode(Map<String, String> request) {
    return setMode(null, request);
  }

  @GET
  @Path("mode/{subject}")
  public Map<String, String> mode(@PathParam("subject") String subject,
      @QueryParam("defaultToGlobal") boolean defaultToGlobal) throws SchemaRegistryException {
    Mode mode = defaultToGlobal ? registry.getModeInScope(subject) : registry.getMode(subject);
    if (mode == null) {
      throw new RestNotFoundException("Subject '" + subject + "' has no mode", 40409);
    }
    return Map.of("mode", mode.name());
  }

  @PUT
  @Path("mode/{subject}")
  public Map<String, String> setMode(@PathParam("subject") String subject,
      Map<String, String> request) {
    // The mode is stored with no check, so IMPORT can always be set here. The public registry
    // takes a force query parameter and refuses to put a registry or subject that already has
    // schemas into IMPORT mode unless force is true.
    registry.setMode(subject, Mode.valueOf(request.get("mode")));
    return request;
  }

  @DELETE
  @Path("mode/{subject}")
  public Map<String, String> deleteMode(@PathParam("subject") String subject)
      throws SchemaRegistryException {
    Map<String, String> mode = mode(subject, false);
    registry.deleteMode(subject);
    return mode;
  }

  @GET
  @Path("config")
  public Config globalConfig() {
    return registry.getConfigInScope(null);
  }

  @PUT
  @Path("config")
  public Config setGlobalConfig(ConfigUpdateRequest request, @Context HttpHeaders headers)
      throws SchemaRegistryException {
    return registry.updateConfig(null, request, headers(headers));
  }

  @GET
  @Path("config/{subject}")
  public Config config(@PathParam("subject") String subject,
      @QueryParam("defaultToGlobal") boolean defaultToGlobal) {
    Config config = defaultToGlobal
        ? registry.getConfigInScope(subject) : registry.getConfig(subject);
    if (config == null) {
      throw new RestNotFoundException("Subject '" + subject + "' has no config", 40408);
    }
    return config;
  }

  @PUT
  @Path("config/{subject}")
  public Config setConfig(@PathParam("subject") String subject, ConfigUpdateRequest request,
      @Context HttpHeaders headers) throws SchemaRegistryException {
    return registry.updateConfig(subject, request, headers(headers));
  }

  @DELETE
  @Path("config/{subject}")
  public Config deleteConfig(@PathParam("subject") String subject) {
    Config config = config(subject, false);
    registry.deleteConfig(subject);
    return config;
  }
}
