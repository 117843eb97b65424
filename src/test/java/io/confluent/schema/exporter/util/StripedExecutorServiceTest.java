/*
 * Checks that StripedExecutorService runs tasks sharing a stripe one at a time in submission
 * order, while a task with another stripe runs alongside a blocked one.
 */
package io.confluent.schema.exporter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StripedExecutorServiceTest {

  /**
   * Wraps body in a Runnable that also implements StripedExecutorService.Striped, returning stripe
   * as the key that ties tasks together.
   */
  private static Runnable task(String stripe, Runnable body) {
    class Task implements Runnable, StripedExecutorService.Striped {
      public Object getStripe() {
        return stripe;
      }

      public void run() {
        body.run();
      }
    }
    return new Task();
  }

  @Test
  public void serialPerStripeParallelAcross() throws Exception {
    // With two threads, one thread can stay held by the blocked task on stripe a while the other
    // serves stripe b.
    StripedExecutorService executor = new StripedExecutorService(2);
    CountDownLatch release = new CountDownLatch(1);
    List<Integer> order = new CopyOnWriteArrayList<>();
    // This first task on stripe a blocks on the latch, so the next task on stripe a has to wait
    // behind it.
    executor.submit(task("a", () -> {
      try {
        release.await();
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      order.add(1);
    }));
    executor.submit(task("a", () -> order.add(2)));
    // Another stripe runs while stripe "a" is blocked.
    executor.submit(task("b", release::countDown)).get(5, TimeUnit.SECONDS);
    // Waiting only for the last task on stripe a is enough. Tasks on one stripe run in order, so
    // tasks 1 and 2 are done by then, and order must read 1, 2, 3.
    executor.submit(task("a", () -> order.add(3))).get(5, TimeUnit.SECONDS);
    assertEquals(List.of(1, 2, 3), order);
    executor.shutdown();
  }
}
