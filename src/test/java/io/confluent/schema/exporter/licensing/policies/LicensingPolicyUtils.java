/*
 * Builds SchemaRegistryMetadata fixtures for policy tests, each pairing one shared V1License with
 * one version string. generateAllLicensesForVersion makes eight metadatas for a version, and
 * generatePossibleMetadatas repeats that for seven versions. generateMetadataMatrix then maps each
 * resulting metadata to the full list, so a test can walk every source and destination pair.
 */
package io.confluent.schema.exporter.licensing.policies;

import io.confluent.schema.exporter.licensing.entities.DeploymentScope;
import io.confluent.schema.exporter.licensing.entities.LicenseType;
import io.confluent.schema.exporter.licensing.entities.SchemaRegistryMetadata;
import io.confluent.schema.exporter.licensing.entities.V1License;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for policy tests that build schema registry metadata from real V1License objects
 * across a set of versions.
 */
public class LicensingPolicyUtils {

  private static final Logger log = LoggerFactory.getLogger(LicensingPolicyUtils.class);

  /**
   * These license fixtures are static, so the same instance appears in the metadata for every
   * version and is shared by all users of this class.
   */
  protected static V1License unknownLicense = new V1License(LicenseType.UNKNOWN, DeploymentScope.UNKNOWN);
  protected static V1License communityLicense = new V1License(LicenseType.FREE_TIER, DeploymentScope.CP);
  protected static V1License trialLicense = new V1License(LicenseType.TRIAL, DeploymentScope.CP);
  protected static V1License enterpriseLicense = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
  protected static V1License enterpriseCpForCcLicense = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP_FOR_CC);
  protected static V1License openSourceLicense = new V1License(LicenseType.OPEN_SOURCE, DeploymentScope.CP);
  protected static V1License csfleLicense = new V1License(LicenseType.CSFLE, DeploymentScope.CP);
  protected static V1License csfleCpForCcLicense = new V1License(LicenseType.CSFLE, DeploymentScope.CP_FOR_CC);
  protected static V1License confluentCloud = new V1License(LicenseType.CONFLUENT_CLOUD, DeploymentScope.CONFLUENT_CLOUD);

  /**
   * The versions cover the ranges that SchemaExporterPolicyFactoryTest maps to no policy (7.x), to
   * LoggingEnforcementPolicy (8.0.x) and to StrictEnforcementPolicy (8.1 and later).
   */
  protected static final String VERSION_7_4_11 = "7.4.11";

  protected static final String VERSION_7_6_0 = "7.6.0";
  protected static final String VERSION_7_9_3 = "7.9.3";

  // Version for logging
  protected static final String VERSION_8_0_0 = "8.0.0";
  protected static final String VERSION_8_0_2 = "8.0.2";

  // Version for strict
  protected static final String VERSION_8_1_0 = "8.1.0";
  protected static final String VERSION_8_1_3 = "8.1.3";

  protected SchemaRegistryMetadata createMetadata(String version, V1License license) {
    // Each metadata holds a single-element list, so every scenario involves exactly one license on
    // each side.
    List<V1License> licenseList = new ArrayList<>();
    licenseList.add(license);
    return new SchemaRegistryMetadata(licenseList, version);
  }

  protected List<SchemaRegistryMetadata> generatePossibleMetadatas() {
    List<SchemaRegistryMetadata> sources = new ArrayList<>();

    // This order sets the list order: 8.1.3 entries first and 7.4.11 entries last, eight per
    // version, 56 in total.
    sources.addAll(generateAllLicensesForVersion(VERSION_8_1_3));
    sources.addAll(generateAllLicensesForVersion(VERSION_8_1_0));
    sources.addAll(generateAllLicensesForVersion(VERSION_8_0_2));
    sources.addAll(generateAllLicensesForVersion(VERSION_8_0_0));
    sources.addAll(generateAllLicensesForVersion(VERSION_7_9_3));
    sources.addAll(generateAllLicensesForVersion(VERSION_7_6_0));
    sources.addAll(generateAllLicensesForVersion(VERSION_7_4_11));

    return sources;
  }

  protected List<SchemaRegistryMetadata> generateAllLicensesForVersion(String version) {
    List<SchemaRegistryMetadata> sources = new ArrayList<>();

    // The same eight licenses are used for every version, so each license appears once per
    // version.
    sources.add(createMetadata(version, confluentCloud));
    sources.add(createMetadata(version, enterpriseLicense));
    sources.add(createMetadata(version, enterpriseCpForCcLicense));
    sources.add(createMetadata(version, communityLicense));
    sources.add(createMetadata(version, openSourceLicense));
    sources.add(createMetadata(version, csfleLicense));
    sources.add(createMetadata(version, csfleCpForCcLicense));
    sources.add(createMetadata(version, unknownLicense));

    return sources;
  }

  /**
   * Each key gets its own new list containing every generated metadata, itself included, so a
   * combination is also tested against itself; with 56 metadatas that gives 56 destinations per
   * source. HashMap iteration order is unspecified, so tests that walk the matrix see the
   * scenarios in no fixed order.
   */
  protected Map<SchemaRegistryMetadata, List<SchemaRegistryMetadata>> generateMetadataMatrix() {
    Map<SchemaRegistryMetadata, List<SchemaRegistryMetadata>> matrix = new HashMap<>();

    List<SchemaRegistryMetadata> sources = generatePossibleMetadatas();

    for (SchemaRegistryMetadata source : sources) {
      List<SchemaRegistryMetadata> destinations = new ArrayList<>();
      for (SchemaRegistryMetadata destination : sources) {
        destinations.add(destination);
      }
      matrix.put(source, destinations);
    }

    return matrix;
  }

  protected String createScenarioDescription(SchemaRegistryMetadata source, SchemaRegistryMetadata destination) {
    // The description relies on SchemaRegistryMetadata.toString, and the format leaves a trailing
    // space after the destination.
    return String.format("%s -> %s ", source, destination);
  }
}
