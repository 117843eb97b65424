/*
 * Wraps each exporter route in a typed method on top of the inherited REST client. The public
 * methods pick the route, the verb and the reply type; path builds the part after /exporters from
 * the encoded name; send adds the /exporters prefix, writes the body as JSON bytes and hands
 * everything to httpRequest. The overloads without a headers map pass null. The create overloads
 * fill a CreateExporterRequest field by field. ExporterCommand calls configure with the auth
 * settings before the first request.
 */
package io.confluent.schema.exporter.client.rest;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;
import io.confluent.schema.exporter.client.rest.entities.CreateExporterRequest;
import io.confluent.schema.exporter.client.rest.entities.CreateExporterResponse;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo;
import io.confluent.schema.exporter.client.rest.entities.ExporterStatus;
import io.confluent.schema.exporter.client.rest.entities.UpdateExporterRequest;
import io.confluent.schema.exporter.client.rest.entities.UpdateExporterResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Calls the exporter REST routes of a registry. */
public class ExporterRestService extends RestService {

  /**
   * Shared reply types: the PUT routes read their answer as UpdateExporterResponse, and the two
   * config reads use a String map; TypeReference keeps the generic type for Jackson.
   */
  private static final TypeReference<UpdateExporterResponse> UPDATE = new TypeReference<>() {};
  private static final TypeReference<Map<String, String>> MAP = new TypeReference<>() {};

  public ExporterRestService(String baseUrl) {
    super(baseUrl);
  }

  /**
   * Shorter form that passes both rename formats as null.
   */
  public CreateExporterResponse createExporter(String name, List<String> subjects,
      ExporterInfo.ContextType contextType, String context, Map<String, String> config)
      throws IOException, RestClientException {
    return createExporter(name, subjects, contextType, context, null, null, config);
  }

  /**
   * The two rename formats are adjacent String parameters, kek first and subject second, so
   * swapping them at a call site still compiles.
   */
  public CreateExporterResponse createExporter(String name, List<String> subjects,
      ExporterInfo.ContextType contextType, String context, String kekRenameFormat,
      String subjectRenameFormat, Map<String, String> config)
      throws IOException, RestClientException {
    CreateExporterRequest request = new CreateExporterRequest();
    request.setName(name);
    request.setSubjects(subjects);
    request.setContextType(contextType);
    request.setContext(context);
    request.setKekRenameFormat(kekRenameFormat);
    request.setSubjectRenameFormat(subjectRenameFormat);
    request.setConfig(config);
    return createExporter(null, request);
  }

  /**
   * POST to /exporters itself, with the request as the JSON body.
   */
  public CreateExporterResponse createExporter(Map<String, String> headers,
      CreateExporterRequest request) throws IOException, RestClientException {
    return send("", "POST", request, headers, new TypeReference<CreateExporterResponse>() {});
  }

  /**
   * GET on /exporters, read as a list of names.
   */
  public List<String> listExporters() throws IOException, RestClientException {
    return send("", "GET", null, null, new TypeReference<List<String>>() {});
  }

  public ExporterInfo getExporter(String name) throws IOException, RestClientException {
    return send(path(name, ""), "GET", null, null, new TypeReference<ExporterInfo>() {});
  }

  public Map<String, String> getExporterConfig(String name)
      throws IOException, RestClientException {
    return send(path(name, "/config"), "GET", null, null, MAP);
  }

  public ExporterStatus getExporterStatus(String name) throws IOException, RestClientException {
    return send(path(name, "/status"), "GET", null, null, new TypeReference<ExporterStatus>() {});
  }

  /** The cluster-link association-filter configuration of an exporter. */
  public Map<String, String> getClusterLinkConfig(String name)
      throws IOException, RestClientException {
    return send(path(name, "/cluster-link-config"), "GET", null, null, MAP);
  }

  public UpdateExporterResponse updateExporter(Map<String, String> headers, String name,
      UpdateExporterRequest request) throws IOException, RestClientException {
    // Only the fields present in the request reach the body, because UpdateExporterRequest leaves
    // absent ones out of its JSON.
    return send(path(name, ""), "PUT", request, headers, UPDATE);
  }

  public UpdateExporterResponse putExporterConfig(Map<String, String> headers, String name,
      Map<String, String> config) throws IOException, RestClientException {
    // Unlike update, the whole map is the body, and it replaces the stored config.
    return send(path(name, "/config"), "PUT", config, headers, UPDATE);
  }

  public UpdateExporterResponse pauseExporter(String name)
      throws IOException, RestClientException {
    return pauseExporter(null, name);
  }

  public UpdateExporterResponse pauseExporter(Map<String, String> headers, String name)
      throws IOException, RestClientException {
    // Pause, resume and reset are PUTs with no body, so send passes null bytes.
    return send(path(name, "/pause"), "PUT", null, headers, UPDATE);
  }

  public UpdateExporterResponse resumeExporter(String name)
      throws IOException, RestClientException {
    return resumeExporter(null, name);
  }

  public UpdateExporterResponse resumeExporter(Map<String, String> headers, String name)
      throws IOException, RestClientException {
    return send(path(name, "/resume"), "PUT", null, headers, UPDATE);
  }

  public UpdateExporterResponse resetExporter(String name)
      throws IOException, RestClientException {
    return resetExporter(null, name);
  }

  public UpdateExporterResponse resetExporter(Map<String, String> headers, String name)
      throws IOException, RestClientException {
    return send(path(name, "/reset"), "PUT", null, headers, UPDATE);
  }

  public void deleteExporter(String name) throws IOException, RestClientException {
    deleteExporter(null, name);
  }

  public void deleteExporter(Map<String, String> headers, String name)
      throws IOException, RestClientException {
    // The reply body is read as a plain Object and dropped.
    send(path(name, ""), "DELETE", null, headers, new TypeReference<Object>() {});
  }

  /**
   * Example: for a name that encode leaves unchanged, such as orders, and the suffix /status, the
   * result is /orders/status, which send turns into /exporters/orders/status; an empty suffix
   * addresses the exporter itself.
   */
  private static String path(String name, String suffix) {
    return "/" + encode(name) + suffix;
  }

  // Bodies go out through the shared mapper, whose Jdk8Module writes UpdateExporterRequest.
  private <T> T send(String path, String method, Object body, Map<String, String> headers,
      TypeReference<T> type) throws IOException, RestClientException {
    // A null body stays null instead of being written as the JSON literal null, so GET, DELETE and
    // the bodyless PUTs send no JSON at all.
    return httpRequest("/exporters" + path, method,
        body == null ? null : JacksonMapper.INSTANCE.writeValueAsBytes(body), headers, type);
  }
}
