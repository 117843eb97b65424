/*
 * Drives the license compatibility check with Mockito mocks in place of the local and destination
 * schema registry clients. The service is built around the local client, while the destination
 * client is passed to each call. A helper stubs both sides so each reports a version string and
 * one license attribute, and most tests then pass simply by not throwing. Only the
 * null-destination case and the 8.1.0 CP_FOR_CC-to-free-tier case expect an exception.
 */
package io.confluent.schema.exporter.licensing;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryServerVersion;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.schema.exporter.licensing.entities.DeploymentScope;
import io.confluent.schema.exporter.licensing.entities.LicenseType;
import io.confluent.schema.exporter.licensing.entities.V1License;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.mockito.Mockito.when;

public class LicenseEnforcementServiceTest {

    @Mock
    private SchemaRegistryClient localClient;

    @Mock
    private SchemaRegistryClient destinationClient;

    @Mock
    private SchemaRegistryDeployment localDeployment;

    @Mock
    private SchemaRegistryDeployment destDeployment;

    @Mock
    private SchemaRegistryServerVersion localVersion;

    @Mock
    private SchemaRegistryServerVersion destVersion;

    private LicenseEnforcementService service;
    /**
     * Fixture licenses, each pairing a license type with a deployment scope; setUp rebuilds them
     * before every test.
     */
    private V1License enterpriseLicense;
    private V1License enterpriseCpForCcLicense;
    private V1License communityLicense;
    private V1License unknownLicense;
    private V1License confluentCloudLicense;

    @Before
    public void setUp() {
        // This must run before the service is constructed, so the constructor receives the
        // initialized local mock rather than null.
        MockitoAnnotations.openMocks(this);
        service = new LicenseEnforcementService(localClient);

        enterpriseLicense = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
        enterpriseCpForCcLicense = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP_FOR_CC);
        communityLicense = new V1License(LicenseType.FREE_TIER, DeploymentScope.CP);
        unknownLicense = new V1License(LicenseType.UNKNOWN, DeploymentScope.UNKNOWN);
        confluentCloudLicense = new V1License(LicenseType.CONFLUENT_CLOUD, DeploymentScope.CONFLUENT_CLOUD);
    }

    /**
     * Each side's deployment reports a single attribute, the license's attribute string, and its
     * server version reports the given version string. The local side is reached through the
     * client held by the service, and the destination through the client passed to each call.
     */
    private void setupClientMocks(String localVersionStr, V1License localLicense,
                                 String destVersionStr, V1License destLicense) throws Exception {
        when(localClient.getSchemaRegistryDeployment()).thenReturn(localDeployment);
        when(localClient.getSchemaRegistryServerVersion()).thenReturn(localVersion);
        when(localDeployment.getAttributes()).thenReturn(Arrays.asList(localLicense.toAttributeString()));
        when(localVersion.getVersion()).thenReturn(localVersionStr);

        when(destinationClient.getSchemaRegistryDeployment()).thenReturn(destDeployment);
        when(destinationClient.getSchemaRegistryServerVersion()).thenReturn(destVersion);
        when(destDeployment.getAttributes()).thenReturn(Arrays.asList(destLicense.toAttributeString()));
        when(destVersion.getVersion()).thenReturn(destVersionStr);
    }

    @Test
    public void testConstructor() {
        Assert.assertNotNull(service);
    }

    @Test
    public void testEnforceLicenseCompatibility_NullDestinationClient() throws Exception {
        try {
            service.enforceLicenseCompatibility(null);
            Assert.fail("Should have thrown exception for null destination client");
        } catch (IllegalArgumentException e) {
            // The exact message is asserted, so rewording it in the service breaks this test; any
            // other exception type escapes the catch and fails the test.
            Assert.assertEquals("Destination client cannot be null", e.getMessage());
        }
    }

    @Test
    public void testEnforceLicenseCompatibility_UnknownVersion_NoPolicies() throws Exception {
        // A non-numeric local version string must not make the check throw, even with an 8.1.0
        // destination.
        setupClientMocks("unknown", enterpriseLicense, "8.1.0", enterpriseLicense);
        service.enforceLicenseCompatibility(destinationClient);
    }

    @Test
    public void testEnforceLicenseCompatibility_Version7x_NoPolicies() throws Exception {
        setupClientMocks("7.6.0", enterpriseLicense, "8.1.0", enterpriseLicense);
        service.enforceLicenseCompatibility(destinationClient);
    }

    @Test
    public void testEnforceLicenseCompatibility_Version8_0_LoggingPolicy() throws Exception {
        // This is the same CP_FOR_CC-to-free-tier pair that fails with a local 8.1.0, but here the
        // local server reports 8.0.2 and the call must not throw. So the local version decides
        // whether the mismatch is enforced.
        setupClientMocks("8.0.2", enterpriseCpForCcLicense, "8.1.0", communityLicense);
        service.enforceLicenseCompatibility(destinationClient);
    }

    @Test
    public void testEnforceLicenseCompatibility_Version8_1_StrictPolicy_CpForCcToCpForCc() throws Exception {
        setupClientMocks("8.1.0", enterpriseCpForCcLicense, "8.1.0", enterpriseCpForCcLicense);
        service.enforceLicenseCompatibility(destinationClient);
    }

    @Test
    public void testEnforceLicenseCompatibility_Version8_1_StrictPolicy_CpForCcToCommunity_ThrowsException() throws Exception {
        // Only SchemaRegistryException counts as success here, and its message is not checked.
        setupClientMocks("8.1.0", enterpriseCpForCcLicense, "8.1.0", communityLicense);
        try {
            service.enforceLicenseCompatibility(destinationClient);
            Assert.fail("Should have thrown SchemaRegistryException");
        } catch (SchemaRegistryException e) {
            // Expected
        }
    }

    @Test
    public void testEnforceLicenseCompatibility_Version8_1_StrictPolicy_CpForCcToConfluentCloud() throws Exception {
        setupClientMocks("8.1.0", enterpriseCpForCcLicense, "8.1.0", confluentCloudLicense);
        service.enforceLicenseCompatibility(destinationClient);
    }

    @Test
    public void testEnforceLicenseCompatibility_LocalMetadataFailure() throws Exception {
        // Only the local deployment lookup is stubbed, and it throws, while the destination mock
        // stays unstubbed. The test passes only if this failure does not propagate out of
        // enforceLicenseCompatibility.
        when(localClient.getSchemaRegistryDeployment()).thenThrow(new RuntimeException("Failed to get local deployment"));
        service.enforceLicenseCompatibility(destinationClient);
    }

    @Test
    public void testEnforceLicenseCompatibility_EnterpriseToEnterprise() throws Exception {
        setupClientMocks("8.1.0", enterpriseLicense, "8.1.0", enterpriseLicense);
        service.enforceLicenseCompatibility(destinationClient);
    }

    @Test
    public void testEnforceLicenseCompatibility_ConfluentCloudToAnything() throws Exception {
        // Unlike the CP_FOR_CC source, a cloud-licensed local side exporting to a free-tier
        // destination at 8.1.0 must not throw.
        setupClientMocks("8.1.0", confluentCloudLicense, "8.1.0", communityLicense);
        service.enforceLicenseCompatibility(destinationClient);
    }

    @Test
    public void testEnforceLicenseCompatibility_CpForCcToUnknownVersion() throws Exception {
        // The destination reports 7.5.0 with an UNKNOWN license type and scope, and an 8.1.0
        // CP_FOR_CC source must still not throw.
        setupClientMocks("8.1.0", enterpriseCpForCcLicense, "7.5.0", unknownLicense);
        service.enforceLicenseCompatibility(destinationClient);
    }

    @Test
    public void testEnforceLicenseCompatibility_EmptyAttributes() throws Exception {
        setupClientMocks("8.1.0", enterpriseLicense, "8.1.0", enterpriseLicense);
        // This line sits after the helper so its later stubbing replaces the single license
        // attribute; a destination with no attributes at all must not make the check throw.
        when(destDeployment.getAttributes()).thenReturn(Collections.emptyList());
        service.enforceLicenseCompatibility(destinationClient);
    }
}
