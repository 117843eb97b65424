// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.rest.exceptions;

/** An error that the REST layer answers with its HTTP status and error code. */
public class RestException extends RuntimeException {

  /**
   * Plain field here; the library extends WebApplicationException, keeping status in Response.
   */
  private final int status;
  private final int errorCode;

  public RestException(String message, int status, int errorCode) {
    this(message, status, errorCode, null);
  }

  public RestException(String message, int status, int errorCode, Throwable cause) {
    super(message, cause);
    this.status = status;
    this.errorCode = errorCode;
  }

  public int getStatus() {
    return status;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
