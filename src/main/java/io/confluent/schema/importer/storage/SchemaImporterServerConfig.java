/*
 * Reads the importer and password encoder settings out of the registry's properties through a
 * Kafka ConfigDef that supplies defaults and range checks. The superclass constructor call must
 * come first, so the static check validates the properties inside its argument and turns a
 * ConfigException into the RestConfigException the constructor declares. Accessors return typed
 * values, and settings whose default is null come back as Optional. SchemaImporterService reads
 * the topic, autoresume and encoder settings; SchemaImporterClientConfigEncoder reads the
 * password.encoder ones.
 */
package io.confluent.schema.importer.storage;

import io.confluent.rest.RestConfigException;

import java.util.Optional;
import java.util.Properties;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

/**
 * The importer's settings, read from the registry's original properties. Keys of the registry
 * itself are ignored; values may be strings or already typed.
 */
public class SchemaImporterServerConfig extends AbstractConfig {

  /**
   * Key names are public so other code can refer to the same settings; each is defined in CONFIG
   * below.
   */
  public static final String IMPORTER_CONFIG_TOPIC = "importer.config.topic";
  public static final String IMPORTER_STATE_TOPIC = "importer.state.topic";
  public static final String IMPORTER_MAX_IMPORTERS = "importer.max.importers";
  public static final String IMPORTER_NUM_THREADS = "importer.num.threads";
  public static final String IMPORTER_MAX_RETRIES = "importer.max.retries";
  public static final String IMPORTER_RETRIES_WAIT_MS = "importer.retries.wait.ms";
  public static final String IMPORTER_RETRIES_MAX_WAIT_MS = "importer.retries.max.wait.ms";
  public static final String IMPORTER_AUTORESUME_INTERVAL_SECS =
      "importer.autoresume.interval.secs";
  public static final String IMPORTER_SANITIZE_TRACE = "importer.sanitize.trace";
  /**
   * Both secrets are PASSWORD-typed, so their values print hidden in the Kafka config's string
   * forms.
   */
  public static final String PASSWORD_ENCODER_SECRET = "password.encoder.secret";
  public static final String PASSWORD_ENCODER_OLD_SECRET = "password.encoder.old.secret";
  public static final String PASSWORD_ENCODER_CIPHER_ALGORITHM =
      "password.encoder.cipher.algorithm";
  public static final String PASSWORD_ENCODER_KEYFACTORY_ALGORITHM =
      "password.encoder.keyfactory.algorithm";
  public static final String PASSWORD_ENCODER_KEY_LENGTH = "password.encoder.key.length";
  public static final String PASSWORD_ENCODER_ITERATIONS = "password.encoder.iterations";

  /**
   * Ranges are checked on parse; for example importer.num.threads=0 fails atLeast(1), and a
   * non-numeric importer.max.retries fails the INT type.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(IMPORTER_CONFIG_TOPIC, Type.STRING, "_importer_configs", Importance.HIGH,
          "The topic that stores the importers' configs.")
      .define(IMPORTER_STATE_TOPIC, Type.STRING, "_importer_states", Importance.HIGH,
          "The topic that stores the importers' states.")
      .define(IMPORTER_MAX_IMPORTERS, Type.INT, 10, Importance.MEDIUM,
          "The most importers a tenant may have.")
      .define(IMPORTER_NUM_THREADS, Type.INT, 10, ConfigDef.Range.atLeast(1), Importance.LOW,
          "Threads that run the importer tasks.")
      .define(IMPORTER_MAX_RETRIES, Type.INT, 5, ConfigDef.Range.atLeast(0), Importance.LOW,
          "Retries of a failed call to the source.")
      .define(IMPORTER_RETRIES_WAIT_MS, Type.INT, 1000, ConfigDef.Range.atLeast(0),
          Importance.LOW, "The first wait before a retry, doubled on each retry.")
      .define(IMPORTER_RETRIES_MAX_WAIT_MS, Type.INT, 30000, ConfigDef.Range.atLeast(0),
          Importance.LOW, "The longest wait before a retry.")
      .define(IMPORTER_AUTORESUME_INTERVAL_SECS, Type.INT, 60, ConfigDef.Range.atLeast(1),
          Importance.LOW, "Seconds between resumes of importers paused by a retriable error.")
      .define(IMPORTER_SANITIZE_TRACE, Type.BOOLEAN, false, Importance.LOW,
          "Whether a stored failure trace is replaced by a generic message.")
      .define(PASSWORD_ENCODER_SECRET, Type.PASSWORD, null, Importance.MEDIUM,
          "The secret that encrypts sensitive importer configs at rest.")
      .define(PASSWORD_ENCODER_OLD_SECRET, Type.PASSWORD, null, Importance.LOW,
          "The previous secret, still accepted for decryption.")
      .define(PASSWORD_ENCODER_CIPHER_ALGORITHM, Type.STRING, "AES/CBC/PKCS5Padding",
          Importance.LOW, "The cipher that encrypts sensitive importer configs.")
      .define(PASSWORD_ENCODER_KEYFACTORY_ALGORITHM, Type.STRING, null, Importance.LOW,
          "The key derivation of the encryption key; PBKDF2WithHmacSHA512 if unset.")
      .define(PASSWORD_ENCODER_KEY_LENGTH, Type.INT, 128, ConfigDef.Range.atLeast(8),
          Importance.LOW, "The encryption key length, in bits.")
      .define(PASSWORD_ENCODER_ITERATIONS, Type.INT, 4096, ConfigDef.Range.atLeast(1),
          Importance.LOW, "The iterations of the key derivation.");

  public SchemaImporterServerConfig(Properties props) throws RestConfigException {
    // Every registry property is passed in; ConfigDef reads only the keys it defines, and false
    // turns off logging of the parsed values.
    super(CONFIG, check(props), false);
  }

  private static Properties check(Properties props) throws RestConfigException {
    try {
      // Only checks: the parsed map is discarded and the superclass parses the same properties
      // again.
      CONFIG.parse(props);
      return props;
    } catch (ConfigException e) {
      throw new RestConfigException(e.getMessage(), e);
    }
  }

  public String importerConfigTopic() {
    // Defaults to _importer_configs; the service builds the info store on this topic.
    return getString(IMPORTER_CONFIG_TOPIC);
  }

  public String importerStateTopic() {
    // Defaults to _importer_states, the topic of the status store.
    return getString(IMPORTER_STATE_TOPIC);
  }

  public int importerMaxImporters() {
    return getInt(IMPORTER_MAX_IMPORTERS);
  }

  public int importerNumThreads() {
    return getInt(IMPORTER_NUM_THREADS);
  }

  public int importerMaxRetries() {
    return getInt(IMPORTER_MAX_RETRIES);
  }

  public int importerRetriesWaitMs() {
    return getInt(IMPORTER_RETRIES_WAIT_MS);
  }

  public int importerRetriesMaxWaitMs() {
    return getInt(IMPORTER_RETRIES_MAX_WAIT_MS);
  }

  public int importerAutoresumeIntervalSecs() {
    // The service uses this as both the first delay and the period of its autoresume run; it is at
    // least 1 and defaults to 60.
    return getInt(IMPORTER_AUTORESUME_INTERVAL_SECS);
  }

  public boolean sanitizeImporterTrace() {
    return getBoolean(IMPORTER_SANITIZE_TRACE);
  }

  public Optional<Password> passwordEncoderSecret() {
    // There is no default, so an unset secret gives an empty Optional and the encoder has one
    // fewer secret; with neither secret set, sensitive values cannot be stored.
    return Optional.ofNullable(getPassword(PASSWORD_ENCODER_SECRET));
  }

  public Optional<Password> passwordEncoderOldSecret() {
    return Optional.ofNullable(getPassword(PASSWORD_ENCODER_OLD_SECRET));
  }

  public String passwordEncoderCipherAlgorithm() {
    return getString(PASSWORD_ENCODER_CIPHER_ALGORITHM);
  }

  public Optional<String> passwordEncoderKeyFactoryAlgorithm() {
    // Empty by default, in which case the encoder uses PBKDF2WithHmacSHA512.
    return Optional.ofNullable(getString(PASSWORD_ENCODER_KEYFACTORY_ALGORITHM));
  }

  public int passwordEncoderKeyLength() {
    // In bits, at least 8; the default 128 derives a 16-byte key.
    return getInt(PASSWORD_ENCODER_KEY_LENGTH);
  }

  public int passwordEncoderIterations() {
    // PBKDF2 rounds per key derivation, at least 1, default 4096; each encrypt and each decrypt
    // attempt pays for one derivation.
    return getInt(PASSWORD_ENCODER_ITERATIONS);
  }
}
