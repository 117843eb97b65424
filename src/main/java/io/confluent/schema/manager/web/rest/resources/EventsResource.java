/*
 * Answers event requests by reading the events from the shared cache manager and building a
 * response whose timestamp marks where the page ends. The cluster, group and importer parameters
 * are only logged at debug.
 */
package io.confluent.schema.manager.web.rest.resources;

import io.confluent.kafka.schemaregistry.exceptions.SchemaRegistryException;
import io.confluent.kafka.schemaregistry.storage.exceptions.StoreException;
import io.confluent.schema.manager.SchemaCacheManager;
import io.confluent.schema.manager.web.rest.SchemaRegistryEventsResponse;
import io.confluent.schema.manager.web.rest.entities.SchemaRegistryEvent;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The events-context API: the events of one context (such as ":.ctx:", ":.:" for the default
 * context or ":*:" for all) from a timestamp on, in timestamp order. A context's first request
 * starts its seed and answers no events until the seed is done.
 */
@Path("/events")
@Produces(MediaType.APPLICATION_JSON)
public class EventsResource {

  private static final Logger log = LoggerFactory.getLogger(EventsResource.class);

  private final SchemaCacheManager cacheManager;

  public EventsResource(SchemaCacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  /**
   * The limit is capped at the configured events-context API limit. The response's timestamp is
   * that of its last event, or the requested one if there is none.
   */
  @GET
  @Path("/contexts/{context}")
  public SchemaRegistryEventsResponse getEvents(
      @PathParam("context") String context,
      @QueryParam("ts") @DefaultValue("0") long ts,
      @QueryParam("limit") Long limit,
      @QueryParam("kafkaClusterId") String kafkaClusterId,
      @QueryParam("groupId") String groupId,
      @QueryParam("entityName") String entityName)
      throws StoreException, SchemaRegistryException {
    log.debug("events of {} from {} for cluster {}, group {}, importer {}",
        context, ts, kafkaClusterId, groupId, entityName);
    // Read from the manager on every request.
    long max = cacheManager.getEventsContextApiLimit();
    List<SchemaRegistryEvent> events =
        cacheManager.getEvents(context, ts, limit == null ? max : Math.min(limit, max));
    return new SchemaRegistryEventsResponse(events,
        events.isEmpty() ? ts : events.get(events.size() - 1).getTimestamp());
  }
}
