/*
 * Declares a checked exception that carries only a message, so callers must catch or declare it.
 */
package io.confluent.schema.importer.storage.exceptions;

/** An event needs the DEK registry, and this registry runs none. */
public class DekRegistyNotEnabledException extends Exception {

  public DekRegistyNotEnabledException(String message) {
    super(message);
  }
}
