/*
 * Round-trips exporter client configs through SchemaExporterClientConfigEncoder under several
 * server configs. verifyEncodeDecode runs three stages: no secret, where encode must fail if any
 * sensitive key is present; one secret; and a new plus old secret, where decode must work with
 * either one alone. verifyEncoding checks that sensitive keys change and the rest stay, and then
 * calls verifyDecoding, which compares the decoded originals to the expected resolved map. Other
 * tests cover tenantConfigProviderKeys, which reports config.providers keys other than the
 * encoder's own, and decode removing those keys when exporter.disallow.config.providers is true.
 * MockVault is a ConfigProvider that returns fixed values for the externalized placeholders.
 */
package io.confluent.schema.exporter.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import io.confluent.rest.RestConfigException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.common.config.ConfigData;
import org.apache.kafka.common.config.provider.ConfigProvider;
import org.apache.kafka.common.errors.InvalidConfigurationException;
import org.junit.Test;

public class SchemaExporterClientConfigEncoderTest {

  @Test
  public void testEncodingWithSensitiveConfigs() throws Exception {
    Properties props = new Properties();
    props.setProperty("schema.registry.url", "http://localhost:8081");
    props.setProperty("schema.registry.ssl.keystore.location", "/path/to/keystore.jks");
    props.setProperty("schema.registry.ssl.keystore.password", "keystore-secret");
    props.setProperty("schema.registry.ssl.key.password", "key-secret");
    // Only the two passwords are expected to change on encode; the URL and keystore location must
    // come through unchanged.
    Set<String> sensitiveConfigs = ImmutableSet.of(
        "schema.registry.ssl.keystore.password",
        "schema.registry.ssl.key.password");

    // Nothing is externalized here, so the expected decoded map is the input itself.
    verifyEncodeDecode(Maps.fromProperties(props), sensitiveConfigs, Maps.fromProperties(props));
  }

  @Test
  public void testEncodingNoSensitiveConfigs() throws Exception {
    Properties props = new Properties();
    props.setProperty("schema.registry.url", "http://localhost:8081");

    // With an empty sensitive set, even the encoder built without a secret must succeed.
    verifyEncodeDecode(Maps.fromProperties(props), Collections.emptySet(), Maps.fromProperties(props));
  }

  @Test
  public void testExternalizedConfigs() throws Exception {
    Properties props = new Properties();
    props.setProperty("schema.registry.url", "http://localhost:8081");
    // Kafka's provider mechanism instantiates the named class and passes
    // config.providers.mockvault.param.url to its configure as "url", which MockVault asserts.
    props.setProperty("config.providers", "mockvault");
    props.setProperty("config.providers.mockvault.class", MockVault.class.getName());
    props.setProperty("config.providers.mockvault.param.url", MockVault.URL);
    // Each placeholder names the provider, a path and a key; MockVault ignores the path and
    // answers from its fixed map.
    props.setProperty("schema.registry.ssl.keystore.location",
        "${mockvault:/clusterlink/test:schema.registry.ssl.keystore.location}");
    props.setProperty("schema.registry.ssl.keystore.password",
        "${mockvault:/clusterlink/test:schema.registry.ssl.keystore.password}");
    props.setProperty("schema.registry.ssl.key.password",
        "${mockvault:/clusterlink/test:schema.registry.ssl.key.password}");
    // The provider settings are listed as sensitive, so verifyEncoding asserts that encode changes
    // their stored values along with the two passwords.
    Set<String> sensitiveConfigs = ImmutableSet.of(
        "config.providers",
        "config.providers.mockvault.class",
        "config.providers.mockvault.param.url",
        "schema.registry.ssl.keystore.password",
        "schema.registry.ssl.key.password");
    Set<String> externalizedConfigs = ImmutableSet.of(
        "schema.registry.ssl.keystore.location",
        "schema.registry.ssl.keystore.password",
        "schema.registry.ssl.key.password");
    Properties resolvedProps = new Properties();
    // Expected decode result: externalized keys take MockVault's values, for example the keystore
    // password resolves to "keystore-password", while every other key, including the provider
    // settings, keeps its raw value.
    Maps.fromProperties(props).forEach((k, v) -> resolvedProps.setProperty(k,
        externalizedConfigs.contains(k) ? MockVault.CONFIGS.get(k) : props.getProperty(k)));

    verifyEncodeDecode(Maps.fromProperties(props), sensitiveConfigs, Maps.fromProperties(resolvedProps));
  }

  @Test
  public void testTenantConfigProviderKeysNullIsEmpty() {
    // A null map yields an empty list rather than an exception.
    assertEquals(Collections.emptyList(),
        SchemaExporterClientConfigEncoder.tenantConfigProviderKeys(null));
  }

  /**
   * A persisted thin config carrying the server encoder's own baseline must not be flagged:
   * the server-emitted {@code config.providers.encoder.*} entries are baseline, not an
   * attacker-injected provider chain.
   *
   * <p>These are opaque placeholder values, not real ciphertext.
   */
  @Test
  public void testTenantConfigProviderKeysIgnoresServerEncoderBaseline() {
    // Every provider-looking key here sits under config.providers.encoder.param, which counts as
    // the encoder's own entries and is not reported.
    Map<String, String> persisted = ImmutableMap.of(
        "schema.registry.url", "http://localhost:8081",
        "config.providers.encoder.param.encrypted.secret",
        "opaque-encrypted-blob",
        "config.providers.encoder.param.encrypted.secret.schema.registry.ssl.keystore.password",
        "opaque-encrypted-blob");

    assertEquals(Collections.emptyList(),
        SchemaExporterClientConfigEncoder.tenantConfigProviderKeys(persisted));
  }

  /**
   * A persisted thin config carrying an attacker-supplied provider chain (a bare {@code config.providers}
   * and the {@code config.providers.*} class key it would declare) must be flagged.
   */
  @Test
  public void testTenantConfigProviderKeysFlagsTenantInjection() {
    Map<String, String> persisted = new HashMap<>();
    persisted.put("schema.registry.url", "http://localhost:8081");
    // benign server-encoded entry, must NOT be flagged
    persisted.put("config.providers.encoder.param.encrypted.secret",
        "opaque-encrypted-blob");
    // attacker-supplied provider chain
    persisted.put("config.providers", "${encoder:config.providers}");
    persisted.put("config.providers.dir.class", "${encoder:config.providers.dir.class}");

    // Only the bare config.providers key and the declared dir class key are expected; the encoder
    // entry put earlier must be left out.
    List<String> flagged = SchemaExporterClientConfigEncoder.tenantConfigProviderKeys(persisted);

    // The comparison is order-sensitive, while the input is a HashMap.
    assertEquals(Arrays.asList("config.providers", "config.providers.dir.class"), flagged);
  }

  /**
   * A benign thin config run through the real {@code encode} must not be flagged by
   * {@code tenantConfigProviderKeys}, using a genuine round-trip rather than opaque placeholders.
   */
  @Test
  public void testTenantConfigProviderKeysExcludesRealEncodedBaseline() throws Exception {
    // strict baseline (no old secret)
    SchemaExporterClientConfigEncoder encoder =
        new SchemaExporterClientConfigEncoder(serverConfig(Optional.of("secret-1234"), Optional.empty()));

    Map<String, String> benign = ImmutableMap.of(
        "schema.registry.url", "http://localhost:8081",
        "schema.registry.ssl.keystore.password", "keystore-secret");

    // Whatever entries encode adds to hold the encrypted password must not show up in the flagged
    // list.
    Map<String, String> encoded = encoder.encode(benign);

    assertEquals(Collections.emptyList(),
        SchemaExporterClientConfigEncoder.tenantConfigProviderKeys(encoded));
  }

  /**
   * Mirror of the injection test above: a malicious {@code config.providers} chain run through
   * the real encoder must still be flagged.
   */
  @Test
  public void testTenantConfigProviderKeysFlagsRealEncodedInjection() throws Exception {
    SchemaExporterClientConfigEncoder encoder =
        new SchemaExporterClientConfigEncoder(serverConfig(Optional.of("secret-1234"), Optional.empty()));

    Map<String, String> malicious = ImmutableMap.of(
        "schema.registry.url", "http://localhost:8081",
        "config.providers", "dir",
        "config.providers.dir.class",
        "org.apache.kafka.common.config.provider.DirectoryConfigProvider");

    // Encoding keeps the tenant's provider keys under names that tenantConfigProviderKeys still
    // reports, in the same order as the hand-built case.
    Map<String, String> encoded = encoder.encode(malicious);

    assertEquals(Arrays.asList("config.providers", "config.providers.dir.class"),
        SchemaExporterClientConfigEncoder.tenantConfigProviderKeys(encoded));
  }

  /**
   * With exporter.disallow.config.providers=true, decode() must strip {@code config.providers}
   * keys from the decoded map.
   */
  @Test
  public void testDecodeStripsTenantConfigProvidersWhenDisallowed() throws Exception {
    SchemaExporterClientConfigEncoder encoder =
        new SchemaExporterClientConfigEncoder(serverConfig(Optional.of("secret-1234"), Optional.empty(), true));
    // Encode the provider keys with an encoder that allows them, simulating a stored value
    // that carries tenant config.providers keys.
    Map<String, String> encoded = new SchemaExporterClientConfigEncoder(
        serverConfig(Optional.of("secret-1234"), Optional.empty(), false))
        .encode(ImmutableMap.of(
            "schema.registry.url", "http://localhost:8081",
            "config.providers", "dir",
            "config.providers.dir.class",
            "org.apache.kafka.common.config.provider.DirectoryConfigProvider"));

    // The decoding encoder has the flag on, so this decode is the step expected to drop the
    // provider keys.
    Map<String, ?> decoded = encoder.decode(encoded);

    // The provider keys must be stripped on the disallow path.
    assertFalse(decoded.containsKey("config.providers"));
    assertFalse(decoded.containsKey("config.providers.dir.class"));
    // The benign key survives unchanged.
    assertEquals("http://localhost:8081", decoded.get("schema.registry.url"));
  }

  /**
   * Control: the same tenant-supplied config.providers chain round-trips when
   * exporter.disallow.config.providers=false.
   */
  @Test
  public void testDecodeKeepsTenantConfigProvidersWhenAllowed() throws Exception {
    SchemaExporterClientConfigEncoder encoder =
        new SchemaExporterClientConfigEncoder(serverConfig(Optional.of("secret-1234"), Optional.empty(), false));

    Map<String, String> encoded = encoder.encode(ImmutableMap.of(
        "schema.registry.url", "http://localhost:8081",
        "config.providers", "dir",
        "config.providers.dir.class",
        "org.apache.kafka.common.config.provider.DirectoryConfigProvider"));

    // The same secret encodes and decodes, and with the flag off both provider keys come back with
    // their original values.
    Map<String, ?> decoded = encoder.decode(encoded);

    // With the option off, the config provider keys are preserved.
    assertEquals("dir", decoded.get("config.providers"));
    assertEquals("org.apache.kafka.common.config.provider.DirectoryConfigProvider",
        decoded.get("config.providers.dir.class"));
  }

  /**
   * The disallow strip must leave other decoded keys intact.
   */
  @Test
  public void testDecodeBenignConfigUnaffectedWhenDisallowed() throws Exception {
    SchemaExporterClientConfigEncoder encoder =
        new SchemaExporterClientConfigEncoder(serverConfig(Optional.of("secret-1234"), Optional.empty(), true));

    Map<String, String> encoded = encoder.encode(ImmutableMap.of(
        "schema.registry.url", "http://localhost:8081",
        "schema.registry.ssl.keystore.password", "keystore-secret"));

    // A sensitive password is included to show that decryption still happens on the disallow path,
    // not just pass-through of plain keys.
    Map<String, ?> decoded = encoder.decode(encoded);

    // No config.providers keys present, so the strip is a no-op for config-provider keys.
    assertEquals("keystore-secret", decoded.get("schema.registry.ssl.keystore.password"));
    assertEquals("http://localhost:8081", decoded.get("schema.registry.url"));
  }

  private void verifyEncodeDecode(
      Map<String, String> props,
      Set<String> sensitiveConfigs,
      Map<String, String> resolvedProps) throws RestConfigException {

    // Built from the raw input; its originals serve as the reference values for the encode checks.
    SchemaExporterClientConfig clientConfig = new SchemaExporterClientConfig(props);

    // Encoding with no password.encoder.secret. When sensitive configs are found, we fail.
    SchemaExporterServerConfig serverConfig1 = serverConfig(Optional.empty(), Optional.empty());
    SchemaExporterClientConfigEncoder encoder1 = new SchemaExporterClientConfigEncoder(serverConfig1);
    // Without a secret, encode succeeds only when nothing sensitive is present; otherwise it must
    // throw InvalidConfigurationException.
    if (sensitiveConfigs.isEmpty()) {
      verifyEncoding(serverConfig1, clientConfig, sensitiveConfigs, resolvedProps);
    } else {
      assertThrows(InvalidConfigurationException.class, () -> encoder1.encode(props));
    }

    // Encoding with a defined secret
    SchemaExporterServerConfig serverConfig2 = serverConfig(Optional.of("secret-1234"), Optional.empty());
    // With one secret the full encode and decode round trip must succeed, and sensitive values
    // must differ from the input.
    verifyEncoding(serverConfig2, clientConfig, sensitiveConfigs, resolvedProps);

    // Encoding with both a new and an old secret; decoding should succeed with either one
    SchemaExporterServerConfig serverConfig3 = serverConfig(Optional.of("secret-new"), Optional.of("secret-old"));
    // Encoded while both secrets are configured; the two decodes below use only the new secret and
    // then only the old one, and each must produce the same resolved map.
    Map<String, String> encoded = verifyEncoding(serverConfig3, clientConfig, sensitiveConfigs, resolvedProps);
    verifyDecoding(serverConfig(Optional.of("secret-new"), Optional.empty()), encoded, resolvedProps);
    verifyDecoding(serverConfig(Optional.of("secret-old"), Optional.empty()), encoded, resolvedProps);
  }

  private SchemaExporterServerConfig serverConfig(Optional<String> secret, Optional<String> oldSecret)
      throws RestConfigException {
    return serverConfig(secret, oldSecret, false);
  }

  private SchemaExporterServerConfig serverConfig(Optional<String> secret, Optional<String> oldSecret,
      boolean disallowConfigProviders) throws RestConfigException {
    Properties serverProps = new Properties();
    // An empty Optional leaves the property unset instead of writing an empty value.
    secret.ifPresent(s -> serverProps.setProperty("password.encoder.secret", s));
    oldSecret.ifPresent(s -> serverProps.setProperty("password.encoder.old.secret", s));
    // The disallow property is written only when requested; otherwise it is absent from the server
    // properties.
    if (disallowConfigProviders) {
      serverProps.setProperty("exporter.disallow.config.providers", "true");
    }
    return new SchemaExporterServerConfig(serverProps);
  }

  private Map<String, String> verifyEncoding(
      SchemaExporterServerConfig serverConfig,
      SchemaExporterClientConfig clientConfig,
      Set<String> sensitiveConfigs,
      Map<String, String> resolvedProps) {
    SchemaExporterClientConfigEncoder encoder = new SchemaExporterClientConfigEncoder(serverConfig);
    Map<String, String> props = new HashMap<>();
    // Copies the string originals into a HashMap that is then passed to encode.
    clientConfig.originalsStrings().forEach(props::put);
    Map<String, String> encodedProps = encoder.encode(props);

    // Verify that sensitive configs are encoded
    sensitiveConfigs.forEach(name -> assertNotEquals(clientConfig.originals().get(name), encodedProps.get(name)));

    // All other configs should be the original value
    Set<String> restConfigs = clientConfig.originals().keySet();
    // What remains are the keys that are not sensitive, and each must equal its input value after
    // encode.
    restConfigs.removeAll(sensitiveConfigs);
    restConfigs.forEach(name -> assertEquals(clientConfig.originals().get(name), encodedProps.get(name)));

    verifyDecoding(serverConfig, encodedProps, resolvedProps);
    return encodedProps;
  }

  private void verifyDecoding(
      SchemaExporterServerConfig serverConfig,
      Map<String, String> encodedProps,
      Map<String, String> resolvedProps) {
    SchemaExporterClientConfigEncoder encoder = new SchemaExporterClientConfigEncoder(serverConfig);
    // clientConfig both decodes the stored values and resolves provider placeholders, so its
    // originals are compared against the resolved expectations rather than the raw input.
    SchemaExporterClientConfig clientConfig = encoder.clientConfig(encodedProps);
    assertEquals(resolvedProps, clientConfig.originals());
  }

  /**
   * Test ConfigProvider that Kafka creates by class name from the config.providers settings; it
   * serves one fixed map for every lookup.
   */
  public static class MockVault implements ConfigProvider {
    public static final String URL = "https://mockvault";
    public static final Map<String, String> CONFIGS = ImmutableMap.of(
        "schema.registry.ssl.keystore.location", "/path/to/keystore.jks",
        "schema.registry.ssl.keystore.password", "keystore-password",
        "schema.registry.ssl.key.password", "key-password");

    @Override
    public void configure(Map<String, ?> configs) {
      // Fails the test if the param.url setting did not reach configure under the "url" key.
      assertEquals(MockVault.URL, configs.get("url"));
    }

    @Override
    public ConfigData get(String path) {
      // Ignores the path, so every placeholder resolves against the same three entries.
      return new ConfigData(CONFIGS);
    }

    @Override
    public ConfigData get(String path, Set<String> keys) {
      // The requested key set is ignored as well; the full map is returned and the caller reads
      // the keys it needs.
      return get(path);
    }

    @Override
    public void close() {
    }
  }
}
