/*
 * Base of the licence policies run on an export. Each subclass reduces both registries' licences
 * to their highest privilege level with level, compares the two, and either logs WARNING or INFO
 * or throws SchemaRegistryException to reject the export. Subclasses share the logger and the two
 * message texts.
 */
package io.confluent.schema.exporter.licensing.policies;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.schema.exporter.licensing.LicensePrivilegeManager;
import io.confluent.schema.exporter.licensing.entities.LicensePrivilegeLevel;
import io.confluent.schema.exporter.licensing.entities.SchemaRegistryMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A licence rule applied to an export from a source registry to a destination registry. */
public abstract class EnforcementPolicy {

  /** Logged when a CP_FOR_CC licence exports to a destination it is not meant for. */
  public static final String WARNING = "WARNING: Your license for Customer-Managed Confluent "
      + "Platform for Confluent Cloud may be used solely to access and use the Cloud Service. "
      + "When operating under this specific license, Confluent does not provide support for any "
      + "self-managed (Confluent Platform) components utilised exclusively for Confluent Platform "
      + "broker use cases. To be eligible for support, you must ensure you are connecting to a "
      + "Confluent Cloud broker or are utilising a valid Enterprise license for a Confluent "
      + "Platform subscription.";

  /** Logged when a CP_FOR_CC licence exports to another CP_FOR_CC one. */
  public static final String INFO = "Confluent Platform for Confluent Cloud licenses should be "
      + "used to connect to Confluent Cloud.";

  /**
   * Named for the concrete subclass through getClass(); setLogger replaces it, for example to
   * capture output.
   */
  protected Logger log = LoggerFactory.getLogger(getClass());

  public void setLogger(Logger log) {
    this.log = log;
  }

  public abstract String getPolicyName();

  public abstract void enforce(SchemaRegistryMetadata source, SchemaRegistryMetadata destination)
      throws SchemaRegistryException;

  protected static LicensePrivilegeLevel level(SchemaRegistryMetadata metadata) {
    // The metadata must not be null, and a null or empty licence list gives NONE.
    return LicensePrivilegeManager.determineHighestPrivilegeLevel(metadata.getLicenses());
  }
}
