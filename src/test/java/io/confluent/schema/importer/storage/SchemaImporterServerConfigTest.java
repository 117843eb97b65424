/*
 * Builds the server config once from a full `Properties` set, with every value given as a string.
 * Each test then checks that one accessor returns the parsed, typed value. The two secrets come
 * back as `Optional<Password>`, and the key-factory algorithm comes back as an `Optional<String>`.
 * The remaining accessors return plain values.
 */
package io.confluent.schema.importer.storage;

import io.confluent.rest.RestConfigException;

import java.util.Optional;
import java.util.Properties;

import org.apache.kafka.common.config.types.Password;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SchemaImporterServerConfigTest {

  private Properties props;
  private SchemaImporterServerConfig config;

  @Before
  public void setUp() throws RestConfigException {
    props = new Properties();
    // All values are strings here. The config parses the numeric ones into ints, which the
    // accessors return.
    props.put("importer.config.topic", "_importer_configs");
    props.put("importer.state.topic", "_importer_states");
    props.put("importer.max.importers", "2");
    props.put("importer.num.threads", "4");
    props.put("importer.max.retries", "3");
    props.put("importer.retries.wait.ms", "1000");
    props.put("importer.retries.max.wait.ms", "20000");
    // Both the current and the old encoder secret are set, so both optional accessors are expected
    // to be present.
    props.put("password.encoder.secret", "secret");
    props.put("password.encoder.old.secret", "oldSecret");
    props.put("password.encoder.keyfactory.algorithm", "PBKDF2WithHmacSHA512");
    props.put("password.encoder.cipher.algorithm", "AES/CBC/PKCS5Padding");
    props.put("password.encoder.key.length", "128");
    props.put("password.encoder.iterations", "4096");

    config = new SchemaImporterServerConfig(props);
  }

  @Test
  public void testImporterConfigTopic() {
    assertEquals("_importer_configs", config.importerConfigTopic());
  }

  @Test
  public void testImporterStateTopic() {
    assertEquals("_importer_states", config.importerStateTopic());
  }

  @Test
  public void testImporterMaxImporters() {
    assertEquals(2, config.importerMaxImporters());
  }

  @Test
  public void testImporterNumThreads() {
    assertEquals(4, config.importerNumThreads());
  }

  @Test
  public void testImporterMaxRetries() {
    assertEquals(3, config.importerMaxRetries());
  }

  @Test
  public void testImporterRetriesWaitMs() {
    // The retry wait settings, 1000 ms here, and the 20000 ms cap are read back unchanged in
    // milliseconds.
    assertEquals(1000, config.importerRetriesWaitMs());
  }

  @Test
  public void testImporterRetriesMaxWaitMs() {
    assertEquals(20000, config.importerRetriesMaxWaitMs());
  }

  @Test
  public void testPasswordEncoderSecret() {
    // The secret is wrapped in a `Password`, so `value()` is needed to compare it with the plain
    // string.
    Optional<Password> secret = config.passwordEncoderSecret();
    assertTrue(secret.isPresent());
    assertEquals("secret", secret.get().value());
  }

  @Test
  public void testPasswordEncoderOldSecret() {
    Optional<Password> oldSecret = config.passwordEncoderOldSecret();
    assertTrue(oldSecret.isPresent());
    assertEquals("oldSecret", oldSecret.get().value());
  }

  @Test
  public void testPasswordEncoderCipherAlgorithm() {
    // The cipher algorithm comes back as a plain string, while the key-factory algorithm below
    // comes back wrapped in an `Optional`.
    assertEquals("AES/CBC/PKCS5Padding", config.passwordEncoderCipherAlgorithm());
  }

  @Test
  public void testPasswordEncoderKeyFactoryAlgorithm() {
    Optional<String> algorithm = config.passwordEncoderKeyFactoryAlgorithm();
    assertTrue(algorithm.isPresent());
    assertEquals("PBKDF2WithHmacSHA512", algorithm.get());
  }

  @Test
  public void testPasswordEncoderKeyLength() {
    // The key length of 128 and the iteration count of 4096 are parsed from strings into ints.
    assertEquals(128, config.passwordEncoderKeyLength());
  }

  @Test
  public void testPasswordEncoderIterations() {
    assertEquals(4096, config.passwordEncoderIterations());
  }

}
