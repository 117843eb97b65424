/*
 * Adapts the in-process AbstractDekRegistry to DekRegistryClient. Each method passes its arguments
 * straight through to the registry. Returned storage objects become REST entities through
 * DekRegistryResource's kek and dek helpers. Only getKek adds logic of its own, turning a null
 * lookup into an exception.
 */
package io.confluent.schema.exporter.storage.utils;

import static io.confluent.dekregistry.web.rest.resources.DekRegistryResource.dek;
import static io.confluent.dekregistry.web.rest.resources.DekRegistryResource.kek;

import io.confluent.dekregistry.client.DekRegistryClient;
import io.confluent.dekregistry.client.rest.entities.Dek;
import io.confluent.dekregistry.client.rest.entities.Kek;
import io.confluent.dekregistry.storage.AbstractDekRegistry;
import io.confluent.dekregistry.storage.KeyEncryptionKey;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;
import io.confluent.rest.exceptions.RestNotFoundException;

import java.io.IOException;
import java.util.SortedMap;

/**
 * A DEK registry client over the DEK registry of this process, used when the destination is the
 * local registry. The registry's own errors, such as a missing key, pass through unchanged.
 */
public class LocalDekRegistryClient implements DekRegistryClient {

  private final AbstractDekRegistry dekRegistry;

  public LocalDekRegistryClient(AbstractDekRegistry dekRegistry) {
    this.dekRegistry = dekRegistry;
  }

  @Override
  public Kek createKek(String name, String kmsType, String kmsKeyId,
      SortedMap<String, String> kmsProps, String doc, boolean shared, boolean deleted) {
    // All arguments, including deleted, are passed through without checks here.
    return kek(dekRegistry.createKek(name, kmsType, kmsKeyId, kmsProps, doc, shared, deleted));
  }

  @Override
  public Kek getKek(String name, boolean lookupDeleted) {
    // lookupDeleted is passed unchanged; a null result means the registry found no match.
    KeyEncryptionKey kek = dekRegistry.getKek(name, lookupDeleted);
    if (kek == null) {
      // Callers get an exception, never null; 40470 is the error code it carries.
      throw new RestNotFoundException("Key encryption key '" + name + "' not found", 40470);
    }
    return kek(kek);
  }

  @Override
  public Kek updateKek(String name, SortedMap<String, String> kmsProps, String doc,
      Boolean shared) {
    // shared is a boxed Boolean and may be null; it is passed through as is.
    return kek(dekRegistry.updateKek(name, kmsProps, doc, shared));
  }

  @Override
  public void deleteKek(String name, boolean permanent) throws IOException, RestClientException {
    // Void on both sides, so there is no entity conversion.
    dekRegistry.deleteKek(name, permanent);
  }

  @Override
  public Dek createDek(String kekName, String subject, int version, DekFormat algorithm,
      String encryptedKeyMaterial, boolean deleted) {
    // The created storage object is converted by dek, just as keks are converted by kek.
    return dek(dekRegistry.createDek(kekName, subject, version, algorithm, encryptedKeyMaterial,
        deleted));
  }

  @Override
  public void deleteDekVersion(String kekName, String subject, int version, DekFormat algorithm,
      boolean permanent) throws IOException, RestClientException {
    dekRegistry.deleteDekVersion(kekName, subject, version, algorithm, permanent);
  }
}
