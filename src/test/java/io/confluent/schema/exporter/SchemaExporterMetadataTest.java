package io.confluent.schema.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.schema.exporter.licensing.entities.SchemaRegistryMetadata;
import io.confluent.schema.exporter.licensing.entities.V1License;
import io.confluent.schema.exporter.licensing.utils.MetadataUtils;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Checks version, license and metadata reporting via MetadataUtils against the source registry and
 * a second destination registry.
 */
public class SchemaExporterMetadataTest extends SchemaExporterMetricsAndLifecycleTest {

  @Test
  public void testLocalVersionAndLicenseDetection() throws Exception {
    // Test local Schema Registry version and license
    SchemaRegistryClient localClient = new CachedSchemaRegistryClient(
        Collections.singletonList(restApp.restConnect),
        100
    );

    // Get local version using existing MetadataUtils methods
    String localVersion = MetadataUtils.getVersion(localClient);
    assertTrue(localVersion != null, "Local version should not be null");
    assertTrue(!localVersion.trim().isEmpty(), "Local version should not be empty");

    // Verify local version format (supports 6.x.x-SNAPSHOT, X.Y, and other valid SemVer 2.0.0 formats)
    // Patterns: "6.2.0-SNAPSHOT", "8.1", "8.1.0", "8.1.0-SNAPSHOT", "8.1.0-rc1", "8.1.0+build.123", etc.
    assertTrue(localVersion.matches("\\d+\\.\\d+(\\.\\d+)?.*"),
        "Local version should match expected pattern");

    // Verify major version is 8
    String[] versionParts = localVersion.split("\\.");
    // The regex above guarantees leading digits before the first dot, so parseInt cannot fail
    // here. For example, "8.1.0-SNAPSHOT" gives "8".
    int majorVersion = Integer.parseInt(versionParts[0]);
    // Tied to the registry build under test, so this must change with a major version bump.
    assertTrue(majorVersion == 8, "Major version should be 8");

    // Get local license (should exist for schema registry)
    List<V1License> localLicense = MetadataUtils.getLicenses(localClient);
    assertTrue(localLicense != null, "Local license should not be null");
    assertTrue(!localLicense.isEmpty(), "License should not be empty");

    // Get local metadata (SchemaRegistryMetadata)
    SchemaRegistryMetadata metadata = MetadataUtils.getMetadata(localClient);
    assertTrue(metadata != null, "Metadata should not be null");
  }

  @Test
  public void testDestinationVersionAndLicenseDetection() throws Exception {
    // Test destination Schema Registry version and license detection

    // Create a second Schema Registry as a destination
    createRestApp2();

    try {
      // Test destination Schema Registry version and license using REST client
      SchemaRegistryClient destinationClient = new CachedSchemaRegistryClient(
          Collections.singletonList("http://localhost:" + port2),
          100
      );

      // Get destination metadata (SchemaRegistryMetadata)
      SchemaRegistryMetadata destMetadata = MetadataUtils.getMetadata(destinationClient);
      assertTrue(destMetadata != null, "Destination metadata should not be null");

      // Verify destination license exists
      List<V1License> destLicense = destMetadata.getLicenses();
      assertTrue(destLicense != null, "Destination license should not be null");
      assertTrue(!destLicense.isEmpty(), "Destination license should not be empty");

      // Verify destination version format (supports 6.x.x-SNAPSHOT, X.Y, and other valid SemVer 2.0.0 formats)
      String destVersion = destMetadata.getVersion();
      // A null version is allowed, and format checks apply only when one is reported.
      if (destVersion != null) {
        assertTrue(!destVersion.trim().isEmpty(), "Destination version should not be empty if not null");
        // Patterns: "6.2.0-SNAPSHOT", "8.1", "8.1.0", "8.1.0-SNAPSHOT", "8.1.0-rc1", "8.1.0+build.123", etc.
        assertTrue(destVersion.matches("\\d+\\.\\d+(\\.\\d+)?.*"),
            "Destination version should match expected pattern");
        // Verify major version is 8 for destination too
        String[] versionParts = destVersion.split("\\.");
        int majorVersion = Integer.parseInt(versionParts[0]);
        assertEquals(8, majorVersion, "Destination major version should be 8");
      }

      // Test consistency between the two calls
      String destVersionFromMethod = MetadataUtils.getVersion(destinationClient);
      // This also holds when both values are null, so both paths must agree on absence too.
      assertEquals(destVersion, destVersionFromMethod, "Versions should match");

    } finally {
      // The destination registry is stopped here so it does not outlive the test.
      if (restApp2 != null) {
        restApp2.stop();
      }
    }
  }

  @Test
  public void testDestinationMetadataServiceWithConfig() throws Exception {
    // Test destination metadata service

    // Create a second Schema Registry as a destination
    createRestApp2();

    try {
      // Create a client for the destination
      SchemaRegistryClient destinationClient = new CachedSchemaRegistryClient(
          Collections.singletonList("http://localhost:" + port2),
          100
      );

      // Get destination metadata (SchemaRegistryMetadata) which includes version and licenses
      SchemaRegistryMetadata destMetadata = MetadataUtils.getMetadata(destinationClient);
      assertNotNull(destMetadata, "Destination metadata should not be null");

      List<V1License> destLicense = destMetadata.getLicenses();
      assertNotNull(destLicense, "Destination license should not be null");

      String destVersion = destMetadata.getVersion();
      // Only emptiness is checked here. Format is covered by
      // testDestinationVersionAndLicenseDetection.
      if (destVersion != null) {
        assertFalse(destVersion.trim().isEmpty(), "Destination version should not be empty if not null");
      }

    } finally {
      if (restApp2 != null) {
        restApp2.stop();
      }
    }
  }

  @Test
  public void testDestinationMetadataServiceInitialization() throws Exception {
    // Test destination metadata service initialization

    // Create a second Schema Registry as a destination
    createRestApp2();

    try {
      // Test successful initialization with destination configuration
      SchemaRegistryClient destinationClient = new CachedSchemaRegistryClient(
          Collections.singletonList("http://localhost:" + port2),
          100
      );

      // Get destination metadata (SchemaRegistryMetadata)
      SchemaRegistryMetadata destMetadata = MetadataUtils.getMetadata(destinationClient);
      assertNotNull(destMetadata, "Destination metadata should not be null");
    } finally {
      if (restApp2 != null) {
        restApp2.stop();
      }
    }
  }
}
