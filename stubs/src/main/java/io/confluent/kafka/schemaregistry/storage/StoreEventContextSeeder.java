// Stand-in for the registry host's EventContextSeeder, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.dekregistry.storage.DataEncryptionKeyId;
import io.confluent.dekregistry.storage.EncryptionKey;
import io.confluent.dekregistry.storage.EncryptionKeyId;
import io.confluent.dekregistry.storage.KeyEncryptionKeyId;
import io.confluent.kafka.schemaregistry.utils.QualifiedSubject;
import io.confluent.schema.manager.CachedEvent;
import io.confluent.schema.manager.EventContextSeeder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Seeds the cache manager from the registry's store and from the DEK registry published as
 * "dekRegistry": the keys of a context (":.ctx:", ":.:" for the default one, ":*:" for all) with
 * the timestamps of their last writes.
 */
public class StoreEventContextSeeder implements EventContextSeeder {

  private final SchemaRegistry registry;
  private final Map<SchemaRegistryKey, SchemaRegistryValue> store;

  public StoreEventContextSeeder(SchemaRegistry registry,
      Map<SchemaRegistryKey, SchemaRegistryValue> store) {
    this.registry = registry;
    this.store = store;
  }

  private static boolean inContext(String tenant, String subject, String context) {
    QualifiedSubject qs = QualifiedSubject.create(tenant, subject);
    return context.equals(":*:") || context.equals(
        qs == null || qs.isDefaultContext() ? ":.:" : qs.toUnqualifiedContext());
  }

  @Override
  public List<CachedEvent<SchemaRegistryKey>> seedSchemaEvents(String tenant, String context) {
    List<CachedEvent<SchemaRegistryKey>> events = new ArrayList<>();
    store.forEach((key, value) -> {
      if (key instanceof SubjectKey && inContext(tenant, ((SubjectKey) key).getSubject(), context)) {
        events.add(new CachedEvent<>(key, value.getTimestamp()));
      }
    });
    return events;
  }

  /** The DEKs of the context's subjects, and those of the named KEKs that have one of them. */
  @Override
  public List<CachedEvent<EncryptionKeyId>> seedKeyEvents(String tenant, String context,
      List<String> kekNames) {
    List<CachedEvent<EncryptionKeyId>> events = new ArrayList<>();
    Object registered = registry.properties().get("dekRegistry");
    if (!(registered instanceof AbstractDekRegistry)) {
      return events;
    }
    AbstractDekRegistry dekRegistry = (AbstractDekRegistry) registered;
    Set<String> keks = new HashSet<>();
    for (Map.Entry<EncryptionKeyId, EncryptionKey> e : dekRegistry.keys().entrySet()) {
      if (!(e.getKey() instanceof DataEncryptionKeyId)) {
        continue;
      }
      DataEncryptionKeyId id = (DataEncryptionKeyId) e.getKey();
      if (id.getTenant().equals(tenant) && inContext(tenant, id.getSubject(), context)) {
        events.add(new CachedEvent<>(id, e.getValue().getTimestamp()));
        keks.add(id.getKekName());
      }
    }
    for (String name : kekNames) {
      KeyEncryptionKeyId id = new KeyEncryptionKeyId(tenant, name);
      EncryptionKey kek = dekRegistry.getKey(id);
      if (keks.contains(name) && kek != null) {
        events.add(new CachedEvent<>(id, kek.getTimestamp()));
      }
    }
    return events;
  }
}
