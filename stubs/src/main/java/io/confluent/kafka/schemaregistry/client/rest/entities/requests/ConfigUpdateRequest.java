// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest.entities.requests;

import io.confluent.kafka.schemaregistry.client.rest.entities.Config;

/** A request to set the config of a subject or context: the fields of a {@link Config}. */
public class ConfigUpdateRequest extends Config {
}
