package io.confluent.schema.exporter.storage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests for the expected exporter name header value.
 */
public class ExporterNameHeaderTest {

  @Test
  public void testExporterNameHeaderConstantExists() {
    // Verify the header name is defined with expected value
    String expectedHeaderName = "Confluent-Schema-Exporter-Name";
    assertEquals(expectedHeaderName, AbstractSchemaExporterService.CONFLUENT_EXPORTER_NAME_HEADER);
  }

  @Test
  public void testExporterNameHeaderConstantValue() {
    String headerName = AbstractSchemaExporterService.CONFLUENT_EXPORTER_NAME_HEADER;

    // Verify the header follows the expected naming convention (Confluent- prefix)
    assertEquals("Header should start with Confluent-", "Confluent-",
        headerName.substring(0, 10));
    assertEquals("Header should contain 'Exporter'", true, headerName.contains("Exporter"));
    assertEquals("Header should contain 'Name'", true, headerName.contains("Name"));
  }
}
