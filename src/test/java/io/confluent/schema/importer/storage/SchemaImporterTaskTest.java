package io.confluent.schema.importer.storage;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;
import io.confluent.kafka.schemaregistry.rest.client.LocalSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.kafka.schemaregistry.storage.Mode;
import io.confluent.schema.exporter.storage.utils.LocalDekRegistryClient;
import io.confluent.schema.importer.client.rest.EventsContextsClient;
import io.confluent.schema.importer.client.rest.entities.ImporterStatus;
import io.confluent.schema.importer.metrics.MetricsManager;
import io.confluent.schema.manager.web.rest.SchemaRegistryEventsResponse;
import io.confluent.schema.manager.web.rest.entities.Dek;
import io.confluent.schema.manager.web.rest.entities.Schema;
import io.confluent.schema.manager.web.rest.entities.SchemaRegistryEvent;
import io.kcache.Cache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

public class SchemaImporterTaskTest {

  private static void setField(Object target, String fieldName, Object value) throws Exception {
    // The field is looked up on SchemaImporterTask.class rather than target.getClass() because the
    // target may be a Mockito-generated subclass, and getDeclaredField on a subclass does not see
    // the parent's private fields.
    Field field = SchemaImporterTask.class.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.set(target, value);
  }

  private static SchemaImporterTask newTaskWithContexts(String sourceCtx, String destCtx)
      throws Exception {
    // A CALLS_REAL_METHODS mock skips the constructor, so every field not set below keeps its Java
    // default (null, 0, false). Only code paths that read just sourceContext and destContext are
    // usable on this instance.
    SchemaImporterTask task = Mockito.mock(SchemaImporterTask.class,
        Mockito.CALLS_REAL_METHODS);
    Field srcField = SchemaImporterTask.class.getDeclaredField("sourceContext");
    srcField.setAccessible(true);
    srcField.set(task, sourceCtx);
    Field dstField = SchemaImporterTask.class.getDeclaredField("destContext");
    dstField.setAccessible(true);
    dstField.set(task, destCtx);
    return task;
  }

  @Test
  public void testGetOriginalContext() throws Exception {
    // Use a mock with CALLS_REAL_METHODS to get an instance without invoking the constructor
    SchemaImporterTask task = Mockito.mock(SchemaImporterTask.class, Mockito.CALLS_REAL_METHODS);

    // Get the private method via reflection
    Method method = SchemaImporterTask.class.getDeclaredMethod("getOriginalContext", String.class);
    method.setAccessible(true);

    // Test cases
    String result1 = (String) method.invoke(task, "test");
    // A subject with no context marker resolves to "", the default context.
    Assertions.assertEquals("", result1, "Unqualified context should be empty for default context");

    // The empty context ":.:" is treated the same as no context and yields "".
    String result2 = (String) method.invoke(task, ":.:test_subject");
    Assertions.assertEquals("", result2, "Unqualified context should be empty for default context pattern");

    // The tenant before "_:" is dropped. For example, "lsrc-dev123_:.unit_test:subject" yields
    // ":.unit_test:", keeping both colons.
    String result3 = (String) method.invoke(task, "lsrc-dev123_:.unit_test:subject");
    Assertions.assertEquals(":.unit_test:", result3, "Should return only the context part");

    // Underscores in the subject after the context's closing colon do not change the result.
    String result4 = (String) method.invoke(task, "default_:.unit_test:subject_prefix_subject");
    Assertions.assertEquals(":.unit_test:", result4, "Should return only the context part for default tenant");

    // Bonus cases
    String result5 = (String) method.invoke(task, ":.ctx1.ctx2:subject:name");
    // Only the leading context is taken. The colon inside "subject:name" is not part of it.
    Assertions.assertEquals(":.ctx1.ctx2:", result5, "Should return nested context without delimiters");

    // Underscore inside context should not terminate the prefix early
    String result6 = (String) method.invoke(task, "lsrc-123_:.source_ctx:s1");
    Assertions.assertEquals(":.source_ctx:", result6, "Should return context containing underscore");

    // Null input may throw; any outcome is accepted
    try {
      method.invoke(task, new Object[] {null});
    } catch (Exception ignored) {
      // Either NPE directly or wrapped by reflection; accept either
    }
  }


  @Test
  public void testGetFinalContext_WildcardAndOriginalCtx() throws Exception {
    // sourceContext = ":*:" (wildcard), destContext = explicit ":.dest:"
    String src = ":*:";
    String dst = ":.dest:";
    SchemaImporterTask task = newTaskWithContexts (src, dst);

    // Subject contains a fully-qualified context ":.ctx1:" which should be appended to dest base
    String subject = ":.ctx1:subject";
    String result = task.getFinalContext(subject);

    // Expect destination base without trailing colon + original context
    // dest base -> ":.dest", originalCtx -> ":.ctx1:" => ":.dest.ctx1:"
    Assertions.assertEquals(":.dest.ctx1:", result);
  }

  @Test
  public void testGetFinalContext_WildcardAndDefaultOriginalCtx() throws Exception {
    // sourceContext = ":*:" (wildcard), destContext = explicit ":.dest:"
    String src = ":*:";
    String dst = ":.dest:";
    SchemaImporterTask task = newTaskWithContexts(src, dst);

    // Subject has default tenant/context, original ctx resolves to empty (default)
    String subject = "subject";
    String result = task.getFinalContext(subject);

    // With wildcard and original default context, final context equals destination base
    Assertions.assertEquals(":.dest:", result);
  }

  @Test
  public void testGetFinalContext_NonWildcardSource() throws Exception {
    // sourceContext = ":.ctx1:" (not wildcard). originalCtx=":.ctx1:", equality => returns destContext
    String src = ":.ctx1:";
    String dst = ":.dest:";
    SchemaImporterTask task = newTaskWithContexts(src, dst);

    String subject = ":.ctx1:subject";
    // A non-wildcard source returns destContext unchanged, whatever the subject holds.
    String result = task.getFinalContext(subject);

    // Since sourceContext != "*", method returns destination context as-is
    Assertions.assertEquals(dst, result);
  }

  @Test
  public void testGetFinalContext_WithUnderscore() throws Exception {
    // Subject tenant and contexts contain underscores
    String src = ":.source_ctx:"; // non-wildcard
    String dst = ":.des_ctx:";
    SchemaImporterTask task = newTaskWithContexts(src, dst);

    String subject = "lsrc-123_:.source_ctx:s1";
    // The tenant prefix "lsrc-123" is stripped before the context is compared with sourceContext.
    String result = task.getFinalContext(subject);

    // Since src is not wildcard and originalCtx=":.source_ctx:" equals src, method returns dst as-is
    Assertions.assertEquals(dst, result);
  }

  @Test
  public void testGetFinalContext_DestIsDefaultUsesOriginalWithSubjectContext() throws Exception {
    // sourceContext = ":*:" (wildcard), destContext = "." (default context)
    // If destination resolves to default context and source is wildcard, use original context from subject
    String src = ":*:";
    // "." is the default context, the case where a wildcard source keeps the subject's own
    // context.
    String dst = ".";
    SchemaImporterTask task = newTaskWithContexts(src, dst);

    // Subject contains an explicit context
    String subject = ":.ctx1:subject";
    String result = task.getFinalContext(subject);

    // Destination is default, so final context should be the subject's original context
    Assertions.assertEquals(":.ctx1:", result);
  }

  @Test
  public void testGetFinalContext_DestIsDefaultUsesOriginal() throws Exception {
    // sourceContext = ":*:" (wildcard), destContext = "." (default context)
    // With no context in subject and dest default, the final result should be the subject's
    // default context string ("") to avoid double dots.
    String src = ":*:";
    String dst = ".";
    SchemaImporterTask task = newTaskWithContexts(src, dst);

    // Subject has default tenant/context
    String subject = "subject";
    String result = task.getFinalContext(subject);

    // Destination is default and source is wildcard: return the default context name, which is "" here
    Assertions.assertEquals("", result);
  }

  /**
   * Builds a task whose polled event stream is supplied by the caller, with the cache/registry collaborators mocked so
   * {@link SchemaImporterTask#run()} can be driven directly on the test thread.
   */
  private static SchemaImporterTask newRunnableTask(SchemaImporter importer,
                                                    SchemaImporterService service,
                                                    Cache<SchemaImporter, SchemaImporterStatus> importerStatuses,
                                                    ScheduledExecutorService scheduler,
                                                    SchemaRegistryEvent... events) throws Exception {
    SchemaImporterTask task = Mockito.mock(SchemaImporterTask.class, Mockito.CALLS_REAL_METHODS);

    // The service reports the importer as RUNNING
    Mockito.when(service.getImporterStatus(importer.getName()))
        .thenReturn(new ImporterStatus(importer.getName(), ImporterStatus.State.RUNNING, 0L, null, false));

    // The caller's status cache controls the state the task observes
    Mockito.when(service.importerStatuses()).thenReturn(importerStatuses);

    Cache<SchemaImporter, SchemaImporterInfo> importerInfos = Mockito.mock(Cache.class);
    // The context list ":*:" and destination "." match the fields set on the task below.
    Mockito.when(importerInfos.get(importer)).thenReturn(new SchemaImporterInfo(importer.getName(),
        ImmutableList.of(":*:"), ".", ImmutableMap.of("schema.registry.url", "http://localhost:8081")));
    Mockito.when(service.importerInfos()).thenReturn(importerInfos);

    KafkaSchemaRegistry schemaRegistry = Mockito.mock(KafkaSchemaRegistry.class);
    // The properties are stubbed with an empty mutable map.
    Mockito.when(schemaRegistry.properties()).thenReturn(new HashMap<>());
    Mockito.when(service.getSchemaRegistry()).thenReturn(schemaRegistry);

    LocalSchemaRegistryClient localSchemaRegistryClient = Mockito.mock(LocalSchemaRegistryClient.class);
    // Any context argument reports IMPORT mode, given as the enum's name string.
    Mockito.when(localSchemaRegistryClient.getMode(Mockito.any())).thenReturn(Mode.IMPORT.name());

    EventsContextsClient eventsContextsClient = Mockito.mock(EventsContextsClient.class);
    Mockito.when(eventsContextsClient
        .getSchemaRegistryEvents(Mockito.any(), Mockito.anyLong(), Mockito.anyLong()))
        .thenReturn(new SchemaRegistryEventsResponse(ImmutableList.copyOf(events), 0L));

    setField(task, "schemaImporterService", service);
    setField(task, "importer", importer);
    setField(task, "scheduler", scheduler);
    setField(task, "localSchemaRegistryClient", localSchemaRegistryClient);
    setField(task, "eventsContextsClient", eventsContextsClient);
    setField(task, "sourceContext", ":*:");
    // These values match the contexts in importerInfos above. They are set directly because the
    // constructor never ran.
    setField(task, "destContext", ".");
    return task;
  }

  /**
   * Only getTimestamp is stubbed. Every other getter returns Mockito's default (null, 0 or false).
   */
  private static SchemaRegistryEvent event(long timestamp) {
    SchemaRegistryEvent event = Mockito.mock(SchemaRegistryEvent.class);
    Mockito.when(event.getTimestamp()).thenReturn(timestamp);
    return event;
  }

  @Test
  public void testPauseDuringBatchIsNotOverwrittenWithRunning() throws Exception {
    SchemaImporter importer = new SchemaImporter("default", "importer1");
    SchemaImporterService service = Mockito.mock(SchemaImporterService.class);

    // The importer has been paused before the running batch finishes
    Cache<SchemaImporter, SchemaImporterStatus> importerStatuses = Mockito.mock(Cache.class);
    // The stub returns PAUSED on every read, so the task observes the pause however often it
    // checks.
    Mockito.when(importerStatuses.get(importer)).thenReturn(
        new SchemaImporterStatus(importer.getName(), SchemaImporterStatus.State.PAUSED, 0L, null, false));

    // The scheduler is a mock, so schedule never runs the rescheduled runnable, and each run()
    // call processes one batch only.
    ScheduledExecutorService scheduler = Mockito.mock(ScheduledExecutorService.class);
    SchemaImporterTask task = newRunnableTask(importer, service, importerStatuses, scheduler,
        event(11L), event(22L));

    // run() executes on the test thread, so every verification below sees its completed effects.
    task.run();

    // Progress is recorded once, and the stale RUNNING state must never overwrite the pause
    ArgumentCaptor<SchemaImporterStatus> recorded = ArgumentCaptor.forClass(SchemaImporterStatus.class);
    // Exactly one put, carrying timestamp 11, means the task records the first event and then
    // stops before the second (22). The stubbed status reads PAUSED on every call.
    Mockito.verify(importerStatuses, Mockito.times(1)).put(Mockito.eq(importer), recorded.capture());
    Assertions.assertEquals(SchemaImporterStatus.State.PAUSED, recorded.getValue().getState(),
        "pause must not be overwritten with RUNNING");
    // The progress made before the pause is still recorded
    Assertions.assertEquals(11L, recorded.getValue().getTimestamp(),
        "progress made before the pause should still be recorded");

    // The importer is paused, so the task must not reschedule itself
    Mockito.verifyNoInteractions(scheduler);
  }

  @Test
  public void testRunningImporterRecordsEveryEventAndReschedules() throws Exception {
    SchemaImporter importer = new SchemaImporter("default", "importer1");
    SchemaImporterService service = Mockito.mock(SchemaImporterService.class);

    Cache<SchemaImporter, SchemaImporterStatus> importerStatuses = Mockito.mock(Cache.class);
    Mockito.when(importerStatuses.get(importer)).thenReturn(
        new SchemaImporterStatus(importer.getName(), SchemaImporterStatus.State.RUNNING, 0L, null, false));

    ScheduledExecutorService scheduler = Mockito.mock(ScheduledExecutorService.class);
    SchemaImporterTask task = newRunnableTask(importer, service, importerStatuses, scheduler,
        event(11L), event(22L));

    task.run();

    // Every event advances the checkpoint while the importer is running
    ArgumentCaptor<SchemaImporterStatus> recorded = ArgumentCaptor.forClass(SchemaImporterStatus.class);
    // One put per event. The second put holds 22, the later event's timestamp.
    Mockito.verify(importerStatuses, Mockito.times(2)).put(Mockito.eq(importer), recorded.capture());
    Assertions.assertEquals(SchemaImporterStatus.State.RUNNING, recorded.getAllValues().get(0).getState());
    Assertions.assertEquals(SchemaImporterStatus.State.RUNNING, recorded.getAllValues().get(1).getState());
    Assertions.assertEquals(22L, recorded.getAllValues().get(1).getTimestamp());

    // A running importer reschedules itself for the next poll
    Mockito.verify(scheduler, Mockito.times(1)).schedule(Mockito.any(Runnable.class),
        Mockito.anyLong(), Mockito.any());
  }

  // ===============================================================================================
  // Change-detection tests: drive the *real* register/delete paths through full polling batches and
  // verify the registry only receives writes for objects that actually changed.

  /**
   * Builds a real task like {@link #newRunnableTask}, with the importer-status cache backed by the given map and the
   * given registry and events clients.
   */
  private static SchemaImporterTask newRealTask(
      SchemaImporter importer,
      SchemaImporterService service,
      Map<SchemaImporter, SchemaImporterStatus> progressStore,
      ScheduledExecutorService scheduler,
      LocalSchemaRegistryClient localSchemaRegistryClient,
      EventsContextsClient eventsContextsClient) throws Exception {

    // Back importerStatuses() with a real map so processing progress survives across tasks in a chain
    Cache<SchemaImporter, SchemaImporterStatus> importerStatuses = Mockito.mock(Cache.class);
    // These answers read the map on every call, so a checkpoint written by one task in a chain is
    // seen by the next one. A thenReturn stub would freeze a single value for the whole chain.
    Mockito.when(importerStatuses.get(importer)).thenAnswer(inv -> progressStore.get(importer));
    // Argument 1 is the status being stored. Argument 0 is the key, which is already pinned by
    // eq(importer).
    Mockito.doAnswer(inv -> progressStore.put(importer, (SchemaImporterStatus) inv.getArgument(1)))
        .when(importerStatuses).put(Mockito.eq(importer), Mockito.any());
    Mockito.when(service.importerStatuses()).thenReturn(importerStatuses);
    Mockito.when(service.getImporterStatus(importer.getName())).thenAnswer(inv -> {
      // Read the current checkpoint, defaulting to a fresh RUNNING status when nothing has been
      // checkpointed yet, and convert it to the REST-model ImporterStatus.
      SchemaImporterStatus status = progressStore.getOrDefault(importer,
          new SchemaImporterStatus(importer.getName(), SchemaImporterStatus.State.RUNNING, 0L, null, false));
      // The conversion by valueOf(name()) needs both State enums to share constant names. A state
      // missing from ImporterStatus.State throws IllegalArgumentException from inside this answer.
      return new ImporterStatus(status.getName(),
          ImporterStatus.State.valueOf(status.getState().name()),
          status.getTimestamp(), status.getTrace(), status.isRetriable());
    });

    Cache<SchemaImporter, SchemaImporterInfo> importerInfos = Mockito.mock(Cache.class);
    Mockito.when(importerInfos.get(importer)).thenReturn(new SchemaImporterInfo(importer.getName(),
        ImmutableList.of(":*:"), ".", ImmutableMap.of("schema.registry.url", "http://localhost:8081")));
    Mockito.when(service.importerInfos()).thenReturn(importerInfos);

    KafkaSchemaRegistry schemaRegistry = Mockito.mock(KafkaSchemaRegistry.class);
    Mockito.when(schemaRegistry.properties()).thenReturn(new HashMap<>());
    Mockito.when(service.getSchemaRegistry()).thenReturn(schemaRegistry);

    MetricsManager metricsManager = Mockito.mock(MetricsManager.class);
    SchemaImporterTask task = new SchemaImporterTask(service, importer, scheduler, metricsManager,
        SchemaImporterService.EVENTS_LIMIT, eventsContextsClient);
    // The client is set after construction so that registry calls during run() reach the test's
    // mock.
    setField(task, "localSchemaRegistryClient", localSchemaRegistryClient);
    return task;
  }

  @Test
  public void testStopsReRegisteringOnceTheBatchStopsChanging() throws Exception {
    long timestamp = 1_000L;
    String subject = ":.default:test-value";
    int version = 1;
    int id = 3;

    Schema event = new Schema(subject, version, id, "\"string\"", false);
    event.setTimestamp(timestamp);

    SchemaImporter importer = new SchemaImporter("default", "test-importer");
    SchemaImporterService service = Mockito.mock(SchemaImporterService.class);
    ScheduledExecutorService scheduler = Mockito.mock(ScheduledExecutorService.class);
    Map<SchemaImporter, SchemaImporterStatus> progressStore = new HashMap<>();

    LocalSchemaRegistryClient srClient = Mockito.mock(LocalSchemaRegistryClient.class);
    Mockito.when(srClient.getMode(Mockito.any())).thenReturn(Mode.IMPORT.name());
    ParsedSchema parsedSchema = Mockito.mock(ParsedSchema.class);
    Mockito.when(srClient.parseSchema(Mockito.any(io.confluent.kafka.schemaregistry.client.rest.entities.Schema.class)))
        .thenReturn(Optional.of(parsedSchema));

    // The event is returned while the cursor is at or before its timestamp, and an empty batch after that.
    EventsContextsClient eventsContextsClient = Mockito.mock(EventsContextsClient.class);
    // The response depends only on the cursor argument, so the result for each run follows from
    // what the previous run checkpointed.
    Mockito.when(eventsContextsClient
        .getSchemaRegistryEvents(Mockito.any(), Mockito.anyLong(), Mockito.anyLong()))
        .thenAnswer(inv -> {
          long cursor = inv.getArgument(1);
          // For example, cursor 0 or 1000 gets the event back, while cursor 1001 gets an empty
          // batch. Whether the second run re-reads the event or not, the register count asserted
          // below must stay at 1.
          return cursor <= timestamp
              ? new SchemaRegistryEventsResponse(ImmutableList.of(event), timestamp)
              : new SchemaRegistryEventsResponse(ImmutableList.of(), timestamp);
        });

    SchemaImporterTask firstTask = newRealTask(importer, service, progressStore, scheduler, srClient, eventsContextsClient);
    firstTask.run();
    ArgumentCaptor<Runnable> taskCaptor = ArgumentCaptor.forClass(Runnable.class);
    // A running importer schedules exactly one follow-up task after the first batch.
    Mockito.verify(scheduler, Mockito.times(1)).schedule(taskCaptor.capture(), Mockito.anyLong(), Mockito.any());

    // This cast holds only while the runnable handed to schedule is a SchemaImporterTask.
    // Otherwise it throws ClassCastException.
    SchemaImporterTask secondTask = (SchemaImporterTask) taskCaptor.getValue();
    // The rescheduled task gets the mock client injected again, so its registry calls reach the
    // same mock whose invocations are counted below.
    setField(secondTask, "localSchemaRegistryClient", srClient);
    secondTask.run();

    // The schema is registered exactly once across both runs
    Mockito.verify(srClient, Mockito.times(1))
        .register(Mockito.eq(subject), Mockito.eq(parsedSchema), Mockito.eq(version), Mockito.eq(id));
  }

  // A second schema landing at the checkpoint timestamp after its bucket was already drained
  // must still be imported, not skipped because the timestamp matches the checkpoint.
  @Test
  public void testStillAppliesNewContentWhenABucketGrowsAtARepeatedTimestamp() throws Exception {
    long timestamp = 1_000L;
    String subjectA = ":.default:test-value-a";
    String subjectB = ":.default:test-value-b";
    int versionA = 1;
    int versionB = 1;
    int idA = 3;
    int idB = 4;

    Schema eventA = new Schema(subjectA, versionA, idA, "\"string\"", false);
    eventA.setTimestamp(timestamp);
    Schema eventB = new Schema(subjectB, versionB, idB, "\"string\"", false);
    eventB.setTimestamp(timestamp);

    SchemaImporter importer = new SchemaImporter("default", "test-importer");
    SchemaImporterService service = Mockito.mock(SchemaImporterService.class);
    ScheduledExecutorService scheduler = Mockito.mock(ScheduledExecutorService.class);
    Map<SchemaImporter, SchemaImporterStatus> progressStore = new HashMap<>();

    LocalSchemaRegistryClient srClient = Mockito.mock(LocalSchemaRegistryClient.class);
    Mockito.when(srClient.getMode(Mockito.any())).thenReturn(Mode.IMPORT.name());
    ParsedSchema parsedSchema = Mockito.mock(ParsedSchema.class);
    Mockito.when(srClient.parseSchema(Mockito.any(io.confluent.kafka.schemaregistry.client.rest.entities.Schema.class)))
        .thenReturn(Optional.of(parsedSchema));

    // The first poll only sees schema A; every later poll returns both A and B. Both share the
    // same source timestamp.
    AtomicInteger pollCount = new AtomicInteger(0);
    // pollCount advances once per getSchemaRegistryEvents call across all tasks in the chain, not
    // once per run. Only the very first call sees schema A alone.
    EventsContextsClient eventsContextsClient = Mockito.mock(EventsContextsClient.class);
    Mockito.when(eventsContextsClient
        .getSchemaRegistryEvents(Mockito.any(), Mockito.anyLong(), Mockito.anyLong()))
        .thenAnswer(inv -> pollCount.getAndIncrement() == 0
            ? new SchemaRegistryEventsResponse(ImmutableList.of(eventA), timestamp)
            : new SchemaRegistryEventsResponse(ImmutableList.of(eventA, eventB), timestamp));

    // First run: only A exists, so only A is registered.
    SchemaImporterTask firstTask = newRealTask(importer, service, progressStore, scheduler, srClient, eventsContextsClient);
    firstTask.run();
    ArgumentCaptor<Runnable> firstCaptor = ArgumentCaptor.forClass(Runnable.class);
    // This holds the task scheduled by the first run, which is then driven by hand below.
    Mockito.verify(scheduler, Mockito.times(1)).schedule(firstCaptor.capture(), Mockito.anyLong(), Mockito.any());

    // Second run: the bucket at the checkpoint timestamp now also holds B, which must still be imported.
    SchemaImporterTask secondTask = (SchemaImporterTask) firstCaptor.getValue();
    setField(secondTask, "localSchemaRegistryClient", srClient);
    // The second poll returns A and B, both stamped with the checkpoint timestamp 1000.
    secondTask.run();

    Mockito.verify(srClient, Mockito.times(1))
        .register(Mockito.eq(subjectB), Mockito.eq(parsedSchema), Mockito.eq(versionB), Mockito.eq(idB));

    // Third run: the bucket is unchanged, so B must not be registered again.
    ArgumentCaptor<Runnable> secondCaptor = ArgumentCaptor.forClass(Runnable.class);
    // The count is cumulative, so it includes the first run's schedule. getValue returns the
    // latest capture, which is the task scheduled by the second run.
    Mockito.verify(scheduler, Mockito.times(2)).schedule(secondCaptor.capture(), Mockito.anyLong(), Mockito.any());
    SchemaImporterTask thirdTask = (SchemaImporterTask) secondCaptor.getValue();
    setField(thirdTask, "localSchemaRegistryClient", srClient);
    // The third poll returns the same A and B as the second.
    thirdTask.run();

    // The count is still cumulative over all three runs, so the third run must add no register
    // call for B.
    Mockito.verify(srClient, Mockito.times(1))
        .register(Mockito.eq(subjectB), Mockito.eq(parsedSchema), Mockito.eq(versionB), Mockito.eq(idB));
  }

  @Test
  public void testDoesNotReRegisterAnUnchangedDekBatch() throws Exception {
    long timestamp = 1_000L;
    // The key carries a tenant prefix before the first "_:". The createDek check matches its
    // subject with any().
    String sourceKey = "lsrc-source_:.default:dek-subject";

    SchemaImporter importer = new SchemaImporter("default", "test-importer");
    SchemaImporterService service = Mockito.mock(SchemaImporterService.class);
    ScheduledExecutorService scheduler = Mockito.mock(ScheduledExecutorService.class);
    Map<SchemaImporter, SchemaImporterStatus> progressStore = new HashMap<>();

    // The registry is in IMPORT mode, so the write is not skipped.
    LocalSchemaRegistryClient srClient = Mockito.mock(LocalSchemaRegistryClient.class);
    // Any context argument reports IMPORT mode.
    Mockito.when(srClient.getMode(Mockito.any())).thenReturn(Mode.IMPORT.name());

    LocalDekRegistryClient dekClient = Mockito.mock(LocalDekRegistryClient.class);

    // The same DEK event is returned while the cursor is at or before its timestamp.
    EventsContextsClient eventsContextsClient = Mockito.mock(EventsContextsClient.class);
    Mockito.when(eventsContextsClient
        .getSchemaRegistryEvents(Mockito.any(), Mockito.anyLong(), Mockito.anyLong()))
        .thenAnswer(inv -> {
          long cursor = inv.getArgument(1);
          if (cursor > timestamp) {
            return new SchemaRegistryEventsResponse(ImmutableList.of(), timestamp);
          }
          // A new Dek is built on every call, so successive polls never return the same object.
          // Detecting that nothing changed has to compare contents, not identity.
          Dek event = new Dek("test-kek", sourceKey, 1, DekFormat.AES128_GCM, "encrypted-key", null, false);
          event.setTimestamp(timestamp);
          return new SchemaRegistryEventsResponse(ImmutableList.of(event), timestamp);
        });

    // Poll 1 registers the DEK.
    SchemaImporterTask firstTask = newRealTask(importer, service, progressStore, scheduler, srClient, eventsContextsClient);
    // srClient is already in place from newRealTask. Only the DEK client needs injecting on the
    // first task.
    setField(firstTask, "localDekRegistryClient", dekClient);
    firstTask.run();
    ArgumentCaptor<Runnable> taskCaptor = ArgumentCaptor.forClass(Runnable.class);
    Mockito.verify(scheduler, Mockito.times(1)).schedule(taskCaptor.capture(), Mockito.anyLong(), Mockito.any());

    // Poll 2 sees the identical DEK, so the registry must not be rewritten.
    SchemaImporterTask secondTask = (SchemaImporterTask) taskCaptor.getValue();
    // Both clients are injected again on the rescheduled task.
    setField(secondTask, "localSchemaRegistryClient", srClient);
    setField(secondTask, "localDekRegistryClient", dekClient);
    secondTask.run();

    // The count covers both runs. The subject argument is matched with any() because its
    // translated form is not asserted here.
    Mockito.verify(dekClient, Mockito.times(1))
        .createDek(Mockito.eq("test-kek"), Mockito.any(), Mockito.eq(1), Mockito.eq(DekFormat.AES128_GCM),
            Mockito.eq("encrypted-key"), Mockito.eq(false));
  }

  @Test
  public void testAppliesADekDeleteTransitionEvenWhenOtherFieldsAreUnchanged() throws Exception {
    long timestamp = 1_000L;
    String sourceKey = "lsrc-source_:.default:dek-subject";

    SchemaImporter importer = new SchemaImporter("default", "test-importer");
    SchemaImporterService service = Mockito.mock(SchemaImporterService.class);
    ScheduledExecutorService scheduler = Mockito.mock(ScheduledExecutorService.class);
    Map<SchemaImporter, SchemaImporterStatus> progressStore = new HashMap<>();

    LocalSchemaRegistryClient srClient = Mockito.mock(LocalSchemaRegistryClient.class);
    Mockito.when(srClient.getMode(Mockito.any())).thenReturn(Mode.IMPORT.name());

    LocalDekRegistryClient dekClient = Mockito.mock(LocalDekRegistryClient.class);

    // The same (sourceKey, version) is seen on every poll: the first poll returns it live, later polls
    // return it with `deleted` flipped to true while the encrypted key material is unchanged.
    AtomicInteger pollCount = new AtomicInteger(0);
    EventsContextsClient eventsContextsClient = Mockito.mock(EventsContextsClient.class);
    Mockito.when(eventsContextsClient
        .getSchemaRegistryEvents(Mockito.any(), Mockito.anyLong(), Mockito.anyLong()))
        .thenAnswer(inv -> {
          // deleted is false only on the first call and true on every later call, whichever task
          // makes the call.
          boolean deleted = pollCount.getAndIncrement() > 0;
          Dek dek = new Dek("test-kek", sourceKey, 1, DekFormat.AES128_GCM, "encrypted-key", null, deleted);
          dek.setTimestamp(timestamp);
          // The timestamp stays at 1000 on every poll, so only the deleted flag tells the batches
          // apart.
          return new SchemaRegistryEventsResponse(ImmutableList.of(dek), timestamp);
        });

    // Poll 1 registers the DEK and the importer reschedules itself.
    SchemaImporterTask firstTask = newRealTask(importer, service, progressStore, scheduler, srClient, eventsContextsClient);
    setField(firstTask, "localDekRegistryClient", dekClient);
    firstTask.run();
    ArgumentCaptor<Runnable> taskCaptor = ArgumentCaptor.forClass(Runnable.class);
    Mockito.verify(scheduler, Mockito.times(1)).schedule(taskCaptor.capture(), Mockito.anyLong(), Mockito.any());

    // Poll 2 re-reads the DEK as deleted=true. The delete transition is conveyed by the flag, so it must be
    // applied even though the key material is unchanged.
    SchemaImporterTask secondTask = (SchemaImporterTask) taskCaptor.getValue();
    setField(secondTask, "localSchemaRegistryClient", srClient);
    setField(secondTask, "localDekRegistryClient", dekClient);
    secondTask.run();

    // Exactly one delete across both runs: the second run must act on the deleted flag alone.
    Mockito.verify(dekClient, Mockito.times(1))
        .deleteDekVersion(Mockito.eq("test-kek"), Mockito.any(), Mockito.eq(1),
            Mockito.eq(DekFormat.AES128_GCM), Mockito.eq(false));
  }

}
