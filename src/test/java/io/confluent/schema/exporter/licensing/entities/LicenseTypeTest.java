/*
 * Checks that the LicenseType enum has the constants ENTERPRISE, FREE_TIER, TRIAL, CSFLE,
 * OPEN_SOURCE and UNKNOWN, and that their names round-trip through the standard enum methods
 * valueOf, toString and name. Each test stands alone, so renaming a constant or overriding
 * toString breaks the matching test.
 */
package io.confluent.schema.exporter.licensing.entities;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for LicenseType enum functionality.
 */
public class LicenseTypeTest {

  @Test
  public void testValueOf() {
    // Test valueOf with all valid enum values
    Assert.assertEquals(LicenseType.ENTERPRISE, LicenseType.valueOf("ENTERPRISE"));
    Assert.assertEquals(LicenseType.FREE_TIER, LicenseType.valueOf("FREE_TIER"));
    Assert.assertEquals(LicenseType.TRIAL, LicenseType.valueOf("TRIAL"));
    Assert.assertEquals(LicenseType.CSFLE, LicenseType.valueOf("CSFLE"));
    Assert.assertEquals(LicenseType.OPEN_SOURCE, LicenseType.valueOf("OPEN_SOURCE"));
    Assert.assertEquals(LicenseType.UNKNOWN, LicenseType.valueOf("UNKNOWN"));
  }

  /**
   * valueOf matches names exactly, so an unrecognised string throws instead of falling back to the
   * UNKNOWN constant.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testValueOf_InvalidValue() {
    // Test valueOf with invalid enum value - should throw IllegalArgumentException
    LicenseType.valueOf("INVALID_LICENSE_TYPE");
  }

  /**
   * assertSame confirms that both variables hold the single instance the enum provides, so
   * comparing LicenseType values with == gives the same answer as equals.
   */
  @Test
  public void testEnumEquality() {
    // Test that enum values are equal when they are the same instance
    LicenseType enterprise1 = LicenseType.ENTERPRISE;
    LicenseType enterprise2 = LicenseType.ENTERPRISE;
    LicenseType freeTier = LicenseType.FREE_TIER;

    Assert.assertEquals(enterprise1, enterprise2);
    Assert.assertNotEquals(enterprise1, freeTier);
    Assert.assertSame(enterprise1, enterprise2);
  }

  /**
   * Expecting toString to equal the constant name means that overriding toString on LicenseType
   * would break this test even if name() stays unchanged.
   */
  @Test
  public void testEnumToString() {
    // Test toString method
    Assert.assertEquals("ENTERPRISE", LicenseType.ENTERPRISE.toString());
    Assert.assertEquals("FREE_TIER", LicenseType.FREE_TIER.toString());
    Assert.assertEquals("TRIAL", LicenseType.TRIAL.toString());
    Assert.assertEquals("CSFLE", LicenseType.CSFLE.toString());
    Assert.assertEquals("OPEN_SOURCE", LicenseType.OPEN_SOURCE.toString());
    Assert.assertEquals("UNKNOWN", LicenseType.UNKNOWN.toString());
  }

  @Test
  public void testEnumName() {
    // Test name method
    Assert.assertEquals("ENTERPRISE", LicenseType.ENTERPRISE.name());
    Assert.assertEquals("FREE_TIER", LicenseType.FREE_TIER.name());
    Assert.assertEquals("TRIAL", LicenseType.TRIAL.name());
    Assert.assertEquals("CSFLE", LicenseType.CSFLE.name());
    Assert.assertEquals("OPEN_SOURCE", LicenseType.OPEN_SOURCE.name());
    Assert.assertEquals("UNKNOWN", LicenseType.UNKNOWN.name());
  }
}
