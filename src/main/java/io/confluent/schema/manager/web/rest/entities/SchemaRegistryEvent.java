/*
 * The base of all event kinds. It holds the shared timestamp and permanent-delete flag, and builds
 * equality, hashing and printing from the subclass's fields() plus these two. Jackson reads and
 * writes the fields directly, ignoring getters and setters, and leaves out null values.
 */
package io.confluent.schema.manager.web.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One change served by the events-context API. The JSON names its kind in "type", so a list of
 * mixed events reads back into the right classes. Events are compared by value, timestamp
 * included.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // These names are the "type" strings in the JSON; renaming one stops documents that carry the
    // old name from being read.
    @JsonSubTypes.Type(value = Schema.class, name = "SCHEMA"),
    @JsonSubTypes.Type(value = Config.class, name = "CONFIG"),
    @JsonSubTypes.Type(value = DeleteSubject.class, name = "DELETE_SUBJECT"),
    @JsonSubTypes.Type(value = Dek.class, name = "DEK"),
    @JsonSubTypes.Type(value = Kek.class, name = "KEK")
})
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class SchemaRegistryEvent {

  // None of the subclass constructors take it; it is set afterwards with setTimestamp.
  private long timestamp;
  private boolean permanentDeleted;

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public boolean isPermanentDeleted() {
    return permanentDeleted;
  }

  public void setPermanentDeleted(boolean permanentDeleted) {
    this.permanentDeleted = permanentDeleted;
  }

  /** The event's own fields, in declaration order. */
  protected abstract Object[] fields();

  // Builds a fresh list on each call: the subclass fields first, then timestamp and
  // permanentDeleted. A DeleteSubject("s", 3) with timestamp 5 gives [s, 3, 5, false].
  private List<Object> values() {
    List<Object> values = new ArrayList<>(Arrays.asList(fields()));
    values.add(timestamp);
    values.add(permanentDeleted);
    return values;
  }

  @Override
  public boolean equals(Object o) {
    // Requires the exact class, so events of two kinds are never equal even when their value lists
    // match.
    return o != null && o.getClass() == getClass()
        && values().equals(((SchemaRegistryEvent) o).values());
  }

  @Override
  public int hashCode() {
    // Matches equals because both use values(); List.hashCode accepts null elements.
    return values().hashCode();
  }

  @Override
  public String toString() {
    // Prints as, for example, DeleteSubject[s, 3, 5, false].
    return getClass().getSimpleName() + values();
  }
}
