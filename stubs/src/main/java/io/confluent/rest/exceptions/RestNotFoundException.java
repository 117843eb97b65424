// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.rest.exceptions;

public class RestNotFoundException extends RestException {

  public RestNotFoundException(String message, int errorCode) {
    super(message, 404, errorCode);
  }
}
