/*
 * Tests QuiesceAwareRetryExecutor.retry using a supplier that decides whether the executor counts
 * as quiesced. If it is quiesced before any attempt, retry throws QuiescedException without
 * running the body. If it is not quiesced, retry returns the body's result and retries an
 * IOException. If quiescing starts during a failing attempt, retry stops before the next attempt,
 * and a QuiescedException thrown by the body escapes at once. An AtomicInteger counts how often
 * the body ran.
 */
package io.confluent.schema.exporter.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.confluent.schema.exporter.storage.exceptions.QuiescedException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class QuiesceAwareRetryExecutorTest {

  /** Short backoffs so retries are fast in tests. */
  private QuiesceAwareRetryExecutor executor(BooleanSupplier quiesced) {
    // Each test passes its own supplier, which retry polls to decide whether to start another
    // attempt.
    return new QuiesceAwareRetryExecutor(3, 1, 2, quiesced);
  }

  @Test
  public void retry_quiescedFromStart_throwsQuiesced_bodyNeverCalled() {
    AtomicInteger calls = new AtomicInteger();
    // A supplier that always reports quiesced, so even the first attempt must be refused.
    QuiesceAwareRetryExecutor ex = executor(() -> true);

    assertThrows(QuiescedException.class, () -> ex.retry(() -> {
      calls.incrementAndGet();
      return "unreachable";
    }));
    assertEquals("body must not run while quiesced (no egress)", 0, calls.get());
  }

  @Test
  public void retry_notQuiesced_returnsResult_noInterference() throws Exception {
    QuiesceAwareRetryExecutor ex = executor(() -> false);
    assertEquals("ok", ex.retry(() -> "ok"));
  }

  @Test
  public void retry_notQuiesced_failsOnceThenSucceeds_recovers() throws Exception {
    AtomicInteger calls = new AtomicInteger();
    QuiesceAwareRetryExecutor ex = executor(() -> false);

    // The first call throws a retriable IOException and the second returns "ok", so the expected
    // call count is exactly 2.
    String result = ex.retry(() -> {
      if (calls.incrementAndGet() == 1) {
        throw new IOException("retriable");
      }
      return "ok";
    });

    assertEquals("ok", result);
    assertEquals("must retry the retriable failure and return the recovered result",
                 2, calls.get());
  }

  /**
   * Quiesce flips true after the first failure. The executor must abort at the next
   * attempt boundary (before the second attempt) rather than exhaust retries.
   */
  @Test
  public void retry_quiesceFlipsAfterFirstFailure_abortsBeforeExhaustion() {
    AtomicInteger calls = new AtomicInteger();
    AtomicBoolean quiesced = new AtomicBoolean(false);
    QuiesceAwareRetryExecutor ex = executor(quiesced::get);

    assertThrows(QuiescedException.class, () -> ex.retry(() -> {
      calls.incrementAndGet();
      // The flag turns true inside the failing attempt, so the check before attempt two sees it
      // and the body runs only once instead of up to the retry limit.
      quiesced.set(true);
      throw new IOException("retriable");
    }));
    assertEquals("must abort at the next attempt boundary, not exhaust retries",
                 1, calls.get());
  }

  /**
   * If the callable itself throws QuiescedException (e.g. in-walk quiesce abort),
   * it must propagate immediately and unretried.
   */
  @Test
  public void retry_callableThrowsQuiesced_propagatesUnretried() {
    AtomicInteger calls = new AtomicInteger();
    // Never quiesced, so the only source of QuiescedException here is the body itself.
    QuiesceAwareRetryExecutor ex = executor(() -> false);

    assertThrows(QuiescedException.class, () -> ex.retry(() -> {
      calls.incrementAndGet();
      throw new QuiescedException("in-walk abort");
    }));
    assertEquals("in-walk quiesce abort must propagate unretried", 1, calls.get());
  }
}
