/*
 * Runs two registry hosts. The destination loads only the DEK registry. The source also loads the
 * exporter extension by class name through the InMemory subclass, with local registry URLs and
 * config providers refused. The tests drive the exporter REST client against the source and read
 * results from the destination. One test walks the create, pause, update, reset, resume and delete
 * lifecycle, one follows KEK and DEK changes, and one checks the error code of each refused
 * request. start and stop give every test fresh hosts.
 */
package io.confluent.schema.exporter.web.rest;

import static io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors.ALREADY_EXISTS_ERROR_CODE;
import static io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors.ALREADY_RUNNING_ERROR_CODE;
import static io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors.CONFIG_PROVIDERS_NOT_ALLOWED_CODE;
import static io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors.EXPORTER_NOT_FOUND_ERROR_CODE;
import static io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors.INVALID_EXPORTER_SUBJECTS_CODE;
import static io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors.IP_ADDRESS_NOT_ALLOWED_CODE;
import static io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors.MISSING_OR_INVALID_EXPORTER_CONFIG_CODE;
import static io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors.MISSING_OR_INVALID_EXPORTER_CONTEXT_CODE;
import static io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors.MISSING_OR_INVALID_EXPORTER_NAME_CODE;
import static io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors.NOT_PAUSED_ERROR_CODE;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.type.TypeReference;
import io.confluent.dekregistry.DekRegistryResourceExtension;
import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryMain;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.schema.exporter.client.rest.ExporterRestService;
import io.confluent.schema.exporter.client.rest.entities.CreateExporterRequest;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo.ContextType;
import io.confluent.schema.exporter.client.rest.entities.ExporterStatus.State;
import io.confluent.schema.exporter.client.rest.entities.UpdateExporterRequest;
import io.confluent.schema.exporter.metrics.MetricsManager;
import io.confluent.schema.exporter.storage.AbstractSchemaExporterService;
import io.confluent.schema.exporter.storage.KafkaSchemaExporterService;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.utils.InMemoryCache;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import org.apache.kafka.common.serialization.Serde;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The exporter's job through a host that loads it by class name, to a second host. */
public class SchemaExporterResourceExtensionTest {

  /** The extension with its stores in memory rather than on Kafka topics. */
  public static class InMemory extends SchemaExporterResourceExtension {
    /**
     * The extension calls this with the host's registry and metrics. The anonymous subclass keeps
     * KafkaSchemaExporterService as it is and swaps only createCache, so every store is an
     * InMemoryCache.
     */
    @Override
    protected AbstractSchemaExporterService createService(SchemaRegistry registry,
        MetricsManager metrics) {
      return new KafkaSchemaExporterService(registry, metrics) {
        @Override
        protected <K, V> Cache<K, V> createCache(Serde<K> keys, Serde<V> values, String topic,
            CacheUpdateHandler<K, V> handler) {
          return new InMemoryCache<>();
        }
      };
    }
  }

  private SchemaRegistryMain source;
  private SchemaRegistryMain destination;
  private ExporterRestService client;
  /**
   * Exporter config that points at the destination's base URI; it is reused by every create and
   * putExporterConfig call that must succeed.
   */
  private Map<String, String> config;

  private static SchemaRegistryMain start(Properties props) throws Exception {
    // Port 0 picks a free port for each host, so the two hosts can run side by side.
    props.put("listeners", "http://127.0.0.1:0");
    SchemaRegistryMain host = new SchemaRegistryMain(new SchemaRegistryConfig(props));
    host.start();
    return host;
  }

  /**
   * Reads the host's DEK registry from its properties under the key dekRegistry and casts it to
   * AbstractDekRegistry.
   */
  private static AbstractDekRegistry keys(SchemaRegistryMain host) {
    return (AbstractDekRegistry) host.schemaRegistry().properties().get("dekRegistry");
  }

  @BeforeEach
  public void start() throws Exception {
    // The destination starts first because config needs its base URI, and config is built only
    // after both hosts are up.
    Properties destinationProps = new Properties();
    destinationProps.put("resource.extension.class", DekRegistryResourceExtension.class.getName());
    destination = start(destinationProps);
    Properties props = new Properties();
    props.put("resource.extension.class",
        DekRegistryResourceExtension.class.getName() + "," + InMemory.class.getName());
    props.put("exporter.disallow.local.schema.registry", "true");
    props.put("exporter.disallow.config.providers", "true");
    source = start(props);
    client = new ExporterRestService(source.baseUri().toString());
    config = Map.of("schema.registry.url", destination.baseUri().toString());
  }

  @AfterEach
  public void stop() {
    source.stop();
    destination.stop();
  }

  /**
   * Registers a one-field record under users, naming the field after the argument. Different names
   * give different schemas, so each call adds a new version.
   */
  private void register(String field) throws Exception {
    new RestService(source.baseUri().toString()).httpRequest("/subjects/users/versions", "POST",
        Map.of("schema", "{\"type\":\"record\",\"name\":\"User\",\"fields\":[{\"name\":\"" + field
            + "\",\"type\":\"int\",\"default\":0}]}"), new TypeReference<Object>() {});
  }

  /**
   * Lists the destination's versions of users. Any REST error, such as the subject not existing
   * yet, is treated as an empty list, so callers can poll this from the start.
   */
  private List<Integer> exported() throws Exception {
    try {
      return new RestService(destination.baseUri().toString()).httpRequest(
          "/subjects/users/versions", "GET", null, new TypeReference<List<Integer>>() {});
    } catch (RestClientException e) {
      return List.of();
    }
  }

  /**
   * Polls, with Awaitility's default timeout, until the exporter named ex reports the given state.
   */
  private void awaitState(State state) {
    await().untilAsserted(() -> assertEquals(state, client.getExporterStatus("ex").getState()));
  }

  /**
   * Requires the call to throw RestClientException carrying this error code, so a failure with a
   * different code fails the test.
   */
  private static void assertCode(int code, Executable call) {
    assertEquals(code, assertThrows(RestClientException.class, call).getErrorCode());
  }

  @Test
  public void exportsSchemasThroughTheLifecycle() throws Exception {
    register("a");
    // The DEFAULT context type with a null context. The reads that follow check the name, the type
    // and the config as stored, and that the cluster link config has exactly one entry.
    client.createExporter("ex", List.of("users"), ContextType.DEFAULT, null, config);
    assertEquals(List.of("ex"), client.listExporters());
    assertEquals(ContextType.DEFAULT, client.getExporter("ex").getContextType());
    assertEquals(config, client.getExporterConfig("ex"));
    assertEquals(1, client.getClusterLinkConfig("ex").size());
    awaitState(State.RUNNING);
    register("b");
    // Version 2 is registered after RUNNING, so its arrival shows the exporter follows changes and
    // does not stop after the first pass.
    await().until(() -> exported().equals(List.of(1, 2)));

    UpdateExporterRequest update = new UpdateExporterRequest();
    update.setSubjectRenameFormat("copy.${subject}");
    // Both an update and a resume are refused while the exporter runs; only a paused exporter
    // accepts them.
    assertCode(NOT_PAUSED_ERROR_CODE, () -> client.updateExporter(null, "ex", update));
    assertCode(ALREADY_RUNNING_ERROR_CODE, () -> client.resumeExporter("ex"));
    // X-Forward: false on the leader is served here rather than sent round to itself.
    Map<String, String> headers = Map.of("X-Forward", "false");
    // The test waits for PAUSED before updating, because update, config change and reset all
    // require the paused state.
    client.pauseExporter(headers, "ex");
    awaitState(State.PAUSED);
    client.updateExporter(headers, "ex", update);
    client.putExporterConfig(headers, "ex", config);
    client.resetExporter(headers, "ex");
    // Right after the reset the status offset reads -1.
    assertEquals(-1, client.getExporterStatus("ex").getOffset());
    client.resumeExporter(headers, "ex");
    awaitState(State.RUNNING);
    // The rename format set while paused must still be in place after resuming.
    assertEquals("copy.${subject}", client.getExporter("ex").getSubjectRenameFormat());
    // Deleting is refused while running just as updating is. Pausing again here goes without the
    // X-Forward header before the delete.
    assertCode(NOT_PAUSED_ERROR_CODE, () -> client.deleteExporter("ex"));
    client.pauseExporter("ex");
    client.deleteExporter(headers, "ex");
    assertEquals(List.of(), client.listExporters());
  }

  @Test
  public void followsKeyChangesWithinAFewRounds() throws Exception {
    // KEK k and a DEK for users version 1 exist before the exporter starts. ContextType.NONE keeps
    // subject names unchanged on the destination, so both hosts are queried with the same names.
    keys(source).createKek("k", "local-kms", "id", new TreeMap<>(), null, false, false);
    keys(source).createDek("k", "users", 1, null, "bWF0ZXJpYWw=", false);
    client.createExporter("ex", List.of("users"), ContextType.NONE, null, config);
    awaitState(State.RUNNING);
    await().until(() -> keys(destination).getDek("k", "users", 1, null, false) != null);
    // No registration that the destination refuses as a conflict, which the retries repeat.
    keys(source).createDek("k", "users", 2, null, "bWF0ZXJpYWw=", false);
    // A new DEK version, a changed KEK doc and a soft delete of version 1 follow in quick
    // succession, and all three must reach the destination within five seconds.
    keys(source).updateKek("k", new TreeMap<>(), "doc", true);
    keys(source).deleteDekVersion("k", "users", 1, null, false);
    await().atMost(Duration.ofSeconds(5)).until(() ->
        keys(destination).getDek("k", "users", 2, null, false) != null
        && "doc".equals(keys(destination).getKek("k", false).getDoc())
        && keys(destination).getDek("k", "users", 1, null, false) == null);
  }

  @Test
  public void refusesBadRequests() throws Exception {
    // A name containing a space is refused as an invalid name.
    assertCode(MISSING_OR_INVALID_EXPORTER_NAME_CODE,
        () -> client.createExporter("a b", null, null, null, config));
    // A subject list holding the pattern a* together with b is refused as invalid subjects.
    assertCode(INVALID_EXPORTER_SUBJECTS_CODE,
        () -> client.createExporter("ex", List.of("a*", "b"), null, null, config));
    // CUSTOM with no context is refused.
    assertCode(MISSING_OR_INVALID_EXPORTER_CONTEXT_CODE,
        () -> client.createExporter("ex", null, ContextType.CUSTOM, null, config));
    assertCode(MISSING_OR_INVALID_EXPORTER_CONFIG_CODE,
        () -> client.createExporter("ex", null, null, null, Map.of()));
    assertCode(MISSING_OR_INVALID_EXPORTER_CONFIG_CODE,
        () -> client.createExporter("ex", null, null, null,
            Map.of("schema.registry.url", "local:///")));
    // A config.providers key gets its own error code, because the source was started with config
    // providers disallowed.
    assertCode(CONFIG_PROVIDERS_NOT_ALLOWED_CODE,
        () -> client.createExporter("ex", null, null, null,
            Map.of("schema.registry.url", "http://x", "config.providers", "dir")));
    // Before ex exists, every route that names an exporter must answer with the not-found code.
    for (Executable call : List.<Executable>of(() -> client.getExporter("ex"),
        () -> client.getExporterConfig("ex"), () -> client.getExporterStatus("ex"),
        () -> client.getClusterLinkConfig("ex"), () -> client.pauseExporter("ex"),
        () -> client.resumeExporter("ex"), () -> client.resetExporter("ex"),
        () -> client.putExporterConfig(null, "ex", config), () -> client.deleteExporter("ex"))) {
      assertCode(EXPORTER_NOT_FOUND_ERROR_CODE, call);
    }
    // A request holding only a name and a config is enough to create an exporter; sending the same
    // request again is refused as a duplicate.
    CreateExporterRequest request = new CreateExporterRequest();
    request.setName("ex");
    request.setConfig(config);
    client.createExporter(null, request);
    assertCode(ALREADY_EXISTS_ERROR_CODE, () -> client.createExporter(null, request));
    UpdateExporterRequest update = new UpdateExporterRequest();
    // Updating to REPLACE is refused while neither the update nor the stored exporter has a
    // context.
    update.setContextType(ContextType.REPLACE);
    assertCode(MISSING_OR_INVALID_EXPORTER_CONTEXT_CODE,
        () -> client.updateExporter(null, "ex", update));
    assertCode(MISSING_OR_INVALID_EXPORTER_CONFIG_CODE,
        () -> client.putExporterConfig(null, "ex", Map.of(
            "schema.registry.url", "local:///")));
    // Raw REST calls cover requests the typed client does not build. A PUT with no body fails name
    // validation, and a POST whose body is not JSON gets the bare code 400.
    RestService rest = new RestService(source.baseUri().toString());
    assertCode(MISSING_OR_INVALID_EXPORTER_NAME_CODE,
        () -> rest.httpRequest("/exporters/ex", "PUT", null,
            new TypeReference<Object>() {}));
    assertCode(400, () -> rest.httpRequest("/exporters", "POST", "not json".getBytes(), null,
        new TypeReference<Object>() {}));
    // The stored context counts where an update leaves it out.
    client.pauseExporter("ex");
    // The same REPLACE update is accepted once it carries context c. The CUSTOM-only update that
    // follows is accepted because c is now stored.
    update.setContext("c");
    client.updateExporter(null, "ex", update);
    UpdateExporterRequest typeOnly = new UpdateExporterRequest();
    typeOnly.setContextType(ContextType.CUSTOM);
    client.updateExporter(null, "ex", typeOnly);

    // A third host with IP-address registry URLs disallowed must refuse the same config that the
    // source accepted. It is stopped in finally even when the assertion fails.
    Properties props = new Properties();
    props.put("resource.extension.class", InMemory.class.getName());
    props.put("exporter.disallow.ip.schema.registry", "true");
    SchemaRegistryMain strict = start(props);
    try {
      assertCode(IP_ADDRESS_NOT_ALLOWED_CODE,
          () -> new ExporterRestService(strict.baseUri().toString())
              .createExporter("ex", null, null, null, config));
    } finally {
      strict.stop();
    }
  }
}
