// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.client.rest.utils.UrlList;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** JSON over HTTP to a registry's REST API. */
public class RestService {

  public static final Map<String, String> DEFAULT_REQUEST_PROPERTIES =
      Map.of("Content-Type", "application/json");

  private final UrlList baseUrls;
  private String authorization;

  public RestService(String baseUrl) {
    this(List.of(baseUrl.split(",")));
  }

  public RestService(List<String> baseUrls) {
    this.baseUrls = new UrlList(baseUrls);
  }

  /**
   * Reads the client settings this stand-in honours: basic (basic.auth.user.info) or bearer
   * (bearer.auth.token) credentials sent with every request.
   */
  public void configure(Map<String, ?> configs) {
    // Only credentials are read here, and basic.auth.credentials.source and
    // bearer.auth.credentials.source are never checked, while the library uses them to choose
    // where credentials come from; SSL, proxy and timeout settings are ignored.
    authorization = authorization(configs);
  }

  /** The Authorization header of the credentials in client settings, or null without any. */
  public static String authorization(Map<String, ?> configs) {
    Object userInfo = configs == null ? null : configs.get("basic.auth.user.info");
    Object token = configs == null ? null : configs.get("bearer.auth.token");
    if (userInfo != null) {
      return "Basic " + Base64.getEncoder().encodeToString(
          userInfo.toString().getBytes(StandardCharsets.UTF_8));
    }
    return token != null ? "Bearer " + token : null;
  }

  public UrlList getBaseUrls() {
    return baseUrls;
  }

  /** Too many requests and server errors are worth another try; other answers are final. */
  public static boolean isRestClientExceptionRetriable(RestClientException e) {
    return e.getStatus() == 429 || e.getStatus() >= 500;
  }

  /** One path segment, encoded. */
  public static String encode(String segment) {
    return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
  }

  public <T> T httpRequest(String path, String method, byte[] body,
      Map<String, String> headers, TypeReference<T> type) throws IOException, RestClientException {
    // Only the current base URL is ever tried, while the library's RestService moves on to the
    // next URL in its list when a connection fails.
    String base = baseUrls.current();
    URL url = new URL(base.replaceAll("/+$", "") + (path.startsWith("/") ? path : "/" + path));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod(method);
      DEFAULT_REQUEST_PROPERTIES.forEach(connection::setRequestProperty);
      if (authorization != null) {
        connection.setRequestProperty("Authorization", authorization);
      }
      if (headers != null) {
        headers.forEach(connection::setRequestProperty);
      }
      if (body != null) {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body);
        }
      }
      int status = connection.getResponseCode();
      if (status >= 400) {
        JsonNode error = null;
        try (InputStream err = connection.getErrorStream()) {
          error = err == null ? null : JacksonMapper.INSTANCE.readTree(err);
        } catch (IOException e) {
          // not a JSON error body
        }
        throw new RestClientException(
            error != null && error.has("message") ? error.get("message").asText()
                : "HTTP " + status + " from " + url, status,
            error != null && error.has("error_code") ? error.get("error_code").asInt() : status);
      }
      try (InputStream in = connection.getInputStream()) {
        byte[] bytes = in.readAllBytes();
        return bytes.length == 0 ? null : JacksonMapper.INSTANCE.readValue(bytes, type);
      }
    } finally {
      connection.disconnect();
    }
  }

  public <T> T httpRequest(String path, String method, Object body, TypeReference<T> type)
      throws IOException, RestClientException {
    return httpRequest(path, method,
        body == null ? null : JacksonMapper.INSTANCE.writeValueAsBytes(body), null, type);
  }
}
