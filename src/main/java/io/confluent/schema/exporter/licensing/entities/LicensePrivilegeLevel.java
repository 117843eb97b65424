/*
 * Ranks licence privileges, and the declaration order is the ranking.
 */
package io.confluent.schema.exporter.licensing.entities;

/** The privilege a licence grants, declared from the highest level to the lowest. */
public enum LicensePrivilegeLevel {
  CONFLUENT_CLOUD,
  ENTERPRISE,
  CP_FOR_CC,
  COMMUNITY,
  UNKNOWN,
  NONE;

  /** Whether this level ranks strictly above the other one. */
  public boolean isHigherThan(LicensePrivilegeLevel other) {
    // A lower ordinal ranks higher, so equal levels give false and reordering the constants
    // changes every comparison.
    return ordinal() < other.ordinal();
  }
}
