/*
 * Type names feed the V1License key hash, and constant order carries no meaning.
 */
package io.confluent.schema.exporter.licensing.entities;

/** The kind of a licence a registry reports. */
public enum LicenseType {
  ENTERPRISE,
  FREE_TIER,
  TRIAL,
  CSFLE,
  OPEN_SOURCE,
  UNKNOWN,
  CONFLUENT_CLOUD
}
