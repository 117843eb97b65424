/*
 * Holds one exporter's persisted state as a Jackson bean that is read through the annotated
 * constructor and written back through its getters. The JSON property names equal the field names,
 * and properties the class does not know are dropped on read. A property missing from stored JSON
 * arrives as null for name, state and trace, and as 0 or false for the primitives under Jackson's
 * default settings. The setters change a copy in place, so a change is only kept once the object
 * is written back.
 */
package io.confluent.schema.exporter.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The stored state of one exporter. It is mutable: the service reads it from the store, changes
 * it and writes it back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaExporterStatus {

  /** The constant names must stay equal to those of the REST entity's ExporterStatus.State. */
  public enum State {
    /**
     * Jackson stores an enum by its constant name by default, so renaming a constant makes stored
     * statuses that carry the old name fail to load. Reordering the constants does not affect
     * stored data.
     */
    STARTING, RUNNING, PAUSED
  }

  private String name;
  private State state;
  /**
   * offset/timestamp and deksOffset/deksTimestamp are two separate pairs, and nothing in this
   * class keeps them in step with each other.
   */
  private long offset;
  private long timestamp;
  private long deksOffset;
  private long deksTimestamp;
  private String trace;
  /**
   * Stored next to trace, but this class never ties the two together. Each is set on its own.
   */
  private boolean retriable;
  private long objectsExported;

  /**
   * Every argument is assigned as given, with no checks. A null state or name is kept.
   */
  @JsonCreator
  public SchemaExporterStatus(@JsonProperty("name") String name,
                              @JsonProperty("state") State state,
                              @JsonProperty("offset") long offset,
                              @JsonProperty("timestamp") long timestamp,
                              @JsonProperty("deksOffset") long deksOffset,
                              @JsonProperty("deksTimestamp") long deksTimestamp,
                              @JsonProperty("trace") String trace,
                              @JsonProperty("retriable") boolean retriable,
                              @JsonProperty("objectsExported") long objectsExported) {
    this.name = name;
    this.state = state;
    this.offset = offset;
    this.timestamp = timestamp;
    this.deksOffset = deksOffset;
    this.deksTimestamp = deksTimestamp;
    this.trace = trace;
    this.retriable = retriable;
    this.objectsExported = objectsExported;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public long getOffset() {
    return offset;
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getDeksOffset() {
    return deksOffset;
  }

  public void setDeksOffset(long deksOffset) {
    this.deksOffset = deksOffset;
  }

  public long getDeksTimestamp() {
    return deksTimestamp;
  }

  public void setDeksTimestamp(long deksTimestamp) {
    this.deksTimestamp = deksTimestamp;
  }

  public String getTrace() {
    return trace;
  }

  public void setTrace(String trace) {
    this.trace = trace;
  }

  public boolean isRetriable() {
    return retriable;
  }

  public void setRetriable(boolean retriable) {
    this.retriable = retriable;
  }

  public long getObjectsExported() {
    return objectsExported;
  }

  public void setObjectsExported(long objectsExported) {
    this.objectsExported = objectsExported;
  }
}
