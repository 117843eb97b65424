// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.storage;

import io.confluent.dekregistry.client.rest.entities.KeyType;
import io.confluent.kafka.schemaregistry.encryption.tink.DekFormat;

import java.util.Comparator;

/** The store key of one version of the DEK of a subject under a KEK, for one algorithm. */
public class DataEncryptionKeyId extends EncryptionKeyId {

  private static final Comparator<DataEncryptionKeyId> ORDER =
      Comparator.comparing(DataEncryptionKeyId::getKekName)
          .thenComparing(DataEncryptionKeyId::getSubject)
          .thenComparing(DataEncryptionKeyId::getAlgorithm)
          .thenComparingInt(DataEncryptionKeyId::getVersion);

  private final String kekName;
  private final String subject;
  private final DekFormat algorithm;
  private final int version;

  public DataEncryptionKeyId(String tenant, String kekName, String subject, DekFormat algorithm,
      int version) {
    super(tenant, KeyType.DEK);
    this.kekName = kekName;
    this.subject = subject;
    this.algorithm = algorithm;
    this.version = version;
  }

  public String getKekName() {
    return kekName;
  }

  public String getSubject() {
    return subject;
  }

  public DekFormat getAlgorithm() {
    return algorithm;
  }

  public int getVersion() {
    return version;
  }

  @Override
  protected int compareFields(EncryptionKeyId that) {
    return ORDER.compare(this, (DataEncryptionKeyId) that);
  }

  @Override
  public String toString() {
    return getTenant() + ":dek:" + kekName + ":" + subject + ":" + algorithm + ":" + version;
  }
}
