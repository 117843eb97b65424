// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.Config;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryServerVersion;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** A client of a remote registry over its REST API. */
public class CachedSchemaRegistryClient implements SchemaRegistryClient {

  private final RestService restService;
  private final List<SchemaProvider> providers;
  private final Map<String, String> headers;

  public CachedSchemaRegistryClient(List<String> baseUrls, int cacheCapacity) {
    this(baseUrls, cacheCapacity, List.of(new AvroSchemaProvider()), Collections.emptyMap());
  }

  public CachedSchemaRegistryClient(List<String> baseUrls, int cacheCapacity,
      List<SchemaProvider> providers, Map<String, ?> configs) {
    this(baseUrls, cacheCapacity, providers, configs, Collections.emptyMap());
  }

  /**
   * cacheCapacity is ignored and nothing is cached in this stub, so every call goes to the server,
   * unlike the library's client, which keeps ids, schemas and versions in caches bounded by that
   * capacity.
   */
  public CachedSchemaRegistryClient(List<String> baseUrls, int cacheCapacity,
      List<SchemaProvider> providers, Map<String, ?> configs, Map<String, String> headers) {
    this.restService = new RestService(baseUrls);
    this.restService.configure(configs);
    this.providers = providers;
    this.headers = headers == null ? Collections.emptyMap() : headers;
  }

  private <T> T request(String path, String method, Object body, TypeReference<T> type)
      throws IOException, RestClientException {
    return restService.httpRequest(path, method,
        body == null ? null : JacksonMapper.INSTANCE.writeValueAsBytes(body), headers, type);
  }

  private static String subjectPath(String subject) {
    return "/subjects/" + RestService.encode(subject);
  }

  private static String scoped(String root, String subject) {
    return subject == null || subject.isEmpty() ? "/" + root
        : "/" + root + "/" + RestService.encode(subject);
  }

  @Override
  public SchemaRegistryDeployment getSchemaRegistryDeployment()
      throws IOException, RestClientException {
    return request("/v1/metadata/deployment", "GET", null, new TypeReference<>() { });
  }

  @Override
  public SchemaRegistryServerVersion getSchemaRegistryServerVersion()
      throws IOException, RestClientException {
    return request("/v1/metadata/version", "GET", null, new TypeReference<>() { });
  }

  @Override
  public Optional<ParsedSchema> parseSchema(Schema schema) {
    return SchemaRegistryClient.parseSchema(providers, schema);
  }

  @Override
  public int register(String subject, ParsedSchema schema, int version, int id)
      throws IOException, RestClientException {
    RegisterSchemaRequest request = SchemaRegistryClient.registerRequest(schema, version, id);
    Map<String, Integer> response = request(subjectPath(subject) + "/versions", "POST",
        request, new TypeReference<>() { });
    return response.get("id");
  }

  @Override
  public Schema getByVersion(String subject, int version, boolean lookupDeletedSchema)
      throws IOException, RestClientException {
    return request(subjectPath(subject) + "/versions/" + version + "?deleted="
        + lookupDeletedSchema, "GET", null, new TypeReference<>() { });
  }

  @Override
  public Integer deleteSchemaVersion(String subject, String version, boolean isPermanent)
      throws IOException, RestClientException {
    return request(subjectPath(subject) + "/versions/" + version + "?permanent=" + isPermanent,
        "DELETE", null, new TypeReference<>() { });
  }

  @Override
  public List<Integer> deleteSubject(String subject) throws IOException, RestClientException {
    return request(subjectPath(subject), "DELETE", null, new TypeReference<>() { });
  }

  @Override
  public String getMode(String subject) throws IOException, RestClientException {
    Map<String, String> mode = request(scoped("mode", subject), "GET", null,
        new TypeReference<>() { });
    return mode.get("mode");
  }

  @Override
  public String setMode(String mode, String subject, boolean force)
      throws IOException, RestClientException {
    Map<String, String> result = request(scoped("mode", subject) + "?force=" + force, "PUT",
        Map.of("mode", mode), new TypeReference<>() { });
    return result.get("mode");
  }

  @Override
  public Config updateConfig(String subject, Config config)
      throws IOException, RestClientException {
    return request(scoped("config", subject), "PUT", config, new TypeReference<>() { });
  }

  @Override
  public Config deleteConfig(String subject) throws IOException, RestClientException {
    return request(scoped("config", subject), "DELETE", null, new TypeReference<>() { });
  }
}
