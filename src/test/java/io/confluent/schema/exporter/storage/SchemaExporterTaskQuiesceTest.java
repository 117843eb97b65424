/*
 * Tests how exporter tasks behave when a leader KafkaSchemaExporterService reports itself
 * quiesced, with the quiesce flag read straight from a test field. setUp builds a mocked registry
 * whose lookup cache yields three schema values at offsets 1 to 3, swaps in in-memory caches and
 * mock destination clients, and seeds one exporter's info and STARTING status directly into the
 * service maps. Each test then drives run(), exportValues() or exportKeys() on a task that either
 * counts egress calls or uses the real export path, and checks the count, the stored status, the
 * error metric or the mock interactions. tearDown closes the service after every test.
 */
package io.confluent.schema.exporter.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.confluent.dekregistry.client.DekRegistryClient;
import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.dekregistry.storage.DataEncryptionKey;
import io.confluent.dekregistry.storage.EncryptionKey;
import io.confluent.dekregistry.storage.EncryptionKeyId;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.LookupCache;
import io.confluent.kafka.schemaregistry.storage.SchemaKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryKey;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryValue;
import io.confluent.kafka.schemaregistry.storage.SchemaValue;
import io.confluent.kafka.schemaregistry.storage.SubjectKey;
import io.confluent.kafka.schemaregistry.storage.SubjectValue;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo;
import io.confluent.schema.exporter.metrics.MetricTags;
import io.confluent.schema.exporter.metrics.MetricsManager;
import io.confluent.schema.exporter.metrics.TenantMetrics;
import io.confluent.schema.exporter.storage.exceptions.QuiescedException;
import io.kcache.Cache;
import io.kcache.CacheUpdateHandler;
import io.kcache.KeyValue;
import io.kcache.KeyValueIterator;
import io.kcache.utils.InMemoryCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.serialization.Serde;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Behavioral coverage for the quiesce contract on exporter egress:
 *
 * <p>1. The tick loop aborts a pass at a record boundary when quiescence flips mid-walk —
 * after at least one record egressed successfully — with no error metric or trace written.
 *
 * <p>2. Tasks that do not opt in to quiescing drain fully while quiesced, including through
 * {@code export()}'s real retry path.
 *
 * <p>3. A walk that starts already quiesced egresses nothing.
 *
 * <p>4. Key export aborts with {@code QuiescedException} before any KEK is fetched.
 */
public class SchemaExporterTaskQuiesceTest {

  private KafkaSchemaExporterService service;
  private SchemaRegistry schemaRegistry;
  private MetricsManager metricsManager;
  private Metrics metrics;
  private Map<String, Object> srProperties;
  private List<SchemaRegistryValue> sourceSchemas;

  /**
   * Read by the service's isQuiesced() override; volatile so that a write made inside export(),
   * even on another thread, is seen by the next check.
   */
  private volatile boolean quiesced;
  private SchemaExporter exporter;
  private SchemaExporterInfo info;
  private SchemaExporterStatus status;

  @Before
  public void setUp() throws Exception {
    schemaRegistry = mock(SchemaRegistry.class);
    metricsManager = mock(MetricsManager.class);
    metrics = new Metrics();
    when(metricsManager.getMetrics()).thenReturn(metrics);
    // One TenantMetrics is returned for any tenant, so every metric the task records lands in the
    // single Metrics registry the first test inspects.
    TenantMetrics tenantMetrics = new TenantMetrics(metrics, "tenant1");
    when(metricsManager.getTenantMetrics(any(String.class))).thenReturn(tenantMetrics);

    SchemaRegistryConfig srConfig = mock(SchemaRegistryConfig.class);
    Properties props = new Properties();
    props.put("kafkastore.bootstrap.servers",
        "PLAINTEXT://localhost:9092");
    when(srConfig.originalProperties()).thenReturn(props);
    when(schemaRegistry.config()).thenReturn(srConfig);

    srProperties = new HashMap<>();
    // Shared live map: the key-export test adds the DEK registry under "dekRegistry" after init,
    // and the service sees it through this same map.
    when(schemaRegistry.properties()).thenReturn(srProperties);

    sourceSchemas = new ArrayList<>();
    // Builds subjects tenant1_mysub1 to tenant1_mysub3, each version 1 with id i and offset i, so
    // a full drain ends on offset 3.
    for (int i = 1; i <= 3; i++) {
      SchemaValue value = new SchemaValue("tenant1_mysub" + i, 1, i, "{}", false);
      value.setOffset((long) i);
      sourceSchemas.add(value);
    }

    @SuppressWarnings("unchecked")
    LookupCache<SchemaRegistryKey, SchemaRegistryValue> lookupCache =
        mock(LookupCache.class);
    when(schemaRegistry.getLookupCache()).thenReturn(lookupCache);
    // A SchemaKey range gets a fresh iterator over a copy of the three values on every call, so
    // each walk sees all of them; any other key range yields an empty iterator.
    when(lookupCache.getAll(any(), any()))
        .thenAnswer(inv -> inv.getArgument(0) instanceof SchemaKey
            ? new AbstractSchemaExporterTask.DelegatingIterator(
                new ArrayList<>(sourceSchemas).iterator())
            : new AbstractSchemaExporterTask.DelegatingIterator(
                Collections.emptyIterator()));

    quiesced = false;
    // Leader, so init() takes the active path; quiesce comes from the test field; clients are
    // mocks; import modes are a no-op; caches are in memory, so no store topic is needed.
    service = new KafkaSchemaExporterService(schemaRegistry, metricsManager) {
      @Override
      public boolean isLeader() {
        return true;
      }

      @Override
      protected boolean isQuiesced() {
        return SchemaExporterTaskQuiesceTest.this.quiesced;
      }

      @Override
      public SchemaRegistryClient createExportClient(
          SchemaExporter exporter, Map<String, String> config) {
        return mock(SchemaRegistryClient.class);
      }

      @Override
      public DekRegistryClient createDekExportClient(SchemaExporter exporter,
          AbstractDekRegistry dekRegistry, Map<String, String> config) {
        return mock(DekRegistryClient.class);
      }

      @Override
      public void setImportModes(SchemaExporter exporter, SchemaRegistryClient client,
          SchemaExporterInfo info, List<String> subjects) {
      }

      @Override
      protected <K, V> Cache<K, V> createCache(Serde<K> keySerde, Serde<V> valueSerde,
          String topic, CacheUpdateHandler<K, V> cacheUpdateHandler) {
        return new InMemoryCache<>();
      }
    };
    // Runs after the overrides exist, because init() creates its caches through createCache.
    service.init();

    exporter = new SchemaExporter("tenant1", "test");
    Map<String, String> config = new HashMap<>();
    config.put("schema.registry.url",
        "mock://");
    info = new SchemaExporterInfo("test", Collections.singletonList("mysub*"),
        ExporterInfo.ContextType.AUTO, null, null, null, config);
    // STARTING with a null trace; the tests assert the state stays STARTING and the trace stays
    // null after a quiesce abort.
    status = new SchemaExporterStatus("test", SchemaExporterStatus.State.STARTING,
        -1, 0, -1, 0, null, false, 0);
    // Written straight into the service maps, bypassing the store, so the task looks these up when
    // it resolves its exporter.
    service.exporterInfos.put(exporter, info);
    service.exporterStatuses.put(exporter, status);
  }

  @After
  public void tearDown() throws Exception {
    service.close();
  }

  @Test
  public void run_quiesceFlipsMidWalk_abortsBeforeNextEgressWithoutRecordingFailure() {
    // Quiescence flips after the first record egresses: the second egress must abort at the
    // pre-egress fence check, leaving the status untouched (no error trace written).
    AtomicInteger exportCount = new AtomicInteger();
    // export() counts the call and then sets quiesced, so the check before the second record sees
    // true; with three records, the expected count is 1.
    SchemaExporterStartingTask task = new SchemaExporterStartingTask(
        service, exporter, metricsManager) {
      @Override
      protected void export(SchemaExporter exporter, SchemaRegistryClient client,
          SchemaExporterInfo exporterInfo, SchemaExporterStatus exporterStatus,
          String exportSubjectName, SubjectKey previousMaxId, SubjectValue subjectValue,
          boolean skipIds) {
        exportCount.incrementAndGet();
        SchemaExporterTaskQuiesceTest.this.quiesced = true;
      }
    };

    // Returns normally: the quiescence abort is not recorded as a failure.
    task.run();

    // Count 1 means exactly one record egressed and the walk stopped before record two.
    assertEquals("second record must abort at the pre-egress fence check", 1, exportCount.get());
    SchemaExporterStatus current = service.exporterStatuses.get(exporter);
    assertEquals(SchemaExporterStatus.State.STARTING, current.getState());
    assertNull("a quiesce abort must not record a failure trace", current.getTrace());
    // metrics.metric returns null when no metric has that name, so null proves no
    // QuiescedException error was counted for exportSchemas.
    assertNull("a quiesce abort must not increment the error counter",
        metrics.metric(MetricTags.buildErrorMetricName(
            "tenant1", "test", "exportSchemas", "QuiescedException")));
  }

  @Test
  public void run_quiescedFromStart_exportsNothing() {
    // A walk that starts already quiesced never egresses and keeps the STARTING state.
    quiesced = true;

    AtomicInteger exportCount = new AtomicInteger();
    SchemaExporterStartingTask task = new SchemaExporterStartingTask(
        service, exporter, metricsManager) {
      @Override
      protected void export(SchemaExporter exporter, SchemaRegistryClient client,
          SchemaExporterInfo exporterInfo, SchemaExporterStatus exporterStatus,
          String exportSubjectName, SubjectKey previousMaxId, SubjectValue subjectValue,
          boolean skipIds) {
        exportCount.incrementAndGet();
      }
    };

    // quiesced is already true before run(), so the first pre-egress check stops the walk.
    task.run();

    assertEquals("no egress may happen on a walk that starts quiesced", 0, exportCount.get());
    SchemaExporterStatus current = service.exporterStatuses.get(exporter);
    assertEquals(SchemaExporterStatus.State.STARTING, current.getState());
  }

  @Test
  public void exportValues_taskWithoutQuiesceAbortsDrainsFullyOnQuiescedService()
      throws Exception {
    // A task that does not opt in to quiescing — here, the base class exercised directly —
    // drains every record while its service is quiesced.
    quiesced = true;

    AtomicInteger exportCount = new AtomicInteger();
    // The base task with an empty run() is used directly, so no quiesce check is layered on top of
    // exportValues.
    AbstractSchemaExporterTask task = new AbstractSchemaExporterTask(service, exporter) {
      @Override
      public void run() {
      }

      @Override
      protected void export(SchemaExporter exporter, SchemaRegistryClient client,
          SchemaExporterInfo exporterInfo, SchemaExporterStatus exporterStatus,
          String exportSubjectName, SubjectKey previousMaxId, SubjectValue subjectValue,
          boolean skipIds) {
        exportCount.incrementAndGet();
      }
    };

    // The returned SubjectValue is the last one drained; offset 3 confirms all three records went
    // through.
    SubjectValue last = task.exportValues(exporter, mock(SchemaRegistryClient.class),
        info, status, "mysub*", -1L, Long.MAX_VALUE, false, 1, 0);

    assertEquals("a non-opted-in task must drain every record while quiesced", 3, exportCount.get());
    assertEquals(3L, last.getOffset().longValue());
  }

  @Test
  public void exportValues_taskWithoutQuiesceAbortsDrainsThroughRealRetryOnQuiescedService()
      throws Exception {
    // Same drain walk but through AbstractSchemaExporterTask's actual export() with NONE
    // context and a quiesced service: every record must be registered and the drain must
    // hand back the end mark.
    quiesced = true;

    SchemaRegistryClient destClient = mock(SchemaRegistryClient.class);
    // Gives the real export path a parsed schema to register; without it, there is nothing to pass
    // to register().
    when(destClient.parseSchema((Schema) any())).thenReturn(Optional.of(mock(ParsedSchema.class)));
    // NONE context type instead of the AUTO used in setUp, with the same destination config.
    SchemaExporterInfo noneContextInfo = new SchemaExporterInfo("test",
        Collections.singletonList("mysub*"), ExporterInfo.ContextType.NONE, null, null, null,
        info.getConfig());

    // export() is not overridden here, so exportValues calls the base class's own export and its
    // retry path.
    AbstractSchemaExporterTask task = new AbstractSchemaExporterTask(service, exporter) {
      @Override
      public void run() {
      }
    };

    SubjectValue last = task.exportValues(exporter, destClient, noneContextInfo, status,
        "mysub*", -1L, Long.MAX_VALUE, false, 1, 0);

    // One register call per record.
    verify(destClient, times(3)).register(anyString(), any(ParsedSchema.class),
        anyInt(), anyInt());
    // Offset 3 is the third source record, so the drain reached the end despite quiescing.
    assertEquals("a non-opted-in task must drain every record through the real retry path", 3, last.getOffset().longValue());
  }

  @Test
  public void exportKeys_quiesced_abortsBeforeKekFetch() throws Exception {
    // A quiesced starting task aborts key export with QuiescedException before any KEK
    // is fetched.
    AbstractDekRegistry dekRegistry = mock(AbstractDekRegistry.class);
    DataEncryptionKey dek = mock(DataEncryptionKey.class);
    when(dek.getOffset()).thenReturn(5L);
    when(dek.getSubject()).thenReturn("s1");
    // One KEK name and, through rangeKeys, one DEK at offset 5 on subject s1, so there is a key to
    // export.
    when(dekRegistry.getKekNames(null, true)).thenReturn(Collections.singletonList("kek1"));
    when(dekRegistry.rangeKeys(any(), anyBoolean(), any(), anyBoolean()))
        .thenAnswer(inv -> keyValueIteratorOf(
            new KeyValue<EncryptionKeyId, EncryptionKey>(null, dek)));
    srProperties.put("dekRegistry", dekRegistry);
    // Set after the stubs and before the task runs, so the quiesce check fires on the first key.
    quiesced = true;

    SchemaExporterStartingTask task = new SchemaExporterStartingTask(
        service, exporter, metricsManager);
    assertThrows(QuiescedException.class, () -> task.exportKeys(exporter,
        mock(DekRegistryClient.class), info, status, "s*", -1L, Long.MAX_VALUE));
    // getKek is never called, which proves the abort comes before the KEK fetch.
    verify(dekRegistry, never()).getKek(any(), anyBoolean());
  }

  /**
   * Wraps a single entry in a KeyValueIterator with a no-op close; thenAnswer builds a new one on
   * each rangeKeys call, so it can be drained more than once.
   */
  private static KeyValueIterator<EncryptionKeyId, EncryptionKey> keyValueIteratorOf(
      KeyValue<EncryptionKeyId, EncryptionKey> entry) {
    Iterator<KeyValue<EncryptionKeyId, EncryptionKey>> it =
        Collections.singletonList(entry).iterator();
    return new KeyValueIterator<EncryptionKeyId, EncryptionKey>() {
      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public KeyValue<EncryptionKeyId, EncryptionKey> next() {
        return it.next();
      }

      @Override
      public void close() {
      }
    };
  }
}
