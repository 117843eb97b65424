/*
 * Defines the exporter's settings with their types, defaults and ranges. It validates a Properties
 * object against them once, up front, and exposes typed getters that the service, the tasks and
 * the encoder read. Validation errors come out as RestConfigException, so callers see the REST
 * layer's config error type instead of Kafka's.
 */
package io.confluent.schema.exporter.storage;

import io.confluent.rest.RestConfigException;

import java.util.Properties;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;

/**
 * The exporter's settings, read from the registry's original properties. Keys of the registry
 * itself are ignored; values may be strings or already typed.
 */
public class SchemaExporterServerConfig extends AbstractConfig {

  /**
   * The defaults _exporter_configs and _exporter_states apply when the properties do not set these
   * keys.
   */
  public static final String EXPORTER_CONFIG_TOPIC = "exporter.config.topic";
  public static final String EXPORTER_STATE_TOPIC = "exporter.state.topic";
  public static final String EXPORTER_SEARCH_DEFAULT_LIMIT = "exporter.search.default.limit";
  public static final String EXPORTER_SEARCH_MAX_LIMIT = "exporter.search.max.limit";
  public static final String EXPORTER_AUTORESUME_INTERVAL_SECS =
      "exporter.autoresume.interval.secs";
  public static final String EXPORTER_MAX_RETRIES = "exporter.max.retries";
  public static final String EXPORTER_RETRIES_WAIT_MS = "exporter.retries.wait.ms";
  public static final String EXPORTER_RETRIES_MAX_WAIT_MS = "exporter.retries.max.wait.ms";
  public static final String EXPORTER_NUM_THREADS = "exporter.num.threads";
  public static final String EXPORTER_INSTRUMENTED_STRIPED_SERVICE_ENABLED =
      "exporter.instrumented.striped.service.enabled";
  public static final String EXPORTER_MAX_CACHE_CAPACITY = "exporter.max.cache.capacity";
  public static final String EXPORTER_MAX_EXPORTERS = "exporter.max.exporters";
  public static final String EXPORTER_DISALLOW_IP_SCHEMA_REGISTRY =
      "exporter.disallow.ip.schema.registry";
  public static final String EXPORTER_DISALLOW_LOCAL_SCHEMA_REGISTRY =
      "exporter.disallow.local.schema.registry";
  public static final String EXPORTER_DISALLOW_CONFIG_PROVIDERS =
      "exporter.disallow.config.providers";
  public static final String EXPORTER_SANITIZE_TRACE = "exporter.sanitize.trace";
  /**
   * Rotating secrets means moving the current one to the old key; encoding then writes a
   * ciphertext under each, and decoding accepts either.
   */
  public static final String PASSWORD_ENCODER_SECRET = "password.encoder.secret";
  public static final String PASSWORD_ENCODER_OLD_SECRET = "password.encoder.old.secret";

  /**
   * Range.atLeast sets the lower bounds: the autoresume interval, thread count and cache capacity
   * must be at least 1, while the retry count and retry waits may be 0. The two search limits and
   * the exporter cap have no validator. Both secrets are PASSWORD with a null default, so an unset
   * secret reads back as null and the encoder treats it as absent; the Password type keeps the
   * value out of its toString. A value of the wrong type, or below a bound, fails parsing.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(EXPORTER_CONFIG_TOPIC, Type.STRING, "_exporter_configs", Importance.HIGH,
          "The topic that stores the exporters' configs.")
      .define(EXPORTER_STATE_TOPIC, Type.STRING, "_exporter_states", Importance.HIGH,
          "The topic that stores the exporters' states.")
      .define(EXPORTER_SEARCH_DEFAULT_LIMIT, Type.INT, 10, Importance.LOW,
          "The number of exporters a search returns by default.")
      .define(EXPORTER_SEARCH_MAX_LIMIT, Type.INT, 100, Importance.LOW,
          "The most exporters a search may return.")
      .define(EXPORTER_AUTORESUME_INTERVAL_SECS, Type.INT, 60, ConfigDef.Range.atLeast(1),
          Importance.LOW, "Seconds between resumes of exporters paused by a retriable error.")
      .define(EXPORTER_MAX_RETRIES, Type.INT, 5, ConfigDef.Range.atLeast(0), Importance.LOW,
          "Retries of a failed call to the destination.")
      .define(EXPORTER_RETRIES_WAIT_MS, Type.INT, 1000, ConfigDef.Range.atLeast(0),
          Importance.LOW, "The first wait before a retry, doubled on each retry.")
      .define(EXPORTER_RETRIES_MAX_WAIT_MS, Type.INT, 30000, ConfigDef.Range.atLeast(0),
          Importance.LOW, "The longest wait before a retry.")
      .define(EXPORTER_NUM_THREADS, Type.INT, 10, ConfigDef.Range.atLeast(1), Importance.LOW,
          "Threads of each exporter task pool.")
      .define(EXPORTER_INSTRUMENTED_STRIPED_SERVICE_ENABLED, Type.BOOLEAN, false,
          Importance.LOW, "Whether the task pools report metrics.")
      .define(EXPORTER_MAX_CACHE_CAPACITY, Type.INT, 10000, ConfigDef.Range.atLeast(1),
          Importance.LOW, "The schema cache capacity of a destination client.")
      .define(EXPORTER_MAX_EXPORTERS, Type.INT, 10, Importance.MEDIUM,
          "The most exporters a tenant may have.")
      .define(EXPORTER_DISALLOW_IP_SCHEMA_REGISTRY, Type.BOOLEAN, false, Importance.MEDIUM,
          "Whether destination URLs are checked against IP literals and internal addresses.")
      .define(EXPORTER_DISALLOW_LOCAL_SCHEMA_REGISTRY, Type.BOOLEAN, false, Importance.MEDIUM,
          "Whether local:/// destinations are refused.")
      .define(EXPORTER_DISALLOW_CONFIG_PROVIDERS, Type.BOOLEAN, false, Importance.MEDIUM,
          "Whether config.providers in exporter configs are refused and ignored.")
      .define(EXPORTER_SANITIZE_TRACE, Type.BOOLEAN, false, Importance.LOW,
          "Whether a stored failure trace is replaced by a generic message.")
      .define(PASSWORD_ENCODER_SECRET, Type.PASSWORD, null, Importance.MEDIUM,
          "The secret that encrypts sensitive exporter configs at rest.")
      .define(PASSWORD_ENCODER_OLD_SECRET, Type.PASSWORD, null, Importance.LOW,
          "The previous secret, still accepted for decryption.");

  public SchemaExporterServerConfig(Properties props) throws RestConfigException {
    // Passing false turns off AbstractConfig's logging of the parsed values; check runs first, so
    // its exception type is the one callers see.
    super(CONFIG, check(props), false);
  }

  /**
   * Parses only to validate and discards the result, because the superclass constructor parses the
   * same props again.
   */
  private static Properties check(Properties props) throws RestConfigException {
    try {
      CONFIG.parse(props);
      return props;
    } catch (ConfigException e) {
      // Keeps the ConfigException as the cause, and its message, such as a value below a range, as
      // the message.
      throw new RestConfigException(e.getMessage(), e);
    }
  }

  public int getExporterAutoresumeInterval() {
    // At least 1 by its range, so a resume interval of zero seconds cannot be configured.
    return getInt(EXPORTER_AUTORESUME_INTERVAL_SECS);
  }

  public int exporterMaxRetries() {
    // Zero passes validation; what zero means is up to the retry executor that reads it.
    return getInt(EXPORTER_MAX_RETRIES);
  }

  public int exporterRetriesWaitMs() {
    return getInt(EXPORTER_RETRIES_WAIT_MS);
  }

  public int exporterRetriesMaxWaitMs() {
    return getInt(EXPORTER_RETRIES_MAX_WAIT_MS);
  }

  public int exporterNumThreads() {
    return getInt(EXPORTER_NUM_THREADS);
  }

  public boolean isInstrumentedStripedServiceEnabled() {
    return getBoolean(EXPORTER_INSTRUMENTED_STRIPED_SERVICE_ENABLED);
  }

  public int exporterMaxCacheCapacity() {
    return getInt(EXPORTER_MAX_CACHE_CAPACITY);
  }

  public int exporterMaxExporters() {
    // No validator, so zero or a negative number passes parsing.
    return getInt(EXPORTER_MAX_EXPORTERS);
  }

  public boolean isIpSchemaRegistryDisallowed() {
    return getBoolean(EXPORTER_DISALLOW_IP_SCHEMA_REGISTRY);
  }

  public boolean isConfigProvidersDisallowed() {
    // Read by the encoder, which then drops the tenant's config provider keys when decoding.
    return getBoolean(EXPORTER_DISALLOW_CONFIG_PROVIDERS);
  }

  public boolean sanitizeExporterTrace() {
    return getBoolean(EXPORTER_SANITIZE_TRACE);
  }
}
