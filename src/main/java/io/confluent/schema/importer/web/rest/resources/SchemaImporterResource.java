/*
 * Serves the importer routes by checking each request and handing storage and lifecycle to the
 * importer service. Every changing route calls leader() first. Pause, resume and delete then
 * confirm the importer exists through getStatus, which throws a 404 by way of found. Creation
 * checks the name, subjects, context and source URLs, then duplicates and the importer cap, and
 * turns a config KafkaException into a 422. Each failure is a RestException with its own error
 * code.
 */
package io.confluent.schema.importer.web.rest.resources;

import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.rest.exceptions.RestException;
import io.confluent.rest.exceptions.RestNotFoundException;
import io.confluent.schema.exporter.storage.UrlDnsValidator;
import io.confluent.schema.importer.client.rest.entities.CreateImporterRequest;
import io.confluent.schema.importer.client.rest.entities.CreateImporterResponse;
import io.confluent.schema.importer.client.rest.entities.ImporterInfo;
import io.confluent.schema.importer.client.rest.entities.ImporterStatus;
import io.confluent.schema.importer.storage.SchemaImporterService;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.apache.kafka.common.KafkaException;

/**
 * The importer routes: create, list, read, pause, resume and delete importers. Changes are made
 * on the leader only.
 */
@Path("/importers")
@Produces(MediaType.APPLICATION_JSON)
public class SchemaImporterResource {

  /** One pattern: every subject of a context (":.ctx:*", "*" for the default one) or ":*:". */
  private static final String SUBJECTS = ":\\*:|(:\\.[\\w.-]*:)?\\*";
  /** The destination context: the default one, or a named one as ".ctx" or ":.ctx:". */
  private static final String CONTEXT = "\\.?|\\.[\\w.-]+|:\\.[\\w.-]+:";

  private final SchemaRegistry schemaRegistry;
  private final SchemaImporterService service;

  public SchemaImporterResource(SchemaRegistry schemaRegistry, SchemaImporterService service) {
    this.schemaRegistry = schemaRegistry;
    this.service = service;
  }

  public boolean validateName(String name) {
    // Only letters, digits, underscore and hyphen are allowed. Null is rejected, and so is the
    // empty string, because + needs at least one character and matches must cover the whole
    // string: "imp-1" passes, "imp.1" fails.
    return name != null && name.matches("[A-Za-z0-9_-]+");
  }

  @GET
  public List<String> list() {
    return service.getImporterNames();
  }

  /**
   * The source's URLs must name a host, not an IP address; sensitive client settings need the
   * password encoder secret.
   */
  @POST
  public CreateImporterResponse create(CreateImporterRequest request) {
    // This runs before any validation, so a follower answers 500 even for an invalid request.
    leader();
    // A null body gives a null name, which fails validateName below, so the later request.get
    // calls never see a null request.
    String name = request == null ? null : request.getName();
    if (!validateName(name)) {
      throw invalid("Missing or invalid importer name: '" + name + "'", 42250);
    }
    List<String> subjects = request.getSubjects();
    // Null or empty subjects pass. Otherwise exactly one entry is allowed and it must match
    // SUBJECTS in full: ["*"] and [":.ctx:*"] pass, while ["a", "b"] or ["orders"] fail with
    // 42251.
    if (subjects != null && !subjects.isEmpty()
        && (subjects.size() > 1 || !subjects.get(0).matches(SUBJECTS))) {
      throw invalid("Invalid importer subjects: " + subjects, 42251);
    }
    // A null context passes. The pattern also accepts "" and "." for the default context, but
    // "ctx" without the leading dot fails.
    if (request.getContext() != null && !request.getContext().matches(CONTEXT)) {
      throw invalid("Invalid importer context: '" + request.getContext() + "'", 42252);
    }
    try {
      // Every URL the service finds in the supplied config must yield a host name that is not an
      // IP literal. This sits inside the try, so a KafkaException raised while reading the URLs
      // also becomes 42253.
      for (String url : service.getSchemaRegistryUrls(request.getConfig())) {
        String host = UrlDnsValidator.extractHostname(url);
        if (host == null || UrlDnsValidator.isIpAddress(host)) {
          throw invalid("Invalid schema.registry.url: '" + url + "'", 42253);
        }
      }
      // A duplicate name is a 409 with 40960. It is checked before the count, so an existing name
      // reports as a duplicate even when the cap is reached.
      if (service.getImporterInfo(name) != null) {
        throw new RestException("Importer '" + name + "' already exists", 409, 40960);
      }
      // With a maximum of 5 and 5 importers stored, 5 >= 5 holds and the sixth is refused with
      // 40962.
      if (service.getImporterNames().size() >= service.config().importerMaxImporters()) {
        throw new RestException("Too many importers", 409, 40962);
      }
      service.createImporter(request);
    } catch (KafkaException e) {
      throw invalid("Invalid importer config: " + e.getMessage(), 42253);
    }
    // The response carries only the name.
    CreateImporterResponse response = new CreateImporterResponse();
    response.setName(name);
    return response;
  }

  @GET
  @Path("{name}")
  public ImporterInfo get(@PathParam("name") String name) {
    // A null from the service becomes a 404 with 40450.
    return found(name, service.getImporterInfo(name));
  }

  @GET
  @Path("{name}/status")
  public ImporterStatus getStatus(@PathParam("name") String name) {
    return found(name, service.getImporterStatus(name));
  }

  /** Answers the new status. */
  @PUT
  @Path("{name}/pause")
  public ImporterStatus pause(@PathParam("name") String name) {
    leader();
    // Called only for its 404. The result is dropped, so a missing importer fails before the
    // service is asked to pause it.
    getStatus(name);
    service.pauseImporter(name);
    // Read again after the change, so the caller sees the status the service wrote.
    return getStatus(name);
  }

  /** Answers the new status. */
  @PUT
  @Path("{name}/resume")
  public ImporterStatus resume(@PathParam("name") String name) {
    leader();
    // Same existence check as pause.
    getStatus(name);
    service.resumeImporter(name);
    return getStatus(name);
  }

  @DELETE
  @Path("{name}")
  public void delete(@PathParam("name") String name) {
    leader();
    // Existence is judged by the stored status, not by the stored info.
    getStatus(name);
    service.deleteImporter(name);
  }

  private void leader() {
    if (!schemaRegistry.isLeader()) {
      // A follower answers 500 with 50004; the request is not passed on.
      throw new RestException("Importers are changed on the leader only", 500, 50004);
    }
  }

  private static RestException invalid(String message, int errorCode) {
    // Every validation failure is a 422; only the error code differs.
    return new RestException(message, 422, errorCode);
  }

  private static <T> T found(String name, T value) {
    if (value == null) {
      throw new RestNotFoundException("Importer '" + name + "' not found", 40450);
    }
    return value;
  }
}
