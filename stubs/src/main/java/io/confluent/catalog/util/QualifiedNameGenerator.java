// Stand-in for the catalog's class of this name, written from how this project calls it.
package io.confluent.catalog.util;

/** Names catalog entities: {@code context:schemaId[:path]}. */
public class QualifiedNameGenerator {

  public static final String NAME_DELIMITER = ":";

  public static String getQualifiedName(String context, int schemaId) {
    return context + NAME_DELIMITER + schemaId;
  }
}
