/*
 * Serializes tasks per stripe key over a fixed thread pool. submit either starts a runner for an
 * idle stripe or queues the task behind the running one. runStripe then drains that stripe's queue
 * on one thread until it is empty. All stripe bookkeeping happens under the stripes map's lock,
 * which submit, the runner, the counters and shutdown share.
 */
package io.confluent.schema.exporter.util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs tasks on a fixed pool, one at a time and in order per stripe (an exporter), in parallel
 * across stripes. A task names its stripe by implementing {@link Striped}; any other task is a
 * stripe of its own.
 */
public class StripedExecutorService {

  /** A task that runs in order with the other tasks of its stripe. */
  public interface Striped {
    /**
     * Used as a HashMap key, so stripes that are equal by equals and hashCode run one after
     * another.
     */
    Object getStripe();
  }

  private final ExecutorService executor;
  // The tasks waiting per stripe; a stripe is present while one of its tasks runs.
  private final Map<Object, Queue<Runnable>> stripes = new HashMap<>();
  /**
   * Counts every finished task, including failed ones: FutureTask.run captures exceptions, so the
   * loop always reaches the increment.
   */
  private final AtomicLong completed = new AtomicLong();

  public StripedExecutorService(int nThreads) {
    // At most nThreads stripes run at once; the other stripes wait in the pool's own queue.
    this.executor = Executors.newFixedThreadPool(nThreads);
  }

  public Future<?> submit(Runnable task) {
    // A plain task is its own key, so unrelated tasks never wait for each other.
    Object stripe = task instanceof Striped ? ((Striped) task).getStripe() : task;
    // Wrapping keeps a task's exception inside its Future, so runStripe goes on to the next task.
    FutureTask<?> future = new FutureTask<>(task, null);
    synchronized (stripes) {
      // Checked under the lock that shutdown takes, so no task joins a stripe after shutdown.
      if (executor.isShutdown()) {
        throw new RejectedExecutionException("Executor is shut down");
      }
      Queue<Runnable> waiting = stripes.get(stripe);
      // The stripe already has a runner, so the task waits behind it and its future completes
      // later.
      if (waiting != null) {
        waiting.add(future);
        return future;
      }
      // The empty queue marks the stripe as taken before execute, so a concurrent submit queues
      // behind it.
      stripes.put(stripe, new ArrayDeque<>());
      executor.execute(() -> runStripe(stripe, future));
    }
    return future;
  }

  private void runStripe(Object stripe, Runnable first) {
    Runnable next = first;
    while (next != null) {
      next.run();
      completed.incrementAndGet();
      synchronized (stripes) {
        // Poll and remove happen under one lock with submit, so a task cannot be added to a queue
        // that is being dropped.
        next = stripes.get(stripe).poll();
        if (next == null) {
          stripes.remove(stripe);
        }
      }
    }
  }

  /** The stripes with a task running. */
  public int activeStripes() {
    // Also counts stripes whose first task still waits for a free thread.
    synchronized (stripes) {
      return stripes.size();
    }
  }

  /** The tasks waiting behind a running task of their stripe. */
  public int queuedTasks() {
    synchronized (stripes) {
      // Excludes each stripe's running or first task, which is held by the pool rather than the
      // map.
      return stripes.values().stream().mapToInt(Queue::size).sum();
    }
  }

  public long completedTasks() {
    return completed.get();
  }

  /** Runs no new tasks; the waiting ones still run. */
  public void shutdown() {
    synchronized (stripes) {
      // Returns at once, without waiting for running or queued stripes to finish.
      executor.shutdown();
    }
  }
}
