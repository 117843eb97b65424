/*
 * Holds what a registry reports about itself, so a policy can compare a source with a destination.
 */
package io.confluent.schema.exporter.licensing.entities;

import java.util.List;
import java.util.Objects;

/**
 * The licences and version a registry reports. equals is identity; compare values with
 * {@link #isEquivalent}.
 */
public class SchemaRegistryMetadata {

  private final List<V1License> licenses;
  private final String version;

  public SchemaRegistryMetadata(List<V1License> licenses, String version) {
    // The list is stored as passed, not copied, so later changes by the caller show through.
    this.licenses = licenses;
    this.version = version;
  }

  public List<V1License> getLicenses() {
    return licenses;
  }

  public String getVersion() {
    return version;
  }

  /** Whether the other metadata has the same version and the same licences in the same order. */
  public boolean isEquivalent(SchemaRegistryMetadata other) {
    // Licence equality is V1License.equals, which compares type and scope only.
    return other != null
        && Objects.equals(version, other.version)
        && Objects.equals(licenses, other.licenses);
  }

  @Override
  public int hashCode() {
    // Built from the same fields isEquivalent compares, so equivalent metadata hash alike.
    return Objects.hash(licenses, version);
  }

  @Override
  public String toString() {
    return "SchemaRegistryMetadata{version=" + version + ", licenses=" + licenses + "}";
  }
}
