package io.confluent.schema.manager;

import io.confluent.dekregistry.storage.EncryptionKeyId;
import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.storage.SchemaRegistryKey;
import io.confluent.kafka.schemaregistry.storage.exceptions.StoreException;

import java.util.List;

/**
 * Reads the stored keys of one context with the timestamps of their last writes, to seed the
 * {@link SchemaCacheManager}. The backend publishes one under "eventContextSeeder".
 */
public interface EventContextSeeder {

  /** The subject keys (schemas, configs, subject deletes) of the context. */
  List<CachedEvent<SchemaRegistryKey>> seedSchemaEvents(String tenant, String contextName)
      throws StoreException, SchemaRegistryException;

  /** The DEKs of the context's subjects, and those of the named KEKs that have such DEKs. */
  List<CachedEvent<EncryptionKeyId>> seedKeyEvents(String tenant, String contextName,
                                                   List<String> kekNames)
      throws StoreException, SchemaRegistryException;
}
