// Stand-in for the catalog's class of this name, written from how this project calls it.
package io.confluent.catalog.model.typedef;

import org.apache.atlas.model.typedef.AtlasClassificationDef;

/** A tag definition to create in the catalog. */
public class TagDef extends AtlasClassificationDef {

  public TagDef() {
  }

  public TagDef(String name) {
    super(name);
  }
}
