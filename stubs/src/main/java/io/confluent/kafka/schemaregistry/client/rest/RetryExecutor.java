// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest;

import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * Runs a call, retrying it up to maxRetries more times while it fails with an error the
 * predicate calls retriable, waiting with an exponential, jittered backoff between attempts.
 */
public class RetryExecutor {

  private final int maxRetries;
  private final int waitMs;
  private final int maxWaitMs;
  private final Random random;
  private final Predicate<Throwable> retriable;

  public RetryExecutor(int maxRetries, int waitMs, int maxWaitMs) {
    this(maxRetries, waitMs, maxWaitMs, new Random(), RetryExecutor::isRetriable);
  }

  public RetryExecutor(int maxRetries, int waitMs, int maxWaitMs, Random random,
      Predicate<Throwable> retriable) {
    this.maxRetries = maxRetries;
    this.waitMs = waitMs;
    this.maxWaitMs = maxWaitMs;
    this.random = random;
    this.retriable = retriable;
  }

  /** IO errors and the REST errors that {@link RestService} calls retriable. */
  public static boolean isRetriable(Throwable e) {
    return e instanceof IOException || e instanceof RestClientException
        && RestService.isRestClientExceptionRetriable((RestClientException) e);
  }

  public <T> T retry(Callable<T> callable) throws IOException, RestClientException {
    for (int attempt = 0; ; attempt++) {
      try {
        return callable.call();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        if (attempt >= maxRetries || !retriable.test(e)) {
          if (e instanceof IOException) {
            throw (IOException) e;
          }
          if (e instanceof RestClientException) {
            throw (RestClientException) e;
          }
          throw new IOException(e);
        }
        backoff(attempt);
      }
    }
  }

  private void backoff(int attempt) throws IOException {
    long wait = Math.min((long) waitMs << Math.min(attempt, 20), maxWaitMs);
    if (wait <= 0) {
      return;
    }
    try {
      Thread.sleep(wait / 2 + (long) (random.nextDouble() * (wait / 2 + 1)));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while waiting to retry", e);
    }
  }
}
