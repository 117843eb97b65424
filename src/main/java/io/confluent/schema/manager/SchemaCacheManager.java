/*
 * Keeps, for each tenant-qualified context, time-indexed caches of schema-registry keys and
 * encryption key ids, and serves them back as REST event entities from a requested timestamp
 * onward. A request through getEvents, getSchemas or getKeys first triggers an asynchronous seed
 * of that context's cache on one of two single-thread executors. The seed is fed by the
 * EventContextSeeder and DEK registry that the backend publishes in its properties, and until it
 * succeeds the request returns an empty list. Once a context is tracked, updateCache and
 * updateKeysCache append later changes to it, and key events are deduplicated by a per-key state
 * fingerprint. A scheduled task trims each cache to a window behind its newest timestamp, and
 * events are built at serve time from the values current then, since the caches hold only keys.
 */
package io.confluent.schema.manager;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import io.confluent.dekregistry.client.rest.entities.KeyType;
import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.dekregistry.storage.DataEncryptionKey;
import io.confluent.dekregistry.storage.DataEncryptionKeyId;
import io.confluent.dekregistry.storage.EncryptionKey;
import io.confluent.dekregistry.storage.EncryptionKeyId;
import io.confluent.dekregistry.storage.KeyEncryptionKey;
import io.confluent.dekregistry.storage.KeyEncryptionKeyId;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.storage.ConfigKey;
import io.confluent.kafka.schemaregistry.storage.ConfigValue;
import io.confluent.kafka.schemaregistry.storage.DeleteSubjectKey;
import io.confluent.kafka.schemaregistry.storage.DeleteSubjectValue;
import io.confluent.kafka.schemaregistry.storage.SchemaKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryValue;
import io.confluent.kafka.schemaregistry.storage.SchemaValue;
import io.confluent.kafka.schemaregistry.storage.SubjectKey;
import io.confluent.kafka.schemaregistry.storage.exceptions.StoreException;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.schema.manager.web.rest.entities.Config;
import io.confluent.schema.manager.web.rest.entities.Dek;
import io.confluent.schema.manager.web.rest.entities.DeleteSubject;
import io.confluent.schema.manager.web.rest.entities.Kek;
import io.confluent.schema.manager.web.rest.entities.Schema;
import io.confluent.schema.manager.web.rest.entities.SchemaRegistryEvent;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single instance shares the maps and sets below among request threads, the two seed threads,
 * the expiry thread and callers of the update methods, so every shared collection is a concurrent
 * one; the slot lists inside are plain ArrayLists that are replaced, never modified in place.
 */
@Singleton
public class SchemaCacheManager implements Closeable {

  public static final String KEY = "schemaCacheManager";
  private static final Logger log = LoggerFactory.getLogger(SchemaCacheManager.class);
  /**
   * Runs schema seed tasks on one thread, so seeds of different contexts run one after another and
   * a slow seed delays every queued one.
   */
  private final ExecutorService
      schemaCacheExecutorService =
      Executors.newFixedThreadPool(1);
  /**
   * Runs key seed tasks apart from the schema seeds, so the two seeds of one context can run at
   * the same time.
   */
  private final ExecutorService keyCacheExecutorService = Executors.newFixedThreadPool(1);
  /**
   * Schema cache per cache key (see constructCacheKey): timestamps are sorted ascending and
   * treated as milliseconds by the expiry arithmetic, and each slot lists the keys changed at that
   * timestamp without duplicates.
   */
  private final ConcurrentHashMap<String, ConcurrentSkipListMap<Long, List<SchemaRegistryKey>>>
      schemaCachePerContext;
  /**
   * Same layout for encryption key ids, but entries arrive only through recordKeyEvent, so a
   * notification with an unchanged fingerprint adds nothing here.
   */
  private final ConcurrentHashMap<String, ConcurrentSkipListMap<Long, List<EncryptionKeyId>>>
      encryptionKeyCachePerContext;

  // Per-context dedup fingerprint of the last recorded state of each encryption key: the
  // delete state and, for a live KEK, its configuration.
  private static final int KEY_STATE_ALIVE = 0;
  private static final int KEY_STATE_SOFT_DELETED = 1;
  private static final int KEY_STATE_HARD_DELETED = 2;
  /**
   * Outer key is the cache key; the inner value is an Integer state, or for a live KEK a list of
   * state and configuration fields. Entries leave when expiry prunes keys no longer cached or when
   * triggerKeySeed drops the context.
   */
  private final ConcurrentHashMap<String, ConcurrentHashMap<EncryptionKeyId, Object>>
      lastKeyStatePerContext = new ConcurrentHashMap<>();
  /**
   * Cache keys whose seed completed without error; only these are served. A context leaves these
   * sets only when a request older than its oldest slot drops it.
   */
  private final Set<String> seededSchemaContexts = ConcurrentHashMap.newKeySet();
  private final Set<String> seededKeyContexts = ConcurrentHashMap.newKeySet();
  /**
   * Cache keys with a seed submitted and not failed; Set.add returning true is the guard that lets
   * concurrent requests queue one seed instead of one each. Clearing it on failure or drop lets
   * the next request seed again.
   */
  private final Set<String> submittedSchemaContexts = ConcurrentHashMap.newKeySet();
  private final Set<String> submittedKeyContexts = ConcurrentHashMap.newKeySet();
  private final SchemaRegistry schemaRegistry;
  /**
   * Period of the expiry task, in seconds.
   */
  private final long cacheExpiryIntervalSeconds;
  /**
   * Width, in minutes, of the window each cache keeps behind its newest timestamp.
   */
  private final long cacheThresholdLimitMins;
  private ScheduledExecutorService scheduledExpiryExecutorService;

  /**
   * Reads both settings from the registry configuration, falling back to 3600 seconds and 10
   * minutes when it cannot be read.
   */
  @Inject
  public SchemaCacheManager(SchemaRegistry schemaRegistry) {
    this(schemaRegistry,
         getCacheExpiryInterval(schemaRegistry),
         getCacheThresholdLimit(schemaRegistry));
  }

  @VisibleForTesting
  public SchemaCacheManager(SchemaRegistry schemaRegistry, long cacheExpiryInterval) {
    this(schemaRegistry, cacheExpiryInterval, cacheExpiryInterval);
  }

  @VisibleForTesting
  public SchemaCacheManager(SchemaRegistry schemaRegistry,
                            long cacheExpiryInterval,
                            long cacheThresholdLimitMins) {
    this.schemaRegistry = schemaRegistry;
    this.cacheExpiryIntervalSeconds = cacheExpiryInterval;
    this.cacheThresholdLimitMins = cacheThresholdLimitMins;
    schemaCachePerContext = new ConcurrentHashMap<>();
    encryptionKeyCachePerContext = new ConcurrentHashMap<>();

    scheduledExpiryExecutorService = Executors.newScheduledThreadPool(1);
    // The first trim runs one interval after construction, then at a fixed rate; a non-positive
    // interval makes scheduleAtFixedRate throw IllegalArgumentException, so construction fails
    // with it.
    scheduledExpiryExecutorService.scheduleAtFixedRate(
        this::expireCacheEntries,
        cacheExpiryInterval,
        cacheExpiryInterval,
        TimeUnit.SECONDS
    );
  }

  /**
   * Counts timestamp slots, not keys, and uses the argument as the cache key as is; -1 tells an
   * untracked context apart from a tracked empty one, which gives 0.
   */
  @VisibleForTesting
  public int getSchemaCacheSize(String contextName) {
    ConcurrentSkipListMap<Long, List<SchemaRegistryKey>>
        cache =
        schemaCachePerContext.get(contextName);
    return cache != null ? cache.size() : -1;
  }

  @VisibleForTesting
  public int getEncryptionKeyCacheSize(String contextName) {
    ConcurrentSkipListMap<Long, List<EncryptionKeyId>>
        cache =
        encryptionKeyCachePerContext.get(contextName);
    return cache != null ? cache.size() : -1;
  }

  @VisibleForTesting
  public long getExpiryIntervalSeconds() {
    return cacheExpiryIntervalSeconds;
  }

  @VisibleForTesting
  public long getCacheExpiryThresholdLimitMins() {
    return cacheThresholdLimitMins;
  }

  /**
   * Trims each cache to the slots no older than the window behind its own newest slot. Example:
   * newest slot 1,000,000 and a 10 minute window give a threshold of 400,000; headMap excludes its
   * bound, so slots below 400,000 go, including the empty 0 slot added at seed time, while 400,000
   * stays. With a non-negative window the newest slot itself is never removed.
   */
  private void expireCacheEntries() {
    for (Map.Entry<String, ConcurrentSkipListMap<Long, List<SchemaRegistryKey>>> entry :
        schemaCachePerContext.entrySet()) {
      ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> cache = entry.getValue();
      int oldSize = cache.size();
      if (!cache.isEmpty()) {
        long latestTimestamp = cache.lastKey();
        long expiryThreshold = latestTimestamp - TimeUnit.MINUTES.toMillis(cacheThresholdLimitMins);
        cache.headMap(expiryThreshold).clear();
      }
      int newSize = cache.size();
      log.info("Expired {} entries from cache for context: {}, old size: {}, new size: {}",
               oldSize - newSize,
               entry.getKey(),
               oldSize,
               newSize
      );
    }

    for (Map.Entry<String, ConcurrentSkipListMap<Long, List<EncryptionKeyId>>>
        entry : encryptionKeyCachePerContext.entrySet()) {
      String contextKey = entry.getKey();
      ConcurrentSkipListMap<Long, List<EncryptionKeyId>> cache = entry.getValue();
      int oldSize = cache.size();
      if (!cache.isEmpty()) {
        long latestTimestamp = cache.lastKey();
        long expiryThreshold = latestTimestamp - TimeUnit.MINUTES.toMillis(cacheThresholdLimitMins);
        cache.headMap(expiryThreshold).clear();
      }
      int newSize = cache.size();
      log.info("Expired {} entries from encryption key cache for context: {}, old size: {}, new size: {}",
               oldSize - newSize,
               contextKey,
               oldSize,
               newSize
      );
      // Prune the dedup fingerprints of keys that are no longer in this context's cache,
      // so a later event for such a key is recorded again.
      ConcurrentHashMap<EncryptionKeyId, Object> lastStates = lastKeyStatePerContext.get(contextKey);
      // Keys are gathered across all remaining slots, since one key can sit in several; its
      // fingerprint survives if it is in any of them. Removing an emptied inner map keeps fully
      // expired contexts from leaving entries behind.
      if (lastStates != null) {
        Set<EncryptionKeyId> stillCached = new HashSet<>();
        cache.values().forEach(stillCached::addAll);
        lastStates.keySet().retainAll(stillCached);
        if (lastStates.isEmpty()) {
          lastKeyStatePerContext.remove(contextKey);
        }
      }
    }
  }

  /**
   * Resolves the {@link EventContextSeeder} the backend publishes under the
   * {@code eventContextSeeder} property, or raises an error that names the missing
   * collaborator.
   */
  private EventContextSeeder resolveEventContextSeederOrThrow() throws SchemaRegistryException {
    EventContextSeeder
        eventContextSeeder =
        (EventContextSeeder) schemaRegistry.properties().get("eventContextSeeder");
    if (eventContextSeeder == null) {
      throw new SchemaRegistryException(
          "No EventContextSeeder registered under key 'eventContextSeeder'; "
              + "the backend must publish one before serving events-context requests."
      );
    }
    return eventContextSeeder;
  }

  /**
   * Resolves the DEK registry the backend publishes under the {@code dekRegistry} property, or
   * raises an error naming the missing collaborator.
   */
  private AbstractDekRegistry resolveDekRegistryOrThrow() throws SchemaRegistryException {
    AbstractDekRegistry dekRegistry = (AbstractDekRegistry) schemaRegistry.properties().get("dekRegistry");
    if (dekRegistry == null) {
      throw new SchemaRegistryException(
          "No DEK registry registered under key 'dekRegistry'; the backend must publish "
              + "one before serving key events-context requests."
      );
    }
    return dekRegistry;
  }

  /**
   * Uses whatever tenant the registry reports at the moment of the call.
   */
  private String constructCacheKey(String contextName) {
    return constructCacheKey(schemaRegistry.tenant(), contextName);
  }

  /**
   * Example: tenant "t1" with ":.orders:" gives "t1_:.orders:", and "t1_:.orders:" is returned
   * unchanged, so a name already carrying the prefix is not prefixed twice.
   */
  private String constructCacheKey(String tenant, String contextName) {
    // For default tenant or if context already contains tenant, don't prepend tenant
    if ("default".equals(tenant) || contextName.startsWith(tenant + "_")) {
      return contextName;
    }
    // For non-default tenants, prepend tenant to create unique cache key
    return tenant + "_" + contextName;
  }

  @Deprecated
  public List<SchemaRegistryEvent> getSchemas(String contextName, long ts, long limit)
      throws StoreException {

    // Serves only schema events, cutting a slot off partway once limit events are collected (see
    // serveSchemasFromCache), unlike getEvents, which keeps whole slots.
    String key = constructCacheKey(contextName);
    log.debug("using cache key for getSchemas: {}", key);
    ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> contextCache = triggerSchemaSeed(key, contextName, ts);
    // While the seed is in flight the response is empty.
    if (!seededSchemaContexts.contains(key)) {
      return new ArrayList<>();
    }
    return serveSchemasFromCache(contextCache, ts, limit);
  }

  /**
   * Serves the schema and key events of a single context from {@code ts} onwards, in ascending
   * timestamp order. Events are served only once both the schema and the key cache of the
   * context are seeded; until then the result is empty.
   *
   * @param contextName qualified context name
   * @param ts lowest timestamp to serve (inclusive)
   * @param limit number of events after which no further timestamp slot is served
   */
  public List<SchemaRegistryEvent> getEvents(String contextName, long ts, long limit)
      throws StoreException, SchemaRegistryException {

    String key = constructCacheKey(contextName);
    log.debug("using cache key for getEvents: {}", key);
    // Triggering the key seed first means a failure to resolve KEK names throws before any schema
    // seed is submitted for this request.
    ConcurrentSkipListMap<Long, List<EncryptionKeyId>> keyCache = triggerKeySeed(key, contextName, ts);
    ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> schemaCache = triggerSchemaSeed(key, contextName, ts);
    // Both flags are read after both triggers, so a drop done by either trigger in this call shows
    // here as unseeded.
    boolean schemaSeeded = seededSchemaContexts.contains(key);
    boolean keySeeded = seededKeyContexts.contains(key);
    if (schemaSeeded && keySeeded) {
      List<SchemaRegistryEvent> events = serveEventsFromCache(schemaCache, keyCache, ts, limit);
      if (log.isDebugEnabled()) {
        log.debug("served {} events for key: {}, ts: {}, limit: {}, first ts: {}, last ts: {}",
                  events.size(),
                  key,
                  ts,
                  limit,
                  events.isEmpty() ? null : events.get(0).getTimestamp(),
                  events.isEmpty() ? null : events.get(events.size() - 1).getTimestamp()
        );
      }
      return events;
    }
    // Never serve a partially seeded context: withhold its events until both seeds complete.
    log.debug("withholding events for key: {}, schema cache seeded: {}, key cache seeded: {}",
              key, schemaSeeded, keySeeded);
    return new ArrayList<>();
  }

  /**
   * Ensures the context's schema map exists and a seed has been submitted, returning the live map
   * whether or not the seed has finished; the seed and updateCache fill it in place.
   */
  private ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> triggerSchemaSeed(
      String key,
      String contextName,
      long ts) {
    // Read on the calling thread and captured for the task, because the registry's tenant can be
    // switched (see getDekSubjectsForTenant) before the executor runs the seed.
    String tenant = schemaRegistry.tenant();
    if (seededSchemaContexts.contains(key)) {
      ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> existing = schemaCachePerContext.get(key);
      if (existing != null && !existing.isEmpty()) {
        // A request older than the oldest cached slot cannot be answered from this cache, so the
        // context is dropped and seeded anew. Example: oldest slot 5,000 with ts 4,000 triggers a
        // reseed; ts 5,000 does not. While the seed's 0 slot remains, no non-negative ts triggers
        // it.
        if (existing.firstKey() > ts) {
          log.debug("removing cache for key: {} as the request ts: {} is less than the minimum ts in the cache: {}",
                    key,
                    ts,
                    existing.firstKey()
          );
          seededSchemaContexts.remove(key);
          schemaCachePerContext.remove(key);
          submittedSchemaContexts.remove(key);
        }
      }
    }
    // The map exists before the seed starts, so updateCache, which writes only to tracked
    // contexts, already records changes made while the seed runs.
    ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> contextCache = schemaCachePerContext.computeIfAbsent(
        key,
        k -> new ConcurrentSkipListMap<>()
    );
    if (submittedSchemaContexts.add(key)) {
      schemaCacheExecutorService.submit(() -> {
        try {
          initializeCache(key, contextName, tenant);
          // Marked seeded only after the whole seed succeeded; a seed that throws midway leaves
          // what it added in the map, but the context stays unserved.
          seededSchemaContexts.add(key);
        } catch (Exception e) {
          // Clear the submit guard so a later request can retry the seed; the context stays
          // unseeded and its events are withheld.
          submittedSchemaContexts.remove(key);
          log.error(
              "Failed to seed schema events cache for key {}; will retry on next request; "
                  + "events for this context are withheld until the seed succeeds",
              key,
              e
          );
        }
      });
    }
    return contextCache;
  }

  /**
   * Loads every schema-registry key the seeder reports for the context, each at its own timestamp.
   * computeIfAbsent is used again because the context may have been dropped from the map after
   * this task was queued.
   */
  private void initializeCache(
      String key,
      String contextName,
      String tenant
  ) throws StoreException, SchemaRegistryException {
    ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> cache = schemaCachePerContext.computeIfAbsent(
        key,
        k -> new ConcurrentSkipListMap<>()
    );
    // This empty slot makes the map non-empty even when the seeder returns nothing, and pins
    // firstKey to 0 until expiry trims it, so triggerSchemaSeed drops the context for no
    // non-negative ts meanwhile.
    cache.computeIfAbsent(0L, k -> new ArrayList<>());
    // Seed through the schema backend's published EventContextSeeder.
    EventContextSeeder eventContextSeeder = resolveEventContextSeederOrThrow();
    List<CachedEvent<SchemaRegistryKey>> events = eventContextSeeder.seedSchemaEvents(tenant, contextName);
    for (CachedEvent<SchemaRegistryKey> event : events) {
      addSchemaRegistryKeyToCache(event.key(), event.timestamp(), cache);
    }
    if (!cache.isEmpty()) {
      log.debug("init {} schema cache", cache.size());
    }
  }

  /**
   * Counterpart of getSchemas for key events; it also throws SchemaRegistryException when
   * triggerKeySeed cannot find a DEK registry.
   */
  @Deprecated
  public List<SchemaRegistryEvent> getKeys(String contextName, long ts, long limit) throws StoreException, SchemaRegistryException {

    String key = constructCacheKey(contextName);
    log.debug("using cache key for getKeys: {}", key);
    ConcurrentSkipListMap<Long, List<EncryptionKeyId>> contextCache = triggerKeySeed(key, contextName, ts);
    // While the seed is in flight the response is empty.
    if (!seededKeyContexts.contains(key)) {
      return new ArrayList<>();
    }

    return serveKeysFromCache(contextCache, ts, limit);
  }

  /**
   * Same flow as triggerSchemaSeed, except that KEK names are fetched on the calling thread before
   * submission, so a missing DEK registry reaches the caller instead of only the log.
   */
  private ConcurrentSkipListMap<Long, List<EncryptionKeyId>> triggerKeySeed(
      String key, String contextName, long ts) throws SchemaRegistryException {

    // As in triggerSchemaSeed, a request older than the oldest cached slot drops the context, its
    // fingerprints included, so that the seed below records every key again.
    if (seededKeyContexts.contains(key)) {
      ConcurrentSkipListMap<Long, List<EncryptionKeyId>> existing = encryptionKeyCachePerContext.get(key);
      if (existing != null && !existing.isEmpty() && existing.firstKey() > ts) {
        seededKeyContexts.remove(key);
        encryptionKeyCachePerContext.remove(key);
        lastKeyStatePerContext.remove(key);
        submittedKeyContexts.remove(key);
      }
    }
    ConcurrentSkipListMap<Long, List<EncryptionKeyId>> contextCache = encryptionKeyCachePerContext.computeIfAbsent(
        key,
        k -> new ConcurrentSkipListMap<>()
    );
    // A key cache is seeded again after a failed seed or a drop above.
    if (submittedKeyContexts.add(key)) {
      List<String> kekNames;
      try {
        kekNames = resolveDekRegistryOrThrow().getKekNames(null, true);
      } catch (SchemaRegistryException e) {
        // Clear the submit guard so a later request can retry the seed.
        submittedKeyContexts.remove(key);
        throw e;
      }
      // Captured on the calling thread for the same reason as in triggerSchemaSeed.
      String tenant = schemaRegistry.tenant();
      keyCacheExecutorService.submit(() -> {
        try {
          initializeEncryptionKeysCache(key, contextName, tenant, kekNames);
          seededKeyContexts.add(key);
        } catch (Exception e) {
          // Clear the submit guard so a later request can retry the seed; the context stays
          // unseeded and its events are withheld.
          submittedKeyContexts.remove(key);
          log.error(
              "Failed to seed key events cache for key {}; will retry on next request; "
                  + "events for this context are withheld until the seed succeeds",
              key,
              e
          );
        }
      });
    }
    return contextCache;
  }

  /**
   * Without a value the schema is reported with only subject and version, flagged deleted and
   * permanently deleted.
   */
  private Schema translateSchema(SchemaKey key, SchemaValue value) {
    if (value == null) {
      Schema
          schema =
          new Schema(key.getSubject(),
                                  key.getVersion(),
                                  null,
                                  null,
                                  true
          );
      schema.setPermanentDeleted(true);
      return schema;
    }
    return new Schema(value.getSubject(),
                                   value.getVersion(),
                                   value.getId(),
                                   value.getMd5(),
                                   value.getSchemaType(),
                                   value.getReferences(),
                                   value.getMetadata(),
                                   value.getRuleSet(),
                                   value.getSchema(),
                                   value.isDeleted()
    );
  }

  /**
   * Without a value only the subject is kept and the config is flagged permanently deleted.
   */
  private Config translateConfig(ConfigKey key, ConfigValue value) {
    if (value == null) {
      Config config = new Config(key.getSubject(), null);
      config.setPermanentDeleted(true);
      return config;
    }
    return new Config(value.getSubject(),
                                   value.getAlias(),
                                   value.isNormalize(),
                                   value.isValidateFields(),
                                   value.isValidateRules(),
                                   value.getCompatibilityLevel(),
                                   value.getCompatibilityGroup(),
                                   value.getDefaultMetadata(),
                                   value.getOverrideMetadata(),
                                   value.getDefaultRuleSet(),
                                   value.getOverrideRuleSet()
    );
  }

  private DeleteSubject translateDeleteSubject(DeleteSubjectKey key,
                                                        DeleteSubjectValue value) {
    // No value yields a permanently deleted subject carrying only the subject.
    if (value == null) {
      DeleteSubject deleteSubject = new DeleteSubject(key.getSubject(), 0);
      deleteSubject.setPermanentDeleted(true);
      return deleteSubject;
    }
    return new DeleteSubject(key.getSubject(), value.getVersion());
  }

  /**
   * The value comes from the lookup cache at serve time, so an event shows the state current when
   * served, not at its cached timestamp, and a key removed since then gives a permanently deleted
   * event. Other key types than SCHEMA, CONFIG and DELETE_SUBJECT return null, which callers skip.
   */
  private SchemaRegistryEvent getSREventFromSRKey(SchemaRegistryKey key) throws StoreException {
    SchemaRegistryValue value = schemaRegistry.getLookupCache().get(key);
    SchemaRegistryEvent event = null;
    switch (key.getKeyType()) {
      case SCHEMA:
        event = translateSchema((SchemaKey) key, (SchemaValue) value);
        break;
      case CONFIG:
        event = translateConfig((ConfigKey) key, (ConfigValue) value);
        break;
      case DELETE_SUBJECT:
        event = translateDeleteSubject((DeleteSubjectKey) key, (DeleteSubjectValue) value);
        break;
      default:
        log.debug("Ignoring key type {}", key.getKeyType());
        break;
    }
    return event;
  }

  /**
   * Without a value the DEK keeps its id fields, has no key material and is flagged deleted and
   * permanently deleted.
   */
  private SchemaRegistryEvent translateDek(DataEncryptionKeyId key,
                                                    DataEncryptionKey value) {
    if (value == null) {
      Dek
          dek =
          new Dek(key.getKekName(), key.getSubject(),
                           key.getVersion(), key.getAlgorithm(), null, null, true
          );
      dek.setPermanentDeleted(true);
      return dek;
    }
    return new Dek(value.getKekName(),
                            value.getSubject(),
                            value.getVersion(),
                            value.getAlgorithm(),
                            value.getEncryptedKeyMaterial(),
                            value.getKeyMaterial(),
                            value.isDeleted()
    );
  }

  /**
   * Without a value the KEK keeps only its name, is not shared and is flagged deleted and
   * permanently deleted.
   */
  private SchemaRegistryEvent translateKek(KeyEncryptionKeyId key, KeyEncryptionKey value) {
    if (value == null) {
      Kek
          kek =
          new Kek(key.getName(), null, null, null, null, false, true);
      kek.setPermanentDeleted(true);
      return kek;
    }
    return new Kek(value.getName(),
                            value.getKmsType(),
                            value.getKmsKeyId(),
                            value.getKmsProps(),
                            value.getDoc(),
                            value.isShared(),
                            value.isDeleted()
    );
  }

  /**
   * Gives none, one or two events for one cached id: none for other key types, one for a KEK, and
   * for a DEK its parent KEK first when that KEK exists and is not deleted, then the DEK.
   */
  private List<SchemaRegistryEvent> getSREventFromEncryptionKey(EncryptionKeyId key)
      throws SchemaRegistryException {
    AbstractDekRegistry dekRegistry = resolveDekRegistryOrThrow();
    EncryptionKey value = dekRegistry.getKey(key);
    List<SchemaRegistryEvent> events = new ArrayList<>();
    switch (key.getType()) {
      case DEK:
        // Emit the current state of the DEK's live parent KEK ahead of the DEK itself.
        String kekName = ((DataEncryptionKeyId) key).getKekName();
        KeyEncryptionKey kek = dekRegistry.getKek(kekName, true);
        if (kek != null && !kek.isDeleted()) {
          events.add(translateKek(
              new KeyEncryptionKeyId(schemaRegistry.tenant(), kekName), kek));
        }
        events.add(translateDek((DataEncryptionKeyId) key, (DataEncryptionKey) value));
        break;
      case KEK:
        events.add(translateKek((KeyEncryptionKeyId) key, (KeyEncryptionKey) value));
        break;
      default:
        log.info("Ignoring encryption key type {}", key.getType());
        break;
    }
    return events;
  }

  /**
   * Example: ts 100, limit 3, slot 100 with two keys and slot 200 with two give both events at 100
   * and the first at 200; a key that yields no event does not count toward the limit.
   */
  private List<SchemaRegistryEvent> serveSchemasFromCache(
      ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> cache,
      long ts, long limit) throws StoreException {
    Iterator<Map.Entry<Long, List<SchemaRegistryKey>>> iterator = cache.tailMap(ts, true)
        .entrySet().iterator();
    List<SchemaRegistryEvent>
        schemas = new ArrayList<>();
    while (iterator.hasNext() && limit > 0) {
      Map.Entry<Long, List<SchemaRegistryKey>> entry = iterator.next();
      if (entry.getKey() >= ts) {
        long entryTs = entry.getKey();
        for (SchemaRegistryKey key : entry.getValue()) {
          SchemaRegistryEvent event = getSREventFromSRKey(key);
          if (event == null) {
            // unsupported key types yield no event, skip them
            continue;
          }
          event.setTimestamp(entryTs);
          log.debug("serving event: {} from cache for ts: {}", event, entryTs);
          schemas.add(event);
          limit--;
          if (limit == 0) {
            break;
          }
        }
      }
    }
    return schemas;
  }

  /**
   * The limit counts cached ids, not events: a DEK served with its live parent KEK adds two events
   * for one unit, so limit 2 with two such DEKs returns four. The check after each id can cut a
   * slot off partway.
   */
  private List<SchemaRegistryEvent> serveKeysFromCache(
      ConcurrentSkipListMap<Long, List<EncryptionKeyId>> cache,
      long ts,
      long limit) throws SchemaRegistryException {
    Iterator<Map.Entry<Long, List<EncryptionKeyId>>> iterator = cache.tailMap(ts, true).entrySet()
        .iterator();
    List<SchemaRegistryEvent> keys = new ArrayList<>();
    while (iterator.hasNext() && limit > 0) {
      Map.Entry<Long, List<EncryptionKeyId>> entry = iterator.next();
      if (entry.getKey() >= ts) {
        for (EncryptionKeyId key : entry.getValue()) {
          List<SchemaRegistryEvent> events = getSREventFromEncryptionKey(key);
          events.forEach((e) -> e.setTimestamp(entry.getKey()));
          keys.addAll(events);
          limit--;
          if (limit == 0) {
            break;
          }
        }
      }
    }
    return keys;
  }

  /**
   * Merges the two timestamp-indexed caches in ascending timestamp order into one stream,
   * taking whole timestamp slots at a time. A slot is emitted in full or not at all; merging
   * stops once at least {@code limit} events were emitted and the last one lies after
   * {@code ts}. A non-positive limit yields an empty list.
   */
  private List<SchemaRegistryEvent> serveEventsFromCache(
      ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> schemaCache,
      ConcurrentSkipListMap<Long, List<EncryptionKeyId>> keyCache,
      long ts,
      long limit) throws StoreException, SchemaRegistryException {
    List<SchemaRegistryEvent> events = new ArrayList<>();
    // With limit 0 the size check below would pass on an empty list and events.get(-1) would
    // throw; with a positive limit that check only passes once the list is non-empty.
    if (limit <= 0) {
      return events;
    }
    // Within a timestamp shared by both caches, key events are emitted before schema events.
    Iterator<Map.Entry<Long, List<SchemaRegistryKey>>> schemaIterator =
        schemaCache.tailMap(ts, true).entrySet().iterator();
    Iterator<Map.Entry<Long, List<EncryptionKeyId>>> keyIterator =
        keyCache.tailMap(ts, true).entrySet().iterator();
    // Each variable holds its cache's current slot, or null once exhausted; slotTsOf maps null to
    // Long.MAX_VALUE so the other cache wins the minimum, and the loop ends when both are null.
    Map.Entry<Long, List<SchemaRegistryKey>> schemaSlot = nextSlot(schemaIterator);
    Map.Entry<Long, List<EncryptionKeyId>> keySlot = nextSlot(keyIterator);
    while (schemaSlot != null || keySlot != null) {
      // Example: key slots 100 and 300 with schema slots 100 and 200 come out as keys at 100,
      // schemas at 100, schemas at 200, keys at 300.
      long slotTs = Math.min(slotTsOf(keySlot), slotTsOf(schemaSlot));
      if (slotTsOf(keySlot) == slotTs) {
        appendKeySlotEvents(keySlot.getValue(), slotTs, events);
        keySlot = nextSlot(keyIterator);
      }
      if (slotTsOf(schemaSlot) == slotTs) {
        appendSchemaSlotEvents(schemaSlot.getValue(), slotTs, events);
        schemaSlot = nextSlot(schemaIterator);
      }
      // Example: ts 100, limit 2, a slot at 100 with three events and one at 150 with one: after
      // 100 the size is 3 but the last timestamp equals ts, so merging goes on; after 150 it stops
      // with four events.
      if (events.size() >= limit && events.get(events.size() - 1).getTimestamp() > ts) {
        // The slot that crossed the limit was fully emitted above; only later slots stop here.
        break;
      }
    }
    return events;
  }

  private static <V> Map.Entry<Long, V> nextSlot(Iterator<Map.Entry<Long, V>> iterator) {
    return iterator.hasNext() ? iterator.next() : null;
  }

  private static long slotTsOf(Map.Entry<Long, ?> slot) {
    return slot != null ? slot.getKey() : Long.MAX_VALUE;
  }

  /**
   * Each id expands in list order to its events, all stamped with the slot's timestamp rather than
   * any time held by the key or value.
   */
  private void appendKeySlotEvents(
      List<EncryptionKeyId> keys, long slotTs, List<SchemaRegistryEvent> events)
      throws SchemaRegistryException {
    for (EncryptionKeyId key : keys) {
      for (SchemaRegistryEvent event : getSREventFromEncryptionKey(key)) {
        event.setTimestamp(slotTs);
        events.add(event);
      }
    }
  }

  /**
   * Keys that give no event are dropped, so an empty or untranslatable slot adds nothing.
   */
  private void appendSchemaSlotEvents(
      List<SchemaRegistryKey> keys, long slotTs, List<SchemaRegistryEvent> events)
      throws StoreException {
    for (SchemaRegistryKey key : keys) {
      SchemaRegistryEvent event = getSREventFromSRKey(key);
      if (event != null) {
        event.setTimestamp(slotTs);
        events.add(event);
      }
    }
  }

  @VisibleForTesting
  public boolean isCacheInitializedForKey(String key) {
    ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> cache = schemaCachePerContext.get(key);
    return cache != null && !cache.isEmpty();
  }

  /**
   * Example: "default" gives "" and "t1" gives "t1_".
   */
  private String getTenantPrefix(String tenant) {
    return tenant.equals("default") ? "" : tenant + "_";
  }

  private boolean cacheKeyBelongsToTenant(String contextKey, String tenantPrefix) {
    // Default-tenant keys are bare context names, which start with ':', while other tenants' keys
    // start with their prefix.
    return tenantPrefix.isEmpty() ? contextKey.startsWith(":") : contextKey.startsWith(tenantPrefix);
  }

  @VisibleForTesting
  public boolean isSchemaCacheSeededForKey(String key) {
    return seededSchemaContexts.contains(constructCacheKey(key));
  }

  @VisibleForTesting
  public boolean isKeyCacheSeededForKey(String key) {
    return seededKeyContexts.contains(constructCacheKey(key));
  }


  /**
   * Passes each seeded id through recordKeyEvent, so an id reported several times with an
   * unchanged state is cached once; each value is read from the DEK registry now to build its
   * fingerprint.
   */
  private void initializeEncryptionKeysCache(String key, String contextName, String tenant, List<String> kekNames) throws StoreException, SchemaRegistryException {
    ConcurrentSkipListMap<Long, List<EncryptionKeyId>> cache = encryptionKeyCachePerContext.computeIfAbsent(
        key,
        k -> new ConcurrentSkipListMap<>()
    );
    // The same empty slot at timestamp 0 as in initializeCache.
    cache.computeIfAbsent(0L, k -> new ArrayList<>());
    // Seed through the backend's published EventContextSeeder, as the schema seed does.
    EventContextSeeder eventContextSeeder = resolveEventContextSeederOrThrow();
    AbstractDekRegistry dekRegistry = resolveDekRegistryOrThrow();
    List<CachedEvent<EncryptionKeyId>> events = eventContextSeeder.seedKeyEvents(tenant, contextName, kekNames);
    for (CachedEvent<EncryptionKeyId> event : events) {
      recordKeyEvent(key, event.key(), dekRegistry.getKey(event.key()), event.timestamp(), cache);
    }
    if (!cache.isEmpty()) {
      log.debug("init {} key cache", cache.size());
    }
  }

  /**
   * compute makes the insertion atomic per timestamp; a key already in that slot is left alone,
   * while the same key at another timestamp gets its own entry. Copying the list means a reader
   * iterating the old list while serving never sees it change.
   */
  private void addSchemaRegistryKeyToCache(SchemaRegistryKey key,
                                           long timestamp,
                                           ConcurrentSkipListMap<Long, List<SchemaRegistryKey>>
                                               cache) {
    cache.compute(timestamp, (k, v) -> {
      if (v == null) {
        List<SchemaRegistryKey> schemaKeys = new ArrayList<>();
        schemaKeys.add(key);
        return schemaKeys;
      } else {
        if (v.contains(key)) {
          return v;
        }
        List<SchemaRegistryKey> schemaKeys = new ArrayList<>(v);
        schemaKeys.add(key);
        return schemaKeys;
      }
    });
  }

  /**
   * Same copy-on-write insertion as addSchemaRegistryKeyToCache, for encryption key ids.
   */
  private void addEncryptionKeyIdToCache(EncryptionKeyId key,
                                         long timestamp,
                                         ConcurrentSkipListMap<Long, List<EncryptionKeyId>>
                                             cache) {
    cache.compute(timestamp, (k, v) -> {
      if (v == null) {
        List<EncryptionKeyId> encryptionKeyIds = new ArrayList<>();
        encryptionKeyIds.add(key);
        return encryptionKeyIds;
      } else {
        if (v.contains(key)) {
          return v;
        }
        List<EncryptionKeyId> encryptionKeyIds = new ArrayList<>(v);
        encryptionKeyIds.add(key);
        return encryptionKeyIds;
      }
    });
  }

  public void updateCache(SchemaRegistryKey key, SchemaRegistryValue value, long timestamp) {
    updateCache(schemaRegistry.tenant(), key, value, timestamp);
  }

  /**
   * Records a subject-scoped key into the cache of its subject's context and into the tenant's :*:
   * cache, each only if tracked; keys that are not SubjectKey instances are ignored, and the value
   * is unused. Example: an empty subject gives "." then ":.:", so the key ":.:" under the default
   * tenant or "t1_:.:" under "t1".
   */
  public void updateCache(String tenant, SchemaRegistryKey key, SchemaRegistryValue value, long timestamp) {

    if (key instanceof SubjectKey) {
      if (tenant == null) {
        throw new IllegalArgumentException("tenant must not be null");
      }
      String subject = ((SubjectKey) key).getSubject();
      String context = ".";
      if (!StringUtils.isEmpty(subject)) {
        context = getContextNameFromSubject(subject, tenant);
      }
      if (context.equals(".")) {
        context = ":.:";
      }
      // only store the update if the cache is already being tracked
      String cacheKey = constructCacheKey(tenant, context);

      log.debug("update schema cache using key: {}", cacheKey);
      if (schemaCachePerContext.containsKey(cacheKey)) {
        ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> cache =
            schemaCachePerContext.get(cacheKey);
        addSchemaRegistryKeyToCache(key, timestamp, cache);
      }
      // if the :*: context cache is tracked, add the update there too
      String allContextsKey = constructCacheKey(tenant, ":*:");
      if (schemaCachePerContext.containsKey(allContextsKey)) {
        ConcurrentSkipListMap<Long, List<SchemaRegistryKey>> cache =
            schemaCachePerContext.get(allContextsKey);
        addSchemaRegistryKeyToCache(key, timestamp, cache);
      }
    }
  }

  /**
   * Decides whether a DEK subject belongs to a cached context name. Example: ":.orders:" matches
   * ":.orders:payments" by plain prefix, and ":*:" matches any non-empty subject.
   */
  boolean prefixMatch(String prefix, String subject) {
    if (StringUtils.isEmpty(prefix) || StringUtils.isEmpty(subject)) {
      return false;
    }

    if (prefix.equals(":*:")) {
      return true;
    }

    if (prefix.endsWith(":.:")) {
      // subjects of the default context carry no ":." context prefix
      return !subject.startsWith(":.");
    }

    return subject.startsWith(prefix);
  }

  /**
   * No value means hard deleted; a present value is soft deleted when its deleted flag is set,
   * alive otherwise.
   */
  private static int keyStateOf(EncryptionKey value) {
    if (value == null) {
      return KEY_STATE_HARD_DELETED;
    }
    return value.isDeleted() ? KEY_STATE_SOFT_DELETED : KEY_STATE_ALIVE;
  }

  /**
   * For a live KEK the fingerprint is a list of its state and configuration fields, whose
   * element-wise equals makes two reads of the same configuration match, while a change in any of
   * those fields differs. Everything else uses the Integer state alone, so a DEK is recorded again
   * only when its delete state changes.
   */
  private static Object dedupFingerprintOf(EncryptionKeyId key, EncryptionKey value) {
    int state = keyStateOf(value);
    if (key.getType() == KeyType.KEK && value != null) {
      KeyEncryptionKey kek = (KeyEncryptionKey) value;
      return Arrays.asList(
          state, kek.getKmsType(), kek.getKmsKeyId(), kek.getKmsProps(), kek.getDoc(), kek.isShared()
      );
    }
    return state;
  }

  /**
   * Places {@code key} into the event cache only if its fingerprint (delete state and, for a
   * live KEK, its configuration) changed since the last event recorded for this context, so
   * repeated notifications without a change collapse to a single event.
   */
  private void recordKeyEvent(String contextKey,
                              EncryptionKeyId key,
                              EncryptionKey value,
                              long timestamp,
                              ConcurrentSkipListMap<Long, List<EncryptionKeyId>> cache) {
    Object fingerprint = dedupFingerprintOf(key, value);
    ConcurrentHashMap<EncryptionKeyId, Object> lastStates =
        lastKeyStatePerContext.computeIfAbsent(contextKey, k -> new ConcurrentHashMap<>());
    // The first event for a key finds no previous fingerprint and is recorded; the fingerprint is
    // stored before the slot entry is added.
    Object prev = lastStates.get(key);
    if (prev != null && prev.equals(fingerprint)) {
      return;
    }
    lastStates.put(key, fingerprint);
    addEncryptionKeyIdToCache(key, timestamp, cache);
  }

  /**
   * Uses the key's own tenant, so the overload's check fails only when that tenant is null.
   */
  public void updateKeysCache(EncryptionKeyId key, EncryptionKey value, long timestamp) throws SchemaRegistryException {
    updateKeysCache(key.getTenant(), key, value, timestamp);
  }

  /**
   * Routes a KEK or DEK change into the tracked key caches it concerns and never creates a cache,
   * so changes before a context's first request are left to its seed. A KEK change while the DEK
   * registry is not initialized matches neither branch and is dropped.
   */
  public void updateKeysCache(String tenant, EncryptionKeyId key, EncryptionKey value, long timestamp) throws SchemaRegistryException {

    if (tenant == null || !tenant.equals(key.getTenant())) {
      throw new IllegalArgumentException("tenant " + tenant + " does not match key.getTenant() " + key.getTenant());
    }
    // With no key cache tracked there is nothing to route to, and the DEK registry is not
    // consulted.
    if (encryptionKeyCachePerContext.isEmpty()) {
      return;
    }

    // A KEK event goes to every cached context of the tenant that matches one of its DEK
    // subjects; a DEK event goes to the context of its subject and to the :*: context.
    if (key.getType().equals(KeyType.KEK) && resolveDekRegistryOrThrow().initialized()) {
      KeyEncryptionKeyId kekId = (KeyEncryptionKeyId) key;
      KeyEncryptionKey kek = (KeyEncryptionKey) value;

      // DEK subjects are looked up under the event's tenant, which may differ from the registry's
      // current one.
      List<String> dekSubjects = getDekSubjectsForTenant(tenant, kekId.getName());
      String tenantPrefix = getTenantPrefix(tenant);
      boolean matchedAnyContext = false;

      for (String contextKey : encryptionKeyCachePerContext.keySet()) {
        boolean belongsToTenant = cacheKeyBelongsToTenant(contextKey, tenantPrefix);
        boolean byDek = false;
        if (belongsToTenant) {
          // Example: tenant "t1" and cache key "t1_:.orders:" strip to ":.orders:", which a DEK
          // subject ":.orders:payments" matches.
          String context = contextKey.substring(tenantPrefix.length());
          byDek = dekSubjects.stream().anyMatch(s -> prefixMatch(context, s));
        }
        // A deleted KEK is routed to every cached context of the tenant.
        boolean byDeletedTenant = (kek == null || kek.isDeleted()) && belongsToTenant;
        if (!(byDek || byDeletedTenant)) {
          continue;
        }
        matchedAnyContext = true;
        log.debug("adding {} to cache using contextKey {}", kek, contextKey);
        // Each matching context checks the event against its own fingerprints, so several contexts
        // can each record the same change.
        recordKeyEvent(contextKey, key, value, timestamp, encryptionKeyCachePerContext.get(contextKey));
      }
      if (!matchedAnyContext) {
        log.debug("kek {} for tenant {} matched no cached context", kekId.getName(), tenant);
      }
    } else if (key.getType().equals(KeyType.DEK)) {
      DataEncryptionKeyId dekKey = (DataEncryptionKeyId) key;
      String subject = dekKey.getSubject();

      // The subject's context is resolved as under the default tenant, and the cache key is then
      // built by prepending the tenant prefix directly rather than through constructCacheKey.
      String context = getContextNameFromSubject(subject, "default");
      if (context.equals(".")) {
        context = ":.:";
      }

      String tenantPrefix = getTenantPrefix(tenant);
      String cacheKey = tenantPrefix + context;

      log.debug("update key cache using key: {}", cacheKey);
      // only insert the update if the cache is already being tracked
      if (encryptionKeyCachePerContext.containsKey(cacheKey)) {
        ConcurrentSkipListMap<Long, List<EncryptionKeyId>> cache =
            encryptionKeyCachePerContext.get(cacheKey);
        recordKeyEvent(cacheKey, key, value, timestamp, cache);
      }

      String allContextsKey = tenantPrefix + ":*:";
      // if the :*: context cache exists then add all keys to it
      if (encryptionKeyCachePerContext.containsKey(allContextsKey)) {
        ConcurrentSkipListMap<Long, List<EncryptionKeyId>>
          allContextsCache = encryptionKeyCachePerContext.get(allContextsKey);
          log.debug("update key {} using allContextsKey", key);
        recordKeyEvent(allContextsKey, key, value, timestamp, allContextsCache);
      }
    }
  }

  /**
   * Looks up the DEK subjects of the given KEK under {@code tenant}, restoring the registry's
   * current tenant afterwards.
   */
  private List<String> getDekSubjectsForTenant(String tenant, String kekName) throws SchemaRegistryException {
    // The finally block restores the previous tenant even when the lookup throws.
    String ambientTenant = schemaRegistry.tenant();
    schemaRegistry.setTenant(tenant);
    try {
      return resolveDekRegistryOrThrow().getDekSubjects(kekName, true);
    } finally {
      schemaRegistry.setTenant(ambientTenant);
    }
  }

  /**
   * Returns "." when QualifiedSubject.create returns null or the subject has no unqualified
   * context, otherwise its qualified context; callers turn "." into ":.:".
   */
  private String getContextNameFromSubject(String subject, String tenant) {

    QualifiedSubject qs = QualifiedSubject.create(tenant, subject);
    if (qs == null) {
      return ".";
    } else if (StringUtils.isEmpty(qs.toUnqualifiedContext())) {
      return ".";
    } else {
      return qs.toQualifiedContext();
    }
  }

  /**
   * Falls back to 3600 seconds when the configuration cannot be built or read.
   */
  private static long getCacheExpiryInterval(SchemaRegistry schemaRegistry) {
    try {
      SchemaCacheManagerConfig config = new SchemaCacheManagerConfig(schemaRegistry.config().originalProperties());
      return config.schemaCacheManagerExpiryIntervalSeconds();
    } catch (Exception e) {
      log.warn("Failed to get cache expiry interval from configuration, using default: {}", 3600, e);
      return 3600L;
    }
  }

  /**
   * Falls back to 10 minutes when the configuration cannot be built or read.
   */
  private static long getCacheThresholdLimit(SchemaRegistry schemaRegistry) {
    try {
      SchemaCacheManagerConfig config = new SchemaCacheManagerConfig(schemaRegistry.config().originalProperties());
      return config.schemaCacheManagerCacheThresholdLimitMins();
    } catch (Exception e) {
      log.warn("Failed to get cache threshold limit from configuration, using default: {}", 10, e);
      return 10L;
    }
  }

  /**
   * The configured events-context API limit, or 100 if the configuration cannot be read.
   */
  public long getEventsContextApiLimit() {
    try {
      SchemaCacheManagerConfig config = new SchemaCacheManagerConfig(schemaRegistry.config().originalProperties());
      return config.schemaCacheManagerEventsContextApiLimit();
    } catch (Exception e) {
      log.warn("Failed to get event context API limit from configuration, using default: {}", 100, e);
      return 100L;
    }
  }

  @Override
  @PreDestroy
  public void close() throws IOException {
    log.info("Shutting down Schema Cache manager");
    // The expiry scheduler is only told to stop, without waiting; each seed executor then gets up
    // to five seconds to finish queued seeds.
    if (scheduledExpiryExecutorService != null) {
      scheduledExpiryExecutorService.shutdown();
    }
    shutdownAndAwait(schemaCacheExecutorService);
    shutdownAndAwait(keyCacheExecutorService);
  }

  /**
   * Stops new tasks, waits up to five seconds, then interrupts running work; if the closing thread
   * is interrupted while waiting, it forces the shutdown and restores the interrupt flag so
   * callers still see it.
   */
  private static void shutdownAndAwait(ExecutorService executorService) {
    executorService.shutdown();
    try {
      if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
        executorService.shutdownNow();
      }
    } catch (InterruptedException e) {
      executorService.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
}
