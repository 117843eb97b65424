/*
 * Checks how MetadataUtils turns a Schema Registry client's deployment attributes and server
 * version into license and version metadata, including its fallbacks when either call fails. Each
 * test stubs a mocked client, its deployment and its version object, then calls getMetadata,
 * getLicenses or getVersion and asserts on the result. License attributes are produced with
 * V1License.toAttributeString, so the tests also check that those strings parse back to the same
 * license type and deployment scope. The mocks are rebuilt before every test, so no stubbing
 * carries over between tests.
 */
package io.confluent.schema.exporter.licensing.utils;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryServerVersion;
import io.confluent.schema.exporter.licensing.entities.DeploymentScope;
import io.confluent.schema.exporter.licensing.entities.LicenseType;
import io.confluent.schema.exporter.licensing.entities.SchemaRegistryMetadata;
import io.confluent.schema.exporter.licensing.entities.V1License;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.when;

public class MetadataUtilsTest {

  /**
   * Mocked client whose getSchemaRegistryDeployment and getSchemaRegistryServerVersion calls are
   * stubbed per test to return the other two mocks or to throw.
   */
  @Mock
  private SchemaRegistryClient mockClient;

  /**
   * Supplies the attribute strings that MetadataUtils parses into licenses through getAttributes.
   */
  @Mock
  private SchemaRegistryDeployment mockDeployment;

  /**
   * Supplies the raw version string through getVersion; an unstubbed call returns Mockito's
   * default of null.
   */
  @Mock
  private SchemaRegistryServerVersion mockVersion;

  @Before
  public void setUp() {
    // Creates fresh instances for the three @Mock fields before each test, so stubbing from one
    // test never reaches another.
    MockitoAnnotations.openMocks(this);
  }

  @Test
  public void testGetMetadata_Success() throws Exception {
    // Setup mocks
    when(mockClient.getSchemaRegistryDeployment()).thenReturn(mockDeployment);
    when(mockClient.getSchemaRegistryServerVersion()).thenReturn(mockVersion);
    
    // Builds the attribute through the license's own serializer, so this test depends on
    // toAttributeString and the parser in MetadataUtils agreeing on the format.
    V1License v1License = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    when(mockDeployment.getAttributes()).thenReturn(Arrays.asList(v1License.toAttributeString()));
    when(mockVersion.getVersion()).thenReturn("8.1.0");

    // Execute
    SchemaRegistryMetadata result = MetadataUtils.getMetadata(mockClient);

    // Verify
    assertNotNull(result);
    assertNotNull(result.getLicenses());
    // The version string is passed through unchanged when the version call succeeds.
    assertEquals("8.1.0", result.getVersion());
    assertEquals(1, result.getLicenses().size());
    
    V1License license = (V1License) result.getLicenses().get(0);
    assertEquals(LicenseType.ENTERPRISE, license.getLicenseType());
    assertEquals(DeploymentScope.CP, license.getDeploymentScope());
  }

  /**
   * A failing deployment call must not stop getMetadata; the version is still read and licenses
   * fall back to a placeholder.
   */
  @Test
  public void testGetMetadata_DeploymentFailure() throws Exception {
    // Setup mocks - deployment fails, version succeeds
    when(mockClient.getSchemaRegistryDeployment()).thenThrow(new RuntimeException("404 Not Found"));
    when(mockClient.getSchemaRegistryServerVersion()).thenReturn(mockVersion);
    when(mockVersion.getVersion()).thenReturn("8.1.0");

    // Execute
    SchemaRegistryMetadata result = MetadataUtils.getMetadata(mockClient);

    // Verify
    assertNotNull(result);
    assertNotNull(result.getLicenses());
    assertEquals("8.1.0", result.getVersion());
    // Even on failure the license list is not empty: it holds exactly one placeholder entry.
    assertEquals(1, result.getLicenses().size());
    
    V1License license = (V1License) result.getLicenses().get(0);
    // The placeholder is a V1License with UNKNOWN for both the license type and the deployment
    // scope.
    assertEquals(LicenseType.UNKNOWN, license.getLicenseType());
    assertEquals(DeploymentScope.UNKNOWN, license.getDeploymentScope());
  }

  @Test
  public void testGetMetadata_VersionFailure() throws Exception {
    // Setup mocks - deployment succeeds, version fails
    when(mockClient.getSchemaRegistryDeployment()).thenReturn(mockDeployment);
    // Only the version lookup fails here; license parsing must be unaffected.
    when(mockClient.getSchemaRegistryServerVersion()).thenThrow(new RuntimeException("Connection failed"));
    
    V1License v1License = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    when(mockDeployment.getAttributes()).thenReturn(Arrays.asList(v1License.toAttributeString()));

    // Execute
    SchemaRegistryMetadata result = MetadataUtils.getMetadata(mockClient);

    // Verify
    assertNotNull(result);
    assertNotNull(result.getLicenses());
    // getMetadata substitutes the string "unknown" for a failed version lookup, unlike getVersion,
    // which yields null (see testGetVersion_Error).
    assertEquals("unknown", result.getVersion()); // Default value when version fails
    assertEquals(1, result.getLicenses().size());
    
    V1License license = (V1License) result.getLicenses().get(0);
    assertEquals(LicenseType.ENTERPRISE, license.getLicenseType());
    assertEquals(DeploymentScope.CP, license.getDeploymentScope());
  }

  @Test
  public void testGetMetadata_BothFailures() throws Exception {
    // Setup mocks - both deployment and version fail
    when(mockClient.getSchemaRegistryDeployment()).thenThrow(new RuntimeException("404 Not Found"));
    // With both calls throwing, getMetadata is still expected to return rather than propagate
    // either exception.
    when(mockClient.getSchemaRegistryServerVersion()).thenThrow(new RuntimeException("Connection failed"));

    // Execute
    SchemaRegistryMetadata result = MetadataUtils.getMetadata(mockClient);

    // Verify
    assertNotNull(result);
    assertNotNull(result.getLicenses());
    // Both fallbacks apply together: version "unknown" and one UNKNOWN/UNKNOWN license.
    assertEquals("unknown", result.getVersion()); // Default value when version fails
    assertEquals(1, result.getLicenses().size());
    
    V1License license = (V1License) result.getLicenses().get(0);
    assertEquals(LicenseType.UNKNOWN, license.getLicenseType());
    assertEquals(DeploymentScope.UNKNOWN, license.getDeploymentScope());
  }

  @Test
  public void testGetLicenses_Success() throws Exception {
    // Setup mocks
    when(mockClient.getSchemaRegistryDeployment()).thenReturn(mockDeployment);
    
    // Uses a different type and scope pair from the ENTERPRISE/CP cases, so parsing is checked for
    // more than one combination.
    V1License v1License = new V1License(LicenseType.TRIAL, DeploymentScope.CP_FOR_CC);
    when(mockDeployment.getAttributes()).thenReturn(Arrays.asList(v1License.toAttributeString()));

    // Execute
    List<V1License> result = MetadataUtils.getLicenses(mockClient);

    // Verify
    assertNotNull(result);
    assertEquals(1, result.size());
    
    V1License license = result.get(0);
    assertEquals(LicenseType.TRIAL, license.getLicenseType());
    assertEquals(DeploymentScope.CP_FOR_CC, license.getDeploymentScope());
  }

  @Test
  public void testGetLicenses_404Error() throws Exception {
    // Setup mocks - deployment endpoint returns 404
    when(mockClient.getSchemaRegistryDeployment()).thenThrow(new RuntimeException("404 Not Found"));

    // Execute
    List<V1License> result = MetadataUtils.getLicenses(mockClient);

    // Verify
    assertNotNull(result);
    // The exception message mentions 404, but the expected result is the same as for any other
    // exception.
    assertEquals(1, result.size());
    
    V1License license = result.get(0);
    assertEquals(LicenseType.UNKNOWN, license.getLicenseType());
    assertEquals(DeploymentScope.UNKNOWN, license.getDeploymentScope());
  }

  @Test
  public void testGetLicenses_OtherError() throws Exception {
    // Setup mocks - deployment endpoint returns other error
    when(mockClient.getSchemaRegistryDeployment()).thenThrow(new RuntimeException("Connection timeout"));

    // Execute
    List<V1License> result = MetadataUtils.getLicenses(mockClient);

    // Verify
    assertNotNull(result);
    assertEquals(1, result.size());
    
    V1License license = result.get(0);
    assertEquals(LicenseType.UNKNOWN, license.getLicenseType());
    assertEquals(DeploymentScope.UNKNOWN, license.getDeploymentScope());
  }

  @Test
  public void testGetLicenses_EmptyAttributes() throws Exception {
    // Setup mocks
    when(mockClient.getSchemaRegistryDeployment()).thenReturn(mockDeployment);
    // An empty attribute list is treated differently from a null one: it means no license
    // attributes are present.
    when(mockDeployment.getAttributes()).thenReturn(Arrays.asList()); // Empty list

    // Execute
    List<V1License> result = MetadataUtils.getLicenses(mockClient);

    // Verify - should add a default open source license
    assertNotNull(result);
    assertEquals(1, result.size());
    // For an empty list, one OPEN_SOURCE license is added rather than an UNKNOWN placeholder; the
    // scope is not asserted.
    assertEquals(LicenseType.OPEN_SOURCE, result.get(0).getLicenseType());
  }

  @Test
  public void testGetLicenses_NullAttributes() throws Exception {
    // Setup mocks
    when(mockClient.getSchemaRegistryDeployment()).thenReturn(mockDeployment);
    // A null attribute list takes the same path as a failed call and gives the UNKNOWN/UNKNOWN
    // placeholder.
    when(mockDeployment.getAttributes()).thenReturn(null);

    // Execute
    List<V1License> result = MetadataUtils.getLicenses(mockClient);

    // Verify
    assertNotNull(result);
    assertEquals(1, result.size());
    
    V1License license = result.get(0);
    assertEquals(LicenseType.UNKNOWN, license.getLicenseType());
    assertEquals(DeploymentScope.UNKNOWN, license.getDeploymentScope());
  }

  @Test
  public void testGetVersion_Success() throws Exception {
    // Setup mocks
    when(mockClient.getSchemaRegistryServerVersion()).thenReturn(mockVersion);
    when(mockVersion.getVersion()).thenReturn("8.1.0");

    // Execute
    String result = MetadataUtils.getVersion(mockClient);

    // Verify
    assertEquals("8.1.0", result);
  }

  /**
   * Checks that a suffix such as -SNAPSHOT is neither stripped nor rejected.
   */
  @Test
  public void testGetVersion_WithSuffix() throws Exception {
    // Setup mocks
    when(mockClient.getSchemaRegistryServerVersion()).thenReturn(mockVersion);
    when(mockVersion.getVersion()).thenReturn("8.1.0-SNAPSHOT");

    // Execute
    String result = MetadataUtils.getVersion(mockClient);

    // Verify
    assertEquals("8.1.0-SNAPSHOT", result);
  }

  /**
   * getVersion on its own reports a failed call as null; the "unknown" default belongs only to
   * getMetadata.
   */
  @Test
  public void testGetVersion_Error() throws Exception {
    // Setup mocks
    when(mockClient.getSchemaRegistryServerVersion()).thenThrow(new RuntimeException("Connection failed"));

    // Execute
    String result = MetadataUtils.getVersion(mockClient);

    // Verify
    assertNull(result);
  }

  @Test
  public void testGetVersion_NullVersion() throws Exception {
    // Setup mocks
    when(mockClient.getSchemaRegistryServerVersion()).thenReturn(mockVersion);
    // A null version from the server is returned as null, the same as a failed call, so callers
    // cannot tell the two apart.
    when(mockVersion.getVersion()).thenReturn(null);

    // Execute
    String result = MetadataUtils.getVersion(mockClient);

    // Verify
    assertNull(result);
  }

  @Test
  public void testGetVersion_EmptyVersion() throws Exception {
    // Setup mocks
    when(mockClient.getSchemaRegistryServerVersion()).thenReturn(mockVersion);
    // An empty string is kept as is and not mapped to null or "unknown".
    when(mockVersion.getVersion()).thenReturn("");

    // Execute
    String result = MetadataUtils.getVersion(mockClient);

    // Verify
    assertEquals("", result);
  }

  /**
   * Checks that several attributes each become their own license and that an UNKNOWN/UNKNOWN pair
   * written as an attribute parses back as a real entry.
   */
  @Test
  public void testComplexLicenseAttributes() throws Exception {
    // Setup mocks
    when(mockClient.getSchemaRegistryDeployment()).thenReturn(mockDeployment);
    
    V1License enterpriseLicense = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    V1License cpForCcLicense = new V1License(LicenseType.FREE_TIER, DeploymentScope.CP_FOR_CC);
    // A license that was serialized with UNKNOWN values must round-trip like any other, not be
    // dropped or turned into a default.
    V1License unknownLicense = new V1License(LicenseType.UNKNOWN, DeploymentScope.UNKNOWN);
    
    when(mockDeployment.getAttributes()).thenReturn(Arrays.asList(
        enterpriseLicense.toAttributeString(),
        cpForCcLicense.toAttributeString(),
        unknownLicense.toAttributeString()
    ));

    // Execute
    List<V1License> result = MetadataUtils.getLicenses(mockClient);

    // Verify
    assertNotNull(result);
    // Three attributes must give exactly three licenses, so none are merged, dropped or padded
    // with the open-source default.
    assertEquals(3, result.size());
    
    // Find and verify each license type
    V1License foundEnterpriseLicense = result.stream()
        .filter(l -> l.getLicenseType() == LicenseType.ENTERPRISE)
        .findFirst()
        .orElse(null);
    assertNotNull(foundEnterpriseLicense);
    // Checks that each license keeps the scope it was serialized with.
    assertEquals(DeploymentScope.CP, foundEnterpriseLicense.getDeploymentScope());
    
    V1License foundFreeTierLicense = result.stream()
        .filter(l -> l.getLicenseType() == LicenseType.FREE_TIER)
        .findFirst()
        .orElse(null);
    assertNotNull(foundFreeTierLicense);
    // FREE_TIER must still pair with CP_FOR_CC after parsing.
    assertEquals(DeploymentScope.CP_FOR_CC, foundFreeTierLicense.getDeploymentScope());
    
    V1License foundUnknownLicense = result.stream()
        .filter(l -> l.getLicenseType() == LicenseType.UNKNOWN)
        .findFirst()
        .orElse(null);
    assertNotNull(foundUnknownLicense);
    // The UNKNOWN type must keep its UNKNOWN scope after the round trip.
    assertEquals(DeploymentScope.UNKNOWN, foundUnknownLicense.getDeploymentScope());
  }
}
