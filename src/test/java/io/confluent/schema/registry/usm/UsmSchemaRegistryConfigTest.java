/*
 * Builds UsmSchemaRegistryConfig from in-memory Properties or from a file path and checks how the
 * hybrid-extension settings are read back. The tests cover empty-string and false defaults,
 * overriding the endpoint-validation flag, and custom remote endpoint, key and secret values
 * alongside typed boolean, int and long settings. They also cover the exception thrown for a
 * missing config file.
 */
package io.confluent.schema.registry.usm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.rest.RestConfigException;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Unit tests for Schema Registry Configuration related to Hybrid SR extensions.
 */
public class UsmSchemaRegistryConfigTest {

  @Test
  public void testSampleDefaultValues() throws RestConfigException {
    Properties props = new Properties();
    // An empty Properties object leaves only the declared defaults in effect.
    UsmSchemaRegistryConfig config = new UsmSchemaRegistryConfig(props);

    assertEquals("", config.getUsmSRRemoteTargetUrl(), "Remote URL should be empty by default");
    assertEquals("", config.getUsmSRRemoteApiKey(), "API key should be empty by default");
    assertEquals("", config.getUsmSRRemoteApiSecret(), "API secret should be empty by default");
    assertFalse(config.isUsmSRRemoteUrlValidationEnabled(), "Remote URL validation should be disabled by default");
  }

  @Test
  public void testRemoteUrlValidationOverride() throws RestConfigException {
    Properties props = new Properties();
    // The flag is supplied as the string true and must come back as a boolean.
    props.put("usm.schema.registry.remote.endpoint.validation.enabled", "true");
    UsmSchemaRegistryConfig config = new UsmSchemaRegistryConfig(props);
    assertTrue(config.isUsmSRRemoteUrlValidationEnabled(), "Remote URL validation should match the configured value when overridden");
  }

  @Test
  public void testSampleCustomValues() throws RestConfigException {
    Properties props = new Properties();
    String expectedUrl = "https://lsrc-abc.us-west-2.aws.confluent.cloud";
    String expectedApiKey = "test-key";
    String expectedApiSecret = "test-secret";
    boolean expectedBool = true;
    int expectedInt = 10;
    long expectedLong = 100L;

    props.put("usm.schema.registry.remote.endpoint", expectedUrl);
    props.put("usm.schema.registry.remote.api.key", expectedApiKey);
    props.put("usm.schema.registry.remote.api.secret", expectedApiSecret);

    // Boolean and numeric settings are supplied as strings, as Properties values usually are. The
    // assertions below read them back through the typed getBoolean, getInt and getLong accessors.
    props.put("usm.schema.registry.fallback.get.enabled", String.valueOf(expectedBool));
    props.put("usm.schema.registry.local.post.subject.enabled", String.valueOf(expectedBool));
    props.put("usm.schema.registry.forward.max.retries", String.valueOf(expectedInt));
    props.put("usm.schema.registry.forward.retries.wait.ms", String.valueOf(expectedLong));

    UsmSchemaRegistryConfig config = new UsmSchemaRegistryConfig(props);

    // The dedicated getters must return the supplied strings unchanged.
    assertEquals(expectedUrl, config.getUsmSRRemoteTargetUrl(), "Remote URL should match the configured value");
    assertEquals(expectedApiKey, config.getUsmSRRemoteApiKey(), "API key should match the configured value");
    assertEquals(expectedApiSecret, config.getUsmSRRemoteApiSecret(), "API secret should match the configured value");

    // Verify forwarding and fallback configs
    assertEquals(expectedBool, config.getBoolean("usm.schema.registry.fallback.get.enabled"), "Boolean config should match configured value");
    assertEquals(expectedBool, config.getBoolean("usm.schema.registry.local.post.subject.enabled"), "Boolean config should match configured value");
    assertEquals(expectedInt, config.getInt("usm.schema.registry.forward.max.retries"), "Int config should match configured value");
    assertEquals(expectedLong, config.getLong("usm.schema.registry.forward.retries.wait.ms"), "Long config should match configured value");
  }

  @Test
  public void testLoadFromFile() {
    // A missing file makes the file-path constructor fail with RestConfigException.
    assertThrows(RestConfigException.class, () -> {
      // assertThrows fails the test if the constructor returns normally or throws an exception
      // that is not a RestConfigException.
      new UsmSchemaRegistryConfig("non-existent-file.properties");
    }, "Should throw exception for non-existent config file");
  }

}
