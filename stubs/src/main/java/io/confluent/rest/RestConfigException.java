// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.rest;

public class RestConfigException extends Exception {

  public RestConfigException(String message) {
    super(message);
  }

  public RestConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
