/*
 * Tests SchemaImporterService against a mocked registry and metrics manager, with its caches
 * swapped for in-memory ones so no Kafka topic is needed. setUp builds a config with a five-second
 * auto-resume interval, forces the leader check to true, and calls init() before each test. The
 * auto-resume test seeds a paused importer straight into the service's caches and waits for the
 * background pass to rewrite its status. The remaining tests check how URLs are parsed from an
 * importer config map and the accessors that return the registry.
 */
package io.confluent.schema.importer.storage;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.schema.importer.metrics.MetricsManager;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.utils.InMemoryCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.serialization.Serde;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class SchemaImporterServiceTest {

  private SchemaImporterService service;
  private KafkaSchemaRegistry schemaRegistry;
  private MetricsManager metricsManager;
  private Cache<SchemaImporter, SchemaImporterInfo> importerInfos;
  private Cache<SchemaImporter, SchemaImporterStatus> importerStatuses;

  @Before
  public void setUp() {
    schemaRegistry = mock(KafkaSchemaRegistry.class);
    metricsManager = mock(MetricsManager.class);

    importerInfos = mock(Cache.class);
    importerStatuses = mock(Cache.class);
    SchemaRegistryConfig srConfig = mock(SchemaRegistryConfig.class);
    Properties props = new Properties();
    props.put("kafkastore.bootstrap.servers", "PLAINTEXT://localhost:9092");
    // Five-second interval: testAutoresumeImporters sleeps six seconds, so at least one resume
    // pass has had time to run, with about one second of slack.
    props.put("importer.autoresume.interval.secs", 5);
    when(srConfig.originalProperties()).thenReturn(props);
    when(schemaRegistry.config()).thenReturn(srConfig);

    // The anonymous subclass makes isLeader() always return true, so the service acts as leader
    // without any cluster involvement. createCache returns a fresh InMemoryCache for every topic
    // and ignores the serdes, topic name and update handler.
    service = new SchemaImporterService(schemaRegistry, metricsManager) {
      @Override
      public boolean isLeader() {
        return true;
      }

      @Override
      protected <K, V> Cache<K, V> createCache(
          Serde<K> keySerde,
          Serde<V> valueSerde,
          String topic,
          CacheUpdateHandler<K, V> updateHandler) {
        return new InMemoryCache<>();
      }
    };

    // Runs before every test, so each test starts with a newly initialized service whose caches
    // are new, empty in-memory ones.
    service.init();
  }

  // Auto-resume of paused importers
  @Test
  public void testAutoresumeImporters() throws Exception {
    // Create test data
    SchemaImporter importer = new SchemaImporter("tenant1", "test");
    Map<String, String> config = new HashMap<>();
    config.put("schema.registry.url", "mock://");
    SchemaImporterInfo info = new SchemaImporterInfo(
        "test",
        Collections.singletonList("mysubject"),
        "context",
        config
    );
    // The arguments give a paused state, timestamp -1, a captured stack trace and retriable set to
    // true, which is the state the auto-resume pass should pick up and clear.
    SchemaImporterStatus status = new SchemaImporterStatus(
        "test",
        SchemaImporterStatus.State.PAUSED,
        -1,
        SchemaImporterTask.trace(new RuntimeException()),
        true
    );

    // Written into the service's own caches, not the mocks created in setUp, so the background
    // pass can see them.
    service.importerInfos.put(importer, info);
    service.importerStatuses.put(importer, status);

    // Wait for autoresume
    Thread.sleep(6000);

    // Verify importer was resumed
    SchemaImporterStatus newStatus = service.importerStatuses.get(importer);
    // After the resume, the status is RUNNING, the trace is cleared and retriable is reset to
    // false.
    assertEquals(SchemaImporterStatus.State.RUNNING, newStatus.getState());
    assertNull(newStatus.getTrace());
    assertFalse(newStatus.isRetriable());
  }

  // Tests for getSchemaRegistryUrls
  @Test
  public void testGetSchemaRegistryUrlsSingle() {
    Map<String, String> config = new HashMap<>();
    config.put("schema.registry.url", "http://localhost:8081");
    
    List<String> expected = Collections.singletonList("http://localhost:8081");
    List<String> actual = service.getSchemaRegistryUrls(config);
    
    assertEquals(expected, actual);
  }

  @Test
    public void testGetSchemaRegistry() {
        assertEquals(service.getSchemaRegistry(), schemaRegistry);
    }

      @Test
    public void testGetConfig() {
             service.config();
        assertEquals(service.getSchemaRegistry().config(), schemaRegistry.config());
    }

  @Test
  public void testGetSchemaRegistryUrlsMultiple() {
    Map<String, String> config = new HashMap<>();
    // Comma-separated values are split into a list that keeps their given order.
    config.put("schema.registry.url", "http://localhost:8081,http://localhost:8082");
    
    List<String> expected = Arrays.asList("http://localhost:8081", "http://localhost:8082");
    List<String> actual = service.getSchemaRegistryUrls(config);
    
    assertEquals(expected, actual);
  }

  @Test
  public void testGetSchemaRegistryUrlsWithSpaces() {
    Map<String, String> config = new HashMap<>();
    config.put("schema.registry.url", "http://localhost:8081 , http://localhost:8082");
    
    List<String> expected = Arrays.asList("http://localhost:8081", "http://localhost:8082");
    List<String> actual = service.getSchemaRegistryUrls(config);
    
    assertEquals(expected, actual);
  }

  @Test
  public void testGetSchemaRegistryUrlsMissing() {
    Map<String, String> config = new HashMap<>();
    
    // A config without schema.registry.url fails with ConfigException rather than returning an
    // empty list.
    assertThrows(ConfigException.class, () -> {
      service.getSchemaRegistryUrls(config);
    });
  }

  @Test
  public void testGetSchemaRegistryUrlNullMap() {
    // A null map is reported the same way as a missing key, with ConfigException and not a
    // NullPointerException.
    assertThrows(ConfigException.class, () -> {
      service.getSchemaRegistryUrls(null);
    });
  }
}
