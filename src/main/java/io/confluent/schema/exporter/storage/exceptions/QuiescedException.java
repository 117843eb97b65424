/*
 * Unchecked, so a Phase can throw it; onQuiesceSignal can make it a quiet stop.
 */
package io.confluent.schema.exporter.storage.exceptions;

/** Thrown when the exporter runtime is quiesced and must not send anything further. */
public class QuiescedException extends RuntimeException {

  public QuiescedException(String message) {
    super(message);
  }
}
