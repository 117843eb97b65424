/*
 * Wraps one importer's source registry client settings in a Kafka AbstractConfig whose definition
 * types only the URL list and five credential keys, the credentials as PASSWORD. The static
 * lookups accept stored keys with or without the schema.registry. prefix. isPassword is what both
 * the hiding here and the encryption in SchemaImporterClientConfigEncoder use to pick out
 * credentials.
 */
package io.confluent.schema.importer.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.types.Password;

/**
 * One importer's client config of the source registry. Variables of the {@code config.providers}
 * it names are resolved, so {@link #originals()} holds the resolved values.
 */
public class SchemaImporterClientConfig extends AbstractConfig {

  public static final String SCHEMA_REGISTRY_PREFIX = "schema.registry.";

  /** The typed keys, without the prefix; credentials are PASSWORD-typed. */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define("url", Type.LIST, "", Importance.HIGH, "The source registry's URLs.")
      .define("basic.auth.user.info", Type.PASSWORD, null, Importance.MEDIUM, "User and password.")
      .define("bearer.auth.token", Type.PASSWORD, null, Importance.MEDIUM, "A bearer token.")
      .define("ssl.keystore.password", Type.PASSWORD, null, Importance.MEDIUM, "Keystore password.")
      .define("ssl.key.password", Type.PASSWORD, null, Importance.MEDIUM, "Key password.")
      .define("ssl.truststore.password", Type.PASSWORD, null, Importance.MEDIUM,
          "Truststore password.");

  public SchemaImporterClientConfig(Map<String, ?> props) {
    // The false argument turns off logging of the values at construction; keys outside the
    // definition are still kept in the originals.
    super(CONFIG, props, false);
  }

  /** The type of a key, with or without the {@code schema.registry.} prefix. */
  public static Optional<ConfigDef.Type> configType(String name) {
    // Keys are looked up bare, so schema.registry.bearer.auth.token and bearer.auth.token both
    // give PASSWORD, url gives LIST, and any undefined key gives an empty result.
    ConfigDef.ConfigKey key = CONFIG.configKeys().get(name.startsWith(SCHEMA_REGISTRY_PREFIX)
        ? name.substring(SCHEMA_REGISTRY_PREFIX.length()) : name);
    return Optional.ofNullable(key).map(k -> k.type);
  }

  public static boolean isPassword(String name) {
    return configType(name).filter(Type.PASSWORD::equals).isPresent();
  }

  /** The originals as strings, with the values of credential keys hidden. */
  public Map<String, String> originalsStringsWithHiddenPasswords() {
    Map<String, String> result = new HashMap<>();
    // A null original becomes the string null through String.valueOf.
    originals().forEach((k, v) ->
        result.put(k, isPassword(k) ? Password.HIDDEN : String.valueOf(v)));
    return result;
  }
}
