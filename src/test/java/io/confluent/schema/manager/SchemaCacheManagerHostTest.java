/*
 * Starts one host with the DEK registry, the cache-manager extension and its update handlers. It
 * writes schemas, configs, KEKs and DEKs, then reads them back through the events route of context
 * .ctx, parsed as SchemaRegistryEventsResponse. The first test checks which writes become events,
 * their order and the paging by ts and limit. The second restarts the host with a one-second
 * expiry and checks that a request from 0 serves both DEKs again after an expiry pass.
 */
package io.confluent.schema.manager;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.confluent.dekregistry.DekRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryMain;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;
import io.confluent.schema.manager.web.rest.SchemaRegistryEventsResponse;
import io.confluent.schema.manager.web.rest.entities.Config;
import io.confluent.schema.manager.web.rest.entities.Dek;
import io.confluent.schema.manager.web.rest.entities.Kek;
import io.confluent.schema.manager.web.rest.entities.Schema;
import io.confluent.schema.manager.web.rest.entities.SchemaRegistryEvent;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The events route through a host that loads the DEK registry and the cache manager. */
public class SchemaCacheManagerHostTest {

  private final HttpClient http = HttpClient.newHttpClient();
  private SchemaRegistryMain host;
  private String url;

  @BeforeEach
  public void start() throws Exception {
    // Default settings. servesTheKeysOfAnExpiredRangeAgain stops this host and starts one of its
    // own.
    start(new Properties());
  }

  private void start(Properties props) throws Exception {
    // Picks a free port by opening a ServerSocket on port 0 and closing it, and keeps the
    // resulting URL in url for send.
    try (ServerSocket socket = new ServerSocket(0)) {
      url = "http://127.0.0.1:" + socket.getLocalPort();
    }
    props.put("listeners", url);
    props.put("resource.extension.class", DekRegistryResourceExtension.class.getName() + ","
        + SchemaCacheManagerResourceExtension.class.getName());
    props.put("kafkastore.update.handlers", SchemaCacheManagerUpdateHandler.class.getName());
    props.put("dek.registry.update.handlers", SchemaCacheManagerDekUpdateHandler.class.getName());
    host = new SchemaRegistryMain(new SchemaRegistryConfig(props));
    host.start();
  }

  @AfterEach
  public void stop() {
    host.stop();
  }

  /** Sends a request that must succeed; each one gets a millisecond of its own. */
  private String send(String method, String path, String body) throws Exception {
    Thread.sleep(2);
    HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url + path))
        .header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString());
    // Only status 200 counts as success, not every 2xx code.
    assertEquals(200, response.statusCode(), response.body());
    return response.body();
  }

  /**
   * Reads the events of context :.ctx: starting at ts, passing limit through unchanged, and
   * returns the schemas list of the parsed response.
   */
  private List<SchemaRegistryEvent> events(long ts, int limit) throws Exception {
    return JacksonMapper.INSTANCE.readValue(send("GET", "/events/contexts/:.ctx:?ts=" + ts
        + "&limit=" + limit, null), SchemaRegistryEventsResponse.class).getSchemas();
  }

  @Test
  public void servesTheEventsOfAContextInTimestampOrderFromTsUpToLimit() throws Exception {
    send("POST", "/subjects/:.ctx:a/versions", "{\"schema\":\"\\\"string\\\"\"}");
    // Subject other lies outside .ctx and must never appear among its events.
    send("POST", "/subjects/other/versions", "{\"schema\":\"\\\"int\\\"\"}");
    // The first request seeds the context; later writes reach it through the update handlers.
    await().atMost(Duration.ofSeconds(5)).until(() -> events(0, 10).size() == 1);
    send("POST", "/subjects/:.ctx:b/versions", "{\"schema\":\"\\\"int\\\"\"}");
    send("PUT", "/config/:.ctx:a", "{\"compatibilityLevel\":\"NONE\"}");
    send("POST", "/dek-registry/v1/keks", "{\"name\":\"k1\",\"kmsType\":\"t\",\"kmsKeyId\":\"i\"}");
    send("POST", "/dek-registry/v1/keks/k1/deks",
        "{\"subject\":\":.ctx:a\",\"encryptedKeyMaterial\":\"bWF0ZXJpYWw=\"}");

    // A KEK with no DEK in the context is no event of it; a DEK comes with its KEK.
    List<SchemaRegistryEvent> all = events(0, 10);
    // Expected order: schema a, schema b, the config of a, and then KEK k1 with its DEK. The
    // config of a comes third because it was written after b.
    assertEquals(List.of(Schema.class, Schema.class, Config.class, Kek.class, Dek.class),
        all.stream().map(Object::getClass).toList());
    assertEquals(":.ctx:b", ((Schema) all.get(1)).getSubject());
    assertEquals("NONE", ((Config) all.get(2)).getCompatibilityLevel());
    assertEquals("bWF0ZXJpYWw=", ((Dek) all.get(4)).getEncryptedKeyMaterial());
    // Each neighbouring pair is compared. Only index 4 (the DEK) shares a timestamp with index 3
    // (its KEK); every other pair must differ, which the short sleep in send ensures.
    for (int i = 1; i < all.size(); i++) {
      assertEquals(i == 4, all.get(i).getTimestamp() == all.get(i - 1).getTimestamp(), "" + all);
    }
    // Whole timestamp slots from ts until past the limit and past ts: the config, then KEK + DEK.
    assertEquals(all.subList(2, 5), events(all.get(2).getTimestamp(), 1));
  }

  @Test
  public void servesTheKeysOfAnExpiredRangeAgain() throws Exception {
    // Restarts the host with the expiry interval at 1 second and the cache threshold at 0 minutes.
    stop();
    Properties props = new Properties();
    props.put(SchemaCacheManagerConfig.EXPIRY_INTERVAL_SECONDS_CONFIG, "1");
    props.put(SchemaCacheManagerConfig.CACHE_THRESHOLD_LIMIT_MINS_CONFIG, "0");
    start(props);
    send("POST", "/subjects/:.ctx:a/versions", "{\"schema\":\"\\\"string\\\"\"}");
    await().atMost(Duration.ofSeconds(5)).until(() -> events(0, 10).size() == 1);
    send("POST", "/dek-registry/v1/keks", "{\"name\":\"k1\",\"kmsType\":\"t\",\"kmsKeyId\":\"i\"}");
    // DEKs for subjects a and b under k1, both in .ctx, so two separate subjects carry key events.
    for (String subject : List.of("a", "b")) {
      send("POST", "/dek-registry/v1/keks/k1/deks",
          "{\"subject\":\":.ctx:" + subject + "\",\"encryptedKeyMaterial\":\"bWF0ZXJpYWw=\"}");
    }
    // An expiry pass keeps only the newest slot of each cache; a request from 0 reseeds both.
    Thread.sleep(1500);
    // Polls until the events list is no longer empty and returns it. The DEK events must then name
    // :.ctx:a and :.ctx:b in that order.
    List<SchemaRegistryEvent> all = await().atMost(Duration.ofSeconds(5))
        .until(() -> events(0, 10), list -> !list.isEmpty());
    assertEquals(List.of(":.ctx:a", ":.ctx:b"), all.stream().filter(Dek.class::isInstance)
        .map(e -> ((Dek) e).getSubject()).toList(), "" + all);
  }
}
