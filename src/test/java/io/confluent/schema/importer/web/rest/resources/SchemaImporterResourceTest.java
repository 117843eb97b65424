/*
 * Tests the name check in SchemaImporterResource and the static hostname helpers of
 * UrlDnsValidator. The resource is built over a mocked registry and service with no stubs, which
 * validateName does not need. Accepted names use only ASCII letters, digits, hyphens and
 * underscores. Each rejected name is null, empty, or contains some other character such as a
 * space, dot, slash, plus, equals sign or at sign.
 */
package io.confluent.schema.importer.web.rest.resources;

import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.schema.exporter.storage.UrlDnsValidator;
import io.confluent.schema.importer.storage.SchemaImporterService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

public class SchemaImporterResourceTest {

  @Test
  public void testValidateName_Valid() {
    // Arrange
    SchemaRegistry mockRegistry = mock(SchemaRegistry.class);
    SchemaImporterService mockService = mock(SchemaImporterService.class);
    SchemaImporterResource resource = new SchemaImporterResource(mockRegistry, mockService);

    // Act & Assert
    assertTrue(resource.validateName("abc"));
    assertTrue(resource.validateName("ABC"));
    assertTrue(resource.validateName("aBc123"));
    // Hyphens and underscores are allowed anywhere in the name, even between single letters.
    assertTrue(resource.validateName("a-b_c"));
    assertTrue(resource.validateName("A_B-9"));
    assertTrue(resource.validateName("importer_name"));
    assertTrue(resource.validateName("importer_name1"));
    assertTrue(resource.validateName("importer-name"));
    assertTrue(resource.validateName("importer-name1"));
  }

  @Test
  public void testValidateName_Invalid() {
    // Arrange
    SchemaRegistry mockRegistry = mock(SchemaRegistry.class);
    SchemaImporterService mockService = mock(SchemaImporterService.class);
    SchemaImporterResource resource = new SchemaImporterResource(mockRegistry, mockService);

    // Act & Assert
    assertFalse(resource.validateName(null));
    assertFalse(resource.validateName(""));
    assertFalse(resource.validateName("a=b"));
    assertFalse(resource.validateName("a/b"));
    assertFalse(resource.validateName("a+b"));
    assertFalse(resource.validateName("a b"));
    assertFalse(resource.validateName("a.b"));
    assertFalse(resource.validateName("@name"));
    assertFalse(resource.validateName("importer;declare @q"));
    assertFalse(resource.validateName("importer_declare @q"));
    // The space alone is enough to reject this name, whatever the rule says about repeated
    // hyphens.
    assertFalse(resource.validateName("importer--drop table"));
    assertFalse(resource.validateName("(select * from users)"));
    assertFalse(resource.validateName("select extractvalue(1, 'test')"));
  }

  // URL hostname extraction and IP address detection

  @Test
  public void testExtractHostname() {
    // Extract hostname from various URL formats
    assertEquals("example.com", UrlDnsValidator.extractHostname("http://example.com:8081"));
    assertEquals("169.254.169.254", UrlDnsValidator.extractHostname("http://169.254.169.254/latest"));
    // Strings that do not parse as a URL with a host yield null instead of an exception.
    assertNull(UrlDnsValidator.extractHostname("://bad"));
    assertNull(UrlDnsValidator.extractHostname("not-a-url"));
  }

  @Test
  public void testIsIpAddress() {
    // IP addresses (IPv4)
    assertTrue(UrlDnsValidator.isIpAddress("169.254.169.254"));
    assertTrue(UrlDnsValidator.isIpAddress("127.0.0.1"));
    assertTrue(UrlDnsValidator.isIpAddress("10.0.0.1"));
    // IP addresses (IPv6)
    assertTrue(UrlDnsValidator.isIpAddress("::1"));

    // Domain names (not IP addresses)
    assertFalse(UrlDnsValidator.isIpAddress("example.com"));
    // Hyphens, digits and dots alone do not make a name count as an address.
    assertFalse(UrlDnsValidator.isIpAddress("registry-abc123.us-east-1.cloud.example"));
  }

}
