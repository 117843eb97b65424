/*
 * Gathers a registry's licences and version through its client into a SchemaRegistryMetadata for
 * the policies. Every failure becomes a logged warning plus a fallback value, so the caller always
 * gets metadata.
 */
package io.confluent.schema.exporter.licensing.utils;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.schema.exporter.licensing.entities.DeploymentScope;
import io.confluent.schema.exporter.licensing.entities.LicenseType;
import io.confluent.schema.exporter.licensing.entities.SchemaRegistryMetadata;
import io.confluent.schema.exporter.licensing.entities.V1License;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads a registry's licences and version through a client. None of its methods throws. */
public class MetadataUtils {

  private static final Logger log = LoggerFactory.getLogger(MetadataUtils.class);

  /**
   * The exact string StrictEnforcementPolicy checks to spot a destination whose version cannot be
   * read.
   */
  public static final String UNKNOWN_VERSION = "unknown";

  private MetadataUtils() {
  }

  /** The licences and version of the registry; a version that cannot be read is "unknown". */
  public static SchemaRegistryMetadata getMetadata(SchemaRegistryClient client) {
    String version = getVersion(client);
    // getVersion returns null both on failure and when the registry reports a null version, and
    // either way the version becomes unknown here.
    return new SchemaRegistryMetadata(getLicenses(client),
        version != null ? version : UNKNOWN_VERSION);
  }

  /**
   * The licences in the registry's deployment attributes. A failed call or null attributes give
   * one UNKNOWN/UNKNOWN licence. Entries that do not parse as licences are skipped; when none is
   * left the registry counts as one with no licence, OPEN_SOURCE, so an unreadable licence never
   * earns the allowance an UNKNOWN one gets.
   */
  public static List<V1License> getLicenses(SchemaRegistryClient client) {
    List<String> attributes;
    try {
      attributes = client.getSchemaRegistryDeployment().getAttributes();
    } catch (Exception e) {
      log.warn("Could not read the registry's deployment attributes: {}", e.getMessage());
      attributes = null;
    }
    if (attributes == null) {
      // UNKNOWN/UNKNOWN maps to level UNKNOWN, which StrictEnforcementPolicy lets through with a
      // warning. This list is immutable, unlike the parsed one.
      return Collections.singletonList(new V1License(LicenseType.UNKNOWN, DeploymentScope.UNKNOWN));
    }
    List<V1License> licenses = new ArrayList<>();
    for (String attribute : attributes) {
      try {
        licenses.add(V1License.fromAttributeString(attribute));
      } catch (RuntimeException e) {
        log.warn("Skipping a deployment attribute that is not a valid licence: {}", e.getMessage());
      }
    }
    if (licenses.isEmpty()) {
      // OPEN_SOURCE/CP maps to COMMUNITY. So when all entries are unreadable and the source is
      // CP_FOR_CC, the strict policy rejects a destination with a known, non-7 version.
      licenses.add(new V1License(LicenseType.OPEN_SOURCE, DeploymentScope.CP));
    }
    return licenses;
  }

  /** The version as the registry reports it, or null when it cannot be read. */
  public static String getVersion(SchemaRegistryClient client) {
    try {
      return client.getSchemaRegistryServerVersion().getVersion();
    } catch (Exception e) {
      log.warn("Could not read the registry's version: {}", e.getMessage());
      return null;
    }
  }
}
