/*
 * Defines three LONG settings under the schema.cache.manager prefix and exposes them through typed
 * getters. The false passed to AbstractConfig turns off its logging of the parsed values. Unset
 * properties take the defaults: 3600 seconds between expiry passes, a 10 minute window and at most
 * 100 events per request.
 */
package io.confluent.schema.manager;

import java.util.Properties;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/** The cache manager's settings, read from the registry's properties. */
public class SchemaCacheManagerConfig extends AbstractConfig {

  public static final String EXPIRY_INTERVAL_SECONDS_CONFIG =
      "schema.cache.manager.expiry.interval.seconds";
  public static final String CACHE_THRESHOLD_LIMIT_MINS_CONFIG =
      "schema.cache.manager.cache.threshold.limit.mins";
  public static final String EVENTS_CONTEXT_API_LIMIT_CONFIG =
      "schema.cache.manager.events.context.api.limit";

  /**
   * Properties the registry holds beyond these three are ignored here. A value that does not parse
   * as a long makes construction fail with a ConfigException.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(EXPIRY_INTERVAL_SECONDS_CONFIG, Type.LONG, 3600L, Importance.LOW,
          "Seconds between passes that drop cached events older than the window.")
      .define(CACHE_THRESHOLD_LIMIT_MINS_CONFIG, Type.LONG, 10L, Importance.LOW,
          "Minutes of events kept per context, back from its newest event.")
      .define(EVENTS_CONTEXT_API_LIMIT_CONFIG, Type.LONG, 100L, Importance.LOW,
          "The most events a request to the events-context API asks for.");

  public SchemaCacheManagerConfig(Properties props) {
    super(CONFIG, props, false);
  }

  public long schemaCacheManagerExpiryIntervalSeconds() {
    return getLong(EXPIRY_INTERVAL_SECONDS_CONFIG);
  }

  public long schemaCacheManagerCacheThresholdLimitMins() {
    return getLong(CACHE_THRESHOLD_LIMIT_MINS_CONFIG);
  }

  public long schemaCacheManagerEventsContextApiLimit() {
    return getLong(EVENTS_CONTEXT_API_LIMIT_CONFIG);
  }
}
