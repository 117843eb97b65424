// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest.utils;

import java.util.ArrayList;
import java.util.List;

/** The base URLs of a registry; requests go to the first one. */
public class UrlList {

  private final List<String> urls;

  public UrlList(List<String> urls) {
    if (urls == null || urls.isEmpty()) {
      throw new IllegalArgumentException("Expected at least one URL");
    }
    this.urls = new ArrayList<>(urls);
  }

  public String current() {
    // This stub always returns the first URL and keeps no position, unlike the library's list,
    // which can move on to another URL after a failure.
    return urls.get(0);
  }

  @Override
  public String toString() {
    return String.join(",", urls);
  }
}
