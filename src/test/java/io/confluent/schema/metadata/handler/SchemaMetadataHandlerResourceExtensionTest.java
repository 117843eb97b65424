package io.confluent.schema.metadata.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryMain;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The handler's job through a host that loads it, and the catalog, by class name. */
public class SchemaMetadataHandlerResourceExtensionTest {

  private static final String USER = "{\"type\":\"record\",\"name\":\"User\",\"fields\":["
      + "{\"name\":\"email\",\"type\":\"string\"}%s]}";

  private final HttpClient http = HttpClient.newHttpClient();
  private SchemaRegistryMain host;
  private String url;

  @BeforeEach
  public void start() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    url = "http://127.0.0.1:" + port;
    Properties props = new Properties();
    props.put("listeners", url);
    props.put("stream.catalog.address", url);
    props.put("resource.extension.class", "io.confluent.catalog.DataCatalogResourceExtension,"
        + SchemaMetadataHandlerResourceExtension.class.getName());
    host = new SchemaRegistryMain(new SchemaRegistryConfig(props));
    host.start();
  }

  @AfterEach
  public void stop() {
    host.stop();
  }

  private HttpResponse<String> send(String method, String path, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(url + path))
        .header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  private static String register(String extraField, String path, String tag) {
    return "{\"schema\":" + quote(String.format(USER, extraField))
        + ",\"schemaTagsToAdd\":[{\"entity\":{\"entityPath\":\"" + path
        + "\",\"entityType\":\"sr_field\"},\"tags\":[\"" + tag + "\"]}]}";
  }

  private static String quote(String text) {
    return "\"" + text.replace("\"", "\\\"") + "\"";
  }

  @Test
  public void unknownTagsAreRefusedUnlessImportedAndCatalogTagsCarryOver() throws Exception {
    String first = register("", "User.email", "PII");
    HttpResponse<String> refused = send("POST", "/subjects/users/versions", first);
    assertEquals(422, refused.statusCode());
    assertTrue(refused.body().contains("PII"), refused.body());

    send("PUT", "/mode/users", "{\"mode\":\"IMPORT\"}");
    assertEquals("{\"id\":1}", send("POST", "/subjects/users/versions", first).body());
    assertTrue(send("GET", "/catalog/v1/types/tagdefs", null).body().contains("\"PII\""));
    send("PUT", "/mode/users", "{\"mode\":\"READWRITE\"}");

    String second = register(",{\"name\":\"age\",\"type\":\"int\",\"default\":0}",
        "User.age", "PII");
    assertEquals("{\"id\":2}", send("POST", "/subjects/users/versions", second).body());
    String found = send("GET", "/catalog/v1/search/attribute?type=sr_field"
        + "&attrName=qualifiedName&attrValue=.:2", null).body();
    assertTrue(found.contains(".:2:User.email") && found.contains(".:2:User.age"), found);

    assertEquals(422, send("PUT", "/config/users",
        "{\"defaultMetadata\":{\"tags\":{\"User.age\":[\"SECRET\"]}}}").statusCode());
    assertEquals(200, send("POST", "/subjects/users/versions/1/tags", "{\"tagsToAdd\":[{\"entity\":"
        + "{\"entityPath\":\"User\",\"entityType\":\"sr_record\"},\"tags\":[\"PII\"]}]}")
        .statusCode());
  }
}
