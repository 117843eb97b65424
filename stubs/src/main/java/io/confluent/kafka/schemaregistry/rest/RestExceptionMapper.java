// Stand-in for the registry host's REST layer, written from how this project calls it.
package io.confluent.kafka.schemaregistry.rest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;

import io.confluent.rest.exceptions.RestException;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Answers an error as JSON with its error code and message. */
public class RestExceptionMapper implements ExceptionMapper<Throwable> {

  private static final Logger log = LoggerFactory.getLogger(RestExceptionMapper.class);

  @Override
  public Response toResponse(Throwable e) {
    int status = 500;
    int errorCode = 50001;
    if (e instanceof RestException) {
      status = ((RestException) e).getStatus();
      errorCode = ((RestException) e).getErrorCode();
    } else if (e instanceof JsonParseException || e instanceof MismatchedInputException) {
      // A request body that is not JSON, or not of the form that the route takes
      status = 400;
      errorCode = status;
    } else if (e instanceof WebApplicationException) {
      status = ((WebApplicationException) e).getResponse().getStatus();
      errorCode = status;
    } else {
      log.error("Request failed", e);
    }
    return Response.status(status).type(MediaType.APPLICATION_JSON)
        .entity(Map.of("error_code", errorCode, "message", String.valueOf(e.getMessage())))
        .build();
  }
}
