/*
 * Drives `SchemaCacheManagerUpdateHandler` against a real `SchemaCacheManager` built on a mocked
 * `SchemaRegistry` whose tenant, properties and lookup cache are stubbed. Each test configures the
 * handler with the registry and attaches the manager. It then starts initialization of a context
 * with a read call and waits for it with Awaitility, since that completes asynchronously. Only
 * after that does it call `handleUpdate` directly. One test checks that a schema update grows the
 * tenant's bucket by one; the other checks that a subject deletion with no stored value is served
 * as a single permanent deletion.
 */
package io.confluent.schema.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.kafka.schemaregistry.storage.DeleteSubjectKey;
import io.confluent.kafka.schemaregistry.storage.InMemoryCache;
import io.confluent.kafka.schemaregistry.storage.SchemaKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaValue;
import io.confluent.kafka.schemaregistry.storage.serialization.SchemaRegistrySerializer;

import io.confluent.schema.manager.web.rest.entities.DeleteSubject;
import io.confluent.schema.manager.web.rest.entities.SchemaRegistryEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.awaitility.Awaitility;
import org.junit.Test;

/**
 * Checks that a schema update handled by {@link SchemaCacheManagerUpdateHandler} lands in the
 * cache bucket of the schema registry's tenant.
 */
public class SchemaCacheManagerUpdateHandlerTest {

  @Test
  public void testHandleUpdateForwardsSchemaRegistryTenantToExpectedBucket() throws Exception {
    final String tenant = "lsrc-tenant1";
    final String ctx = ":.testContext:";
    // The bucket key joins tenant and context, e.g. "lsrc-tenant1_:.testContext:".
    final String cacheKey = tenant + "_" + ctx;

    final SchemaRegistry schemaRegistry = mock(SchemaRegistry.class);
    when(schemaRegistry.tenant()).thenReturn(tenant);
    when(schemaRegistry.properties()).thenReturn(new ConcurrentHashMap<>());
    // A real in-memory cache is returned, since an unstubbed Mockito method would return null
    // here.
    when(schemaRegistry.getLookupCache()).thenReturn(new InMemoryCache<>(new SchemaRegistrySerializer()));

    Map<String, Object> configs = new HashMap<>();
    configs.put("schemaRegistry", schemaRegistry);

    SchemaCacheManagerUpdateHandler handler = new SchemaCacheManagerUpdateHandler();
    handler.configure(configs);

    SchemaCacheManager cacheManager = new SchemaCacheManager(schemaRegistry);
    // The manager must be attached before any `handleUpdate` call, since the update is applied to
    // it.
    handler.setCacheManager(cacheManager);

    // Trigger cache initialization for the context and wait until it is done.
    cacheManager.getSchemas(ctx, 0, 10);
    // This check takes the full tenant_context key, unlike the seeded checks in the next test,
    // which take the bare context.
    Awaitility.await().atMost(5, TimeUnit.SECONDS).untilAsserted(
        () -> assertTrue(cacheManager.isCacheInitializedForKey(cacheKey)));

    // The subject carries the context prefix, which is what places the update in the `ctx` bucket.
    final SchemaKey key = new SchemaKey(ctx + "live-subject", 1);
    final SchemaValue value = new SchemaValue(ctx + "live-subject", 1, 1, "s", false);

    // Cache size before the update.
    int preCount = cacheManager.getSchemaCacheSize(cacheKey);

    // The assertion follows without any wait, so the update must reach the bucket by the time the
    // call returns.
    handler.handleUpdate(key, value, null, null, 0L, 5000L);

    // If initialization loaded nothing, the count goes from 0 to 1.
    assertEquals(
        "handleUpdate must forward schemaRegistry.tenant() and land in that tenant's bucket",
        preCount + 1, cacheManager.getSchemaCacheSize(cacheKey));
  }

  @Test
  public void testDeleteSubjectKeyWithNoStoredValueIsServedAsPermanentlyDeleted() throws Exception {
    final String ctx = ":.ctx:";
    final SchemaRegistry schemaRegistry = mock(SchemaRegistry.class);
    when(schemaRegistry.tenant()).thenReturn("default");
    final Map<String, Object> properties = new ConcurrentHashMap<>();
    // Unlike the first test, the properties hold a DEK registry mock and an event seeder mock.
    properties.put("dekRegistry", mock(AbstractDekRegistry.class));
    properties.put("eventContextSeeder", mock(EventContextSeeder.class));
    when(schemaRegistry.properties()).thenReturn(properties);
    when(schemaRegistry.getLookupCache()).thenReturn(new InMemoryCache<>(new SchemaRegistrySerializer()));
    SchemaCacheManagerUpdateHandler handler = new SchemaCacheManagerUpdateHandler();
    handler.configure(Map.of("schemaRegistry", schemaRegistry));
    SchemaCacheManager cacheManager = new SchemaCacheManager(schemaRegistry);
    handler.setCacheManager(cacheManager);
    cacheManager.getEvents(ctx, 0, 10);
    // `until` polls a boolean for up to 5 seconds and needs both the schema and key caches seeded.
    Awaitility.await().atMost(5, TimeUnit.SECONDS).until(() ->
        cacheManager.isSchemaCacheSeededForKey(ctx) && cacheManager.isKeyCacheSeededForKey(ctx));

    // The value is null, meaning no stored value exists for the deleted subject.
    handler.handleUpdate(new DeleteSubjectKey(ctx + "s"), null, null, null, 0L, 5000L);

    List<SchemaRegistryEvent> events = cacheManager.getEvents(ctx, 0, 10);
    // Exactly one event means the seeding added none, so this event comes only from the deletion.
    assertEquals(1, events.size());
    assertEquals(ctx + "s", ((DeleteSubject) events.get(0)).getSubject());
    assertTrue(events.get(0).isPermanentDeleted());
  }
}
