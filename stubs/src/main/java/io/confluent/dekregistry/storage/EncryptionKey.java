// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.storage;

/** A stored KEK or DEK, with the offset and time of the write that stored it. */
public abstract class EncryptionKey {

  private final boolean deleted;
  private Long offset;
  private Long timestamp;

  protected EncryptionKey(boolean deleted) {
    this.deleted = deleted;
  }

  public boolean isDeleted() {
    return deleted;
  }

  /** The same key, soft-deleted or not. */
  abstract EncryptionKey withDeleted(boolean deleted);

  public Long getOffset() {
    return offset;
  }

  public void setOffset(Long offset) {
    this.offset = offset;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }
}
