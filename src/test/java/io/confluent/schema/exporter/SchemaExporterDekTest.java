package io.confluent.schema.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;

import io.confluent.dekregistry.client.rest.DekRegistryRestService;
import io.confluent.dekregistry.client.rest.entities.CreateDekRequest;
import io.confluent.dekregistry.client.rest.entities.CreateKekRequest;
import io.confluent.dekregistry.client.rest.entities.Dek;
import io.confluent.dekregistry.client.rest.entities.Kek;
import io.confluent.kafka.schemaregistry.CompatibilityLevel;
import io.confluent.kafka.schemaregistry.RestApp;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.Rule;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ConfigUpdateRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.TagSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.storage.RuleSetHandler;
import io.confluent.schema.exporter.client.rest.entities.CreateExporterRequest;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo.ContextType;
import io.confluent.schema.exporter.client.rest.entities.ExporterStatus;
import io.confluent.schema.exporter.client.rest.entities.UpdateExporterRequest;
import io.confluent.schema.exporter.metrics.MetricsManager;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;

/**
 * Runs against the registry set up by SchemaExporterTest, reusing its restApp, restClient and
 * registerAndVerifySchema; a few tests add a second registry as the export target.
 */
public class SchemaExporterDekTest extends SchemaExporterTest {

  /**
   * Second registry used as a remote export target; only tests that call createRestApp2 set it,
   * and tearDown stops it.
   */
  private RestApp restApp2;
  /**
   * DEK registry client for the source registry restApp; all keys are created, deleted and
   * undeleted through it, and the local-export tests also read results through it.
   */
  private DekRegistryRestService dekRestClient;
  /**
   * DEK registry client for restApp2, set in createRestApp2; the remote-export tests read exported
   * keys only through this client.
   */
  private DekRegistryRestService dekRestClient2;
  private int port2;
  private String kafkaClusterId;
  private String srGroupId;
  /**
   * Context prefix that AUTO context mode is expected to put in front of exported subjects, built
   * in setUp as "." + cluster id + "-" + group id.
   */
  private String context;
  /**
   * The KEKs registerKeks creates, in the sorted order that listKeks is expected to return, so the
   * list also serves as an expected listing.
   */
  private List<String> allKekNames = ImmutableList.of("kek1", "kek2", "kek3", "kek4");
  /**
   * Expected KEK listing after a test adds kek5 on top of the four registered by registerKeks.
   */
  private List<String> allKekNames2 = ImmutableList.of("kek1", "kek2", "kek3", "kek4", "kek5");
  private String tenant = "default";
  private String subject1 = "test_topic1";
  private String subject2 = "test_topic2";
  /**
   * Registered only under kek3; the wildcard and local exporters export it, but the basic
   * lifecycle exporter never lists it.
   */
  private String subject3 = "another_test_topic3";
  private String unqualifiedSubject4 = "test_topic4";
  /**
   * Subject qualified with the ".ctx2" context; once exported under context ".c1-g1" it is
   * expected as ":.c1-g1.ctx2:test_topic4", which is why unqualifiedSubject4 is kept separately.
   */
  private String subject4 = ":.ctx2:" + unqualifiedSubject4;
  /**
   * Read from the registry's properties in setUp.
   */
  private MetricsManager metricsManager;

  /**
   * Passes 3 and true to the SchemaExporterTest constructor, whose meaning is defined there.
   */
  public SchemaExporterDekTest() {
    super(3, true);
  }

  @Override
  public void setUp() throws Exception {
    // The lines below read restApp from the parent, so the parent's setUp runs first.
    super.setUp();

    // dekRestClient is created only when restApp is set; the registry-id lines that follow read
    // restApp without that check.
    if (restApp != null) {
      dekRestClient = new DekRegistryRestService(restApp.restConnect);
    }
    kafkaClusterId = restApp.schemaRegistry().getKafkaClusterId();
    srGroupId = restApp.schemaRegistry().getGroupId();
    // For a cluster id "c1" and group id "g1" this gives ".c1-g1", so subject1 exported with AUTO
    // context is expected on the target as ":.c1-g1:test_topic1".
    context = "." + kafkaClusterId + "-" + srGroupId;
    // The properties map stores the value as Object, so it is cast to MetricsManager.
    metricsManager = (MetricsManager) restApp.schemaRegistry().properties().get("metricsManager");
  }

  @Override
  public void tearDown() throws Exception {
    // The second registry is stopped before the parent tears down the shared setup; the field is
    // reassigned with stopQuietly's return value.
    restApp2 = stopQuietly(restApp2);

    super.tearDown();
  }

  @Test
  public void testDekExporter() throws Exception {
    // Sent with every exporter call that takes headers, declaring the schema registry JSON media
    // type.
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

    testBasicLifecycle(headers);
  }

  @Test
  public void testForwarding() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");
    // Same lifecycle as testDekExporter, with an extra "X-Forward: false" header on every exporter
    // call that takes headers.
    headers.put("X-Forward", "false");

    testBasicLifecycle(headers);
  }

  /**
   * Full remote lifecycle. It creates an exporter for subject1 only, checks that only kek1 and
   * that subject's DEK reach restApp2, and then pauses the exporter. While paused it widens the
   * subjects, switches to a custom context and re-puts the config, then resumes. Finally it checks
   * that a KEK added while the exporter runs is also copied, and pauses, resets and deletes the
   * exporter. The headers map is passed to every call that accepts it.
   */
  private void testBasicLifecycle(
      Map<String, String> headers
  ) throws Exception {
    createRestApp2();

    // Source state for this test: kek1 holds DEKs for subject1 and subject2, kek3 for subject3,
    // kek4 for subject4, and kek2 has no DEK.
    registerKeks();
    registerDek("kek1", subject1);
    registerDek("kek1", subject2);
    registerDek("kek3", subject3);
    registerDek("kek4", subject4);

    // Points the exporter at restApp2 through its randomly chosen port.
    Map<String, String> config = ImmutableMap.of(
        "schema.registry.url",
        "http://localhost:" + port2);
    CreateExporterRequest createRequest = new CreateExporterRequest();
    createRequest.setName("exporter1");
    createRequest.setSubjects(Collections.singletonList(subject1));
    createRequest.setContextType(ContextType.AUTO);
    createRequest.setConfig(config);
    restClient
        .createExporter(headers, createRequest);

    // A second create with the same name must fail with a RestClientException, leaving exactly one
    // exporter.
    assertThrows(RestClientException.class,
        () -> restClient.createExporter(headers, createRequest),
        "Creating same exporter should return error");

    assertEquals(ImmutableList.of("exporter1"), restClient.listExporters());

    ExporterInfo exporterInfo = restClient.getExporter("exporter1");
    assertEquals("exporter1", exporterInfo.getName());
    assertEquals(ContextType.AUTO, exporterInfo.getContextType());
    // With AUTO context the exporter reports a context whose suffix is asserted to be
    // "-schema-registry".
    assertTrue(exporterInfo.getContext().endsWith("-schema-registry"));

    assertEquals(config, restClient.getExporterConfig("exporter1"));

    // The exporter starts asynchronously, so the state is polled for up to five seconds instead of
    // checked once.
    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });

    // Only subject1 is exported, and its DEK sits under kek1, so kek1 is the only KEK on the
    // target even though four were registered.
    assertEquals(
        Collections.singletonList("kek1"),
        dekRestClient2.listKeks(true),
        "Getting all kek names should include all exported keks");

    // The exported DEK subject gets the AUTO context prefix, e.g. ":.c1-g1:test_topic1" for
    // context ".c1-g1".
    assertEquals(
        Collections.singletonList(":" + context + ":" + subject1),
        dekRestClient2.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");

    // The one DEK created for subject1 is version 1; the null argument is passed through as the
    // third parameter of listDekVersions.
    assertEquals(
        ImmutableList.of(1),
        dekRestClient2.listDekVersions("kek1", ":" + context + ":" + subject1, null, true),
        "Getting all versions from subject1 should match all registered versions");

    // The exporter is paused before its subjects, context and config are changed, and is resumed
    // only after all three updates.
    restClient.pauseExporter(headers, "exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    // The first update changes only the subject list; the second changes only the context, so each
    // request sets a single property.
    UpdateExporterRequest updateRequest = new UpdateExporterRequest();
    updateRequest.setSubjects(ImmutableList.of(subject1, subject2));
    restClient
        .updateExporter(headers, "exporter1", updateRequest);

    String context2 = ".custom";
    updateRequest = new UpdateExporterRequest();
    updateRequest.setContextType(ContextType.CUSTOM);
    // substring(1) strips the leading dot, so the request carries "custom" while exported names
    // are expected as ":.custom:test_topic2".
    updateRequest.setContext(context2.substring(1));
    restClient
        .updateExporter(headers, "exporter1", updateRequest);

    // Re-puts the same config map, so the target URL stays port2.
    restClient.putExporterConfig(headers, "exporter1", config);

    restClient.resumeExporter(headers, "exporter1");
    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });

    assertEquals(
        Collections.singletonList("kek1"),
        dekRestClient2.listKeks(true),
        "Getting all kek names should include all exported keks");

    // subject1 was exported before the context changed and stays under the AUTO context, while
    // subject2 appears only under ".custom". sortedCopyOf puts the expected names in sorted order.
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject1,
            ":" + context2 + ":" + subject2
        )),
        dekRestClient2.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");

    // A new KEK and DEK are added while the exporter runs, so the wait below checks that new keys
    // are picked up without a restart.
    registerAndVerifyKek(dekRestClient, "kek5");
    registerDek("kek5", subject2);

    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          // kek5 joins kek1 on the target because subject2 now has a DEK under it and subject2 is
          // in the exporter's list.
          assertEquals(
              ImmutableList.of("kek1", "kek5"),
              dekRestClient2.listKeks(true),
              "Getting all kek names should include all exported keks");
        });

    // Exported under ".custom" because the context was switched before kek5's DEK was created.
    assertEquals(
        ImmutableList.of(
            ":" + context2 + ":" + subject2
        ),
        dekRestClient2.listDeks("kek5", true),
        "Getting all subjects should match all exported subjects");

    restClient.pauseExporter(headers, "exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    // Reset and delete are issued only after the exporter is paused.
    restClient.resetExporter(headers, "exporter1");

    restClient.deleteExporter(headers, "exporter1");

    assertEquals(Collections.emptyList(), restClient.listExporters());
  }

  @Test
  public void testExporterWithKekRenameFormat() throws Exception {
    createRestApp2();

    registerKeks();
    registerDek("kek1", subject1);
    registerDek("kek1", subject2);
    registerDek("kek3", subject3);
    registerDek("kek4", subject4);

    // Avro record with a single string field f1.
    String schema = "{\"type\":\"record\",\"name\":\"myrecord\",\"fields\":"
        + "[{\"type\":\"string\",\"name\":\"f1\"}]}";
    AvroSchema avroSchema = new AvroSchema(schema);
    // Domain rule of kind "ENCRYPT" on fields tagged PII, naming its KEK through the
    // "encrypt.kek.name" parameter that the exporter is expected to rewrite.
    Rule rule = new Rule("rule1", null, null, null,
        "ENCRYPT", ImmutableSortedSet.of("PII"),
        Collections.singletonMap("encrypt.kek.name", "kek1"),
        null, null, null, false);
    // The empty first list and the one-rule second list line up with the getDomainRules().get(0)
    // read on the target below.
    RuleSet ruleSet = new RuleSet(Collections.emptyList(), ImmutableList.of(rule));
    Map<String, String> properties = new HashMap<>();
    properties.put("encrypt.kek.name", "kek1");
    // The KEK name also appears as a metadata property, giving a second place where the rename
    // must show up.
    Metadata metadata = new Metadata(Collections.emptyMap(), properties, Collections.emptySet());
    avroSchema = avroSchema.copy(metadata, ruleSet);
    // Registers the schema under subject1 in the source registry, expecting version 1.
    registerAndVerifySchema(restApp.restClient, avroSchema, 1, subject1);

    Map<String, String> config = ImmutableMap.of(
        "schema.registry.url",
        "http://localhost:" + port2);
    // The fifth argument is the rename pattern; with it, kek1 becomes "prefix-kek1" on the target.
    restClient
        .createExporter("exporter1", Collections.singletonList(subject1), ContextType.AUTO,
            null, "prefix-${kek}", null, config);

    assertEquals(ImmutableList.of("exporter1"), restClient.listExporters());

    ExporterInfo exporterInfo = restClient.getExporter("exporter1");
    assertEquals("exporter1", exporterInfo.getName());
    assertEquals(ContextType.AUTO, exporterInfo.getContextType());
    assertTrue(exporterInfo.getContext().endsWith("-schema-registry"));

    assertEquals(config, restClient.getExporterConfig("exporter1"));

    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });

    // Only subject1 is exported, so only its KEK arrives, under the renamed name "prefix-kek1".
    assertEquals(
        Collections.singletonList("prefix-kek1"),
        dekRestClient2.listKeks(true),
        "Getting all kek names should include all exported keks");

    assertEquals(
        ImmutableList.of(
            ":" + context + ":" + subject1
        ),
        dekRestClient2.listDeks("prefix-kek1", true),
        "Getting all subjects should match all exported subjects");

    assertEquals(
        ImmutableList.of(1),
        dekRestClient2.listDekVersions("prefix-kek1", ":" + context + ":" + subject1, null, true),
        "Getting all versions from subject1 should match all registered versions");

    // Reads the exported schema back from restApp2 to check that both copies of the KEK name
    // inside it were rewritten.
    Schema schema2 =
        restApp2.restClient.getVersion(":" + context + ":" + subject1, 1);
    assertEquals("prefix-kek1", schema2.getMetadata().getProperties().get("encrypt.kek.name"));
    assertEquals("prefix-kek1", schema2.getRuleSet().getDomainRules().get(0).getParams().get("encrypt.kek.name"));

    restClient.pauseExporter("exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    restClient.deleteExporter("exporter1");

    assertEquals(Collections.emptyList(), restClient.listExporters());
  }

  @Test
  public void testExporterWithWildcard() throws Exception {
    createRestApp2();

    registerKeks();
    registerDek("kek1", subject1);
    registerDek("kek1", subject2);
    registerDek("kek3", subject3);
    registerDek("kek4", subject4);

    String schema = "{\"type\":\"record\",\"name\":\"myrecord\",\"fields\":"
        + "[{\"type\":\"string\",\"name\":\"f1\"}]}";
    AvroSchema avroSchema = new AvroSchema(schema);
    Rule rule = new Rule("rule1", null, null, null,
        "ENCRYPT", ImmutableSortedSet.of("PII"),
        Collections.singletonMap("encrypt.kek.name", "kek1"),
        null, null, null, false);
    RuleSet ruleSet = new RuleSet(Collections.emptyList(), ImmutableList.of(rule));
    Map<String, String> properties = new HashMap<>();
    properties.put("encrypt.kek.name", "kek1");
    Metadata metadata = new Metadata(Collections.emptyMap(), properties, Collections.emptySet());
    avroSchema = avroSchema.copy(metadata, ruleSet);
    registerAndVerifySchema(restApp.restClient, avroSchema, 1, subject1);

    Map<String, String> config = ImmutableMap.of(
        "schema.registry.url",
        "http://localhost:" + port2);
    // ":*:" as the only subject selects every subject, including subject4 in the ".ctx2" context.
    restClient
        .createExporter("exporter1", Collections.singletonList(":*:"), ContextType.AUTO,
            null, null, null, config);

    assertEquals(ImmutableList.of("exporter1"), restClient.listExporters());

    ExporterInfo exporterInfo = restClient.getExporter("exporter1");
    assertEquals("exporter1", exporterInfo.getName());
    assertEquals(ContextType.AUTO, exporterInfo.getContextType());
    assertTrue(exporterInfo.getContext().endsWith("-schema-registry"));

    assertEquals(config, restClient.getExporterConfig("exporter1"));

    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });

    // kek2 is registered but holds no DEK in this test, so it is not exported; kek3 and kek4
    // arrive through subject3 and subject4.
    assertEquals(
        ImmutableList.of("kek1", "kek3", "kek4"),
        dekRestClient2.listKeks(true),
        "Getting all kek names should include all exported keks");

    // Both DEKs under kek1 are exported with the AUTO context prefix; the expected list is already
    // in sorted order.
    assertEquals(
        ImmutableList.of(
            ":" + context + ":" + subject1,
            ":" + context + ":" + subject2
        ),
        dekRestClient2.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");

    restClient.pauseExporter("exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    restClient.deleteExporter("exporter1");

    assertEquals(Collections.emptyList(), restClient.listExporters());
  }

  @Test
  public void testLocalExporter() throws Exception {
    registerKeks();
    registerDek("kek1", subject1);
    registerDek("kek1", subject2);
    registerDek("kek3", subject3);
    registerDek("kek4", subject4);

    Map<String, String> config = ImmutableMap.of(
        "schema.registry.url",
        "local:///");
    // All four subjects are listed explicitly.
    restClient
        .createExporter("exporter1",
            ImmutableList.of(subject1, subject2, subject3, subject4), ContextType.AUTO,
            null, config);

    assertEquals(ImmutableList.of("exporter1"), restClient.listExporters());

    ExporterInfo exporterInfo = restClient.getExporter("exporter1");
    assertEquals("exporter1", exporterInfo.getName());
    assertEquals(ContextType.AUTO, exporterInfo.getContextType());
    assertTrue(exporterInfo.getContext().endsWith("-schema-registry"));

    assertEquals(config, restClient.getExporterConfig("exporter1"));

    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });

    // The KEKs already live in this registry, so the listing stays the four registered names with
    // no additions.
    assertEquals(
        allKekNames,
        dekRestClient.listKeks(true),
        "Getting all kek names should include all exported keks");

    // kek1 now holds each original subject plus its context-qualified copy; since ':' sorts before
    // letters, the copies come first in the sorted expectation.
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject1,
            ":" + context + ":" + subject2,
            subject1,
            subject2
        )),
        dekRestClient.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");

    assertEquals(
        ImmutableList.of(1),
        dekRestClient.listDekVersions("kek1", ":" + context + ":" + subject1, null, true),
        "Getting all versions from subject1 should match all registered versions");

    restClient.pauseExporter("exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    restClient.deleteExporter("exporter1");

    assertEquals(Collections.emptyList(), restClient.listExporters());
  }

  @Test
  public void testLocalExporterUpdateConfig() throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/vnd.schemaregistry.v1+json");

    registerKeks();
    registerDek("kek1", subject1);
    registerDek("kek1", subject2);
    registerDek("kek3", subject3);
    registerDek("kek4", subject4);

    Map<String, String> config = ImmutableMap.of(
        "schema.registry.url",
        "local:///");
    restClient
        .createExporter("exporter1", Collections.singletonList(subject1), ContextType.AUTO,
            null, config);

    assertEquals(ImmutableList.of("exporter1"), restClient.listExporters());

    ExporterInfo exporterInfo = restClient.getExporter("exporter1");
    assertEquals("exporter1", exporterInfo.getName());
    assertEquals(ContextType.AUTO, exporterInfo.getContextType());
    assertTrue(exporterInfo.getContext().endsWith("-schema-registry"));

    assertEquals(config, restClient.getExporterConfig("exporter1"));

    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });

    assertEquals(
        allKekNames,
        dekRestClient.listKeks(true),
        "Getting all kek names should include all exported keks");

    // Only subject1 is exported so far, so subject2 appears under kek1 only as its original.
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject1,
            subject1,
            subject2
        )),
        dekRestClient.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");

    assertEquals(
        ImmutableList.of(1),
        dekRestClient.listDekVersions("kek1", ":" + context + ":" + subject1, null, true),
        "Getting all versions from subject1 should match all registered versions");

    restClient.pauseExporter(headers, "exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    UpdateExporterRequest updateRequest = new UpdateExporterRequest();
    updateRequest.setSubjects(ImmutableList.of(subject1, subject2));
    restClient
        .updateExporter(headers, "exporter1", updateRequest);

    // As in testBasicLifecycle, the request gets "custom" and exported names use ".custom".
    String context2 = ".custom";
    updateRequest = new UpdateExporterRequest();
    updateRequest.setContextType(ContextType.CUSTOM);
    updateRequest.setContext(context2.substring(1));
    restClient
        .updateExporter(headers, "exporter1", updateRequest);

    restClient.putExporterConfig(headers, "exporter1", config);

    restClient.resumeExporter(headers, "exporter1");
    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });

    assertEquals(
        allKekNames,
        dekRestClient.listKeks(true),
        "Getting all kek names should include all exported keks");

    // subject1 keeps its AUTO-context copy, and subject2 gains a copy only under ".custom".
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject1,
            ":" + context2 + ":" + subject2,
            subject1,
            subject2
        )),
        dekRestClient.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");

    registerAndVerifyKek(dekRestClient, "kek5");
    registerDek("kek5", subject2);

    // This wait is two seconds, shorter than the five-second waits used for state changes.
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          // kek5 already exists locally, so the KEK listing grows only by kek5's own registration.
          assertEquals(
              allKekNames2,
              dekRestClient.listKeks(true),
              "Getting all kek names should include all exported keks");
        });

    // kek5 holds the original subject2 DEK and its ".custom" copy.
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context2 + ":" + subject2,
            subject2
        )),
        dekRestClient.listDeks("kek5", true),
        "Getting all subjects should match all exported subjects");

    restClient.pauseExporter("exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    restClient.deleteExporter("exporter1");

    assertEquals(Collections.emptyList(), restClient.listExporters());
  }

  @Test
  public void testLocalExporterDeletes() throws Exception {
    // Starting state: subject1's DEK under kek1 is soft-deleted, and kek2 and its only DEK
    // (subject2) are soft-deleted, all before the exporter exists.
    registerKeks();
    registerDek("kek1", subject1);
    registerDek("kek1", subject2);
    registerDek("kek2", subject2);
    registerDek("kek3", subject3);
    registerDek("kek4", subject4);
    dekRestClient.deleteDek("kek1", subject1, false);
    dekRestClient.deleteDek("kek2", subject2, false);
    dekRestClient.deleteKek("kek2", false);

    Map<String, String> config = ImmutableMap.of(
        "schema.registry.url",
        "local:///");
    restClient
        .createExporter("exporter1",
            ImmutableList.of(subject1, subject2, subject3, subject4), ContextType.AUTO,
            null, config);

    assertEquals(ImmutableList.of("exporter1"), restClient.listExporters());

    ExporterInfo exporterInfo = restClient.getExporter("exporter1");
    assertEquals("exporter1", exporterInfo.getName());
    assertEquals(ContextType.AUTO, exporterInfo.getContextType());
    assertTrue(exporterInfo.getContext().endsWith("-schema-registry"));

    assertEquals(config, restClient.getExporterConfig("exporter1"));

    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });

    // With deleted entries included all four KEKs are listed; without them kek2 drops out, because
    // it was soft-deleted.
    assertEquals(
        allKekNames,
        dekRestClient.listKeks(true),
        "Getting all kek names should include all exported keks");
    assertEquals(
        ImmutableList.of("kek1", "kek3", "kek4"),
        dekRestClient.listKeks(false),
        "Getting all kek names should include all exported keks");

    // Soft-deleted DEKs are exported too: subject1's copy appears with deleted entries included,
    // but drops out of the live listing that follows.
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject1,
            ":" + context + ":" + subject2,
            subject1,
            subject2
        )),
        dekRestClient.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject2,
            subject2
        )),
        dekRestClient.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");
    // kek2's soft-deleted DEK is copied under the context. Listing kek2 without deleted entries
    // fails, because kek2 itself is soft-deleted.
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject2,
            subject2
        )),
        dekRestClient.listDeks("kek2", true),
        "Getting all subjects should match all exported subjects");
    assertThrows(RestClientException.class,
        () -> dekRestClient.listDeks("kek2", false),
        "Getting all subjects should match all exported subjects");

    // Soft-deleting the last live DEK under kek1 while the exporter runs should soft-delete its
    // copy as well, leaving the live listing empty.
    dekRestClient.deleteDek("kek1", subject2, false);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          assertEquals(
              ImmutableList.sortedCopyOf(ImmutableList.of(
                  ":" + context + ":" + subject1,
                  ":" + context + ":" + subject2,
                  subject1,
                  subject2
              )),
              dekRestClient.listDeks("kek1", true),
              "Getting all subjects should match all exported subjects");
        });
    assertEquals(
        Collections.emptyList(),
        dekRestClient.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");

    // Soft-deleting kek1 should keep the exporter RUNNING; after that, a live listing of its DEKs
    // fails while the listing with deleted entries still shows all four.
    dekRestClient.deleteKek("kek1", false);
    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject1,
            ":" + context + ":" + subject2,
            subject1,
            subject2
        )),
        dekRestClient.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");
    assertThrows(RestClientException.class,
        () -> dekRestClient.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");

    // The KEK is undeleted before its DEK, with a one-second pause between the two calls.
    dekRestClient.undeleteKek("kek1");
    Thread.sleep(1000);
    dekRestClient.undeleteDek("kek1", subject2, null);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          assertEquals(
              ImmutableList.sortedCopyOf(ImmutableList.of(
                  ":" + context + ":" + subject1,
                  ":" + context + ":" + subject2,
                  subject1,
                  subject2
              )),
              dekRestClient.listDeks("kek1", true),
              "Getting all subjects should match all exported subjects");
        });
    // Undeleting subject2's DEK restores both the original and its copy to the live listing, while
    // subject1 stays soft-deleted.
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject2,
            subject2
        )),
        dekRestClient.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");

    // Permanently deleting subject2's DEK, after a soft delete, removes the original and its copy
    // even from the listing with deleted entries.
    dekRestClient.deleteDek("kek1", subject2, false);
    dekRestClient.deleteDek("kek1", subject2, true);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          assertEquals(
              ImmutableList.sortedCopyOf(ImmutableList.of(
                  ":" + context + ":" + subject1,
                  subject1
              )),
              dekRestClient.listDeks("kek1", true),
              "Getting all subjects should match all exported subjects");
        });
    assertEquals(
        Collections.emptyList(),
        dekRestClient.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");

    // subject1's DEK was soft-deleted at the start, so it can now be removed permanently; the
    // pause comes before kek1 itself is deleted.
    dekRestClient.deleteDek("kek1", subject1, true);
    Thread.sleep(1000);

    // With its DEKs gone, kek1 is soft-deleted and then permanently deleted, so it vanishes from
    // both KEK listings and both DEK listings of kek1 fail.
    dekRestClient.deleteKek("kek1", false);
    dekRestClient.deleteKek("kek1", true);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          // kek2 stays in the listing with deleted entries, because it was only ever soft-deleted.
          assertEquals(ImmutableList.of("kek2", "kek3", "kek4"),
              dekRestClient.listKeks(true),
              "Getting all kek names should include all exported keks");
        });
    assertEquals(ImmutableList.of("kek3", "kek4"),
        dekRestClient.listKeks(false),
        "Getting all kek names should include all exported keks");

    assertThrows(RestClientException.class,
        () -> dekRestClient.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");
    assertThrows(RestClientException.class,
        () -> dekRestClient.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");

    // The next deletes happen while the exporter is paused, so they are applied only on resume.
    restClient.pauseExporter("exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    dekRestClient.deleteDek("kek3", subject3, false);
    // subject4's DEK is soft-deleted and then permanently removed before the exporter resumes.
    dekRestClient.deleteDek("kek4", subject4, false);
    dekRestClient.deleteDek("kek4", subject4, true);

    restClient.resumeExporter("exporter1");
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          assertEquals(ImmutableList.of("kek2", "kek3", "kek4"),
              dekRestClient.listKeks(true),
              "Getting all kek names should include all exported keks");
        });
    assertEquals(ImmutableList.of("kek3", "kek4"),
        dekRestClient.listKeks(false),
        "Getting all kek names should include all exported keks");
    // subject3's DEK was soft-deleted while paused; after resume both the original and its copy
    // are soft-deleted, so the live listing is empty.
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject3,
            subject3
        )),
        dekRestClient.listDeks("kek3", true),
        "Getting all subjects should match all exported subjects");
    assertEquals(
        Collections.emptyList(),
        dekRestClient.listDeks("kek3", false),
        "Getting all subjects should match all exported subjects");
    // The original subject4 DEK is permanently gone, and the copy is expected to remain live in
    // both listings: ":" + context + ".ctx2:test_topic4", e.g. ":.c1-g1.ctx2:test_topic4".
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ".ctx2:" + unqualifiedSubject4
        )),
        dekRestClient.listDeks("kek4", true),
        "Getting all subjects should match all exported subjects");
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ".ctx2:" + unqualifiedSubject4
        )),
        dekRestClient.listDeks("kek4", false),
        "Getting all subjects should match all exported subjects");

    restClient.pauseExporter("exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    restClient.resetExporter("exporter1");

    restClient.deleteExporter("exporter1");

    assertEquals(Collections.emptyList(), restClient.listExporters());
  }

  @Test
  public void testLocalExporterDeletesWithRenameFormat() throws Exception {
    registerKeks();
    registerDek("kek1", subject1);
    registerDek("kek1", subject2);
    registerDek("kek2", subject2);
    registerDek("kek3", subject3);
    registerDek("kek4", subject4);
    dekRestClient.deleteDek("kek1", subject1, false);
    dekRestClient.deleteDek("kek2", subject2, false);
    dekRestClient.deleteKek("kek2", false);

    Map<String, String> config = ImmutableMap.of(
        "schema.registry.url",
        "local:///");
    // The fifth argument is the rename pattern; the context argument before it is null.
    restClient
        .createExporter("exporter1",
            ImmutableList.of(subject1, subject2, subject3, subject4), ContextType.AUTO,
            null, "prefix-${kek}", null, config);

    assertEquals(ImmutableList.of("exporter1"), restClient.listExporters());

    ExporterInfo exporterInfo = restClient.getExporter("exporter1");
    assertEquals("exporter1", exporterInfo.getName());
    assertEquals(ContextType.AUTO, exporterInfo.getContextType());
    assertTrue(exporterInfo.getContext().endsWith("-schema-registry"));

    assertEquals(config, restClient.getExporterConfig("exporter1"));

    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });

    // Each source KEK gains a renamed twin. flatMap yields kek1, prefix-kek1, kek2, prefix-kek2
    // and so on, and sorting gives kek1..kek4 followed by prefix-kek1..prefix-kek4.
    assertEquals(
        allKekNames.stream()
            .flatMap(s -> Stream.of(s, "prefix-" + s))
            .sorted()
            .collect(Collectors.toList()),
        dekRestClient.listKeks(true),
        "Getting all kek names should include all exported keks");
    assertEquals(
        ImmutableList.of("kek1", "kek3", "kek4").stream()
            .flatMap(s -> Stream.of(s, "prefix-" + s))
            .sorted()
            .collect(Collectors.toList()),
        dekRestClient.listKeks(false),
        "Getting all kek names should include all exported keks");

    // Only context-qualified copies live under prefix-kek1; the original subject1 and subject2
    // DEKs stay under kek1.
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject1,
            ":" + context + ":" + subject2
        )),
        dekRestClient.listDeks("prefix-kek1", true),
        "Getting all subjects should match all exported subjects");
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject2
        )),
        dekRestClient.listDeks("prefix-kek1", false),
        "Getting all subjects should match all exported subjects");
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject2
        )),
        dekRestClient.listDeks("prefix-kek2", true),
        "Getting all subjects should match all exported subjects");
    // prefix-kek2 copies kek2's soft-deleted state, so its live listing fails.
    assertThrows(RestClientException.class,
        () -> dekRestClient.listDeks("prefix-kek2", false),
        "Getting all subjects should match all exported subjects");

    // Deletes are issued against the source name kek1, and their effect is checked on prefix-kek1.
    dekRestClient.deleteDek("kek1", subject2, false);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          assertEquals(
              ImmutableList.sortedCopyOf(ImmutableList.of(
                  ":" + context + ":" + subject1,
                  ":" + context + ":" + subject2
              )),
              dekRestClient.listDeks("prefix-kek1", true),
              "Getting all subjects should match all exported subjects");
        });
    assertEquals(
        Collections.emptyList(),
        dekRestClient.listDeks("prefix-kek1", false),
        "Getting all subjects should match all exported subjects");

    // Soft-deleting kek1 makes the live listing of prefix-kek1 fail, so the renamed KEK follows
    // the source's deleted state.
    dekRestClient.deleteKek("kek1", false);
    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject1,
            ":" + context + ":" + subject2
        )),
        dekRestClient.listDeks("prefix-kek1", true),
        "Getting all subjects should match all exported subjects");
    assertThrows(RestClientException.class,
        () -> dekRestClient.listDeks("prefix-kek1", false),
        "Getting all subjects should match all exported subjects");

    // Undeletes the source KEK, pauses one second, then undeletes subject2's DEK, and expects
    // subject2's copy live again under prefix-kek1.
    dekRestClient.undeleteKek("kek1");
    Thread.sleep(1000);
    dekRestClient.undeleteDek("kek1", subject2, null);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          assertEquals(
              ImmutableList.sortedCopyOf(ImmutableList.of(
                  ":" + context + ":" + subject1,
                  ":" + context + ":" + subject2
              )),
              dekRestClient.listDeks("prefix-kek1", true),
              "Getting all subjects should match all exported subjects");
        });
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject2
        )),
        dekRestClient.listDeks("prefix-kek1", false),
        "Getting all subjects should match all exported subjects");

    // After a permanent delete only subject1's copy remains under prefix-kek1, and it is still
    // soft-deleted.
    dekRestClient.deleteDek("kek1", subject2, false);
    dekRestClient.deleteDek("kek1", subject2, true);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          assertEquals(
              ImmutableList.sortedCopyOf(ImmutableList.of(
                  ":" + context + ":" + subject1
              )),
              dekRestClient.listDeks("prefix-kek1", true),
              "Getting all subjects should match all exported subjects");
        });
    assertEquals(
        Collections.emptyList(),
        dekRestClient.listDeks("prefix-kek1", false),
        "Getting all subjects should match all exported subjects");

    dekRestClient.deleteDek("kek1", subject1, true);
    Thread.sleep(1000);

    // Once kek1 is permanently removed, both kek1 and prefix-kek1 disappear from the listings, and
    // DEK listings of prefix-kek1 fail.
    dekRestClient.deleteKek("kek1", false);
    dekRestClient.deleteKek("kek1", true);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          // kek2 and prefix-kek2 stay visible with deleted entries, because kek2 was only
          // soft-deleted.
          assertEquals(
              ImmutableList.of("kek2", "kek3", "kek4").stream()
                  .flatMap(s -> Stream.of(s, "prefix-" + s))
                  .sorted()
                  .collect(Collectors.toList()),
              dekRestClient.listKeks(true),
              "Getting all kek names should include all exported keks");
        });
    assertEquals(
        ImmutableList.of("kek3", "kek4").stream()
            .flatMap(s -> Stream.of(s, "prefix-" + s))
            .sorted()
            .collect(Collectors.toList()),
        dekRestClient.listKeks(false),
        "Getting all kek names should include all exported keks");

    assertThrows(RestClientException.class,
        () -> dekRestClient.listDeks("prefix-kek1", true),
        "Getting all subjects should match all exported subjects");
    assertThrows(RestClientException.class,
        () -> dekRestClient.listDeks("prefix-kek1", false),
        "Getting all subjects should match all exported subjects");

    restClient.pauseExporter("exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    // Unlike testLocalExporterDeletes, this run also deletes kek3 (soft) and kek4 (soft, then
    // permanent) while paused.
    dekRestClient.deleteDek("kek3", subject3, false);
    dekRestClient.deleteKek("kek3", false);

    dekRestClient.deleteDek("kek4", subject4, false);
    dekRestClient.deleteKek("kek4", false);
    dekRestClient.deleteDek("kek4", subject4, true);
    dekRestClient.deleteKek("kek4", true);

    restClient.resumeExporter("exporter1");
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          // kek4 is gone from the source, but prefix-kek4 remains; kek3 and prefix-kek3 are
          // soft-deleted, so they appear only in the listing with deleted entries.
          assertEquals(ImmutableList.of("kek2", "kek3", "prefix-kek2", "prefix-kek3", "prefix-kek4"),
              dekRestClient.listKeks(true),
              "Getting all kek names should include all exported keks");
        });
    // prefix-kek4 is the only live KEK left, since the permanent deletes of kek4 and its DEK are
    // not expected to remove the renamed copies.
    assertEquals(ImmutableList.of("prefix-kek4"),
        dekRestClient.listKeks(false),
        "Getting all kek names should include all exported keks");
    // prefix-kek3 holds the soft-deleted copy of subject3's DEK; the live listing fails because
    // prefix-kek3 itself is soft-deleted.
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ":" + subject3
        )),
        dekRestClient.listDeks("prefix-kek3", true),
        "Getting all subjects should match all exported subjects");
    assertThrows(RestClientException.class,
        () -> dekRestClient.listDeks("prefix-kek3", false),
        "Getting all subjects should match all exported subjects");
    // The copy of subject4's DEK stays live under prefix-kek4 in both listings.
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ".ctx2:" + unqualifiedSubject4
        )),
        dekRestClient.listDeks("prefix-kek4", true),
        "Getting all subjects should match all exported subjects");
    assertEquals(
        ImmutableList.sortedCopyOf(ImmutableList.of(
            ":" + context + ".ctx2:" + unqualifiedSubject4
        )),
        dekRestClient.listDeks("prefix-kek4", false),
        "Getting all subjects should match all exported subjects");

    restClient.pauseExporter("exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    restClient.resetExporter("exporter1");

    restClient.deleteExporter("exporter1");

    assertEquals(Collections.emptyList(), restClient.listExporters());
  }

  @Test
  public void testDeletes() throws Exception {
    createRestApp2();

    registerKeks();
    registerDek("kek1", subject1);
    registerDek("kek1", subject2);
    registerDek("kek2", subject2);
    registerDek("kek3", subject3);
    registerDek("kek4", subject4);
    dekRestClient.deleteDek("kek1", subject1, false);
    dekRestClient.deleteDek("kek2", subject2, false);
    dekRestClient.deleteKek("kek2", false);

    Map<String, String> config = ImmutableMap.of(
        "schema.registry.url",
        "http://localhost:" + port2);
    // This overload passes no rename pattern, so KEK names stay the same on the target.
    restClient
        .createExporter("exporter1", Collections.singletonList(":*:"), ContextType.AUTO,
            null, config);

    assertEquals(ImmutableList.of("exporter1"), restClient.listExporters());

    ExporterInfo exporterInfo = restClient.getExporter("exporter1");
    assertEquals("exporter1", exporterInfo.getName());
    assertEquals(ContextType.AUTO, exporterInfo.getContextType());
    assertTrue(exporterInfo.getContext().endsWith("-schema-registry"));

    assertEquals(config, restClient.getExporterConfig("exporter1"));

    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          assertEquals(ExporterStatus.State.RUNNING,
              restClient.getExporterStatus("exporter1").getState());
        });

    // All four KEKs reach restApp2, kek2 included, because its soft-deleted DEK for subject2 is
    // exported; kek2 is left out of the live listing.
    assertEquals(
        allKekNames,
        dekRestClient2.listKeks(true),
        "Getting all kek names should include all exported keks");
    assertEquals(
        ImmutableList.of("kek1", "kek3", "kek4"),
        dekRestClient2.listKeks(false),
        "Getting all kek names should include all exported keks");

    assertEquals(
        ImmutableList.of(
            ":" + context + ":" + subject1,
            ":" + context + ":" + subject2
        ),
        dekRestClient2.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");
    // Only subject2's copy is live under kek1, because subject1's DEK was soft-deleted before
    // export.
    assertEquals(
        ImmutableList.of(
            ":" + context + ":" + subject2
        ),
        dekRestClient2.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");
    assertEquals(
        ImmutableList.of(
            ":" + context + ":" + subject2
        ),
        dekRestClient2.listDeks("kek2", true),
        "Getting all subjects should match all exported subjects");
    assertThrows(RestClientException.class,
        () -> dekRestClient2.listDeks("kek2", false),
        "Getting all subjects should match all exported subjects");

    // A soft delete of the last live DEK under kek1 must reach the target, emptying the live
    // listing there.
    dekRestClient.deleteDek("kek1", subject2, false);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          assertEquals(
              ImmutableList.of(
                  ":" + context + ":" + subject1,
                  ":" + context + ":" + subject2
              ),
              dekRestClient2.listDeks("kek1", true),
              "Getting all subjects should match all exported subjects");
        });
    assertEquals(
        Collections.emptyList(),
        dekRestClient2.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");

    // Soft-deleting kek1 on the source must make its live DEK listing on the target fail.
    dekRestClient.deleteKek("kek1", false);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          assertEquals(
              ImmutableList.of(
                  ":" + context + ":" + subject1,
                  ":" + context + ":" + subject2
              ),
              dekRestClient2.listDeks("kek1", true),
              "Getting all subjects should match all exported subjects");
        });
    assertThrows(RestClientException.class,
        () -> dekRestClient2.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");

    // Here the DEK undelete follows the KEK undelete without a pause.
    dekRestClient.undeleteKek("kek1");
    dekRestClient.undeleteDek("kek1", subject2, null);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          assertEquals(
              ImmutableList.of(
                  ":" + context + ":" + subject1,
                  ":" + context + ":" + subject2
              ),
              dekRestClient2.listDeks("kek1", true),
              "Getting all subjects should match all exported subjects");
        });
    // Rechecked once the wait has passed, alongside the live listing that follows.
    assertEquals(
        ImmutableList.of(
            ":" + context + ":" + subject1,
            ":" + context + ":" + subject2
        ),
        dekRestClient2.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");
    assertEquals(
        ImmutableList.of(
            ":" + context + ":" + subject2
        ),
        dekRestClient2.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");

    // Soft then permanent delete of subject2's DEK removes its copy on the target even from the
    // listing with deleted entries.
    dekRestClient.deleteDek("kek1", subject2, false);
    dekRestClient.deleteDek("kek1", subject2, true);
    Awaitility.await()
        .atMost(Duration.ofSeconds(2))
        .untilAsserted(() -> {
          assertEquals(
              ImmutableList.of(
                  ":" + context + ":" + subject1
              ),
              dekRestClient2.listDeks("kek1", true),
              "Getting all subjects should match all exported subjects");
        });
    assertEquals(
        ImmutableList.of(
            ":" + context + ":" + subject1
        ),
        dekRestClient2.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");
    assertEquals(
        Collections.emptyList(),
        dekRestClient2.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");

    // subject1's DEK was soft-deleted at the start, so it is now removed permanently, and kek1 can
    // follow with a soft then permanent delete.
    dekRestClient.deleteDek("kek1", subject1, true);

    dekRestClient.deleteKek("kek1", false);
    dekRestClient.deleteKek("kek1", true);
    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          // kek1 disappears from the target; kek2 remains only in the listing with deleted
          // entries.
          assertEquals(ImmutableList.of("kek2", "kek3", "kek4"),
              dekRestClient2.listKeks(true),
              "Getting all kek names should include all exported keks");
        });
    assertEquals(ImmutableList.of("kek3", "kek4"),
        dekRestClient2.listKeks(false),
        "Getting all kek names should include all exported keks");

    assertThrows(RestClientException.class,
        () -> dekRestClient2.listDeks("kek1", true),
        "Getting all subjects should match all exported subjects");
    assertThrows(RestClientException.class,
        () -> dekRestClient2.listDeks("kek1", false),
        "Getting all subjects should match all exported subjects");

    // The remaining deletes happen while paused and take effect on the target only after resume.
    restClient.pauseExporter("exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    // kek3 and its DEK are soft-deleted; kek4 and its DEK are soft-deleted and then permanently
    // removed.
    dekRestClient.deleteDek("kek3", subject3, false);
    dekRestClient.deleteKek("kek3", false);

    dekRestClient.deleteDek("kek4", subject4, false);
    dekRestClient.deleteKek("kek4", false);
    dekRestClient.deleteDek("kek4", subject4, true);
    dekRestClient.deleteKek("kek4", true);

    restClient.resumeExporter("exporter1");
    Awaitility.await()
        .atMost(Duration.ofSeconds(5))
        .untilAsserted(() -> {
          // kek4 still appears on the target, because the permanent deletes on the source are not
          // expected to remove the copies.
          assertEquals(ImmutableList.of("kek2", "kek3", "kek4"),
              dekRestClient2.listKeks(true),
              "Getting all kek names should include all exported keks");
        });
    // kek3's soft delete reached the target, while kek4's copy stays live there.
    assertEquals(ImmutableList.of("kek4"),
        dekRestClient2.listKeks(false),
        "Getting all kek names should include all exported keks");
    // subject3's copy is soft-deleted together with kek3, so the live listing of kek3 fails.
    assertEquals(
        ImmutableList.of(
            ":" + context + ":" + subject3
        ),
        dekRestClient2.listDeks("kek3", true),
        "Getting all subjects should match all exported subjects");
    assertThrows(RestClientException.class,
        () -> dekRestClient2.listDeks("kek3", false),
        "Getting all subjects should match all exported subjects");
    // subject4's copy is in the AUTO context followed by ".ctx2", e.g. ":.c1-g1.ctx2:test_topic4",
    // and stays live.
    assertEquals(
        ImmutableList.of(
            ":" + context + ".ctx2:" + unqualifiedSubject4
        ),
        dekRestClient2.listDeks("kek4", true),
        "Getting all subjects should match all exported subjects");
    assertEquals(
        ImmutableList.of(
            ":" + context + ".ctx2:" + unqualifiedSubject4
        ),
        dekRestClient2.listDeks("kek4", false),
        "Getting all subjects should match all exported subjects");

    restClient.pauseExporter("exporter1");
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus("exporter1").getState());

    restClient.resetExporter("exporter1");

    restClient.deleteExporter("exporter1");

    assertEquals(Collections.emptyList(), restClient.listExporters());
  }

  /**
   * Starts a second registry on a new port, with its own group id and its own topics on the same
   * brokers. It sets dekRestClient2 to point at it. Every remote test calls this before
   * registering keys, so port2 is known when the exporter config is built.
   */
  private void createRestApp2() throws Exception {
    port2 = choosePort();
    Properties restApp2Props = getSchemaRegistryProperties();
    // A group id different from the source registry's, so the target registry has its own group
    // id.
    restApp2Props.put("schema.registry.group.id", "schema-registry-2");
    // Listens on all interfaces at port2, the port the exporter configs reach through localhost.
    restApp2Props.put("listeners", getSchemaRegistryProtocol() + "://0.0.0.0:" + port2);
    // Separate exporter config, exporter state and DEK topics keep the target's exporters and keys
    // apart from the source's, though both use brokerList.
    restApp2Props.put("exporter.config.topic", "_exporter_config_2");
    restApp2Props.put("exporter.state.topic", "_exporter_state_2");
    restApp2Props.put("dek.registry.topic", "_dek_registry_keys_2");
    // Schemas go to "_schemas_2" with compatibility NONE; the other arguments are passed through
    // to RestApp.
    restApp2 = new RestApp(
        port2, null, brokerList,
        "_schemas_2", CompatibilityLevel.NONE.name, true,
        restApp2Props);
    restApp2.start();
    // The three handle methods do nothing; transform turns a request RuleSet into the storage
    // RuleSet through its copy constructor and passes null through.
    // testExporterWithKekRenameFormat reads the domain rules of an exported schema back from this
    // registry.
    restApp2.schemaRegistry().setRuleSetHandler(new RuleSetHandler() {
      @Override
      public void handle(String subject, ConfigUpdateRequest request) {
      }

      @Override
      public void handle(String subject, boolean normalize, RegisterSchemaRequest request) {
      }

      @Override
      public void handle(String subject, TagSchemaRequest request) {
      }

      @Override
      public io.confluent.kafka.schemaregistry.storage.RuleSet transform(RuleSet ruleSet) {
        return ruleSet != null ? new io.confluent.kafka.schemaregistry.storage.RuleSet(ruleSet) : null;
      }
    });
    // Created after start(), from the same restConnect URL that restApp2 exposes.
    dekRestClient2 = new DekRegistryRestService(restApp2.restConnect);
  }

  /**
   * Requires the source registry to have no live KEKs, then creates the four in allKekNames in
   * order. A second call in the same test would fail the first assertion, because the KEKs would
   * already exist.
   */
  private void registerKeks() throws Exception {
    assertEquals(
        Collections.emptyList(),
        dekRestClient.listKeks(false),
        "Getting all subjects should return empty");

    for (String kekName : allKekNames) {
      registerAndVerifyKek(dekRestClient, kekName);
    }
  }

  /**
   * Always registers against the source registry through dekRestClient.
   */
  private void registerDek(String kekName, String subject) throws Exception {
    registerAndVerifyDek(dekRestClient, kekName, subject);
  }

  /**
   * Creates a KEK whose KMS key id is the name plus "Id", e.g. "kek1" gets "kek1Id", with KMS type
   * "test-kms". It then checks that getKek returns an equal object, passing true as the second
   * argument.
   */
  public static void registerAndVerifyKek(
      DekRegistryRestService restService, String kekName
  ) throws IOException, RestClientException {
    CreateKekRequest request = new CreateKekRequest();
    request.setName(kekName);
    request.setKmsKeyId(kekName + "Id");
    request.setKmsType("test-kms");
    Kek kek = restService.createKek(request);

    assertEquals(kek, restService.getKek(kekName, true), "Registered kek should be found");
  }

  /**
   * Creates a DEK for the subject under the given KEK with a fixed encrypted key material string.
   * It then checks that getDek returns an equal object, passing true as the last argument.
   */
  public static void registerAndVerifyDek(
      DekRegistryRestService restService, String kekName, String subject
  ) throws IOException, RestClientException {
    CreateDekRequest request = new CreateDekRequest();
    request.setSubject(subject);
    request.setEncryptedKeyMaterial("xxxx");
    Dek dek = restService.createDek(kekName, request);

    assertEquals(dek, restService.getDek(kekName, subject, true), "Registered dek should be found");
  }
}
