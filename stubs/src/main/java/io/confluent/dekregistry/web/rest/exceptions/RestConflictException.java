// Stand-in for the registry host's DEK registry class, written from how this project calls it.
package io.confluent.dekregistry.web.rest.exceptions;

import io.confluent.rest.exceptions.RestException;

/** A key that exists already; answered with HTTP 409. */
public class RestConflictException extends RestException {

  public RestConflictException(String message, int errorCode) {
    super(message, 409, errorCode);
  }
}
