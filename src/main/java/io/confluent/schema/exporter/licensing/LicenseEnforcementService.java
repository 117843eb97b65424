/*
 * Gates an export on licence rules. enforceLicenseCompatibility reads the local registry's
 * metadata and asks the factory for the policies its version needs. Only when there are any does
 * it read the destination's metadata and run each policy on the pair in turn.
 */
package io.confluent.schema.exporter.licensing;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.schema.exporter.licensing.entities.SchemaRegistryMetadata;
import io.confluent.schema.exporter.licensing.policies.EnforcementPolicy;
import io.confluent.schema.exporter.licensing.policies.SchemaExporterPolicyFactory;
import io.confluent.schema.exporter.licensing.utils.MetadataUtils;

import java.util.List;

/**
 * Checks that this registry's licence allows exporting to a destination registry. The policies
 * follow from this registry's version; a policy's rejection is passed on to the caller.
 */
public class LicenseEnforcementService {

  private final SchemaRegistryClient localClient;

  public LicenseEnforcementService(SchemaRegistryClient localClient) {
    this.localClient = localClient;
  }

  public void enforceLicenseCompatibility(SchemaRegistryClient destinationClient)
      throws SchemaRegistryException {
    // Checked before any metadata is read, so a null destination never leads to a call to the
    // local registry.
    if (destinationClient == null) {
      throw new IllegalArgumentException("Destination client cannot be null");
    }
    SchemaRegistryMetadata source = MetadataUtils.getMetadata(localClient);
    List<EnforcementPolicy> policies =
        SchemaExporterPolicyFactory.createPolicies(source.getVersion());
    // With no policies the destination is never contacted, so an unreachable destination does not
    // fail the check.
    if (policies.isEmpty()) {
      return;
    }
    SchemaRegistryMetadata destination = MetadataUtils.getMetadata(destinationClient);
    for (EnforcementPolicy policy : policies) {
      policy.enforce(source, destination);
    }
  }
}
