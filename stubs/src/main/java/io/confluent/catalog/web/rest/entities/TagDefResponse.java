// Stand-in for the catalog's class of this name, written from how this project calls it.
package io.confluent.catalog.web.rest.entities;

import org.apache.atlas.model.typedef.AtlasClassificationDef;

/** A tag definition as the catalog answers it; error is set when it could not be created. */
public class TagDefResponse extends AtlasClassificationDef {

  private String error;

  public TagDefResponse() {
  }

  public TagDefResponse(String name, String error) {
    super(name);
    this.error = error;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }
}
