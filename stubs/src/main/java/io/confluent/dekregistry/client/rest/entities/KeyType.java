// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.client.rest.entities;

/** The two kinds of keys the DEK registry keeps. */
public enum KeyType {
  DEK,
  KEK
}
