/*
 * Checks StrictEnforcementPolicy in two ways: direct calls to its rejection, warning and info
 * checks with fixed privilege levels, and a sweep of enforce over every source/destination pair
 * from LicensingPolicyUtils.generateMetadataMatrix. In the sweep, the expected outcome for each
 * pair comes from the private methods shouldBeRejected, shouldLogInfo and shouldLogWarning. These
 * use each side's highest license privilege level and the destination's version string. A fresh
 * mock Logger is injected with setLogger before each call, so each log verification counts only
 * that one scenario.
 */
package io.confluent.schema.exporter.licensing.policies;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.schema.exporter.licensing.LicensePrivilegeManager;
import io.confluent.schema.exporter.licensing.entities.LicensePrivilegeLevel;
import io.confluent.schema.exporter.licensing.entities.SchemaRegistryMetadata;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.junit.MockitoJUnitRunner;
import org.slf4j.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

@RunWith(MockitoJUnitRunner.class)
public class StrictEnforcementPolicyTest {

/**
 * Log calls are matched by equals against this exact text, so any change to the policy's message
 * must be copied here. The same text is expected from both warn and error calls.
 */
private static final String WARNING_MESSAGE_CP_FOR_CC = 
        "WARNING: Your license for Customer-Managed Confluent Platform for Confluent Cloud may be used solely to access and use the Cloud Service. When operating under this specific license, Confluent does not provide support for any self-managed (Confluent Platform) components utilised exclusively for Confluent Platform broker use cases. To be eligible for support, you must ensure you are connecting to a Confluent Cloud broker or are utilising a valid Enterprise license for a Confluent Platform subscription.";
/**
 * Exact text the info-logging verifications match against.
 */
private static final String INFO_MESSAGE_CP_FOR_CC = 
        "Confluent Platform for Confluent Cloud licenses should be used to connect to Confluent Cloud.";

    
    @Test
    public void testGetPolicyName() {
        StrictEnforcementPolicy policy = new StrictEnforcementPolicy();
        // The expected name carries a version-line suffix and must match exactly.
        assertEquals("StrictEnforcementPolicy8_1_x", policy.getPolicyName());
    }

@Test
    public void testEnforceOnVersionMatrix() {
        StrictEnforcementPolicy policy = new StrictEnforcementPolicy();
        LicensingPolicyUtils utils = new LicensingPolicyUtils();
        // Each key is a source registry and maps to the destinations paired with it.
        Map<SchemaRegistryMetadata, List<SchemaRegistryMetadata>> matrix = utils.generateMetadataMatrix();
        
        for (Map.Entry<SchemaRegistryMetadata, List<SchemaRegistryMetadata>> entry : matrix.entrySet()) {
            SchemaRegistryMetadata source = entry.getKey();
            List<SchemaRegistryMetadata> destinations = entry.getValue();
            
            for (SchemaRegistryMetadata destination : destinations) {
                // A new mock for every pair keeps verification counts from adding up across pairs,
                // while the same policy instance is reused.
                Logger mockLogger = mock(Logger.class);
                policy.setLogger(mockLogger);
                
                String scenario = String.format("Source: %s -> Destination: %s", source, destination);
                
                // The oracle decides on the highest privilege level of each side's licenses, plus
                // the destination version string.
                LicensePrivilegeLevel sourceLevel = 
                        LicensePrivilegeManager.determineHighestPrivilegeLevel(source.getLicenses());
                LicensePrivilegeLevel destinationLevel = 
                        LicensePrivilegeManager.determineHighestPrivilegeLevel(destination.getLicenses());
                
                // Calling fail() inside the try throws an AssertionError, not a
                // SchemaRegistryException, so the catch below cannot swallow it.
                try {
                    // Act
                    policy.enforce(source, destination);
                    
                    // Verify
                    // Check if this should be a rejection scenario
                    boolean shouldReject = shouldBeRejected(sourceLevel, destinationLevel, source, destination);
                    if (shouldReject) {
                        fail("Expected rejection for scenario: " + scenario);
                    }
                    
                    // Info is checked before warning because a CP_FOR_CC to CP_FOR_CC pair on a
                    // known non-7.x version satisfies both oracles. For example, on version "8.0"
                    // shouldLogInfo is true, so only the single info log is verified and the
                    // warning branch is skipped.
                    boolean shouldInfo = shouldLogInfo(sourceLevel, destinationLevel, source, destination);
                    if (shouldInfo) {
                        expectInfoLogs(mockLogger, scenario);
                    } else {
                        // For example, CP_FOR_CC to an ENTERPRISE destination on "7.4" is not
                        // rejected and not info, but shouldLogWarning returns true through the
                        // "7." rule, so exactly one warn is expected.
                        boolean shouldWarn = shouldLogWarning(sourceLevel, destinationLevel, source, destination);
                        if (shouldWarn) {
                            expectWarnings(mockLogger, scenario);
                        } else {
                            // Pairs with no expected message must produce no warn or info call at
                            // all, though error calls are not checked here.
                            expectNoWarningsOrInfos(mockLogger, scenario);
                        }
                    }
                } catch (SchemaRegistryException e) {
                    // Verify this should have been a rejection
                    boolean shouldReject = shouldBeRejected(sourceLevel, destinationLevel, source, destination);
                    // The try block's shouldReject is out of scope here, so the rejection oracle
                    // is computed again. A throw for a pair the oracle allows fails the test with
                    // the exception's message.
                    if (!shouldReject) {
                        fail("Unexpected rejection for scenario " + scenario + ": " + e.getMessage());
                    }
                    // A rejected pair must also have logged the warning text once at error level.
                    expectErrorLogs(mockLogger, scenario);
                }
            }
        }
    }

    @Test
    public void testIsRejectionScenario_CpForCcToNonCpForCc() throws SchemaRegistryException {
        // Given
        StrictEnforcementPolicy policy = new StrictEnforcementPolicy();
        Logger mockLogger = mock(Logger.class);
        policy.setLogger(mockLogger);
        
        // Each try block below expects the call to throw, and the error-count check at the end
        // relies on that.
        LicensePrivilegeLevel sourceLevel = LicensePrivilegeLevel.CP_FOR_CC;
        
        // Test CP_FOR_CC -> COMMUNITY
        try {
            policy.isRejectionScenario(sourceLevel, LicensePrivilegeLevel.COMMUNITY);
        } catch (SchemaRegistryException e) {
            assertNotNull("CP_FOR_CC to COMMUNITY should be rejection scenario", e);
        }
        
        // Test CP_FOR_CC -> ENTERPRISE
        try {
            policy.isRejectionScenario(sourceLevel, LicensePrivilegeLevel.ENTERPRISE);
        } catch (SchemaRegistryException e) {
            assertNotNull("CP_FOR_CC to ENTERPRISE should be rejection scenario", e);
        }
        
        // Test CP_FOR_CC -> OPEN_SOURCE (COMMUNITY)
        try {
            // This repeats the COMMUNITY destination under the open-source label, so COMMUNITY is
            // rejected twice in total.
            policy.isRejectionScenario(sourceLevel, LicensePrivilegeLevel.COMMUNITY);
        } catch (SchemaRegistryException e) {
            assertNotNull("CP_FOR_CC to OPEN_SOURCE should be rejection scenario", e);
        }
        
        // Test CP_FOR_CC -> UNKNOWN (should NOT be rejection)
        boolean result4 = policy.isRejectionScenario(sourceLevel, LicensePrivilegeLevel.UNKNOWN);
        // UNKNOWN must return false without throwing, since the test method declares the
        // exception.
        assertFalse("CP_FOR_CC to UNKNOWN should not be rejection scenario", result4);
        
        // Verify error messages were logged for the rejection cases
        verify(mockLogger, times(3)).error(WARNING_MESSAGE_CP_FOR_CC);
    }

    @Test
    public void testIsRejectionScenario_CpForCcToAllowed() throws SchemaRegistryException {
        // Given
        StrictEnforcementPolicy policy = new StrictEnforcementPolicy();
        Logger mockLogger = mock(Logger.class);
        policy.setLogger(mockLogger);
        
        LicensePrivilegeLevel sourceLevel = LicensePrivilegeLevel.CP_FOR_CC;
        
        // Test CP_FOR_CC -> CP_FOR_CC (should NOT be rejection)
        boolean result1 = policy.isRejectionScenario(sourceLevel, LicensePrivilegeLevel.CP_FOR_CC);
        assertFalse("CP_FOR_CC to CP_FOR_CC should not be rejection scenario", result1);
        
        // Test CP_FOR_CC -> CONFLUENT_CLOUD (should NOT be rejection)
        boolean result2 = policy.isRejectionScenario(sourceLevel, LicensePrivilegeLevel.CONFLUENT_CLOUD);
        assertFalse("CP_FOR_CC to CONFLUENT_CLOUD should not be rejection scenario", result2);
        
        // Verify no error messages were logged
        verify(mockLogger, never()).error(anyString());
    }

    @Test
    public void testIsWarningScenario_CpForCcToCpForCc() {
        // Given
        StrictEnforcementPolicy policy = new StrictEnforcementPolicy();
        Logger mockLogger = mock(Logger.class);
        policy.setLogger(mockLogger);
        
        LicensePrivilegeLevel sourceLevel = LicensePrivilegeLevel.CP_FOR_CC;
        LicensePrivilegeLevel destLevel = LicensePrivilegeLevel.CP_FOR_CC;
        
        // When
        boolean result = policy.isWarningScenario(sourceLevel, destLevel);
        
        // Then
        assertTrue("CP_FOR_CC to CP_FOR_CC should be warning scenario", result);
        // Called directly with levels only, without versions, CP_FOR_CC to CP_FOR_CC is a warning
        // scenario and logs the warning text once.
        verify(mockLogger, times(1)).warn(WARNING_MESSAGE_CP_FOR_CC);
    }

    @Test
    public void testIsWarningScenario_NonCpForCcDestination() {
        // Given
        StrictEnforcementPolicy policy = new StrictEnforcementPolicy();
        Logger mockLogger = mock(Logger.class);
        policy.setLogger(mockLogger);
        
        LicensePrivilegeLevel sourceLevel = LicensePrivilegeLevel.CP_FOR_CC;
        
        // When - Test CP_FOR_CC -> COMMUNITY (should be warning)
        boolean result1 = policy.isWarningScenario(sourceLevel, LicensePrivilegeLevel.COMMUNITY);
        
        // Then
        assertTrue("CP_FOR_CC to COMMUNITY should be warning scenario", result1);
        
        // When - Test CP_FOR_CC -> CONFLUENT_CLOUD (should NOT be warning)
        boolean result2 = policy.isWarningScenario(sourceLevel, LicensePrivilegeLevel.CONFLUENT_CLOUD);
        
        // Then
        assertFalse("CP_FOR_CC to CONFLUENT_CLOUD should not be warning scenario", result2);
        
        // Verify logger was called only for the warning scenario
        verify(mockLogger, times(1)).warn(anyString());
    }

    @Test
    public void testIsInfoScenario_CpForCcToCpForCc() {
        // Given
        StrictEnforcementPolicy policy = new StrictEnforcementPolicy();
        Logger mockLogger = mock(Logger.class);
        policy.setLogger(mockLogger);
        
        LicensePrivilegeLevel sourceLevel = LicensePrivilegeLevel.CP_FOR_CC;
        LicensePrivilegeLevel destLevel = LicensePrivilegeLevel.CP_FOR_CC;
        
        // When
        boolean result = policy.isInfoScenario(sourceLevel, destLevel);
        
        // Then
        assertTrue("CP_FOR_CC to CP_FOR_CC should be info scenario", result);
        // The same pair that warns above is also an info scenario and logs the info text once.
        verify(mockLogger, times(1)).info(INFO_MESSAGE_CP_FOR_CC);
    }

    @Test
    public void testIsInfoScenario_OtherCombinations() {
        // Given
        StrictEnforcementPolicy policy = new StrictEnforcementPolicy();
        Logger mockLogger = mock(Logger.class);
        policy.setLogger(mockLogger);
        
        // When - Test various combinations that should NOT be info scenarios
        boolean result1 = policy.isInfoScenario(LicensePrivilegeLevel.COMMUNITY, LicensePrivilegeLevel.ENTERPRISE);
        
        // Then
        assertFalse("COMMUNITY to ENTERPRISE should not be info scenario", result1);
        
        // When - Test CP_FOR_CC -> CONFLUENT_CLOUD
        boolean result2 = policy.isInfoScenario(LicensePrivilegeLevel.CP_FOR_CC, LicensePrivilegeLevel.CONFLUENT_CLOUD);
        
        // Then
        assertFalse("CP_FOR_CC to CONFLUENT_CLOUD should not be info scenario", result2);
        
        // Verify logger was not called
        verify(mockLogger, never()).info(anyString());
    }

    /**
     * Test oracle for whether enforce must throw. The checks run in order and the first match
     * decides. For example, CP_FOR_CC to COMMUNITY on a known non-7.x version passes every early
     * return and reaches the final comparison, which yields true.
     */
    private boolean shouldBeRejected(LicensePrivilegeLevel sourceLevel, LicensePrivilegeLevel destLevel, 
                                   SchemaRegistryMetadata source, SchemaRegistryMetadata destination) {
        // Unknown destination version cannot be rejected
        if (destination.getVersion().equals("unknown")) {
            // An "unknown" destination version is never rejected, whatever the levels, because
            // this check runs first.
            return false;
        }
        
        // Confluent Cloud cannot be source or destination for rejections
        if (sourceLevel == LicensePrivilegeLevel.CONFLUENT_CLOUD || destLevel == LicensePrivilegeLevel.CONFLUENT_CLOUD) {
            return false;
        }
        
        // CP_FOR_CC source: rejected if destination is not CP_FOR_CC, CONFLUENT_CLOUD, or UNKNOWN
        if (sourceLevel == LicensePrivilegeLevel.CP_FOR_CC) {
            // Allow if destination is UNKNOWN
            if (destLevel == LicensePrivilegeLevel.UNKNOWN) {
                return false;
            }
            // Allow if destination version starts with "7."
            if (destination.getVersion().startsWith("7.")) {
                // A 7.x destination is never rejected, even when its level is not CP_FOR_CC.
                return false;
            }
            return destLevel != LicensePrivilegeLevel.CP_FOR_CC;
        }
        
        // All other source types are allowed
        return false;
    }

    /**
     * Test oracle for whether enforce must log the warning text at warn level. It is consulted
     * only for pairs that were not rejected and not chosen for info.
     */
    private boolean shouldLogWarning(LicensePrivilegeLevel sourceLevel, LicensePrivilegeLevel destLevel, 
                                   SchemaRegistryMetadata source, SchemaRegistryMetadata destination) {
        // Unknown destination version should have warning when source is CP_FOR_CC
        if (destination.getVersion().equals("unknown") && sourceLevel == LicensePrivilegeLevel.CP_FOR_CC) {
            // This check comes before the CONFLUENT_CLOUD check. So a CP_FOR_CC source warns on an
            // "unknown" destination version even when the destination level is CONFLUENT_CLOUD,
            // which is the reverse of the order in shouldBeRejected.
            return true;
        }
        
        // Confluent Cloud cannot be source or destination for warnings
        if (sourceLevel == LicensePrivilegeLevel.CONFLUENT_CLOUD || destLevel == LicensePrivilegeLevel.CONFLUENT_CLOUD) {
            return false;
        }
        
        // CP_FOR_CC source: warning unless the destination is a non-CP_FOR_CC license on a version other than 7.x
        if (sourceLevel == LicensePrivilegeLevel.CP_FOR_CC) {
            // Warning if destination is UNKNOWN
            if (destLevel == LicensePrivilegeLevel.UNKNOWN) {
                return true;
            }
            // Warning if destination version starts with "7."
            if (destination.getVersion().startsWith("7.")) {
                return true;
            }
            // Otherwise warning only if destination is another CP_FOR_CC instance
            return destLevel == LicensePrivilegeLevel.CP_FOR_CC;
        }
        
        // All other source types have no warnings
        return false;
    }
    
    /**
     * The only pairs expected to log at info level: CP_FOR_CC on both sides, with a destination
     * version that is neither "unknown" nor 7.x.
     */
    private boolean shouldLogInfo(LicensePrivilegeLevel sourceLevel, LicensePrivilegeLevel destLevel, 
                                SchemaRegistryMetadata source, SchemaRegistryMetadata destination) {
        // Info logging only when both source and destination are CP_FOR_CC and destination is known and not 7.x
        return sourceLevel == LicensePrivilegeLevel.CP_FOR_CC && 
               destLevel == LicensePrivilegeLevel.CP_FOR_CC &&
               !destination.getVersion().equals("unknown") &&
               !destination.getVersion().startsWith("7.");
    }

    private void expectWarnings(Logger mockLogger, String message) {
        // The description attaches the scenario text to the failure message, so a failing matrix
        // case names its source and destination.
        verify(mockLogger, times(1).description(message)).warn(WARNING_MESSAGE_CP_FOR_CC);
    }
    
    private void expectInfoLogs(Logger mockLogger, String message) {
        verify(mockLogger, times(1).description(message)).info(INFO_MESSAGE_CP_FOR_CC);
    }
    
    private void expectErrorLogs(Logger mockLogger, String message) {
        verify(mockLogger, times(1).description(message)).error(WARNING_MESSAGE_CP_FOR_CC);
    }

    /**
     * Both verifications accept any message text, so even an unrelated warn or info call fails the
     * scenario.
     */
    private void expectNoWarningsOrInfos(Logger mockLogger, String message) {
        verify(mockLogger, never().description(message)).warn(anyString());
        verify(mockLogger, never().description(message)).info(anyString());
    }
}
