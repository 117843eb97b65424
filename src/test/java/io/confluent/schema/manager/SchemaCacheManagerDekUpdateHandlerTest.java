package io.confluent.schema.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.dekregistry.storage.DataEncryptionKey;
import io.confluent.dekregistry.storage.DataEncryptionKeyId;
import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;
import io.confluent.kafka.schemaregistry.storage.InMemoryCache;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.serialization.SchemaRegistrySerializer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.junit.Test;

/**
 * Checks that a DEK update handled by {@link SchemaCacheManagerDekUpdateHandler} lands in the
 * cache bucket of the key's tenant.
 */
public class SchemaCacheManagerDekUpdateHandlerTest {

  @Test
  public void testHandleUpdateForwardsKeyTenantToExpectedBucket() throws Exception {
    final String tenant = "lsrc-tenant1";
    final String ctx = ":.testContext:";
    // The assertions read the bucket named tenant, underscore, context, here
    // "lsrc-tenant1_:.testContext:".
    final String cacheKey = tenant + "_" + ctx;

    final SchemaRegistry schemaRegistry = mock(SchemaRegistry.class);
    when(schemaRegistry.tenant()).thenReturn(tenant);
    final Map<String, Object> properties = new ConcurrentHashMap<>();
    when(schemaRegistry.properties()).thenReturn(properties);
    when(schemaRegistry.getLookupCache()).thenReturn(new InMemoryCache<>(new SchemaRegistrySerializer()));

    // Stub the DEK registry lookups so the keys cache can be initialized.
    final AbstractDekRegistry dekRegistry = mock(AbstractDekRegistry.class);
    when(dekRegistry.getSchemaRegistry()).thenReturn(schemaRegistry);
    // No KEK names and a seeder that finds no keys, so the bucket starts with nothing loaded.
    // The manager finds both where the backend publishes them.
    when(dekRegistry.getKekNames(any(), anyBoolean())).thenReturn(Collections.emptyList());
    properties.put("dekRegistry", dekRegistry);
    properties.put("eventContextSeeder", mock(EventContextSeeder.class));

    final Map<String, Object> configs = new HashMap<>();
    configs.put("dekRegistry", dekRegistry);

    final SchemaCacheManagerDekUpdateHandler handler = new SchemaCacheManagerDekUpdateHandler();
    handler.configure(configs);

    final SchemaCacheManager cacheManager = new SchemaCacheManager(schemaRegistry);
    handler.setCacheManager(cacheManager);

    // Trigger cache initialization for the context.
    cacheManager.getKeys(ctx, 0, 10);
    // untilAsserted retries the lambda until it passes or 5 seconds elapse, here until the seed is
    // done.
    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(
        () -> assertTrue(cacheManager.isKeyCacheSeededForKey(ctx)));

    // The key's tenant equals the registry's tenant and its subject starts with the context, so
    // the update is expected in the cacheKey bucket.
    final DataEncryptionKeyId key = new DataEncryptionKeyId(
        tenant, "test-kek", ctx + "subject", DekFormat.AES128_GCM, 1);
    final DataEncryptionKey value = new DataEncryptionKey(
        "test-kek", ctx + "subject", DekFormat.AES128_GCM, 1, "key-material", false);

    // Cache size before the update.
    final int preCount = cacheManager.getEncryptionKeyCacheSize(cacheKey);

    handler.handleUpdate(key, value, null, null, 0L, 5000L);

    // Exactly one more entry; a different tenant would put it in another bucket and leave this
    // size unchanged.
    assertEquals(
        "handleUpdate must forward key.getTenant() and land in that tenant's bucket",
        preCount + 1, cacheManager.getEncryptionKeyCacheSize(cacheKey));
  }
}
