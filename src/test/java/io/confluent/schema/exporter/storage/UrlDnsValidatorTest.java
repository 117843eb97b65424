package io.confluent.schema.exporter.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UrlDnsValidatorTest {

  @Test
  public void testAllowedUrls() throws SchemaRegistryException {
    // Allow an empty list and local:// URLs
    UrlDnsValidator.validateUrls(Collections.emptyList());
    UrlDnsValidator.validateUrls(Collections.singletonList("local:///"));
    // List.of gives an immutable list; the same URL must pass in that form too.
    List<String> local = List.of("local:///");
    UrlDnsValidator.validateUrls(local);
  }

  @Test
  public void testRejectedUrls() {
    // Reject loopback, malformed and unresolvable URLs
    assertValidationFails("http://localhost:8081");
    assertValidationFails("http://127.0.0.1:8081");
    assertValidationFails("://bad-url");
    assertValidationFails("not-a-url");
    // A name under the reserved example.com domain, expected not to resolve.
    assertValidationFails("http://this-host-does-not-exist-xyz.example.com:8081");
  }

  @Test(expected = SchemaRegistryException.class)
  public void testMixedUrlsWithLocalhostFails() throws SchemaRegistryException {
    // Reject a localhost URL
    List<String> mixed = List.of("http://localhost:8081");
    UrlDnsValidator.validateUrls(mixed);
  }

  @Test
  public void testAllowedInternalAddresses() throws UnknownHostException {
    // Class E: 240.0.0.0/4
    assertTrue(UrlDnsValidator.isAllowedInternalAddress(InetAddress.getByName("240.1.0.1")));
    assertTrue(UrlDnsValidator.isAllowedInternalAddress(InetAddress.getByName("255.255.255.255")));

    // 10.240.0.0/16
    assertTrue(UrlDnsValidator.isAllowedInternalAddress(InetAddress.getByName("10.240.0.1")));
    assertTrue(UrlDnsValidator.isAllowedInternalAddress(InetAddress.getByName("10.240.255.255")));

    // Regular private (not allowed)
    assertFalse(UrlDnsValidator.isAllowedInternalAddress(InetAddress.getByName("10.0.0.1")));
    // First /16 above the allowed one, so the range ends exactly at 10.240.255.255.
    assertFalse(UrlDnsValidator.isAllowedInternalAddress(InetAddress.getByName("10.241.0.1")));
    assertFalse(UrlDnsValidator.isAllowedInternalAddress(InetAddress.getByName("192.168.1.1")));

    // Loopback (not allowed)
    assertFalse(UrlDnsValidator.isAllowedInternalAddress(InetAddress.getByName("127.0.0.1")));

    // Link-local metadata address (not allowed)
    assertFalse(UrlDnsValidator.isAllowedInternalAddress(InetAddress.getByName("169.254.169.254")));
  }

  @Test
  public void testTrustedConfluentHosts() throws SchemaRegistryException {
    // Trusted Confluent domains
    assertTrue(UrlDnsValidator.isTrustedConfluentHost(
        "lsrc-abcdefg.us-central1.gcp.private.confluent.cloud"));
    assertTrue(UrlDnsValidator.isTrustedConfluentHost(
        "lsrc-abcdefg.us-west-2.aws.private.devel.cpdev.cloud"));

    // Untrusted domains
    assertFalse(UrlDnsValidator.isTrustedConfluentHost("example.com"));
    assertFalse(UrlDnsValidator.isTrustedConfluentHost("notconfluent.cloud"));

    // Trusted domains should pass validateUrls
    UrlDnsValidator.validateUrls(List.of("https://lsrc-abcdef.us-central1.gcp.private.confluent.cloud:443"));
  }

  /**
   * Fails the test if validateUrls returns normally; only SchemaRegistryException is caught, so
   * any other exception errors the test.
   */
  private void assertValidationFails(String url) {
    try {
      UrlDnsValidator.validateUrls(Collections.singletonList(url));
      fail("Expected SchemaRegistryException for URL: " + url);
    } catch (SchemaRegistryException e) {
      // expected
    }
  }
}
