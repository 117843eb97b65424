/*
 * The lenient policy the factory picks for 8.0.x sources: it never throws and only logs.
 */
package io.confluent.schema.exporter.licensing.policies;

import io.confluent.schema.exporter.licensing.entities.LicensePrivilegeLevel;
import io.confluent.schema.exporter.licensing.entities.SchemaRegistryMetadata;

/** Only warns, for a CP_FOR_CC source whose destination is neither CP_FOR_CC nor cloud. */
public class LoggingEnforcementPolicy extends EnforcementPolicy {

  @Override
  public String getPolicyName() {
    return "LoggingEnforcementPolicy";
  }

  @Override
  public void enforce(SchemaRegistryMetadata source, SchemaRegistryMetadata destination) {
    LicensePrivilegeLevel s = level(source);
    LicensePrivilegeLevel d = level(destination);
    // For example, a CP_FOR_CC source with an ENTERPRISE, COMMUNITY, UNKNOWN or NONE destination
    // logs the warning.
    if (s == LicensePrivilegeLevel.CP_FOR_CC && d != LicensePrivilegeLevel.CP_FOR_CC
        && d != LicensePrivilegeLevel.CONFLUENT_CLOUD) {
      log.warn(WARNING);
    }
  }
}
