/*
 * Checks LoggingEnforcementPolicy by running enforce on every source and destination pair from
 * LicensingPolicyUtils and using a mock SLF4J logger to verify whether the fixed warning was
 * logged. The expected result comes from the highest privilege level of each side's licenses, as
 * computed by LicensePrivilegeManager. Version strings play no part in that expectation.
 */
package io.confluent.schema.exporter.licensing.policies;

import io.confluent.schema.exporter.licensing.LicensePrivilegeManager;
import io.confluent.schema.exporter.licensing.entities.LicensePrivilegeLevel;
import io.confluent.schema.exporter.licensing.entities.SchemaRegistryMetadata;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;
import org.slf4j.Logger;

/**
 * Test class for LoggingEnforcementPolicy.
 * Verifies that the policy only logs warnings when exporting from a CP_FOR_CC license
 * to a destination that is neither CP_FOR_CC nor CONFLUENT_CLOUD.
 */
@RunWith(MockitoJUnitRunner.class)
public class LoggingEnforcementPolicyTest {

  @Test
  public void testGetPolicyName() {
    LoggingEnforcementPolicy policy = new LoggingEnforcementPolicy();
    Assert.assertEquals("LoggingEnforcementPolicy", policy.getPolicyName());
  }

  @Test
  public void testEnforceOnVersionMatrix() {
    LoggingEnforcementPolicy policy = new LoggingEnforcementPolicy();
    LicensingPolicyUtils utils = new LicensingPolicyUtils();
    Map<SchemaRegistryMetadata, List<SchemaRegistryMetadata>> matrix = utils.generateMetadataMatrix();
    for (Map.Entry<SchemaRegistryMetadata, List<SchemaRegistryMetadata>> entry : matrix.entrySet()) {
      SchemaRegistryMetadata source = entry.getKey();
      List<SchemaRegistryMetadata> destinations = entry.getValue();
      for (SchemaRegistryMetadata destination : destinations) {
        // A fresh mock is installed before each enforce call, so each verification counts only
        // that one call. The policy instance itself is reused across all pairs.
        Logger mockLogger = Mockito.mock(Logger.class);
        policy.setLogger(mockLogger);
        policy.enforce(source, destination);
        LicensePrivilegeLevel sourceLevel = LicensePrivilegeManager.determineHighestPrivilegeLevel(source.getLicenses());
        LicensePrivilegeLevel destinationLevel = LicensePrivilegeManager.determineHighestPrivilegeLevel(destination.getLicenses());
        // A CP_FOR_CC source paired with a destination at any level other than CP_FOR_CC or
        // CONFLUENT_CLOUD expects the warning. Every other pair, including all sources not at
        // CP_FOR_CC, expects none.
        if (sourceLevel == LicensePrivilegeLevel.CP_FOR_CC && destinationLevel != LicensePrivilegeLevel.CP_FOR_CC && destinationLevel != LicensePrivilegeLevel.CONFLUENT_CLOUD) {
          String message = String.format("Testing source %s and destination %s, expect warnings to be logged", source, destination);
          expectWarnings(mockLogger, message);
        } else {
          String message = String.format("Testing source %s and destination %s, expect NO warnings to be logged", source, destination);
          expectNoWarnings(mockLogger, message);
        }
      }
    }
  }

  public void expectWarnings(Logger mockLogger, String message) {
    // The warning must be logged exactly once and match this text character for character, so any
    // change in the policy's wording breaks this check. The description is only used to label a
    // failure.
    Mockito.verify(mockLogger, Mockito.times(1).description(message)).warn("WARNING: Your license for Customer-Managed Confluent Platform for Confluent Cloud may be used solely to access and use the Cloud Service. When operating under this specific license, Confluent does not provide support for any self-managed (Confluent Platform) components utilised exclusively for Confluent Platform broker use cases. To be eligible for support, you must ensure you are connecting to a Confluent Cloud broker or are utilising a valid Enterprise license for a Confluent Platform subscription.");
  }

  public void expectNoWarnings(Logger mockLogger, String message) {
    // anyString only matches warn(String) with a non-null argument, so this check covers only that
    // one-argument overload.
    Mockito.verify(mockLogger, Mockito.never().description(message)).warn(Mockito.anyString());
  }
}
