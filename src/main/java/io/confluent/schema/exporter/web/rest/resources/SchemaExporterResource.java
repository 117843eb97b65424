/*
 * Each write route validates its input locally, then passes the request and its headers to a
 * service OrForward method, so a non-leader node can forward it. call turns a null result into
 * not-found and maps service exceptions to ExporterErrors. Read routes use found for the same null
 * check. Config validation covers the URL, local URLs, config providers and IP literals; DNS
 * checks are left to the service.
 */
package io.confluent.schema.exporter.web.rest.resources;

import static io.confluent.schema.exporter.storage.AbstractSchemaExporterService.SCHEMA_REGISTRY_URL;
import static io.confluent.schema.exporter.storage.AbstractSchemaExporterService.X_FORWARD_HEADER;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.exceptions.UnknownLeaderException;
import io.confluent.schema.exporter.client.rest.entities.CreateExporterRequest;
import io.confluent.schema.exporter.client.rest.entities.CreateExporterResponse;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo.ContextType;
import io.confluent.schema.exporter.client.rest.entities.ExporterStatus;
import io.confluent.schema.exporter.client.rest.entities.UpdateExporterRequest;
import io.confluent.schema.exporter.client.rest.entities.UpdateExporterResponse;
import io.confluent.schema.exporter.storage.AbstractSchemaExporterService;
import io.confluent.schema.exporter.storage.SchemaExporterClientConfigEncoder;
import io.confluent.schema.exporter.storage.SchemaExporterServerConfig;
import io.confluent.schema.exporter.storage.UrlDnsValidator;
import io.confluent.schema.exporter.storage.exceptions.AlreadyExistsException;
import io.confluent.schema.exporter.storage.exceptions.AlreadyRunningException;
import io.confluent.schema.exporter.storage.exceptions.NotPausedException;
import io.confluent.schema.exporter.storage.exceptions.TooManyExportersException;
import io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.kafka.common.errors.InvalidConfigurationException;

/** The exporter routes: create, list, read, update, pause, resume, reset and delete exporters. */
@Path("/exporters")
@Produces(MediaType.APPLICATION_JSON)
public class SchemaExporterResource {

  /**
   * The only state, shared by every request.
   */
  private final AbstractSchemaExporterService service;

  public SchemaExporterResource(AbstractSchemaExporterService service) {
    this.service = service;
  }

  @GET
  public List<String> list() {
    return service.getExporterNames();
  }

  @GET
  @Path("{name}")
  public ExporterInfo get(@PathParam("name") String name) {
    return found(name, service.getExporterInfo(name));
  }

  @GET
  @Path("{name}/config")
  public Map<String, String> getConfig(@PathParam("name") String name) {
    // Goes through get, so a missing exporter gives the same not-found error.
    return get(name).getConfig();
  }

  @GET
  @Path("{name}/status")
  public ExporterStatus getStatus(@PathParam("name") String name) {
    return found(name, service.getExporterStatus(name));
  }

  @GET
  @Path("{name}/cluster-link-config")
  public Map<String, String> getClusterLinkConfig(@PathParam("name") String name) {
    // A null result from the service means no such exporter.
    return found(name, service.getClusterLinkConfig(name));
  }

  @POST
  public CreateExporterResponse create(@Context HttpHeaders headers,
      CreateExporterRequest request) throws SchemaRegistryException {
    String name = request == null ? null : request.getName();
    // One or more word characters or hyphens. Example: my-exporter_1 passes, while my.exporter and
    // an empty name fail.
    if (name == null || !name.matches("[\\w-]+")) {
      throw ExporterErrors.invalidOrMissingExporterName(name);
    }
    // Checks run in order (subjects, context, config), and the first failure is reported.
    checkSubjects(request.getSubjects());
    checkContext(request.getContextType(), request.getContext());
    checkConfig(request.getConfig());
    // The service result is only checked for null; the response carries nothing but the name.
    call(name, () -> service.createExporterOrForward(request, headers(headers)));
    CreateExporterResponse response = new CreateExporterResponse();
    response.setName(name);
    return response;
  }

  /** Takes only the fields present in the request; the exporter must be paused. */
  @PUT
  @Path("{name}")
  public UpdateExporterResponse update(@PathParam("name") String name,
      @Context HttpHeaders headers, UpdateExporterRequest request) throws SchemaRegistryException {
    if (request == null) {
      // A missing body is reported as a missing name.
      throw ExporterErrors.invalidOrMissingExporterName(null);
    }
    if (request.getOptionalSubjects() != null) {
      // Subjects are validated only when the request carries them.
      checkSubjects(request.getSubjects());
    }
    // The stored context counts where the request leaves it out (an AUTO one is shown computed).
    ExporterInfo stored = get(name);
    // Example: a request with no context over a stored AUTO exporter checks null, so a request
    // type of CUSTOM is then rejected; over a stored CUSTOM context .a, .a is checked.
    checkContext(request.getContextType(), request.getOptionalContext() != null
        ? request.getContext() : stored.getContextType() == ContextType.AUTO ? null
        : stored.getContext());
    if (request.getOptionalConfig() != null) {
      checkConfig(request.getConfig());
    }
    // The request is passed as received; merging with stored fields is left to the service.
    return call(name, () -> service.putExporterOrForward(name, request, headers(headers)));
  }

  /** Replaces the whole config; the exporter must be paused. */
  @PUT
  @Path("{name}/config")
  public UpdateExporterResponse putConfig(@PathParam("name") String name,
      @Context HttpHeaders headers, Map<String, String> config) throws SchemaRegistryException {
    // The whole map is checked as in create; a null body fails the URL check.
    checkConfig(config);
    return call(name, () -> service.putExporterConfigOrForward(name, config, headers(headers)));
  }

  @PUT
  @Path("{name}/pause")
  public UpdateExporterResponse pause(@PathParam("name") String name,
      @Context HttpHeaders headers) throws SchemaRegistryException {
    // No local checks; preconditions come back as service exceptions that call maps.
    return call(name, () -> service.pauseExporterOrForward(name, headers(headers)));
  }

  @PUT
  @Path("{name}/resume")
  public UpdateExporterResponse resume(@PathParam("name") String name,
      @Context HttpHeaders headers) throws SchemaRegistryException {
    return call(name, () -> service.resumeExporterOrForward(name, headers(headers)));
  }

  /** Exports everything again from the start on the next resume; the exporter must be paused. */
  @PUT
  @Path("{name}/reset")
  public UpdateExporterResponse reset(@PathParam("name") String name,
      @Context HttpHeaders headers) throws SchemaRegistryException {
    // A NotPausedException from the service becomes the not-paused REST error.
    return call(name, () -> service.resetExporterOrForward(name, headers(headers)));
  }

  @DELETE
  @Path("{name}")
  public void delete(@PathParam("name") String name, @Context HttpHeaders headers)
      throws SchemaRegistryException {
    call(name, () -> {
      service.deleteExporterOrForward(name, headers(headers));
      // Returns the name only so that found accepts the result of this void call.
      return name;
    });
  }

  private interface Call {
    /**
     * Lets the lambdas throw the checked SchemaRegistryException.
     */
    Object run() throws SchemaRegistryException;
  }

  /** Runs a service call; no result means no such exporter, and service errors become REST ones. */
  private UpdateExporterResponse call(String name, Call call) throws SchemaRegistryException {
    try {
      // Only the listed service exceptions are mapped; any other exception propagates unchanged.
      found(name, call.run());
    } catch (AlreadyExistsException e) {
      throw ExporterErrors.alreadyExistsException(name);
    } catch (TooManyExportersException e) {
      // Reports the configured maximum, not the exception's message.
      throw ExporterErrors.tooManyExportersException(service.config().exporterMaxExporters());
    } catch (AlreadyRunningException e) {
      throw ExporterErrors.alreadyRunningException(name);
    } catch (NotPausedException e) {
      throw ExporterErrors.notPausedException(name);
    } catch (InvalidConfigurationException e) {
      // Kafka's unchecked config error; its message becomes the error detail.
      throw ExporterErrors.invalidOrMissingExporterConfig(e.getMessage());
    }
    UpdateExporterResponse response = new UpdateExporterResponse();
    response.setName(name);
    return response;
  }

  private static <T> T found(String name, T result) {
    if (result == null) {
      throw ExporterErrors.exporterNotFoundException(name);
    }
    return result;
  }

  /**
   * The request's headers, for the service to send on when this node forwards to the leader. A
   * forwarded request says X-Forward: true, which the leader serves itself; one that reaches a node
   * that does not lead is refused rather than forwarded again.
   */
  private Map<String, String> headers(HttpHeaders headers) throws UnknownLeaderException {
    // Case-insensitive, so X-Forward matches in any case. Only the first value of each header is
    // kept.
    Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    headers.getRequestHeaders().forEach((key, values) -> properties.put(key, values.get(0)));
    // put returns the previous value. An incoming true on a non-leader throws; an absent header
    // parses as false. The forwarded copy then always says true.
    if (Boolean.parseBoolean(properties.put(X_FORWARD_HEADER, "true")) && !service.isLeader()) {
      throw new UnknownLeaderException("A forwarded request reached a node that does not lead");
    }
    return properties;
  }

  private static void checkSubjects(List<String> subjects) {
    // A wildcard is allowed only in a single-entry list: [*] and [a*] pass, while [a, b*] fails.
    // Null and empty lists pass.
    if (subjects != null && subjects.size() > 1
        && subjects.stream().anyMatch(s -> s.contains("*"))) {
      throw ExporterErrors.invalidExporterSubjects(String.valueOf(subjects));
    }
  }

  /** A custom or replacing context type comes with its context, which names no subject. */
  private static void checkContext(ContextType type, String context) {
    // && binds tighter than ||. CUSTOM or REPLACE with null fails; blank or colon-containing
    // contexts fail for any type; NONE with null passes.
    if ((type == ContextType.CUSTOM || type == ContextType.REPLACE) && context == null
        || context != null && (context.isBlank() || context.contains(":"))) {
      throw ExporterErrors.invalidOrMissingContext(context);
    }
  }

  private void checkConfig(Map<String, String> config) {
    SchemaExporterServerConfig settings = service.config();
    String urls = config == null ? null : config.get(SCHEMA_REGISTRY_URL);
    // contains searches the whole value, so a local URL anywhere in the list is caught, but only
    // when the setting disallows it.
    if (urls == null || urls.isBlank() || urls.contains("local:///") && settings.getBoolean(
        SchemaExporterServerConfig.EXPORTER_DISALLOW_LOCAL_SCHEMA_REGISTRY)) {
      throw ExporterErrors.invalidOrMissingExporterConfig(SCHEMA_REGISTRY_URL);
    }
    List<String> providers = SchemaExporterClientConfigEncoder.tenantConfigProviderKeys(config);
    if (!providers.isEmpty() && settings.isConfigProvidersDisallowed()) {
      // Only the first provider key is named in the error.
      throw ExporterErrors.configProvidersNotAllowed(providers.get(0));
    }
    // Only hosts that are IP literals are checked here, with no DNS lookup; URLs without a host
    // are skipped.
    if (settings.isIpSchemaRegistryDisallowed() && service.getSchemaRegistryUrls(config).stream()
        .map(UrlDnsValidator::extractHostname)
        .anyMatch(host -> host != null && UrlDnsValidator.isIpAddress(host))) {
      throw ExporterErrors.ipAddressNotAllowed(SCHEMA_REGISTRY_URL);
    }
  }
}
