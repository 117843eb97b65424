/*
 * Checks SchemaRegistryMetadata, a holder of a list of V1License entries and a version string,
 * built here only through its two-argument constructor. The tests show two separate notions of
 * sameness: equals is true only for the same instance, while hashCode and isEquivalent both look
 * at the field values. isEquivalent compares versions and license lists position by position. It
 * treats two nulls or two empty lists as matching and returns false for a null argument. Licenses
 * are built from LicenseType and DeploymentScope pairs, and equivalent metadata can hold distinct
 * V1License objects.
 */
package io.confluent.schema.exporter.licensing.entities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for SchemaRegistryMetadata class functionality.
 */
public class SchemaRegistryMetadataTest {

  /**
   * Both getters are checked with assertEquals, so the test passes whether the object keeps the
   * given list or holds an equal copy of it.
   */
  @Test
  public void testConstructorAndGetters() {
    // Create test data
    V1License license1 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    V1License license2 = new V1License(LicenseType.TRIAL, DeploymentScope.CP_FOR_CC);
    List<V1License> licenses = Arrays.asList(license1, license2);
    String version = "8.1.0";

    // Create SchemaRegistryMetadata instance
    SchemaRegistryMetadata metadata = new SchemaRegistryMetadata(licenses, version);

    // Verify constructor and getters
    Assert.assertNotNull(metadata);
    Assert.assertEquals(licenses, metadata.getLicenses());
    Assert.assertEquals(version, metadata.getVersion());
  }

  /**
   * Only substrings are checked, so the toString layout can change freely as long as it still
   * names the class, the version value and a licenses= field.
   */
  @Test
  public void testToString() {
    V1License license = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    List<V1License> licenses = Arrays.asList(license);
    String version = "7.9.0";

    SchemaRegistryMetadata metadata = new SchemaRegistryMetadata(licenses, version);
    String result = metadata.toString();

    Assert.assertTrue(result.contains("SchemaRegistryMetadata"));
    Assert.assertTrue(result.contains("7.9.0"));
    Assert.assertTrue(result.contains("licenses="));
  }

  /**
   * The constructor accepts null for either field without throwing, and the getters hand the null
   * back unchanged.
   */
  @Test
  public void testNullValues() {
    // Test with null licenses
    SchemaRegistryMetadata metadata1 = new SchemaRegistryMetadata(null, "8.1.0");
    Assert.assertNull(metadata1.getLicenses());
    Assert.assertEquals("8.1.0", metadata1.getVersion());

    // Test with null version
    V1License license = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    SchemaRegistryMetadata metadata2 = new SchemaRegistryMetadata(Arrays.asList(license), null);
    Assert.assertNotNull(metadata2.getLicenses());
    Assert.assertNull(metadata2.getVersion());
  }

  /**
   * The same list and version object go into both instances. Equal field values must therefore
   * give equal hash codes, even though equals treats the two objects as different.
   */
  @Test
  public void testHashCode() {
    V1License license1 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    V1License license2 = new V1License(LicenseType.TRIAL, DeploymentScope.CP_FOR_CC);
    List<V1License> licenses = Arrays.asList(license1, license2);
    String version = "8.1.0";

    SchemaRegistryMetadata metadata1 = new SchemaRegistryMetadata(licenses, version);
    SchemaRegistryMetadata metadata2 = new SchemaRegistryMetadata(licenses, version);

    // Verify that instances with same values have same hash code
    Assert.assertEquals(metadata1.hashCode(), metadata2.hashCode());
  }

  /**
   * These assertions rely on the hash codes of these exact inputs differing. metadata1 and
   * metadata2 differ only in the license, and metadata1 and metadata3 only in the version, so each
   * field must feed into hashCode.
   */
  @Test
  public void testHashCodeWithDifferentValues() {
    V1License license1 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    V1License license2 = new V1License(LicenseType.TRIAL, DeploymentScope.CP_FOR_CC);

    SchemaRegistryMetadata metadata1 = new SchemaRegistryMetadata(Arrays.asList(license1), "8.1.0");
    SchemaRegistryMetadata metadata2 = new SchemaRegistryMetadata(Arrays.asList(license2), "8.1.0");
    SchemaRegistryMetadata metadata3 = new SchemaRegistryMetadata(Arrays.asList(license1), "8.2.0");

    // Verify that instances with different values have different hash codes
    Assert.assertNotEquals(metadata1.hashCode(), metadata2.hashCode());
    Assert.assertNotEquals(metadata1.hashCode(), metadata3.hashCode());
  }

  /**
   * hashCode has to handle both fields being null, and two all-null instances give the same value.
   */
  @Test
  public void testHashCodeWithNulls() {
    SchemaRegistryMetadata metadata1 = new SchemaRegistryMetadata(null, null);
    SchemaRegistryMetadata metadata2 = new SchemaRegistryMetadata(null, null);

    Assert.assertEquals(metadata1.hashCode(), metadata2.hashCode());
  }

  /**
   * equals is identity based: metadata2 holds the very same list and version as metadata1 yet is
   * not equal to it. Callers wanting a value comparison must use isEquivalent.
   */
  @Test
  public void testEquals() {
    V1License license = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    List<V1License> licenses = Arrays.asList(license);
    String version = "8.1.0";

    SchemaRegistryMetadata metadata1 = new SchemaRegistryMetadata(licenses, version);
    SchemaRegistryMetadata metadata2 = new SchemaRegistryMetadata(licenses, version);

    Assert.assertTrue(metadata1.equals(metadata1)); // Reflexive
    Assert.assertFalse(metadata1.equals(metadata2)); // Distinct instance with same values
    // Comparing with null or with an object of another type returns false instead of throwing.
    Assert.assertFalse(metadata1.equals(null)); // Null safety
    Assert.assertFalse(metadata1.equals("not a SchemaRegistryMetadata")); // Type safety
  }

  /**
   * Each license is created twice, so equivalence cannot rest on V1License identity; a matching
   * type and scope are enough.
   */
  @Test
  public void testIsEquivalentWithEquivalentValues() {
    // Create two SchemaRegistryMetadata objects with equivalent values but different instances
    V1License license1a = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    V1License license1b = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    V1License license2a = new V1License(LicenseType.TRIAL, DeploymentScope.CP_FOR_CC);
    V1License license2b = new V1License(LicenseType.TRIAL, DeploymentScope.CP_FOR_CC);

    List<V1License> licenses1 = Arrays.asList(license1a, license2a);
    List<V1License> licenses2 = Arrays.asList(license1b, license2b);
    String version = "8.1.0";

    SchemaRegistryMetadata metadata1 = new SchemaRegistryMetadata(licenses1, version);
    SchemaRegistryMetadata metadata2 = new SchemaRegistryMetadata(licenses2, version);

    // Should be equivalent even though they are different instances
    Assert.assertTrue(metadata1.isEquivalent(metadata2));
    Assert.assertTrue(metadata2.isEquivalent(metadata1)); // Symmetric
    Assert.assertTrue(metadata1.isEquivalent(metadata1)); // Reflexive
  }

  @Test
  public void testIsEquivalentWithDifferentLicenses() {
    V1License license1 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    V1License license2 = new V1License(LicenseType.TRIAL, DeploymentScope.CP_FOR_CC);

    String version = "8.1.0";

    SchemaRegistryMetadata metadata1 = new SchemaRegistryMetadata(Arrays.asList(license1), version);
    SchemaRegistryMetadata metadata2 = new SchemaRegistryMetadata(Arrays.asList(license2), version);

    // Should not be equivalent due to different licenses
    Assert.assertFalse(metadata1.isEquivalent(metadata2));
    Assert.assertFalse(metadata2.isEquivalent(metadata1)); // Symmetric
  }

  @Test
  public void testIsEquivalentWithDifferentVersions() {
    V1License license = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    List<V1License> licenses = Arrays.asList(license);

    SchemaRegistryMetadata metadata1 = new SchemaRegistryMetadata(licenses, "8.1.0");
    SchemaRegistryMetadata metadata2 = new SchemaRegistryMetadata(licenses, "8.2.0");

    // Should not be equivalent due to different versions
    Assert.assertFalse(metadata1.isEquivalent(metadata2));
    Assert.assertFalse(metadata2.isEquivalent(metadata1)); // Symmetric
  }

  /**
   * A null field matches only another null. metadata3 differs from metadata1 in its licenses,
   * metadata4 differs in its version, and metadata3 and metadata4 differ in both fields.
   */
  @Test
  public void testIsEquivalentWithNullValues() {
    V1License license = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);

    // Both null
    SchemaRegistryMetadata metadata1 = new SchemaRegistryMetadata(null, null);
    SchemaRegistryMetadata metadata2 = new SchemaRegistryMetadata(null, null);
    Assert.assertTrue(metadata1.isEquivalent(metadata2));

    // Mixed null and non-null values
    SchemaRegistryMetadata metadata3 = new SchemaRegistryMetadata(Arrays.asList(license), null);
    Assert.assertFalse(metadata1.isEquivalent(metadata3));

    SchemaRegistryMetadata metadata4 = new SchemaRegistryMetadata(null, "8.1.0");
    Assert.assertFalse(metadata1.isEquivalent(metadata4));
    Assert.assertFalse(metadata3.isEquivalent(metadata4));
  }

  /**
   * Passing null returns false rather than throwing.
   */
  @Test
  public void testIsEquivalentWithNull() {
    V1License license = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    SchemaRegistryMetadata metadata = new SchemaRegistryMetadata(Arrays.asList(license), "8.1.0");

    // Should not be equivalent to null
    Assert.assertFalse(metadata.isEquivalent(null));
  }

  /**
   * Swapping the two entries breaks equivalence, so licenses are compared in order, not as a set.
   * Metadata built from the same licenses in a different order therefore counts as changed.
   */
  @Test
  public void testIsEquivalentWithDifferentLicenseOrder() {
    V1License license1 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    V1License license2 = new V1License(LicenseType.TRIAL, DeploymentScope.CP_FOR_CC);

    String version = "8.1.0";

    // Same licenses but different order
    SchemaRegistryMetadata metadata1 = new SchemaRegistryMetadata(Arrays.asList(license1, license2), version);
    SchemaRegistryMetadata metadata2 = new SchemaRegistryMetadata(Arrays.asList(license2, license1), version);

    // Should not be equivalent due to different order
    Assert.assertFalse(metadata1.isEquivalent(metadata2));
  }

  /**
   * Two empty lists with the same version count as equivalent, the zero-length case of the
   * positional list comparison.
   */
  @Test
  public void testIsEquivalentWithEmptyLists() {
    // Both empty lists
    SchemaRegistryMetadata metadata1 = new SchemaRegistryMetadata(Collections.emptyList(), "8.1.0");
    SchemaRegistryMetadata metadata2 = new SchemaRegistryMetadata(Collections.emptyList(), "8.1.0");
    Assert.assertTrue(metadata1.isEquivalent(metadata2));
  }
}
