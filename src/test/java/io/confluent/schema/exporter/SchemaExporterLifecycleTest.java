package io.confluent.schema.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.confluent.kafka.schemaregistry.CompatibilityLevel;
import io.confluent.kafka.schemaregistry.RestApp;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.schema.exporter.client.rest.ExporterRestService;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo;
import io.confluent.schema.exporter.client.rest.entities.ExporterStatus;
import io.confluent.schema.exporter.client.rest.entities.UpdateExporterRequest;
import io.confluent.schema.exporter.metrics.ExporterGauge;
import io.confluent.schema.exporter.metrics.MetricDescriptor;
import io.confluent.schema.exporter.metrics.MetricTags;
import io.confluent.schema.exporter.web.rest.exceptions.ExporterErrors;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.MetricName;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;

/**
 * Lifecycle tests for exporters that run against the base class's source registry. Some tests add
 * a destination registry via createRestApp2, and some add a third registry started with different
 * exporter flags.
 */
public class SchemaExporterLifecycleTest extends SchemaExporterMetricsAndLifecycleTest {
  private RestApp restApp3;

  @Override
  public void tearDown() throws Exception {
    // The field is set only by testLocalSchemaRegistryUrlDisallowed, so the third registry is
    // stopped even when an assertion fails. It is stopped before the base teardown runs.
    restApp3 = stopQuietly(restApp3);
    super.tearDown();
  }

  @Test
  public void testPauseExporterInStartingState() throws Exception {
    // Create a second registry as destination
    createRestApp2();

    // Register many schemas to make STARTING phase take longer
    String testSubject = "test-pause-during-start";
    // The count must be large enough that the STARTING phase is still running when the pause
    // arrives 50 ms after creation. IDs are expected to run 1..100, which assumes the source
    // registry starts empty.
    int numSchemas = 100;
    int schemaIdCounter = 1;

    // Register 100 schemas in one subject
    for (int i = 0; i < numSchemas; i++) {
      String schema = "{\"type\":\"record\",\"name\":\"Test" + i
          + "\",\"fields\":[{\"name\":\"field" + i + "\",\"type\":\"string\"}]}";
      // The post-increment passes 1, 2, ..., 100 as the expected ID for each successive
      // registration.
      registerAndVerifySchema(restApp.restClient, schema, "AVRO", schemaIdCounter++, testSubject);
    }

    Map<String, String> config = ImmutableMap.of(
        "schema.registry.url", "http://localhost:" + port2
    );

    String exporterName = "test-starting-pause";

    // Create exporter that will process all schemas
    restClient.createExporter(
        exporterName,
        Collections.singletonList(testSubject),
        ExporterInfo.ContextType.AUTO,
        null,
        config
    );

    // Wait just enough for exporter to enter STARTING state but not complete
    Thread.sleep(50);

    // Try to pause during STARTING state
    try {
      restClient.pauseExporter(exporterName);
    } catch (Exception e) {
      fail("Should be able to pause exporter in STARTING state, but got: " + e.getMessage());
    }

    // Gives the pause time to take effect before the state is read.
    Thread.sleep(500);

    // Verify exporter is paused
    assertEquals(ExporterStatus.State.PAUSED,
        restClient.getExporterStatus(exporterName).getState(),
        "Exporter should be paused");

    // Verify the gauge exists and is set to 100 (paused at full progress)
    MetricName progressMetric = MetricTags.buildMetricNameWithTenant(
        MetricDescriptor.EXPORTER_STARTING_PROGRESS,
        tenant,
        exporterName
    );
    // The gauge is keyed by tenant and exporter name, so it matches only this exporter's progress
    // metric.
    ExporterGauge progressGauge = metricsManager.getTenantMetrics(tenant)
        .getGauge(progressMetric);
    // Even though the pause interrupted STARTING, the progress gauge is expected to read 100, not
    // the fraction completed.
    assertEquals(100L, progressGauge.getValue(),
        "Progress gauge should be 100 when paused during starting");

    // Verify that not all schemas were exported/processed before pause
    // We'll check that the number of exported objects is less than total
    long objectsExportedWhenPaused = restClient.getExporterStatus(exporterName).getObjectsExported();
    // The threshold is 100 * 0.95 = 95.0, so up to 94 exports pass. This allows items already in
    // flight to finish after the pause.
    assertTrue(objectsExportedWhenPaused < (numSchemas *0.95), // we stop the task before it finishes and the last few might still be processed
        "Task should have stopped before exporting all schemas, but exported "
        + objectsExportedWhenPaused + " out of " + numSchemas);

    // Verify that the exporter stays paused and doesn't process more
    Thread.sleep(1000);
    long objectsExportedAfterWait = restClient.getExporterStatus(exporterName).getObjectsExported();
    // With the exporter paused, the count must not move at all during the extra second.
    assertEquals(objectsExportedWhenPaused, objectsExportedAfterWait,
        "Task should have stopped - objects exported should not increase");

    // Resume the exporter
    restClient.resumeExporter(exporterName);

    // Wait for it to complete processing
    Awaitility.await().atMost(3, TimeUnit.SECONDS)
        .untilAsserted(() -> assertEquals(
            ExporterStatus.State.RUNNING,
            restClient.getExporterStatus(exporterName).getState(),
            "Exporter should be running after completion"
        ));

    // Verify all schemas were eventually exported; RUNNING may come before the last count.
    Awaitility.await().atMost(3, TimeUnit.SECONDS).untilAsserted(() -> {
      long finalObjectsExported = restClient.getExporterStatus(exporterName).getObjectsExported();
      // The check is ">=", not equality, so objects counted beyond the 100 schemas still pass.
      assertTrue(finalObjectsExported >= numSchemas,
          "All schemas should be exported after resume, exported " + finalObjectsExported);
    });

    // Cleanup
    restClient.pauseExporter(exporterName);
    restClient.deleteExporter(exporterName);
    assertEquals(
        Collections.emptyList(),
        restClient.listExporters(),
        "Exporter should be deleted"
    );
  }

  @Test
  public void testLocalSchemaRegistryUrlDisallowed() throws Exception {
    // The third registry gets its own port, group id, schemas topic and exporter config/state
    // topics. This keeps it from sharing exporter or schema state with the base registry on the
    // same brokers.
    int port3 = choosePort();
    Properties restApp3Props = getSchemaRegistryProperties();
    restApp3Props.put("exporter.disallow.local.schema.registry", "true");
    restApp3Props.put("schema.registry.group.id", "schema-registry-3");
    restApp3Props.put("listeners", getSchemaRegistryProtocol() + "://0.0.0.0:" + port3);
    restApp3Props.put("exporter.config.topic", "_exporter_config_3");
    restApp3Props.put("exporter.state.topic", "_exporter_state_3");

    // Assigned to the field, not a local, so tearDown stops it on every exit path.
    restApp3 =
        new RestApp(port3, null, brokerList, "_schemas_3", CompatibilityLevel.NONE.name, true,
            restApp3Props);
    restApp3.start();
    ExporterRestService restClient3 = new ExporterRestService(restApp3.restConnect);

    Map<String, String> localConfig = ImmutableMap.of(
        "schema.registry.url", "local:///"
    );

    // Test that creating an exporter with local:/// URL is disallowed
    try {
      restClient3.createExporter(
          "exporter1",
          Collections.singletonList(subject1),
          ExporterInfo.ContextType.AUTO,
          null,
          localConfig
      );
      // Reached only if the create call did not throw.
      fail("Creating exporter with local:/// URL should fail when disallowed");
    } catch (RestClientException rce) {
      // Create, update and config-put must all return the same code.
      assertEquals(
          ExporterErrors.MISSING_OR_INVALID_EXPORTER_CONFIG_CODE,
          rce.getErrorCode(),
          "Should get error code for invalid config"
      );
    }

    // Verify that non-local URLs are allowed
    Map<String, String> httpConfig = ImmutableMap.of(
        "schema.registry.url", "http://localhost:" + port3
    );
    // Reusing "exporter1" right after the rejected create shows the failed call left no exporter
    // behind.
    restClient3.createExporter(
        "exporter1",
        Collections.singletonList(subject1),
        ExporterInfo.ContextType.AUTO,
        null,
        httpConfig
    );
    assertEquals(ImmutableList.of("exporter1"), restClient3.listExporters());

    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(
        () -> assertEquals(
            ExporterStatus.State.RUNNING,
            restClient3.getExporterStatus("exporter1").getState()));

    // Test that pause, update, and config operations still work with non-local URLs
    restClient3.pauseExporter("exporter1");

    // Test updating an exporter with local:/// URL is disallowed
    UpdateExporterRequest updateRequest = new UpdateExporterRequest();
    updateRequest.setConfig(localConfig);

    try {
      // The config check also applies to an existing exporter, not only to creation.
      restClient3.updateExporter(
          RestService.DEFAULT_REQUEST_PROPERTIES,
          "exporter1",
          updateRequest
      );
      fail("Updating exporter with local:/// URL should fail when disallowed");
    } catch (RestClientException rce) {
      assertEquals(
          ExporterErrors.MISSING_OR_INVALID_EXPORTER_CONFIG_CODE,
          rce.getErrorCode(),
          "Should get error code for invalid config"
      );
    }

    // Test updating config with local:/// URL is disallowed
    try {
      // Replacing the config directly is a separate path from updateExporter, so it is checked
      // separately.
      restClient3.putExporterConfig(
          RestService.DEFAULT_REQUEST_PROPERTIES,
          "exporter1",
          localConfig
      );
      fail("Updating exporter config with local:/// URL should fail when disallowed");
    } catch (RestClientException rce) {
      assertEquals(
          ExporterErrors.MISSING_OR_INVALID_EXPORTER_CONFIG_CODE,
          rce.getErrorCode(),
          "Should get error code for invalid config"
      );
    }

    restClient3.deleteExporter("exporter1");
    assertEquals(Collections.emptyList(), restClient3.listExporters());
  }

  @Test
  public void testLocalSchemaRegistryUrlAllowed() throws Exception {
    Map<String, String> localConfig = ImmutableMap.of(
        "schema.registry.url", "local:///"
    );

    // Test that local:/// URL is allowed by default
    restClient.createExporter(
        "exporter1",
        Collections.singletonList(subject1),
        ExporterInfo.ContextType.AUTO,
        null,
        localConfig
    );
    assertEquals(ImmutableList.of("exporter1"), restClient.listExporters());

    ExporterInfo exporterInfo = restClient.getExporter("exporter1");
    assertEquals("exporter1", exporterInfo.getName());
    // The stored config must come back exactly as submitted.
    assertEquals(localConfig, restClient.getExporterConfig("exporter1"));

    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(
        () -> assertEquals(
            ExporterStatus.State.RUNNING,
            restClient.getExporterStatus("exporter1").getState()));

    // Test that pause, update, and config operations work with local URLs
    restClient.pauseExporter("exporter1");

    // Test updating an exporter with local:/// URL works
    UpdateExporterRequest updateRequest = new UpdateExporterRequest();
    updateRequest.setConfig(localConfig);

    restClient.updateExporter(
        RestService.DEFAULT_REQUEST_PROPERTIES,
        "exporter1",
        updateRequest
    );
    // After the update, the stored config must still equal the submitted one.
    assertEquals(localConfig, restClient.getExporterConfig("exporter1"));

    // Test updating config with local:/// URL works
    restClient.putExporterConfig(
        RestService.DEFAULT_REQUEST_PROPERTIES,
        "exporter1",
        localConfig
    );
    assertEquals(localConfig, restClient.getExporterConfig("exporter1"));

    restClient.deleteExporter("exporter1");
    assertEquals(Collections.emptyList(), restClient.listExporters());
  }

  @Test
  public void testConfigProvidersDisallowed() throws Exception {
    int port3 = choosePort();
    Properties restApp3Props = getSchemaRegistryProperties();
    restApp3Props.put("exporter.disallow.config.providers", "true");
    restApp3Props.put("schema.registry.group.id", "schema-registry-3");
    restApp3Props.put("listeners",
        getSchemaRegistryProtocol() + "://0.0.0.0:" + port3);
    restApp3Props.put("exporter.config.topic", "_exporter_config_3");
    restApp3Props.put("exporter.state.topic", "_exporter_state_3");

    // This local shadows the field restApp3, so tearDown does not see this instance. The finally
    // block stops it instead.
    RestApp restApp3 = new RestApp(port3, null, brokerList, "_schemas_3",
        CompatibilityLevel.NONE.name, true, restApp3Props);
    restApp3.start();
    try {
      ExporterRestService restClient3 = new ExporterRestService(restApp3.restConnect);

      String url = "http://localhost:" + port3;

      // Test that creating an exporter with config.providers is disallowed
      Map<String, String> providerConfig = ImmutableMap.of(
          "schema.registry.url", url,
          "config.providers", "dir",
          "config.providers.dir.class", "org.apache.kafka.common.config.provider.DirectoryConfigProvider",
          "basic.auth.credentials.source", "USER_INFO",
          "basic.auth.user.info", "${dir:/etc:hostname}"
      );
      try {
        restClient3.createExporter(
            "exporter1",
            Collections.singletonList(subject1),
            ExporterInfo.ContextType.AUTO,
            null,
            providerConfig
        );
        fail("Creating exporter with config.providers should fail when disallowed");
      } catch (RestClientException rce) {
        // The code for disallowed config providers is distinct from the one for local URLs.
        assertEquals(
            ExporterErrors.CONFIG_PROVIDERS_NOT_ALLOWED_CODE,
            rce.getErrorCode(),
            "Should get error code for disallowed config providers"
        );
      }

      // Verify that configs without config.providers are allowed
      Map<String, String> httpConfig = ImmutableMap.of("schema.registry.url", url);
      restClient3.createExporter(
          "exporter1",
          Collections.singletonList(subject1),
          ExporterInfo.ContextType.AUTO,
          null,
          httpConfig
      );
      assertEquals(ImmutableList.of("exporter1"), restClient3.listExporters());

      Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(
          () -> assertEquals(
              ExporterStatus.State.RUNNING,
              restClient3.getExporterStatus("exporter1").getState()));

      // Test that pause, update, and config operations still work with non-provider configs
      restClient3.pauseExporter("exporter1");

      // Test updating an exporter with config.providers is disallowed
      UpdateExporterRequest updateRequest = new UpdateExporterRequest();
      updateRequest.setConfig(providerConfig);

      try {
        restClient3.updateExporter(
            RestService.DEFAULT_REQUEST_PROPERTIES,
            "exporter1",
            updateRequest
        );
        fail("Updating exporter with config.providers should fail when disallowed");
      } catch (RestClientException rce) {
        assertEquals(
            ExporterErrors.CONFIG_PROVIDERS_NOT_ALLOWED_CODE,
            rce.getErrorCode(),
            "Should get error code for disallowed config providers"
        );
      }

      // Test updating config with config.providers is disallowed
      try {
        restClient3.putExporterConfig(
            RestService.DEFAULT_REQUEST_PROPERTIES,
            "exporter1",
            providerConfig
        );
        fail("Updating exporter config with config.providers should fail when disallowed");
      } catch (RestClientException rce) {
        assertEquals(
            ExporterErrors.CONFIG_PROVIDERS_NOT_ALLOWED_CODE,
            rce.getErrorCode(),
            "Should get error code for disallowed config providers"
        );
      }

      // Verify that the bare "config.providers" key (without config.providers. prefix) also triggers the error
      Map<String, String> bareProviderConfig = ImmutableMap.of(
          "schema.registry.url", url,
          "config.providers", "dir"
      );
      try {
        restClient3.putExporterConfig(
            RestService.DEFAULT_REQUEST_PROPERTIES,
            "exporter1",
            bareProviderConfig
        );
        fail("Updating exporter config with bare config.providers should fail when disallowed");
      } catch (RestClientException rce) {
        assertEquals(
            ExporterErrors.CONFIG_PROVIDERS_NOT_ALLOWED_CODE,
            rce.getErrorCode(),
            "Should get error code for disallowed config providers"
        );
      }

      restClient3.deleteExporter("exporter1");
      assertEquals(Collections.emptyList(), restClient3.listExporters());
    } finally {
      restApp3.stop();
    }
  }

  @Test
  public void testConfigProvidersAllowedByDefault() throws Exception {
    Map<String, String> providerConfig = ImmutableMap.of(
        "schema.registry.url", "local:///",
        "config.providers", "dir",
        "config.providers.dir.class",
        "org.apache.kafka.common.config.provider.DirectoryConfigProvider"
    );

    restClient.createExporter(
        "exporter1",
        Collections.singletonList(subject1),
        ExporterInfo.ContextType.AUTO,
        null,
        providerConfig
    );
    assertEquals(ImmutableList.of("exporter1"), restClient.listExporters());

    restClient.pauseExporter("exporter1");
    restClient.deleteExporter("exporter1");
    assertEquals(Collections.emptyList(), restClient.listExporters());
  }

  @Test
  public void testExporterHandlesNullSubject() throws Exception {
    // Create a destination registry
    createRestApp2();

    // Register schemas in a subject
    String testSubject = "test-null-subject-handling";
    // Registers three schemas with expected IDs 1, 2 and 3.
    for (int i = 0; i < 3; i++) {
      String schema = "{\"type\":\"record\",\"name\":\"Test" + i
          + "\",\"fields\":[{\"name\":\"field" + i + "\",\"type\":\"string\"}]}";
      registerAndVerifySchema(restApp.restClient, schema, "AVRO", i + 1, testSubject);
    }

    Map<String, String> config = ImmutableMap.of(
        "schema.registry.url", "http://localhost:" + port2
    );

    // Create exporter for all subjects (*)
    String exporterName = "test-null-subject";
    // "*" matches every subject, so the exporter sees registry-wide changes, not just one subject.
    restClient.createExporter(
        exporterName,
        Collections.singletonList("*"),
        ExporterInfo.ContextType.AUTO,
        null,
        config
    );

    // Wait for exporter to be running
    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(
        () -> assertEquals(ExporterStatus.State.RUNNING,
            restClient.getExporterStatus(exporterName).getState(),
            "Exporter should be RUNNING"));

    // Verify that the exporter can continue to handle mode updates
    // set mode to readwrite
    try {
      // The null subject argument makes this a mode change without a subject, which the wildcard
      // exporter must tolerate.
      restApp.restClient.setMode("READWRITE", null);

      // get status
      ExporterStatus status = restClient.getExporterStatus(exporterName);
      // Any state other than PAUSED passes this check.
      assertNotEquals(ExporterStatus.State.PAUSED, status.getState(),
          "Exporter should still be in RUNNING");

      // Additionally, verify no NPE in trace field
      if (status.getTrace() != null) {
        // The trace is checked only when present, since a null trace means nothing was recorded.
        assertFalse(status.getTrace().contains("NullPointerException"),
            "There should be no NPE in trace, but found: " + status.getTrace());
      }

    } catch (Exception e) {
      fail("Mode update should not cause exporter to fail: " + e.getMessage());
    }

    // Cleanup
    restClient.pauseExporter(exporterName);
    restClient.deleteExporter(exporterName);
  }

  @Test
  public void testExporterStartingTaskReturnsHighestOffset() throws Exception {
    // Create a destination registry
    createRestApp2();

    // Register schemas in multiple subjects to verify offset tracking
    // across multiple subjects processed by the STARTING task
    String subjectA = "subjectA";
    String subjectB = "subjectB";
    String subjectC = "subjectC";
    // IDs run 1..8 across all four loops.
    int schemaIdCounter = 1;

    // Register schemas in subject A
    for (int i = 0; i < 2; i++) {
      String schema = "{\"type\":\"record\",\"name\":\"RecordA" + i
          + "\",\"fields\":[{\"name\":\"fieldA" + i + "\",\"type\":\"string\"}]}";
      registerAndVerifySchema(restApp.restClient, schema, "AVRO", schemaIdCounter++, subjectA);
    }

    // Register schemas in subject B
    for (int i = 0; i < 2; i++) {
      String schema = "{\"type\":\"record\",\"name\":\"RecordB" + i
          + "\",\"fields\":[{\"name\":\"fieldB" + i + "\",\"type\":\"string\"}]}";
      registerAndVerifySchema(restApp.restClient, schema, "AVRO", schemaIdCounter++, subjectB);
    }

    // Register schemas in subject C
    for (int i = 0; i < 2; i++) {
      String schema = "{\"type\":\"record\",\"name\":\"RecordC" + i
          + "\",\"fields\":[{\"name\":\"fieldC" + i + "\",\"type\":\"string\"}]}";
      registerAndVerifySchema(restApp.restClient, schema, "AVRO", schemaIdCounter++, subjectC);
    }

    // Register more schemas in subject A to create further versions
    for (int i = 2; i < 4; i++) {
      String schema = "{\"type\":\"record\",\"name\":\"RecordA" + i
          + "\",\"fields\":[{\"name\":\"fieldA" + i + "\",\"type\":\"string\"}]}";
      registerAndVerifySchema(restApp.restClient, schema, "AVRO", schemaIdCounter++, subjectA);
    }

    Map<String, String> config = ImmutableMap.of(
        "schema.registry.url", "http://localhost:" + port2
    );

    // Create exporter with Auto context that will process all three subjects
    String exporterName = "test-highest-offset-exporter";
    restClient.createExporter(
        exporterName,
        ImmutableList.of(subjectA, subjectB, subjectC),
        ExporterInfo.ContextType.AUTO,
        null,
        config
    );

    // Wait for exporter to complete STARTING phase and process all schemas
    // Use polling to detect when exporter has finished STARTING and is RUNNING
    Awaitility.await().atMost(10, TimeUnit.SECONDS).pollInterval(500, TimeUnit.MILLISECONDS)
        .until(() -> {
          ExporterStatus status = restClient.getExporterStatus(exporterName);
          // RUNNING alone is not enough, because the state can change before all eight objects are
          // counted. The count is checked too.
          return status.getState() == ExporterStatus.State.RUNNING
              && status.getObjectsExported() >= 8;
        });

    // Verify that the exporter processed all schemas (8 total: 4 in A, 2 in B, 2 in C)
    ExporterStatus finalStatus = restClient.getExporterStatus(exporterName);
    assertEquals(ExporterStatus.State.RUNNING, finalStatus.getState(),
        "Exporter should be in RUNNING state");
    // The count is 2 + 2 + 2 + 2 = 8 with equality, so duplicate exports would fail this check.
    assertEquals(8L, finalStatus.getObjectsExported(),
        "Exporter should have exported all 8 schemas");

    // The offset must be at least the highest offset, 8
    assertTrue(finalStatus.getOffset() >= 8,
        "Exporter offset should be >= 8 (highest offset), but was " + finalStatus.getOffset());

    // Verify all subjects were properly exported to destination
    assertEquals(ImmutableList.of(
        ":" + context + ":" + subjectA,
        ":" + context + ":" + subjectB,
        ":" + context + ":" + subjectC),
        ImmutableList.sortedCopyOf(
            restApp2.restClient.getAllSubjects(":" + context + ":", false)),
        "All subjects should be exported to destination");

    // Verify subject A has 4 versions
    assertEquals(
        ImmutableList.of(1, 2, 3, 4),
        restApp2.restClient.getAllVersions(":" + context + ":" + subjectA),
        "Subject A should have 4 versions");

    // Verify subjects B and C were also exported
    assertEquals(
        ImmutableList.of(1, 2),
        restApp2.restClient.getAllVersions(":" + context + ":" + subjectB),
        "Subject B should have 2 versions");
    assertEquals(
        ImmutableList.of(1, 2),
        restApp2.restClient.getAllVersions(":" + context + ":" + subjectC),
        "Subject C should have 2 versions");

    // Cleanup
    restClient.pauseExporter(exporterName);
    restClient.deleteExporter(exporterName);
  }
}
