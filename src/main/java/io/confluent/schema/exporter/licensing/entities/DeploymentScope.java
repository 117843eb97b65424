/*
 * Scope names feed the V1License key hash, so renaming one changes keys.
 */
package io.confluent.schema.exporter.licensing.entities;

/** Where a licence may be deployed. */
public enum DeploymentScope {
  CP,
  CP_FOR_CC,
  CONFLUENT_CLOUD,
  UNKNOWN
}
