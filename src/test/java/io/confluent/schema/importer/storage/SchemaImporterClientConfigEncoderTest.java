/*
 * Checks that the client-config encoder changes only the sensitive entries and leaves every other
 * value as given. `verifyEncodeDecode` builds server configs with different current and old
 * password-encoder secrets. `verifyEncoding` encodes with one of them, checks which values changed
 * and decodes with the same config. `verifyDecoding` decodes with another config and expects the
 * resolved map. In that map any `${provider:path:key}` placeholder has been replaced by the value
 * from `MockVault`, which is registered through the `config.providers` settings.
 */
package io.confluent.schema.importer.storage;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import io.confluent.rest.RestConfigException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.common.config.ConfigData;
import org.apache.kafka.common.config.provider.ConfigProvider;
import org.apache.kafka.common.errors.InvalidConfigurationException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

public class SchemaImporterClientConfigEncoderTest {

  @Test
  public void testEncodingWithSensitiveConfigs() throws Exception {
    Properties props = new Properties();
    props.setProperty("schema.registry.url",
        "http://localhost:8081");
    props.setProperty("schema.registry.ssl.keystore.location",
        "/path/to/keystore.jks");
    props.setProperty("schema.registry.ssl.keystore.password",
        "keystore-secret");
    props.setProperty("schema.registry.ssl.key.password",
        "key-secret");
    Set<String> sensitiveConfigs = ImmutableSet.of(
        "schema.registry.ssl.keystore.password",
        "schema.registry.ssl.key.password"
    );
    // There are no placeholders here, so the expected decoded map is the input itself.
    verifyEncodeDecode(Maps.fromProperties(props), sensitiveConfigs,
        Maps.fromProperties(props));
  }

  @Test
  public void testEncodingNoSensitiveConfigs() throws Exception {
    Properties props = new Properties();
    props.setProperty("schema.registry.url",
        "http://localhost:8081");
    // With no sensitive entries, encoding is expected to succeed even when the server config has
    // no secret.
    verifyEncodeDecode(Maps.fromProperties(props), Collections.emptySet(),
        Maps.fromProperties(props));
  }

  @Test
  public void testExternalizedConfigs() throws Exception {
    Properties props = new Properties();
    props.setProperty("schema.registry.url",
        "http://localhost:8081");
    // Registers a config provider under the alias `mockvault`. Its class and its `url` parameter
    // are passed through the `config.providers.<alias>.` keys.
    props.setProperty("config.providers", "mockvault");
    props.setProperty("config.providers.mockvault.class",
        MockVault.class.getName());
    props.setProperty("config.providers.mockvault.param.url", MockVault.URL);
    props.setProperty("schema.registry.ssl.keystore.location",
        "${mockvault:/clusterlink/test:schema.registry.ssl.keystore.location}");
    props.setProperty("schema.registry.ssl.keystore.password",
        "${mockvault:/clusterlink/test:schema.registry.ssl.keystore.password}");
    props.setProperty("schema.registry.ssl.key.password",
        "${mockvault:/clusterlink/test:schema.registry.ssl.key.password}");
    // The provider settings count as sensitive too, so their encoded values must differ from the
    // input. The keystore location is externalized but not sensitive, so its placeholder text must
    // pass through encoding unchanged.
    Set<String> sensitiveConfigs = ImmutableSet.of(
        "config.providers",
        "config.providers.mockvault.class",
        "config.providers.mockvault.param.url",
        "schema.registry.ssl.keystore.password",
        "schema.registry.ssl.key.password"
    );
    Set<String> externalizedConfigs = ImmutableSet.of(
        "schema.registry.ssl.keystore.location",
        "schema.registry.ssl.keystore.password",
        "schema.registry.ssl.key.password"
    );
    // Each externalized key is mapped to the vault's value and every other key is copied. Decoding
    // is expected to return exactly this map, which shows that it resolves placeholders.
    Properties resolvedProps = new Properties();
    Maps.fromProperties(props).forEach((k, v) ->
        resolvedProps.setProperty(k, externalizedConfigs.contains(k) ? MockVault.CONFIGS.get(k) : props.getProperty(k)));
    verifyEncodeDecode(Maps.fromProperties(props), sensitiveConfigs,
        Maps.fromProperties(resolvedProps));
  }

  // Verifies encoding with different secrets to ensure encoding and decoding is done using
  // the correct password encoder
  private void verifyEncodeDecode(Map<String, String> props,
                                  Set<String> sensitiveConfigs,
                                  Map<String, String> resolvedProps)
      throws RestConfigException {
    // The client config is built from the raw, unresolved map. Its originals are what the encoder
    // receives.
    SchemaImporterClientConfig clientConfig = new SchemaImporterClientConfig(props);

    // With no secret, encoding must throw `InvalidConfigurationException` whenever there is
    // anything sensitive to encode. With nothing sensitive, it must succeed.
    SchemaImporterServerConfig serverConfig1 = serverConfig(Optional.empty(), Optional.empty());
    SchemaImporterClientConfigEncoder encoder1 =
        new SchemaImporterClientConfigEncoder(serverConfig1);
    if (sensitiveConfigs.isEmpty()) {
      verifyEncoding(serverConfig1, clientConfig, sensitiveConfigs, resolvedProps);
    } else {
      assertThrows(InvalidConfigurationException.class, () -> encoder1.encode(props));
    }

    // This config has a current secret only.
    SchemaImporterServerConfig serverConfig2 =
        serverConfig(Optional.of("secret-1234"), Optional.empty());
    verifyEncoding(serverConfig2, clientConfig, sensitiveConfigs, resolvedProps);

    // This config has a new secret and an old one. Its encoded output is kept to test decoding
    // under each secret alone.
    SchemaImporterServerConfig serverConfig3 =
        serverConfig(Optional.of("secret-new"), Optional.of("secret-old"));
    Map<String, String> encoded = verifyEncoding(serverConfig3, clientConfig, sensitiveConfigs,
        resolvedProps);
    SchemaImporterServerConfig serverConfig4 =
        serverConfig(Optional.of("secret-new"), Optional.empty());
    // Decoding with only the new secret must reproduce the resolved map.
    verifyDecoding(serverConfig4, encoded, resolvedProps);
    SchemaImporterServerConfig serverConfig5 =
        serverConfig(Optional.of("secret-old"), Optional.empty());
    // Decoding with only the old secret is also expected to reproduce the resolved map from the
    // same encoded values.
    verifyDecoding(serverConfig5, encoded, resolvedProps);
  }

  private SchemaImporterServerConfig serverConfig(Optional<String> secret,
                                                  Optional<String> oldSecret)
      throws RestConfigException {
    Properties serverProps = new Properties();
    // An absent `Optional` leaves the property unset rather than setting it empty.
    secret.ifPresent(s -> serverProps.setProperty("password.encoder.secret", s));
    oldSecret.ifPresent(s -> serverProps.setProperty("password.encoder.old.secret", s));
    return new SchemaImporterServerConfig(serverProps);
  }

  private Map<String, String> verifyEncoding(SchemaImporterServerConfig serverConfig,
                                          SchemaImporterClientConfig clientConfig,
                                          Set<String> sensitiveConfigs,
                                          Map<String, String> resolvedProps) {
    SchemaImporterClientConfigEncoder encoder = new SchemaImporterClientConfigEncoder(serverConfig);

    // Verify password configs are encoded
    Map<String, String> props = new HashMap<>();
    // The originals are copied into a `HashMap` to form the map passed to `encode`.
    clientConfig.originalsStrings().forEach(props::put);
    Map<String, String> encodedProps = encoder.encode(props);
    // Every sensitive value must differ from its original after encoding.
    sensitiveConfigs.forEach(name ->
        assertNotEquals(clientConfig.originals().get(name), encodedProps.get(name))
    );
    // Verify non-password configs are not modified
    Set<String> restConfigs = clientConfig.originals().keySet();
    // After the sensitive names are removed, every remaining key, placeholders included, must come
    // out of encoding exactly as given.
    restConfigs.removeAll(sensitiveConfigs);
    restConfigs.forEach(name ->
        assertEquals(clientConfig.originals().get(name), encodedProps.get(name))
    );
    // Decoding with the same server config that encoded the values must give back the resolved
    // map.
    verifyDecoding(serverConfig, encodedProps, resolvedProps);
    return encodedProps;
  }

  private void verifyDecoding(SchemaImporterServerConfig serverConfig,
                              Map<String, String> encodedProps,
                              Map<String, String> resolvedProps) {
    SchemaImporterClientConfigEncoder encoder = new SchemaImporterClientConfigEncoder(serverConfig);
    SchemaImporterClientConfig clientConfig =
        encoder.clientConfig(encodedProps);
    // Exact map equality also fails if decoding adds or drops any key.
    assertEquals(resolvedProps, clientConfig.originals());
  }

  public static class MockVault implements ConfigProvider {
    public static final String URL = "https://mockvault";
    public static final Map<String, String> CONFIGS = ImmutableMap.of(
        "schema.registry.ssl.keystore.location",
        "/path/to/keystore.jks",
        "schema.registry.ssl.keystore.password",
        "keystore-password",
        "schema.registry.ssl.key.password",
        "key-password"
    );

    @Override
    public void configure(Map<String, ?> configs) {
      // The provider receives its `param.` settings with the prefix removed, so the URL arrives
      // under the key `url`.
      assertEquals(URL, configs.get("url"));
    }

    @Override
    public ConfigData get(String path) {
      return new ConfigData(CONFIGS);
    }

    @Override
    public ConfigData get(String path, Set<String> keys) {
      // The requested keys are ignored and the full map is returned. Placeholder lookup then picks
      // the key it needs.
      return get(path);
    }

    @Override
    public void close() {
    }
  }
}
