/*
 * validateUrls takes each URL through a fixed sequence: local URLs are skipped, the host is
 * extracted, trusted suffixes pass without a lookup, IP literals are refused, and then every
 * resolved address is checked. The first failing URL throws SchemaRegistryException, and the URLs
 * after it are not examined. The public helpers are also used on their own, for instance by the
 * REST resource for its IP-literal check, which needs no DNS.
 */
package io.confluent.schema.exporter.storage;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

/**
 * Checks destination registry URLs before an exporter talks to them: no IP literals, no names that
 * resolve to loopback, link-local or private addresses (bar the platform's own internal ranges),
 * no unresolvable names. Trusted private cloud endpoints are accepted by name without DNS.
 */
public class UrlDnsValidator {

  /**
   * The leading dot means a host matches only as a subdomain of a suffix, not a name that merely
   * ends in the same letters.
   */
  private static final List<String> TRUSTED_SUFFIXES = List.of(
      ".private.confluent.cloud", ".private.devel.cpdev.cloud");

  private UrlDnsValidator() {
  }

  public static void validateUrls(List<String> urls) throws SchemaRegistryException {
    for (String url : urls) {
      // A case-sensitive prefix test; such URLs skip every check below.
      if (url.startsWith("local:///")) {
        continue;
      }
      // Null for relative or unparsable URLs, which are reported as invalid instead of being
      // resolved.
      String host = extractHostname(url);
      if (host == null) {
        throw new SchemaRegistryException("Invalid schema registry URL: " + url);
      }
      // Runs before the IP and DNS checks, so a trusted name is accepted whatever it resolves to.
      if (isTrustedConfluentHost(host)) {
        continue;
      }
      // Literals are caught before getAllByName, which would otherwise accept them without any
      // lookup.
      if (isIpAddress(host)) {
        throw new SchemaRegistryException("IP addresses are not allowed: " + url);
      }
      InetAddress[] addresses;
      try {
        // A name can have several addresses; any single disallowed one rejects the URL.
        addresses = InetAddress.getAllByName(host);
      } catch (UnknownHostException e) {
        throw new SchemaRegistryException("Could not resolve host of " + url, e);
      }
      for (InetAddress address : addresses) {
        // The allowed ranges are IPv4 only, so an internal IPv6 address is always refused.
        if (isInternal(address) && !isAllowedInternalAddress(address)) {
          throw new SchemaRegistryException(
              "Host of " + url + " resolves to a disallowed address " + address.getHostAddress());
        }
      }
    }
  }

  /**
   * Adds fc00::/7 because the JDK's site-local test covers only fec0::/10 for IPv6. The 0xfe mask
   * keeps the top seven bits, so first bytes 0xfc and 0xfd both match.
   */
  private static boolean isInternal(InetAddress a) {
    byte[] b = a.getAddress();
    return a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isLinkLocalAddress()
        || a.isSiteLocalAddress() || a.isMulticastAddress()
        || (b.length == 16 && (b[0] & 0xfe) == 0xfc);  // fc00::/7 unique local
  }

  /** 240.0.0.0/4 and 10.240.0.0/16, the ranges the platform's private endpoints live in. */
  public static boolean isAllowedInternalAddress(InetAddress address) {
    byte[] b = address.getAddress();
    // Java bytes are signed, so 240 is stored as -16; masking with 0xff compares it as unsigned.
    // Example: a first byte of 243 masks to 0xf0 and passes.
    return b.length == 4 && ((b[0] & 0xf0) == 0xf0 || (b[0] == 10 && (b[1] & 0xff) == 240));
  }

  public static boolean isTrustedConfluentHost(String host) {
    // Locale.ROOT keeps lowercasing independent of the default locale, such as the Turkish dotless
    // i.
    String h = host.toLowerCase(Locale.ROOT);
    return TRUSTED_SUFFIXES.stream().anyMatch(h::endsWith);
  }

  /** The host of an absolute URL, without IPv6 brackets; null if there is none. */
  public static String extractHostname(String url) {
    try {
      String host = new URI(url).getHost();
      return host == null ? null : host.replaceAll("^\\[|]$", "");
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /** Whether the host is an IPv4 or IPv6 literal; never looks up DNS. */
  public static boolean isIpAddress(String host) {
    if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
      return true;
    }
    // Only strings with a colon made of hex digits, colons and dots, plus an optional %zone, reach
    // parsing. Example: fe80::1%eth0 passes, while example:1 fails on its letters.
    if (!host.contains(":") || !host.matches("[0-9a-fA-F:][0-9a-fA-F:.]*(%\\w+)?")) {
      return false;
    }
    try {
      // A host with a colon is parsed as an IPv6 literal, never resolved.
      InetAddress.getByName(host);
      return true;
    } catch (UnknownHostException e) {
      return false;
    }
  }
}
