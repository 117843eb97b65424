/*
 * A REST error with HTTP status 409 and a caller-chosen error code.
 */
package io.confluent.schema.exporter.web.rest.exceptions;

import io.confluent.rest.exceptions.RestException;

public class RestConflictException extends RestException {

  public static final int STATUS = 409;

  public RestConflictException(String message, int errorCode) {
    super(message, STATUS, errorCode);
  }
}
