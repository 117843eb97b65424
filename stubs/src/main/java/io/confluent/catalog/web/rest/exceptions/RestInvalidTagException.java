// Stand-in for the catalog's class of this name, written from how this project calls it.
package io.confluent.catalog.web.rest.exceptions;

import io.confluent.rest.exceptions.RestException;

import java.util.Set;

/** Tags that have no definition in the catalog. */
public class RestInvalidTagException extends RestException {

  public static final int ERROR_CODE = 42212;

  public RestInvalidTagException(Set<String> missingTags) {
    super("Invalid tags " + missingTags + ": no tag definition exists", 422, ERROR_CODE);
  }
}
