/*
 * Holds one importer's stored status as a mutable bean. Jackson rebuilds it through the annotated
 * constructor and writes it through the getters. The service changes the state, cursor, trace and
 * retriable flag in place with the setters. equals and hashCode cover all five fields, so two
 * statuses that differ only in trace or retriable count as different.
 */
package io.confluent.schema.importer.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The stored state of one importer: its state, the timestamp of the last event applied (the
 * cursor), and the trace of the failure that paused it. It is mutable: the service and the task
 * read it from the store, change it and write it back.
 */
public class SchemaImporterStatus {

  /** The constant names must stay equal to those of the REST entity's ImporterStatus.State. */
  public enum State {
    RUNNING, PAUSED, UNASSIGNED
  }

  private String name;
  private State state;
  /**
   * The cursor: events up to this timestamp have been applied. It is a primitive, so under
   * Jackson's default settings a document without it reads as 0.
   */
  private long timestamp;
  private String trace;
  /**
   * Whether the failure recorded in trace is marked retriable. This class only stores, compares
   * and prints the flag.
   */
  private boolean retriable;

  @JsonCreator
  public SchemaImporterStatus(@JsonProperty("name") String name,
                              @JsonProperty("state") State state,
                              @JsonProperty("timestamp") long timestamp,
                              @JsonProperty("trace") String trace,
                              @JsonProperty("retriable") boolean retriable) {
    this.name = name;
    this.state = state;
    this.timestamp = timestamp;
    this.trace = trace;
    this.retriable = retriable;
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

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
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

  @Override
  public boolean equals(Object o) {
    // instanceof also rejects null, so equals(null) is false.
    if (!(o instanceof SchemaImporterStatus)) {
      return false;
    }
    SchemaImporterStatus that = (SchemaImporterStatus) o;
    // Primitives and the enum are compared with ==. Name and trace go through Objects.equals, so
    // two null traces are equal.
    return timestamp == that.timestamp && retriable == that.retriable
        && Objects.equals(name, that.name) && state == that.state
        && Objects.equals(trace, that.trace);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal statuses always hash alike.
    return Objects.hash(name, state, timestamp, trace, retriable);
  }

  @Override
  public String toString() {
    // Prints every field, with the trace in full.
    return "SchemaImporterStatus{name=" + name + ", state=" + state + ", timestamp=" + timestamp
        + ", retriable=" + retriable + ", trace=" + trace + "}";
  }
}
