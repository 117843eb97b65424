package io.confluent.schema.exporter.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.confluent.dekregistry.DekRegistryResourceExtension;
import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryMain;
import io.confluent.schema.exporter.client.rest.entities.CreateExporterRequest;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo;
import io.confluent.schema.exporter.metrics.MetricsManager;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.utils.InMemoryCache;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import org.apache.kafka.common.serialization.Serde;
import org.awaitility.Awaitility;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** An exporter that the service runs over a host's registry, into a context of that registry. */
public class KafkaSchemaExporterServiceHostTest {

  private final HttpClient http = HttpClient.newHttpClient();
  private SchemaRegistryMain host;
  private KafkaSchemaExporterService service;

  @Before
  public void start() throws Exception {
    Properties props = new Properties();
    // Port 0 lets the system pick a free port; requests reach the bound port through
    // host.baseUri().
    props.put("listeners", "http://127.0.0.1:0");
    props.put("resource.extension.class", DekRegistryResourceExtension.class.getName());
    host = new SchemaRegistryMain(new SchemaRegistryConfig(props));
    host.start();
    // Overriding createCache makes every store the service asks for an InMemoryCache, whatever
    // topic it names, so nothing outside this process has to exist.
    service = new KafkaSchemaExporterService(host.schemaRegistry(),
        new MetricsManager(host.schemaRegistry())) {
      @Override
      protected <K, V> Cache<K, V> createCache(Serde<K> keySerde, Serde<V> valueSerde,
          String topic, CacheUpdateHandler<K, V> cacheUpdateHandler) {
        return new InMemoryCache<>();
      }
    };
    service.init();
  }

  @After
  public void stop() throws Exception {
    // The service is closed before the host whose registry it reads and writes.
    service.close();
    host.stop();
  }

  /**
   * Resolves path against the host's base URI, so path must be relative. Returns the response body
   * whatever the status, so callers compare bodies rather than status codes.
   */
  private String send(String method, String path, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(host.baseUri().resolve(path))
        .header("Content-Type", "application/json")
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()).body();
  }

  /**
   * Puts the schema text into a JSON body and escapes only its double quotes.
   */
  private String register(String subject, String schema) throws Exception {
    return send("POST", "subjects/" + subject + "/versions",
        "{\"schema\":\"" + schema.replace("\"", "\\\"") + "\"}");
  }

  private void exportToCopy(String subjects) throws Exception {
    CreateExporterRequest request = new CreateExporterRequest();
    request.setName("copy");
    request.setSubjects(List.of(subjects));
    request.setContextType(ExporterInfo.ContextType.CUSTOM);
    request.setContext("copy");
    request.setConfig(Map.of("schema.registry.url", "local:///"));
    SchemaExporter exporter = service.createExporterOrForward(request, Collections.emptyMap());
    Awaitility.await().atMost(Duration.ofSeconds(10)).until(() ->
        service.getExporterStatusFromStore(exporter).getState()
            == SchemaExporterStatus.State.RUNNING);
  }

  @Test
  public void copiesSchemasWithTheirIdsIntoALocalContextAndFollowsChanges() throws Exception {
    // Registering other first gives it id 1, so the two users schemas get ids 2 and 3. The copy of
    // version 2 must keep id 3, which shows that ids are carried over rather than assigned afresh.
    register("other", "\"int\"");
    register("users", "\"string\"");
    register("users", "{\"type\":\"record\",\"name\":\"U\",\"fields\":[]}");
    exportToCopy("users");
    // Only users is exported; other is outside the subject list and must not appear in the copy
    // context.
    assertEquals(List.of(":.copy:users"),
        host.schemaRegistry().listSubjects(":.copy:", false));
    assertEquals(3, (int) host.schemaRegistry().get(":.copy:users", 2, false).getId());

    // The new schema gets id 4 and must appear in the copy as version 3 with that same id.
    register("users", "{\"type\":\"record\",\"name\":\"V\",\"fields\":[]}");
    Awaitility.await().atMost(Duration.ofSeconds(10)).until(() ->
        send("GET", "subjects/:.copy:users/versions", null).equals("[1,2,3]"));
    assertEquals(4, (int) host.schemaRegistry().get(":.copy:users", 3, false).getId());

    // A soft delete followed by a permanent delete of version 1 must remove that version from the
    // copy, even when deleted versions are included in the listing.
    send("DELETE", "subjects/users/versions/1", null);
    send("DELETE", "subjects/users/versions/1?permanent=true", null);
    Awaitility.await().atMost(Duration.ofSeconds(10)).until(() ->
        send("GET", "subjects/:.copy:users/versions?deleted=true", null).equals("[2,3]"));

    // A subject-level config set on the source must appear on the copied subject, and must vanish
    // again once the source config is deleted.
    send("PUT", "config/users", "{\"compatibility\":\"NONE\"}");
    Awaitility.await().atMost(Duration.ofSeconds(10)).until(() ->
        host.schemaRegistry().getConfig(":.copy:users") != null);
    send("DELETE", "config/users", null);
    Awaitility.await().atMost(Duration.ofSeconds(10)).until(() ->
        host.schemaRegistry().getConfig(":.copy:users") == null);
  }

  @Test
  public void copiesDeksAndFollowsTheirDeletes() throws Exception {
    AbstractDekRegistry deks = (AbstractDekRegistry) host.schemaRegistry().properties()
        .get("dekRegistry");
    deks.createKek("k", "local-kms", "id", new TreeMap<>(), null, false, false);
    // A DEK for users version 1 under KEK k, which the exporter must reproduce under the subject
    // name :.copy:users.
    deks.createDek("k", "users", 1, null, "bWF0ZXJpYWw=", false);
    exportToCopy("users");
    assertNotNull(deks.getDek("k", ":.copy:users", 1, null, false));

    // First comes a soft delete, after which the copy must vanish from a lookup that excludes
    // deleted entries. Then comes the permanent delete, after which the copy must vanish even from
    // a lookup that includes them.
    deks.deleteDekVersion("k", "users", 1, null, false);
    Awaitility.await().atMost(Duration.ofSeconds(10)).until(() ->
        deks.getDek("k", ":.copy:users", 1, null, false) == null);
    deks.deleteDekVersion("k", "users", 1, null, true);
    Awaitility.await().atMost(Duration.ofSeconds(10)).until(() ->
        deks.getDek("k", ":.copy:users", 1, null, true) == null);
  }

  @Test
  public void anExporterOfEveryContextTakesNewContextsButNotItsOwnCopies() throws Exception {
    // Context .a has a subject before the exporter starts, and context .b gets one only
    // afterwards, so both the initial copy and the following of a new context are exercised.
    register(":.a:users", "\"string\"");
    // The pattern :*: selects every context.
    exportToCopy(":*:");
    register(":.b:users", "\"int\"");
    send("PUT", "mode/:.a:users", "{\"mode\":\"READONLY\"}");
    // The list must hold exactly the two copies, so the exporter must not copy its own .copy
    // contexts again. The copy of .a must also read IMPORT mode after its source subject is set
    // READONLY.
    Awaitility.await().atMost(Duration.ofSeconds(10)).until(() ->
        host.schemaRegistry().listSubjects(":.copy", false)
            .equals(List.of(":.copy.a:users", ":.copy.b:users"))
        && "IMPORT".equals(String.valueOf(host.schemaRegistry().getMode(":.copy.a:users"))));
  }
}
