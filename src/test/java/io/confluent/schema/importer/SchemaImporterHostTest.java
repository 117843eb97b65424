/*
 * Starts a source host with the DEK registry, the cache-manager extension and its update handlers,
 * and a destination host whose importer, built by InMemoryImporter, keeps its stores in memory.
 * Each test creates an importer on the destination over REST, pointed at the source, then changes
 * the source and polls the destination until the change shows. The first test follows schemas,
 * configs and deletes into a renamed context, checks pause and resume, and ends with a DEK that
 * the destination cannot hold. The second checks that the source's global config becomes the
 * config of the destination context.
 */
package io.confluent.schema.importer;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.dekregistry.DekRegistryResourceExtension;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryMain;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.schema.importer.metrics.MetricsManager;
import io.confluent.schema.importer.storage.SchemaImporterService;
import io.confluent.schema.manager.SchemaCacheManagerDekUpdateHandler;
import io.confluent.schema.manager.SchemaCacheManagerResourceExtension;
import io.confluent.schema.manager.SchemaCacheManagerUpdateHandler;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.utils.InMemoryCache;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import org.apache.kafka.common.serialization.Serde;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A source host with the events route, and a destination host whose importer copies from it. */
public class SchemaImporterHostTest {

  /** The importer with in-memory stores. */
  public static class InMemoryImporter extends SchemaImporterResourceExtension {
    /**
     * The extension calls this with the host's registry and metrics; the anonymous subclass
     * changes only createCache, so every store is an InMemoryCache.
     */
    @Override
    protected SchemaImporterService createService(SchemaRegistry registry, MetricsManager m) {
      return new SchemaImporterService(registry, m) {
        @Override
        protected <K, V> Cache<K, V> createCache(Serde<K> keySerde, Serde<V> valueSerde,
            String topic, CacheUpdateHandler<K, V> updateHandler) {
          return new InMemoryCache<>();
        }
      };
    }
  }

  private final HttpClient http = HttpClient.newHttpClient();
  /**
   * Both hosts start in field initializers, and JUnit Jupiter creates a new instance for each
   * test, so every test gets its own pair without any setup method. Each double-brace Properties
   * is an anonymous subclass that fills itself in its initializer.
   */
  private final SchemaRegistryMain source = start(new Properties() {{
      put("resource.extension.class", DekRegistryResourceExtension.class.getName() + ","
          + SchemaCacheManagerResourceExtension.class.getName());
      // The two update-handler settings hand registry writes and DEK writes to the cache manager
      // classes on the source.
      put("kafkastore.update.handlers", SchemaCacheManagerUpdateHandler.class.getName());
      put("dek.registry.update.handlers", SchemaCacheManagerDekUpdateHandler.class.getName());
    }});
  private final SchemaRegistryMain dest = start(new Properties() {{
      put("resource.extension.class", InMemoryImporter.class.getName());
    }});

  /**
   * Finds a free port by opening a ServerSocket on port 0 and closing it, then starts the host on
   * that port. Checked exceptions are rethrown as IllegalStateException so the method can be
   * called from field initializers.
   */
  private static SchemaRegistryMain start(Properties props) {
    try {
      try (ServerSocket socket = new ServerSocket(0)) {
        props.put("listeners", "http://127.0.0.1:" + socket.getLocalPort());
      }
      SchemaRegistryMain host = new SchemaRegistryMain(new SchemaRegistryConfig(props));
      host.start();
      return host;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @AfterEach
  public void stop() {
    dest.stop();
    source.stop();
  }

  /**
   * path must start with a slash. The slash is dropped and the rest is appended to the host's base
   * URI as text, and the whole response comes back so callers can read the status.
   */
  private HttpResponse<String> call(SchemaRegistryMain host, String method, String path,
      String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(host.baseUri() + path.substring(1)))
        .header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  private String send(SchemaRegistryMain host, String method, String path, String body)
      throws Exception {
    HttpResponse<String> response = call(host, method, path, body);
    // Any status of 300 or above fails the test, and the response body becomes the failure
    // message.
    assertTrue(response.statusCode() < 300, response.body());
    return response.body();
  }

  /**
   * Returns only the status of a GET on the destination, so a poll can wait for a route to answer
   * 200 or 404.
   */
  private int code(String path) throws Exception {
    return call(dest, "GET", path, null).statusCode();
  }

  @Test
  public void importsIntoTheDestinationContextAndPausesOnAFailure() throws Exception {
    // A schema in context .ctx and a subject config with four fields, all of which must reach the
    // destination.
    send(source, "POST", "/subjects/:.ctx:a/versions", "{\"schema\":\"\\\"string\\\"\"}");
    send(source, "PUT", "/config/:.ctx:a", "{\"compatibilityLevel\":\"NONE\","
        + "\"compatibilityGroup\":\"app\",\"validateFields\":true,\"alias\":\"u2\"}");
    // The importer is given the source URL with localhost in place of 127.0.0.1.
    String url = source.baseUri().toString().replace("127.0.0.1", "localhost");
    // The pattern :.ctx:* selects every subject of .ctx, and context .dest renames them, so
    // :.ctx:a arrives as :.dest:a.
    send(dest, "POST", "/importers", "{\"name\":\"imp\",\"subjects\":[\":.ctx:*\"],"
        + "\"context\":\".dest\",\"config\":{\"schema.registry.url\":\"" + url + "\"}}");
    await().until(() -> code("/config/:.dest:a") == 200);
    assertTrue(send(dest, "GET", "/subjects/:.dest:a/versions/1", null).contains("\"id\":1"));
    // The copied config keeps all four fields, and the destination writes them back in this key
    // order.
    assertEquals("{\"compatibilityLevel\":\"NONE\",\"alias\":\"u2\",\"validateFields\":true,"
        + "\"compatibilityGroup\":\"app\"}", send(dest, "GET", "/config/:.dest:a", null));
    // The destination context reports IMPORT mode.
    assertEquals("{\"mode\":\"IMPORT\"}", send(dest, "GET", "/mode/:.dest:", null));
    // A soft delete of version 1, and then the deletion of the config, must each make the
    // destination answer 404 for the copy.
    send(source, "DELETE", "/subjects/:.ctx:a/versions/1", null);
    await().until(() -> code("/subjects/:.dest:a/versions/1") == 404);
    send(source, "DELETE", "/config/:.ctx:a", null);
    await().until(() -> code("/config/:.dest:a") == 404);

    // Pause must answer with a body naming PAUSED. A subject registered while paused must still be
    // missing after 2.5 seconds, and it must arrive once resume answers RUNNING.
    assertTrue(send(dest, "PUT", "/importers/imp/pause", null).contains("PAUSED"));
    send(source, "POST", "/subjects/:.ctx:b/versions", "{\"schema\":\"\\\"int\\\"\"}");
    Thread.sleep(2500);
    assertEquals(404, code("/subjects/:.dest:b/versions/1"));
    assertTrue(send(dest, "PUT", "/importers/imp/resume", null).contains("RUNNING"));
    await().until(() -> code("/subjects/:.dest:b/versions/1") == 200);
    // A soft delete and then a permanent delete of the whole subject must remove the copy even
    // from a lookup that includes deleted versions.
    send(source, "DELETE", "/subjects/:.ctx:b", null);
    send(source, "DELETE", "/subjects/:.ctx:b?permanent=true", null);
    await().until(() -> code("/subjects/:.dest:b/versions/1?deleted=true") == 404);

    // The destination has no DEK registry, so a DEK pauses the importer.
    send(source, "POST", "/dek-registry/v1/keks", "{\"name\":\"k\",\"kmsType\":\"t\","
        + "\"kmsKeyId\":\"i\"}");
    send(source, "POST", "/dek-registry/v1/keks/k/deks",
        "{\"subject\":\":.ctx:b\",\"encryptedKeyMaterial\":\"bWF0ZXJpYWw=\"}");
    // The importer pauses itself, and its status text carries the exception's class name.
    await().until(() -> send(dest, "GET", "/importers/imp/status", null).contains("PAUSED"));
    assertTrue(send(dest, "GET", "/importers/imp/status", null)
        .contains("DekRegistyNotEnabledException"));
  }

  @Test
  public void importsTheGlobalConfigAsTheConfigOfTheDestinationContext() throws Exception {
    // The global config set on the source applies to no context. With subjects * and context
    // .dflt, the destination must store it as the config of the context :.dflt: itself.
    send(source, "PUT", "/config", "{\"compatibilityLevel\":\"FULL_TRANSITIVE\"}");
    String url = source.baseUri().toString().replace("127.0.0.1", "localhost");
    send(dest, "POST", "/importers", "{\"name\":\"imp\",\"subjects\":[\"*\"],"
        + "\"context\":\".dflt\",\"config\":{\"schema.registry.url\":\"" + url + "\"}}");
    await().until(() -> code("/config/:.dflt:") == 200);
    assertTrue(send(dest, "GET", "/config/:.dflt:", null).contains("FULL_TRANSITIVE"));
  }
}
