/*
 * Checks that isHigherThan on LicensePrivilegeLevel orders the six levels as a strict chain:
 * CONFLUENT_CLOUD above ENTERPRISE, above CP_FOR_CC, above COMMUNITY, above UNKNOWN, above NONE.
 * One test walks down the chain and expects true. One walks up and expects false. One compares
 * each level with itself and expects false. Together they pin isHigherThan as a strict comparison
 * with no ties between the neighbouring levels checked.
 */
package io.confluent.schema.exporter.licensing.entities;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests for LicensePrivilegeLevel enum functionality.
 */
class LicensePrivilegeLevelTest {

    /**
     * Each assertion pairs a level with its immediate neighbour below it. A new level therefore
     * has to be inserted into this chain, replacing the pair it falls between with two new pairs.
     */
    @Test
    void testGreaterThanHierarchy() {
        // CONFLUENT_CLOUD is the highest privilege level
        Assertions.assertTrue(LicensePrivilegeLevel.CONFLUENT_CLOUD.isHigherThan(LicensePrivilegeLevel.ENTERPRISE),
                "CONFLUENT_CLOUD should be higher than ENTERPRISE");
        Assertions.assertTrue(LicensePrivilegeLevel.ENTERPRISE.isHigherThan(LicensePrivilegeLevel.CP_FOR_CC),
                "ENTERPRISE should be higher than CP_FOR_CC");
        Assertions.assertTrue(LicensePrivilegeLevel.CP_FOR_CC.isHigherThan(LicensePrivilegeLevel.COMMUNITY),
                "CP_FOR_CC should be higher than COMMUNITY");
        Assertions.assertTrue(LicensePrivilegeLevel.COMMUNITY.isHigherThan(LicensePrivilegeLevel.UNKNOWN),
                "COMMUNITY should be higher than UNKNOWN");
        Assertions.assertTrue(LicensePrivilegeLevel.UNKNOWN.isHigherThan(LicensePrivilegeLevel.NONE),
                "UNKNOWN should be higher than NONE");
    }

    /**
     * Mirrors the pairs above with the arguments swapped, so a method that returned true for any
     * two differing levels would pass the first test but fail here.
     */
    @Test
    void testReverseHierarchy() {
        // Verify the reverse is not true
        Assertions.assertFalse(LicensePrivilegeLevel.ENTERPRISE.isHigherThan(LicensePrivilegeLevel.CONFLUENT_CLOUD),
                "ENTERPRISE should not be higher than CONFLUENT_CLOUD");
        Assertions.assertFalse(LicensePrivilegeLevel.CP_FOR_CC.isHigherThan(LicensePrivilegeLevel.ENTERPRISE),
                "CP_FOR_CC should not be higher than ENTERPRISE");
        Assertions.assertFalse(LicensePrivilegeLevel.COMMUNITY.isHigherThan(LicensePrivilegeLevel.CP_FOR_CC),
                "COMMUNITY should not be higher than CP_FOR_CC");
        Assertions.assertFalse(LicensePrivilegeLevel.UNKNOWN.isHigherThan(LicensePrivilegeLevel.COMMUNITY),
                "UNKNOWN should not be higher than COMMUNITY");
        Assertions.assertFalse(LicensePrivilegeLevel.NONE.isHigherThan(LicensePrivilegeLevel.UNKNOWN),
                "NONE should not be higher than UNKNOWN");
    }

    /**
     * Covers all six levels against themselves, so isHigherThan must act like greater-than rather
     * than greater-or-equal: a level is never higher than an equal one.
     */
    @Test
    void testSelfComparison() {
        // No enum value should be higher than itself
        Assertions.assertFalse(LicensePrivilegeLevel.CONFLUENT_CLOUD.isHigherThan(LicensePrivilegeLevel.CONFLUENT_CLOUD),
                "CONFLUENT_CLOUD should not be higher than itself");
        Assertions.assertFalse(LicensePrivilegeLevel.ENTERPRISE.isHigherThan(LicensePrivilegeLevel.ENTERPRISE),
                "ENTERPRISE should not be higher than itself");
        Assertions.assertFalse(LicensePrivilegeLevel.CP_FOR_CC.isHigherThan(LicensePrivilegeLevel.CP_FOR_CC),
                "CP_FOR_CC should not be higher than itself");
        Assertions.assertFalse(LicensePrivilegeLevel.COMMUNITY.isHigherThan(LicensePrivilegeLevel.COMMUNITY),
                "COMMUNITY should not be higher than itself");
        Assertions.assertFalse(LicensePrivilegeLevel.UNKNOWN.isHigherThan(LicensePrivilegeLevel.UNKNOWN),
                "UNKNOWN should not be higher than itself");
        Assertions.assertFalse(LicensePrivilegeLevel.NONE.isHigherThan(LicensePrivilegeLevel.NONE),
                "NONE should not be higher than itself");
    }

}
