// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.entities.Config;
import io.confluent.kafka.schemaregistry.client.rest.entities.Schema;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.ConfigUpdateRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.RegisterSchemaRequest;
import io.confluent.kafka.schemaregistry.client.rest.entities.requests.TagSchemaRequest;
import io.confluent.kafka.schemaregistry.client.security.SslFactory;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.schemaregistry.metrics.MetricsContainer;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.kafka.schemaregistry.storage.serialization.SchemaRegistrySerializer;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.rest.exceptions.RestException;
import io.confluent.rest.exceptions.RestNotFoundException;
import io.kcache.CacheUpdateHandler;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.net.ssl.HostnameVerifier;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Utils;

/**
 * The registry: subjects, versions, ids (one id space per context), modes and configs, kept in
 * one sorted in-memory store. One node, always the leader.
 */
public class KafkaSchemaRegistry implements SchemaRegistry {

  private static final TopicPartition STORE_PARTITION = new TopicPartition("_schemas", 0);

  private final SchemaRegistryConfig config;
  private final Map<String, SchemaProvider> providers = Stream.of(new AvroSchemaProvider(),
      new JsonSchemaProvider(), new ProtobufSchemaProvider())
      .collect(Collectors.toMap(SchemaProvider::schemaType, p -> p));
  private final InMemoryCache<SchemaRegistryKey, SchemaRegistryValue> store =
      new InMemoryCache<>(new SchemaRegistrySerializer());
  private final List<Consumer<Boolean>> leaderListeners = new CopyOnWriteArrayList<>();
  private volatile SchemaRegistryIdentity myIdentity;
  private volatile SchemaRegistryIdentity leaderIdentity;
  private final AtomicLong offset = new AtomicLong();
  private final Map<Object, Object> properties = new ConcurrentHashMap<>();
  private final MetricsContainer metricsContainer = new MetricsContainer();
  private final SslFactory sslFactory = new SslFactory(null);
  private volatile String tenant = QualifiedSubject.DEFAULT_TENANT;
  private volatile RuleSetHandler ruleSetHandler = new RuleSetHandler();

  private final List<CacheUpdateHandler<SchemaRegistryKey, SchemaRegistryValue>> updateHandlers =
      new ArrayList<>();

  /**
   * Builds the registry and the store update handlers that its config names, and publishes the
   * seeder of the events cache under "eventContextSeeder".
   */
  @SuppressWarnings("unchecked")
  public KafkaSchemaRegistry(SchemaRegistryConfig config) {
    this.config = config;
    properties.put("eventContextSeeder", new StoreEventContextSeeder(this, store));
    for (String className : config.getList(
        SchemaRegistryConfig.KAFKASTORE_UPDATE_HANDLERS_CONFIG)) {
      CacheUpdateHandler<SchemaRegistryKey, SchemaRegistryValue> handler;
      try {
        handler = Utils.newInstance(className, CacheUpdateHandler.class);
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException("Unknown update handler " + className, e);
      }
      handler.configure(Map.of("schemaRegistry", this));
      updateHandlers.add(handler);
    }
  }

  /** The store update handlers, for the extensions to wire. */
  public List<CacheUpdateHandler<SchemaRegistryKey, SchemaRegistryValue>> getUpdateHandlers() {
    return updateHandlers;
  }

  @Override
  public SchemaRegistryConfig config() {
    return config;
  }

  @Override
  public String tenant() {
    return tenant;
  }

  @Override
  public void setTenant(String tenant) {
    this.tenant = tenant;
  }

  /** This node's identity; with no other node, it becomes the leader. */
  public void setMyIdentity(SchemaRegistryIdentity identity) {
    this.myIdentity = identity;
    setLeader(identity);
  }

  @Override
  public boolean isLeader() {
    return myIdentity != null && myIdentity.equals(leaderIdentity);
  }

  @Override
  public void setLeader(SchemaRegistryIdentity leader) {
    this.leaderIdentity = leader;
    boolean leading = isLeader();
    leaderListeners.forEach(listener -> listener.accept(leading));
  }

  @Override
  public SchemaRegistryIdentity leaderIdentity() {
    return leaderIdentity;
  }

  @Override
  public void addLeaderChangeListener(Consumer<Boolean> listener) {
    leaderListeners.add(listener);
  }

  @Override
  public RestService leaderRestService() {
    return leaderIdentity == null ? null : new RestService(leaderIdentity.getUrl());
  }

  @Override
  public LookupCache<SchemaRegistryKey, SchemaRegistryValue> getLookupCache() {
    return store;
  }

  @Override
  @SuppressWarnings("rawtypes")
  public Map properties() {
    return properties;
  }

  @Override
  public MetricsContainer getMetricsContainer() {
    return metricsContainer;
  }

  /**
   * There is no Kafka store behind this registry, so the id is made from the brokers it is
   * configured with: the same for every node on those brokers and across restarts.
   */
  @Override
  public String getKafkaClusterId() {
    String servers = String.join(",",
        config.getList(SchemaRegistryConfig.KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG));
    UUID uuid = UUID.nameUUIDFromBytes(servers.getBytes(StandardCharsets.UTF_8));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(16)
        .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
  }

  @Override
  public String getGroupId() {
    return config.getString(SchemaRegistryConfig.SCHEMAREGISTRY_GROUP_ID_CONFIG);
  }

  public SslFactory getSslFactory() {
    return sslFactory;
  }

  public HostnameVerifier getHostnameVerifier() {
    return null;
  }

  public void setRuleSetHandler(RuleSetHandler ruleSetHandler) {
    this.ruleSetHandler = ruleSetHandler;
  }

  public ParsedSchema parseSchema(Schema schema, boolean isNew, boolean normalize)
      throws SchemaRegistryException {
    // The isNew and normalize flags are ignored, and the schema's references are not passed to the
    // provider. The public registry normalizes the schema when normalize is set and resolves
    // references while parsing.
    SchemaProvider provider = providers.get(schema.getSchemaType());
    if (provider == null) {
      throw new RestException("Unknown schema type " + schema.getSchemaType(), 422, 42201);
    }
    try {
      return provider.parse(schema.getSchema());
    } catch (RuntimeException e) {
      throw new RestException("Invalid schema: " + e.getMessage(), 422, 42201, e);
    }
  }

  /** Registers a schema under a subject, or finds it there; returns its id. */
  public synchronized int register(String subject, RegisterSchemaRequest request,
      boolean normalize, Map<String, String> headerProperties) throws SchemaRegistryException {
    ruleSetHandler.handle(subject, normalize, request, headerProperties);
    Mode mode = getModeInScope(subject);
    if (mode == Mode.READONLY || mode == Mode.READONLY_OVERRIDE) {
      throw new RestException("Subject " + subject + " is in read-only mode", 422, 42205);
    }
    boolean given = request.getId() != null && request.getId() >= 0
        || request.getVersion() != null && request.getVersion() > 0;
    if (given && mode != Mode.IMPORT) {
      throw new RestException("An id or version may be given only in IMPORT mode", 422, 42205);
    }
    Schema schema = new Schema(subject, request);
    String text = parseSchema(schema, true, normalize).canonicalString();
    // No compatibility check against earlier versions is made before a new version is written. The
    // public registry checks a new schema against the subject's compatibility level and rejects an
    // incompatible one with 409.
    List<SchemaValue> versions = versions(subject, true);
    for (SchemaValue value : versions) {
      if (!value.isDeleted() && sameSchema(value, schema, text)
          && (schema.getId() < 0 || schema.getId() == value.getId())) {
        addTags(value, request.getSchemaTagsToAdd());
        return value.getId();
      }
    }
    String context = QualifiedSubject.contextFor(tenant, subject);
    int id = schema.getId();
    SchemaValue sameId = id >= 0 ? byId(context, id) : null;
    if (sameId != null && !sameSchema(sameId, schema, text)) {
      throw new RestException("Id " + id + " is already used by another schema", 409, 42207);
    }
    if (id < 0) {
      SchemaValue same = schemas(context).filter(v -> sameSchema(v, schema, text))
          .findFirst().orElse(null);
      id = same != null ? same.getId()
          : schemas(context).mapToInt(SchemaValue::getId).max().orElse(0) + 1;
    }
    int latest = versions.isEmpty() ? 0 : versions.get(versions.size() - 1).getVersion();
    int version = schema.getVersion() > 0 ? schema.getVersion() : latest + 1;
    if (store.containsKey(new SchemaKey(subject, version))) {
      throw new RestException("Version " + version + " of " + subject + " already exists",
          422, 42202);
    }
    SchemaValue value = new SchemaValue(subject, version, id, schema.getSchemaType(),
        schema.getReferences(), schema.getMetadata(), schema.getRuleSet(), text, false);
    addTags(value, request.getSchemaTagsToAdd());
    write(new SchemaKey(subject, version), value);
    return id;
  }

  private static boolean sameSchema(SchemaValue value, Schema schema, String text) {
    return value.getSchema().equals(text)
        && value.getSchemaType().equals(schema.getSchemaType())
        && Objects.equals(value.getMetadata(), schema.getMetadata())
        && Objects.equals(value.getRuleSet(), schema.getRuleSet());
  }

  private static void addTags(SchemaValue value, List<SchemaTags> tags) {
    if (tags != null) {
      value.getSchemaTags().addAll(tags);
    }
  }

  /** Sets and removes tags on the entities of a registered version. */
  public synchronized Schema tagSchema(String subject, int version, TagSchemaRequest request,
      Map<String, String> headerProperties) throws SchemaRegistryException {
    SchemaValue value = version(subject, version, false);
    ruleSetHandler.handle(toSchemaEntity(value), request, headerProperties);
    if (request.getTagsToRemove() != null) {
      value.getSchemaTags().removeAll(request.getTagsToRemove());
    }
    addTags(value, request.getTagsToAdd());
    write(new SchemaKey(subject, version), value);
    return toSchemaEntity(value);
  }

  @Override
  public Schema toSchemaEntity(SchemaValue value) {
    return new Schema(value.getSubject(), value.getVersion(), value.getId(),
        value.getSchemaType(), value.getReferences(), value.getMetadata(), value.getRuleSet(),
        value.getSchema());
  }

  public Schema getLatestVersion(String subject) throws SchemaRegistryException {
    List<SchemaValue> versions = versions(subject, false);
    return versions.isEmpty() ? null : toSchemaEntity(versions.get(versions.size() - 1));
  }

  public Schema get(String subject, int version, boolean lookupDeleted)
      throws SchemaRegistryException {
    return toSchemaEntity(version(subject, version, lookupDeleted));
  }

  private SchemaValue version(String subject, int version, boolean lookupDeleted) {
    SchemaValue value = (SchemaValue) store.get(new SchemaKey(subject, version));
    if (value == null || value.isDeleted() && !lookupDeleted) {
      if (versions(subject, lookupDeleted).isEmpty()) {
        throw new RestNotFoundException("Subject '" + subject + "' not found.", 40401);
      }
      throw new RestNotFoundException("Version " + version + " not found.", 40402);
    }
    return value;
  }

  /** The versions of a subject in order, soft-deleted ones too when asked. */
  public List<SchemaValue> versions(String subject, boolean lookupDeleted) {
    return store.subMap(new SchemaKey(subject, 0), new SchemaKey(subject, Integer.MAX_VALUE))
        .values().stream().map(v -> (SchemaValue) v)
        .filter(v -> lookupDeleted || !v.isDeleted())
        .collect(Collectors.toList());
  }

  private Stream<SchemaValue> schemas(String context) {
    return store.values().stream().filter(v -> v instanceof SchemaValue)
        .map(v -> (SchemaValue) v)
        .filter(v -> QualifiedSubject.contextFor(tenant, v.getSubject()).equals(context));
  }

  private SchemaValue byId(String context, int id) {
    return schemas(context).filter(v -> v.getId() == id).findFirst().orElse(null);
  }

  /** The schema with an id in the context of the given subject (the default context if null). */
  public Schema getById(int id, String subject) {
    SchemaValue value = byId(QualifiedSubject.contextFor(tenant, subject), id);
    if (value == null) {
      throw new RestNotFoundException("Schema " + id + " not found", 40403);
    }
    return toSchemaEntity(value);
  }

  public List<String> listSubjects(String prefix, boolean lookupDeleted) {
    return store.values().stream().filter(v -> v instanceof SchemaValue)
        .map(v -> (SchemaValue) v).filter(v -> lookupDeleted || !v.isDeleted())
        .map(SchemaValue::getSubject)
        .filter(s -> prefix == null || s.startsWith(prefix))
        .distinct().collect(Collectors.toList());
  }

  @Override
  public List<String> listContexts() throws SchemaRegistryException {
    TreeSet<String> contexts = new TreeSet<>(List.of(QualifiedSubject.DEFAULT_CONTEXT));
    listSubjects(null, true).forEach(s -> contexts.add(QualifiedSubject.contextFor(tenant, s)));
    return new ArrayList<>(contexts);
  }

  /** Soft-deletes a version; a permanent delete takes one that is soft-deleted already. */
  public synchronized int deleteSchemaVersion(String subject, int version, boolean permanent) {
    SchemaValue value = version(subject, version, permanent);
    if (permanent) {
      if (!value.isDeleted()) {
        throw new RestNotFoundException("Version " + version + " of " + subject
            + " must be soft-deleted first", 40407);
      }
      delete(new SchemaKey(subject, version));
    } else {
      value.setDeleted(true);
      write(new SchemaKey(subject, version), value);
    }
    return version;
  }

  /**
   * Soft-deletes all versions of a subject, or removes those of a soft-deleted subject for good;
   * the subject's delete marker stays.
   */
  public synchronized List<Integer> deleteSubject(String subject, boolean permanent) {
    List<SchemaValue> versions = versions(subject, true);
    if (versions.isEmpty()) {
      throw new RestNotFoundException("Subject '" + subject + "' not found.", 40401);
    }
    List<Integer> deleted = new ArrayList<>();
    for (SchemaValue value : versions) {
      if (permanent) {
        if (!value.isDeleted()) {
          throw new RestException("Subject '" + subject + "' must be soft-deleted first",
              404, 40405);
        }
        deleted.add(value.getVersion());
      } else if (!value.isDeleted()) {
        deleted.add(value.getVersion());
      }
    }
    if (permanent) {
      versions.forEach(v -> delete(new SchemaKey(subject, v.getVersion())));
      delete(new ConfigKey(scope(subject)));
      delete(new ModeKey(scope(subject)));
    } else {
      for (SchemaValue value : versions) {
        value.setDeleted(true);
        write(new SchemaKey(subject, value.getVersion()), value);
      }
      write(new DeleteSubjectKey(subject),
          new DeleteSubjectValue(subject, versions.get(versions.size() - 1).getVersion()));
    }
    return deleted;
  }

  /** The mode of a subject, else of its context, else the global one, else READWRITE. */
  public Mode getModeInScope(String subject) throws SchemaRegistryException {
    subject = scope(subject);
    for (String scope : scopes(subject)) {
      ModeValue value = (ModeValue) store.get(new ModeKey(scope));
      if (value != null) {
        return value.getMode();
      }
    }
    return Mode.READWRITE;
  }

  public Mode getMode(String subject) {
    ModeValue value = (ModeValue) store.get(new ModeKey(scope(subject)));
    return value == null ? null : value.getMode();
  }

  public void setMode(String subject, Mode mode) {
    // The mode is written with no check, so IMPORT can be set on a subject or a registry that
    // already has schemas. The public registry refuses that unless force is given.
    write(new ModeKey(scope(subject)), new ModeValue(scope(subject), mode));
  }

  public void deleteMode(String subject) {
    delete(new ModeKey(scope(subject)));
  }

  /** The config of a subject, else of its context, else the global one, else BACKWARD. */
  public Config getConfigInScope(String subject) {
    subject = scope(subject);
    for (String scope : scopes(subject)) {
      Config config = getConfig(scope);
      if (config != null) {
        return config;
      }
    }
    // BACKWARD is fixed here, and the configured default compatibility level is never read. The
    // public registry falls back to its schema.compatibility.level setting, which is BACKWARD only
    // when left unset.
    return new Config("BACKWARD");
  }

  public Config getConfig(String subject) {
    ConfigValue value = (ConfigValue) store.get(new ConfigKey(scope(subject)));
    return value == null ? null : value.toConfigEntity();
  }

  public Config updateConfig(String subject, ConfigUpdateRequest request,
      Map<String, String> headerProperties) throws SchemaRegistryException {
    subject = scope(subject);
    if (subject.isEmpty()) {
      ruleSetHandler.handle(request, headerProperties);
    } else {
      ruleSetHandler.handle(subject, request, headerProperties);
    }
    write(new ConfigKey(subject), new ConfigValue(subject, request));
    return request;
  }

  public void deleteConfig(String subject) {
    delete(new ConfigKey(scope(subject)));
  }

  /** The key subject of a mode or config: empty (global) for the default context itself. */
  private String scope(String subject) {
    QualifiedSubject qs = QualifiedSubject.create(tenant, subject);
    return qs == null || qs.getSubject().isEmpty() && qs.isDefaultContext() ? "" : subject;
  }

  /** The subject itself, its qualified context unless that is the default one, and global. */
  private List<String> scopes(String subject) {
    List<String> scopes = new ArrayList<>();
    if (!subject.isEmpty()) {
      scopes.add(subject);
      QualifiedSubject qs = QualifiedSubject.create(tenant, subject);
      if (!qs.isDefaultContext() && !qs.getSubject().isEmpty()) {
        scopes.add(qs.toQualifiedContext());
      }
    }
    scopes.add("");
    return scopes;
  }

  private void write(SchemaRegistryKey key, SchemaRegistryValue value) {
    value.setOffset(offset.getAndIncrement());
    value.setTimestamp(System.currentTimeMillis());
    notify(key, value, store.put(key, value), value.getOffset(), value.getTimestamp());
  }

  private void delete(SchemaRegistryKey key) {
    SchemaRegistryValue old = store.remove(key);
    if (old != null) {
      notify(key, null, old, offset.getAndIncrement(), System.currentTimeMillis());
    }
  }

  private void notify(SchemaRegistryKey key, SchemaRegistryValue value,
      SchemaRegistryValue old, long offset, long timestamp) {
    for (CacheUpdateHandler<SchemaRegistryKey, SchemaRegistryValue> handler : updateHandlers) {
      handler.handleUpdate(key, value, old, STORE_PARTITION, offset, timestamp);
    }
  }
}
