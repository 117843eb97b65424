/*
 * enforce decides the outcome in a fixed order. The three scenario methods each handle one outcome
 * and can also be called on their own. Only isRejectionScenario throws; the other two only log.
 */
package io.confluent.schema.exporter.licensing.policies;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.schema.exporter.licensing.entities.LicensePrivilegeLevel;
import io.confluent.schema.exporter.licensing.entities.SchemaRegistryMetadata;
import io.confluent.schema.exporter.licensing.utils.MetadataUtils;

/**
 * Rejects an export from a CP_FOR_CC source to a destination whose level is ENTERPRISE,
 * COMMUNITY or NONE. Cloud on either side is always allowed. A destination of UNKNOWN level, of
 * a 7.x version or of unknown version is allowed with a warning, and a CP_FOR_CC one with an info
 * message.
 */
public class StrictEnforcementPolicy extends EnforcementPolicy {

  @Override
  public String getPolicyName() {
    return "StrictEnforcementPolicy8_1_x";
  }

  @Override
  public void enforce(SchemaRegistryMetadata source, SchemaRegistryMetadata destination)
      throws SchemaRegistryException {
    LicensePrivilegeLevel s = level(source);
    LicensePrivilegeLevel d = level(destination);
    String version = destination.getVersion();
    // This runs first, so a destination whose version cannot be read is never rejected, whatever
    // its level. A CP_FOR_CC source only gets the warning.
    if (version == null || MetadataUtils.UNKNOWN_VERSION.equals(version)) {
      if (s == LicensePrivilegeLevel.CP_FOR_CC) {
        log.warn(WARNING);
      }
      return;
    }
    // From here on, the source is CP_FOR_CC and the destination is not cloud.
    if (s != LicensePrivilegeLevel.CP_FOR_CC || d == LicensePrivilegeLevel.CONFLUENT_CLOUD) {
      return;
    }
    // The prefix test means 7.6.0 matches while 17.0 does not. For example, a CP_FOR_CC source
    // with an ENTERPRISE destination at 7.6.0 only warns.
    if (d == LicensePrivilegeLevel.UNKNOWN || version.startsWith("7.")) {
      isWarningScenario(s, d);
      return;
    }
    // Reached only for a known, non-7 destination version whose level is not cloud or UNKNOWN. A
    // CP_FOR_CC destination logs info, and anything else, such as ENTERPRISE at 8.1.0, is
    // rejected.
    if (!isInfoScenario(s, d)) {
      isRejectionScenario(s, d);
    }
  }

  /** True, with the warning logged, for a CP_FOR_CC source and a destination other than cloud. */
  public boolean isWarningScenario(LicensePrivilegeLevel s, LicensePrivilegeLevel d) {
    if (s == LicensePrivilegeLevel.CP_FOR_CC && d != LicensePrivilegeLevel.CONFLUENT_CLOUD) {
      log.warn(WARNING);
      return true;
    }
    return false;
  }

  /** True, with the info message logged, for a CP_FOR_CC source and destination. */
  public boolean isInfoScenario(LicensePrivilegeLevel s, LicensePrivilegeLevel d) {
    if (s == LicensePrivilegeLevel.CP_FOR_CC && d == LicensePrivilegeLevel.CP_FOR_CC) {
      log.info(INFO);
      return true;
    }
    return false;
  }

  /**
   * Throws, after logging the warning as an error, for a CP_FOR_CC source and a destination that
   * is not CP_FOR_CC, cloud or UNKNOWN; returns false otherwise.
   */
  public boolean isRejectionScenario(LicensePrivilegeLevel s, LicensePrivilegeLevel d)
      throws SchemaRegistryException {
    if (s == LicensePrivilegeLevel.CP_FOR_CC && d != LicensePrivilegeLevel.CP_FOR_CC
        && d != LicensePrivilegeLevel.CONFLUENT_CLOUD && d != LicensePrivilegeLevel.UNKNOWN) {
      log.error(WARNING);
      throw new SchemaRegistryException("Export from a CP_FOR_CC licence to a destination with "
          + "privilege level " + d + " is not allowed");
    }
    // No path returns true; the result only tells a caller that no rejection happened.
    return false;
  }
}
