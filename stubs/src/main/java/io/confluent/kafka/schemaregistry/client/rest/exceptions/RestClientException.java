// Placeholder for the registry host's RestClientException (the lead writes the real stand-in).
package io.confluent.kafka.schemaregistry.client.rest.exceptions;

public class RestClientException extends Exception {
}
