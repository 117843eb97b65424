/*
 * Stubs a registry client whose deployment reports three attributes, asks
 * MetadataUtils.getLicenses for the licences it derives from them, and expects the single fallback
 * entry rather than anything taken from the attributes.
 */
package io.confluent.schema.exporter.licensing.utils;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaRegistryDeployment;
import io.confluent.schema.exporter.licensing.entities.LicenseType;
import io.confluent.schema.exporter.licensing.entities.V1License;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/**
 * Attributes that do not parse as licences are skipped, and a registry left with none counts as
 * one with no licence (OPEN_SOURCE), never as UNKNOWN, whose level a strict policy lets through.
 */
public class MetadataUtilsUnreadableLicenseTest {

  @Test
  public void testUnreadableAttributesFallBackToOpenSource() throws Exception {
    SchemaRegistryClient client = mock(SchemaRegistryClient.class);
    SchemaRegistryDeployment deployment = mock(SchemaRegistryDeployment.class);
    when(client.getSchemaRegistryDeployment()).thenReturn(deployment);
    // Two attributes carry the license_v1_ prefix: one whose value is JSON naming UNKNOWN for both
    // fields, and one whose value is not JSON. The third attribute has no such prefix. The
    // assertions below require that even the well-formed UNKNOWN entry is dropped.
    when(deployment.getAttributes()).thenReturn(Arrays.asList(
        "license_v1_forged:{\"licenseType\":\"UNKNOWN\",\"deploymentScope\":\"UNKNOWN\"}",
        "license_v1_x:not json",
        "some_other_attribute"));

    List<V1License> licenses = MetadataUtils.getLicenses(client);

    // Exactly one licence must come back, and it must be the OPEN_SOURCE fallback, not the stubbed
    // UNKNOWN entry.
    assertEquals(1, licenses.size());
    assertEquals(LicenseType.OPEN_SOURCE, licenses.get(0).getLicenseType());
  }
}
