// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.client;

import io.confluent.dekregistry.client.rest.entities.CreateDekRequest;
import io.confluent.dekregistry.client.rest.entities.CreateKekRequest;
import io.confluent.dekregistry.client.rest.entities.Dek;
import io.confluent.dekregistry.client.rest.entities.Kek;
import io.confluent.dekregistry.client.rest.entities.UpdateKekRequest;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

/**
 * Calls the /dek-registry/v1 routes of a registry over HTTP, trying the URLs in turn while they
 * cannot be reached, with the credentials of the configs as {@link RestService} sends them.
 * Nothing is cached: capacity and expiry are accepted and unused.
 */
public class CachedDekRegistryClient implements DekRegistryClient {

  private final List<String> urls;
  private final Map<String, String> headers;
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  public CachedDekRegistryClient(List<String> urls, int capacity, int expiry,
      Map<String, ?> configs, Map<String, String> headers) {
    this.urls = urls;
    this.headers = new HashMap<>(headers != null ? headers : Map.of());
    String authorization = RestService.authorization(configs);
    if (authorization != null) {
      this.headers.put("Authorization", authorization);
    }
  }

  private static String path(String... parts) {
    return "dek-registry/v1/keks" + String.join("", parts);
  }

  private static String segment(String s) {
    return "/" + URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private <T> T request(String method, String path, Object body, Class<T> type)
      throws IOException, RestClientException {
    IOException failure = new IOException("No URL to call");
    for (String url : urls) {
      HttpRequest.Builder request = HttpRequest.newBuilder(
          URI.create(url.replaceAll("/+$", "") + "/" + path))
          .header("Content-Type", "application/json")
          .method(method, body == null ? BodyPublishers.noBody()
              : BodyPublishers.ofByteArray(JacksonMapper.INSTANCE.writeValueAsBytes(body)));
      headers.forEach(request::header);
      HttpResponse<byte[]> response;
      try {
        response = HTTP.send(request.build(), BodyHandlers.ofByteArray());
      } catch (IOException e) {
        failure = e;
        continue;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException(e);
      }
      int status = response.statusCode();
      if (status >= 400) {
        Map<?, ?> error;
        try {
          error = JacksonMapper.INSTANCE.readValue(response.body(), Map.class);
        } catch (IOException e) {
          error = Map.of();
        }
        Object code = error.get("error_code");
        throw new RestClientException(Objects.toString(error.get("message"), "HTTP " + status),
            status, code instanceof Number ? ((Number) code).intValue() : status);
      }
      return type == null ? null : JacksonMapper.INSTANCE.readValue(response.body(), type);
    }
    throw failure;
  }

  @Override
  public Kek createKek(String name, String kmsType, String kmsKeyId,
      SortedMap<String, String> kmsProps, String doc, boolean shared, boolean deleted)
      throws IOException, RestClientException {
    CreateKekRequest request = new CreateKekRequest();
    request.setName(name);
    request.setKmsType(kmsType);
    request.setKmsKeyId(kmsKeyId);
    request.setKmsProps(kmsProps);
    request.setDoc(doc);
    request.setShared(shared);
    request.setDeleted(deleted);
    return request("POST", path(), request, Kek.class);
  }

  @Override
  public Kek getKek(String name, boolean lookupDeleted) throws IOException, RestClientException {
    return request("GET", path(segment(name), "?deleted=" + lookupDeleted), null,
        Kek.class);
  }

  @Override
  public Kek updateKek(String name, SortedMap<String, String> kmsProps, String doc,
      Boolean shared) throws IOException, RestClientException {
    UpdateKekRequest request = new UpdateKekRequest();
    request.setKmsProps(kmsProps);
    request.setDoc(doc);
    request.setShared(shared);
    return request("PUT", path(segment(name)), request, Kek.class);
  }

  @Override
  public void deleteKek(String name, boolean permanent) throws IOException, RestClientException {
    request("DELETE", path(segment(name), "?permanent=" + permanent), null, null);
  }

  @Override
  public Dek createDek(String kekName, String subject, int version, DekFormat algorithm,
      String encryptedKeyMaterial, boolean deleted) throws IOException, RestClientException {
    CreateDekRequest request = new CreateDekRequest();
    request.setSubject(subject);
    request.setVersion(version);
    request.setAlgorithm(algorithm);
    request.setEncryptedKeyMaterial(encryptedKeyMaterial);
    request.setDeleted(deleted);
    return request("POST", path(segment(kekName), "/deks"), request, Dek.class);
  }

  @Override
  public void deleteDekVersion(String kekName, String subject, int version, DekFormat algorithm,
      boolean permanent) throws IOException, RestClientException {
    request("DELETE", path(segment(kekName), "/deks", segment(subject), "/versions/"
        + version + "?permanent=" + permanent
        + (algorithm != null ? "&algorithm=" + algorithm : "")), null, null);
  }
}
