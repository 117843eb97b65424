/*
 * Turns licences into privilege levels: each licence's type and deployment scope map to one level,
 * and a list of licences reduces to its highest level by the ranking LicensePrivilegeLevel
 * declares. The enforcement policies call the list form on the licences a registry reports.
 */
package io.confluent.schema.exporter.licensing;

import io.confluent.schema.exporter.licensing.entities.DeploymentScope;
import io.confluent.schema.exporter.licensing.entities.LicensePrivilegeLevel;
import io.confluent.schema.exporter.licensing.entities.LicenseType;
import io.confluent.schema.exporter.licensing.entities.V1License;

import java.util.List;

/** Maps licences to privilege levels. */
public class LicensePrivilegeManager {

  private LicensePrivilegeManager() {
  }

  /**
   * A cloud type or scope gives CONFLUENT_CLOUD; otherwise a CP_FOR_CC scope caps the level at
   * CP_FOR_CC; otherwise ENTERPRISE and CSFLE give ENTERPRISE, UNKNOWN gives UNKNOWN and the
   * other types give COMMUNITY.
   */
  public static LicensePrivilegeLevel getLicensePrivilegeLevel(V1License license) {
    // The checks run in priority order, so scope can override type: an ENTERPRISE licence with
    // CP_FOR_CC scope yields CP_FOR_CC, and any licence with cloud scope yields CONFLUENT_CLOUD.
    // The licence must not be null.
    LicenseType type = license.getLicenseType();
    DeploymentScope scope = license.getDeploymentScope();
    if (type == LicenseType.CONFLUENT_CLOUD || scope == DeploymentScope.CONFLUENT_CLOUD) {
      return LicensePrivilegeLevel.CONFLUENT_CLOUD;
    }
    if (scope == DeploymentScope.CP_FOR_CC) {
      return LicensePrivilegeLevel.CP_FOR_CC;
    }
    if (type == LicenseType.ENTERPRISE || type == LicenseType.CSFLE) {
      return LicensePrivilegeLevel.ENTERPRISE;
    }
    return type == LicenseType.UNKNOWN
        ? LicensePrivilegeLevel.UNKNOWN : LicensePrivilegeLevel.COMMUNITY;
  }

  /** The highest level among the licences; NONE for a null or empty list. */
  public static LicensePrivilegeLevel determineHighestPrivilegeLevel(List<V1License> licenses) {
    // NONE ranks below every level a licence is mapped to here, so any non-empty list replaces it.
    // For [COMMUNITY, CP_FOR_CC, ENTERPRISE] the result is ENTERPRISE, because ENTERPRISE outranks
    // CP_FOR_CC.
    LicensePrivilegeLevel highest = LicensePrivilegeLevel.NONE;
    if (licenses != null) {
      for (V1License license : licenses) {
        LicensePrivilegeLevel level = getLicensePrivilegeLevel(license);
        if (level.isHigherThan(highest)) {
          highest = level;
        }
      }
    }
    return highest;
  }
}
