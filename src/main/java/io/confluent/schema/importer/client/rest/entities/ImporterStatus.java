/*
 * Mutable bean for an importer's status snapshot. It has a no-argument constructor for JSON
 * binding and a full constructor for building one directly. The state uses a separate enum here,
 * whose constant names are tied to the stored status.
 */
package io.confluent.schema.importer.client.rest.entities;

import java.util.Objects;

/** An importer's state, cursor and failure as the REST API reports it. */
public class ImporterStatus {

  /** The constant names must stay equal to those of the stored SchemaImporterStatus.State. */
  public enum State {
    RUNNING, PAUSED, UNASSIGNED
  }

  private String name;
  private State state;
  /**
   * A primitive long, so it reads 0 until it is set.
   */
  private long timestamp;
  private String trace;
  /**
   * Defaults to false when the no-argument constructor is used.
   */
  private boolean retriable;

  public ImporterStatus() {
  }

  public ImporterStatus(String name, State state, long timestamp, String trace,
                        boolean retriable) {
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
    if (!(o instanceof ImporterStatus)) {
      return false;
    }
    ImporterStatus that = (ImporterStatus) o;
    // The primitives and the enum compare with ==, and name and trace with Objects.equals, so two
    // statuses with null traces can be equal.
    return timestamp == that.timestamp && retriable == that.retriable
        && Objects.equals(name, that.name) && state == that.state
        && Objects.equals(trace, that.trace);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the five fields that equals compares.
    return Objects.hash(name, state, timestamp, trace, retriable);
  }

  @Override
  public String toString() {
    return "ImporterStatus{name=" + name + ", state=" + state + ", timestamp=" + timestamp
        + ", retriable=" + retriable + ", trace=" + trace + "}";
  }
}
