/*
 * Holds a private copy of a decoded client config and hands out new copies, one of them with every
 * sensitive value replaced by a fixed marker for display.
 */
package io.confluent.schema.exporter.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One exporter's client config, as the destination client gets it. Its sensitive values are
 * encrypted at rest and hidden when shown.
 */
public class SchemaExporterClientConfig {

  /** The keys whose values are credentials. */
  public static final Set<String> PASSWORD_CONFIGS = Set.of(
      "schema.registry.ssl.keystore.password",
      "schema.registry.ssl.key.password",
      "schema.registry.ssl.truststore.password",
      "basic.auth.user.info",
      "bearer.auth.token",
      "bearer.auth.client.secret");
  public static final String HIDDEN = "[hidden]";
  public static final String CONFIG_PROVIDERS = "config.providers";

  private final Map<String, String> originals;

  /** Credentials and config provider settings, which may hold credentials of their own. */
  public static boolean isSensitive(String key) {
    // The prefix match needs the dot: "config.providers.file.class" is sensitive,
    // "config.providersx" is not.
    return PASSWORD_CONFIGS.contains(key)
        || key.equals(CONFIG_PROVIDERS) || key.startsWith(CONFIG_PROVIDERS + ".");
  }

  public SchemaExporterClientConfig(Map<String, String> originals) {
    // Copied, so later changes to the caller's map do not reach this config.
    this.originals = new HashMap<>(originals);
  }

  public Map<String, Object> originals() {
    // Each call returns a new map, widened to Object values for callers that take a generic config
    // map.
    return new HashMap<>(originals);
  }

  public Map<String, String> originalsStrings() {
    return new HashMap<>(originals);
  }

  public Map<String, String> originalsStringsWithHiddenPasswords() {
    Map<String, String> result = originalsStrings();
    // Works on the copy from originalsStrings, so the stored values are never replaced by the
    // marker.
    result.replaceAll((k, v) -> isSensitive(k) ? HIDDEN : v);
    return result;
  }
}
