// Stand-in for the catalog's class of this name, written from how this project calls it.
package io.confluent.catalog.web.rest.entities;

import java.util.List;

import org.apache.atlas.model.instance.AtlasEntityHeader;

/** The entities an attribute search found. */
public class SearchResult {

  private List<AtlasEntityHeader> entities;

  public List<AtlasEntityHeader> getEntities() {
    return entities;
  }

  public void setEntities(List<AtlasEntityHeader> entities) {
    this.entities = entities;
  }
}
