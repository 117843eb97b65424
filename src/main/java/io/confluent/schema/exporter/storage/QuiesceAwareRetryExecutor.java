/*
 * Extends RetryExecutor with a BooleanSupplier given at construction, passing the three numeric
 * retry settings to the base class unchanged. retry() wraps the caller's Callable and hands the
 * wrapper to the base class's retry loop.
 */
package io.confluent.schema.exporter.storage;

import io.confluent.kafka.schemaregistry.client.rest.RetryExecutor;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.schema.exporter.storage.exceptions.QuiescedException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * A retry executor that checks the quiesce signal before every attempt: once quiesced, the next
 * attempt throws {@link QuiescedException} instead of calling out, and a QuiescedException from
 * the call itself is not retried.
 */
public class QuiesceAwareRetryExecutor extends RetryExecutor {

  private final BooleanSupplier quiesced;

  public QuiesceAwareRetryExecutor(int maxRetries, int waitMs, int maxWaitMs,
      BooleanSupplier quiesced) {
    super(maxRetries, waitMs, maxWaitMs);
    this.quiesced = quiesced;
  }

  @Override
  public <T> T retry(Callable<T> callable) throws IOException, RestClientException {
    return super.retry(() -> {
      // The check sits inside the wrapped callable rather than before super.retry, so every
      // attempt, each retry included, sees a quiesce that happened meanwhile.
      if (quiesced.getAsBoolean()) {
        throw new QuiescedException("Exporter runtime is quiesced");
      }
      return callable.call();
    });
  }
}
