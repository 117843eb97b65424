// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.storage;

import java.util.Objects;

/** Where a registry node answers. */
public class SchemaRegistryIdentity {

  private final String host;
  private final int port;
  private final boolean leaderEligibility;
  private final String scheme;

  public SchemaRegistryIdentity(String host, int port, boolean leaderEligibility, String scheme) {
    this.host = host;
    this.port = port;
    this.leaderEligibility = leaderEligibility;
    this.scheme = scheme;
  }

  public String getUrl() {
    return scheme + "://" + host + ":" + port;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SchemaRegistryIdentity
        && getUrl().equals(((SchemaRegistryIdentity) o).getUrl());
  }

  @Override
  public int hashCode() {
    return Objects.hash(host, port, scheme);
  }

  @Override
  public String toString() {
    return getUrl();
  }
}
