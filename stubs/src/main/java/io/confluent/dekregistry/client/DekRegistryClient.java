// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.client;

import io.confluent.dekregistry.client.rest.entities.Dek;
import io.confluent.dekregistry.client.rest.entities.Kek;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;

import java.io.IOException;
import java.util.SortedMap;

/** Creates, reads, updates and deletes the KEKs and DEKs of a DEK registry. */
public interface DekRegistryClient {

  Kek createKek(String name, String kmsType, String kmsKeyId, SortedMap<String, String> kmsProps,
      String doc, boolean shared, boolean deleted) throws IOException, RestClientException;

  Kek getKek(String name, boolean lookupDeleted) throws IOException, RestClientException;

  /** Sets the KMS properties, doc and shared flag of a KEK; a null one is left as it is. */
  Kek updateKek(String name, SortedMap<String, String> kmsProps, String doc, Boolean shared)
      throws IOException, RestClientException;

  void deleteKek(String name, boolean permanent) throws IOException, RestClientException;

  Dek createDek(String kekName, String subject, int version, DekFormat algorithm,
      String encryptedKeyMaterial, boolean deleted) throws IOException, RestClientException;

  void deleteDekVersion(String kekName, String subject, int version, DekFormat algorithm,
      boolean permanent) throws IOException, RestClientException;
}
