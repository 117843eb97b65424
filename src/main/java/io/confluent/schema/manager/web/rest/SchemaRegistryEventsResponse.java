/*
 * Wraps a page of events and a resume timestamp as immutable JSON, read back through the
 * JsonCreator constructor. A null or missing schemas list becomes an empty immutable list, so
 * getSchemas never returns null.
 */
package io.confluent.schema.manager.web.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.confluent.schema.manager.web.rest.entities.SchemaRegistryEvent;

import java.util.List;

/** A page of the events of a context, in timestamp order, and the timestamp of its last event. */
public class SchemaRegistryEventsResponse {

  private final List<SchemaRegistryEvent> schemas;
  /**
   * A primitive, so a document without it reads as 0.
   */
  private final long timestamp;

  @JsonCreator
  public SchemaRegistryEventsResponse(@JsonProperty("schemas") List<SchemaRegistryEvent> schemas,
                                      @JsonProperty("timestamp") long timestamp) {
    this.schemas = schemas != null ? schemas : List.of();
    this.timestamp = timestamp;
  }

  public List<SchemaRegistryEvent> getSchemas() {
    return schemas;
  }

  public long getTimestamp() {
    return timestamp;
  }
}
