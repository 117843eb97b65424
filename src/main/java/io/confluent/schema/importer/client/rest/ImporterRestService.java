/*
 * Extends the registry's REST client with one call: fetch a page of a context's events. The short
 * overload supplies the default request properties and delegates to the long one. The long one
 * builds the path and query string, and the base class sends the GET and binds the JSON reply to
 * SchemaRegistryEventsResponse.
 */
package io.confluent.schema.importer.client.rest;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.kafka.schemaregistry.client.rest.RestService;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.schema.manager.web.rest.SchemaRegistryEventsResponse;

import java.io.IOException;
import java.util.Map;

/** HTTP to the source registry's events-context API. */
public class ImporterRestService extends RestService {

  /**
   * Built once and shared. The anonymous subclass carries the generic target type that Jackson
   * needs to bind the reply.
   */
  private static final TypeReference<SchemaRegistryEventsResponse> EVENTS_RESPONSE =
      new TypeReference<SchemaRegistryEventsResponse>() {
      };

  public ImporterRestService(String baseUrl) {
    super(baseUrl);
  }

  public SchemaRegistryEventsResponse getSchemaRegistryEvents(String context, long ts, long limit,
      Map<String, String> additionalParams) throws IOException, RestClientException {
    return getSchemaRegistryEvents(DEFAULT_REQUEST_PROPERTIES, context, ts, limit,
        additionalParams);
  }

  /** GET /events/contexts/{context}?ts=&limit=, with the additional params as more query pairs. */
  public SchemaRegistryEventsResponse getSchemaRegistryEvents(
      Map<String, String> requestProperties, String context, long ts, long limit,
      Map<String, String> additionalParams) throws IOException, RestClientException {
    // ts and limit are appended as plain numbers; only the context and the extra keys and values
    // go through encode. For ts 0, limit 100 and one pair groupId=g1, the query reads
    // ?ts=0&limit=100& followed by the encoded pair.
    StringBuilder path = new StringBuilder("/events/contexts/").append(encode(context))
        .append("?ts=").append(ts).append("&limit=").append(limit);
    // A null map adds nothing. Pairs follow the map's iteration order, which for a HashMap is
    // unspecified.
    if (additionalParams != null) {
      additionalParams.forEach((key, value) ->
          path.append('&').append(encode(key)).append('=').append(encode(value)));
    }
    return httpRequest(path.toString(), "GET", null, requestProperties, EVENTS_RESPONSE);
  }
}
