/*
 * Builds retry policies and wraps callables, runnables, executors and executor services so that a
 * task is re-run after a recoverable failure. A wrapped task records its start time once. On each
 * failure it asks the policy whether the exception is recoverable and how long to wait, passing
 * that start time and a zero-based attempt count. A negative delay ends retrying and the last
 * exception is thrown. The two backoff policies share one random generator to pick a delay below a
 * growing bound, and every timed policy gives up once the time since the first attempt exceeds its
 * timeout.
 */
package net.jcip.retry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

public class RetryPolicies {

    /**
     * Shared by every backoff policy instance and thread; java.util.Random is safe for concurrent
     * use, so draws need no extra locking.
     */
    private static Random rnd = new Random();

    /**
     * Treats every exception as recoverable and never waits, so a wrapped task is retried
     * immediately and without limit until it succeeds or its thread is interrupted.
     */
    public static RetryPolicy INCESSANT = new RetryPolicy() {
        public boolean isFailureRecoverable(Exception e) {
            return true;
        }

        public long nextDelay(long startNanos, int attempt) {
            return 0;
        }
    };

    public static RetryPolicy exponentialBackoff(
            final long initialDelay, 
            TimeUnit unit, 
            final long timeout,
            TimeUnit timeoutUnit,
            Class<? extends Exception>... recoverableExceptions) {
        if (initialDelay < 0) {
            throw new IllegalArgumentException("InitialDelay: " + initialDelay);
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("Timeout: " + timeout);
        }

        final long initialDelayNanos = unit.toNanos(initialDelay);
        final long timeoutNanos = timeoutUnit.toNanos(timeout);
        return new AbstractRetryPolicy(recoverableExceptions) {
            public long nextDelay(long startNanos, int attempt) {
                // Returns -1 once more than the timeout has passed since startNanos. Otherwise it
                // returns a random delay below initialDelayNanos times 2^attempt, e.g. 10 ms and
                // attempt 3 give a value in [0, 80 ms).
                return (System.nanoTime() - startNanos) > timeoutNanos 
                    ? -1
                    : (long) (rnd.nextDouble() * (initialDelayNanos << attempt));
            }
        };
    }

    public static RetryPolicy fixedDelay(
            final long delay, 
            TimeUnit unit,
            final long timeout, 
            TimeUnit timeoutUnit,
            Class<? extends Exception>... recoverableExceptions) {
        if (delay < 0) {
            throw new IllegalArgumentException("Delay: " + delay);
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("Timeout: " + timeout);
        }

        final long delayNanos = unit.toNanos(delay);
        final long timeoutNanos = timeoutUnit.toNanos(timeout);
        return new AbstractRetryPolicy(recoverableExceptions) {
            public long nextDelay(long startNanos, int attempt) {
                // Same timeout test as the exponential policy, but every retry waits the same
                // delayNanos whatever the attempt.
                return (System.nanoTime() - startNanos) > timeoutNanos 
                    ? -1
                    : delayNanos;
            }
        };
    }

    // Parks for the given time, stopping early if the thread is interrupted.
    private static void nanoSleep(long nanos) {
        final Thread t = Thread.currentThread();
        // The deadline is fixed from this start time, so repeated parks add up to the requested
        // total instead of restarting it.
        final long nanoTime = System.nanoTime();
        long remaining = nanos;
        do {
            LockSupport.parkNanos(remaining);
            if (t.isInterrupted()) break;
            // parkNanos may return early, so the remaining time is recomputed from the fixed
            // deadline, e.g. asking for 1,000,000 ns and waking after 400,000 ns parks again for
            // about 600,000 ns.
            remaining = nanoTime + nanos - System.nanoTime();
        } while (remaining > 0);
    }

    public static <T> Callable<T> retryingCallable(final Callable<T> computation, final RetryPolicy policy) {
        return new Callable<T>() {
            public T call() throws Exception {
                // Taken once per call of the wrapper, so the policy's timeout covers all attempts
                // of this call together; each new call starts a fresh budget and attempt count.
                final long nanoTime = System.nanoTime();
                int attempt = 0;
                for (;;) {
                    try {
                        // Any Exception, checked or not, is offered to the policy, while an Error
                        // is not caught and ends the call without a retry.
                        return computation.call();
                    } catch (Exception e) {
                        if (policy.isFailureRecoverable(e)) 
                        {
                            // attempt is 0 for the first retry and grows by one after each wait,
                            // so a backoff bound starts at initialDelay and then doubles.
                            long nextDelay = policy.nextDelay(nanoTime, attempt);
                            if (nextDelay >= 0) {
                                nanoSleep(nextDelay);
                                // An interrupt during the wait ends retrying by rethrowing the
                                // failure just caught; isInterrupted leaves the flag set for the
                                // caller or executor.
                                if (Thread.currentThread().isInterrupted()) {
                                    throw e;
                                }
                                ++attempt;
                                continue;
                            }
                        }
                        throw e;
                    }
                }
            }
        };
    }

    /**
     * Each command is wrapped before being handed on, so retries and their waits run on whatever
     * thread the given executor uses.
     */
    public static Executor retryingExecutor(final Executor e, final RetryPolicy policy) {
        return new Executor() {
            public void execute(Runnable command) {
                e.execute(retryingRunnable(command, policy));
            }
        };
    }

    public static ExecutorService retryingExecutorService(final ExecutorService es, final RetryPolicy policy)
            throws InterruptedException, ExecutionException, TimeoutException {
        // Lifecycle and query methods pass straight through to es, while every task-accepting
        // method wraps its tasks with policy first. A wrapped task stays one task of es through
        // all its retries and waits.
        return new ExecutorService() {
            public boolean awaitTermination(long timeout, TimeUnit unit)
                    throws InterruptedException {
                return es.awaitTermination(timeout, unit);
            }

            // Wraps tasks in iteration order, so the futures from invokeAll line up by position
            // with the caller's tasks.
            private <T> Collection<Callable<T>> retryingCallables(
                    Collection<? extends Callable<T>> tasks) {
                Collection<Callable<T>> retryingTasks = new ArrayList<Callable<T>>(
                        tasks.size());
                for (Callable<T> task : tasks) {
                    retryingTasks.add(retryingCallable(task, policy));
                }
                return retryingTasks;
            }

            public void execute(Runnable command) {
                es.execute(retryingRunnable(command, policy));
            }

            public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
                    throws InterruptedException {
                return es.invokeAll(retryingCallables(tasks));
            }

            public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks,
                    long timeout, TimeUnit unit) throws InterruptedException {
                return es.invokeAll(retryingCallables(tasks), timeout, unit);
            }

            public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
                    throws InterruptedException, ExecutionException {
                return es.invokeAny(retryingCallables(tasks));
            }

            public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout,
                    TimeUnit unit) throws InterruptedException,
                    ExecutionException, TimeoutException {
                return es.invokeAny(retryingCallables(tasks), timeout, unit);
            }

            public boolean isShutdown() {
                return es.isShutdown();
            }

            public boolean isTerminated() {
                return es.isTerminated();
            }

            public void shutdown() {
                es.shutdown();
            }

            public List<Runnable> shutdownNow() {
                return es.shutdownNow();
            }

            public Future<?> submit(Runnable task) {
                return es.submit(retryingRunnable(task, policy));
            }

            // The future yields result only after a run, possibly retried, completes normally.
            public <T> Future<T> submit(Runnable task, T result) {
                return es.submit(retryingRunnable(task, policy), result);
            }

            public <T> Future<T> submit(Callable<T> task) {
                return es.submit(retryingCallable(task, policy));
            }
        };
    }

    public static Runnable retryingRunnable(final Runnable computation,
            final RetryPolicy policy) {
        return new Runnable() {
            public void run() {
                final long nanoTime = System.nanoTime();
                int attempt = 0;
                for (;;) {
                    try {
                        computation.run();
                        return;
                    } catch (RuntimeException e) {
                        if (policy.isFailureRecoverable(e))
                        {
                            long nextDelay = policy.nextDelay(nanoTime, attempt);
                            if (nextDelay >= 0) {
                                nanoSleep(nextDelay);
                                if (Thread.currentThread().isInterrupted()) {
                                    throw e;
                                }
                                ++attempt;
                                continue;
                            }
                        }
                        throw e;
                    }
                }
            }
        };
    }

    public static RetryPolicy truncatedExponentialBackoff(
            final long initialDelay, 
            TimeUnit unit,
            final int maxBackoff, 
            final long timeout, 
            TimeUnit timeoutUnit,
            Class<? extends Exception>... recoverableExceptions) {
        if (initialDelay < 0) {
            throw new IllegalArgumentException("InitialDelay: " + initialDelay);
        }
        if (maxBackoff < 0) {
            throw new IllegalArgumentException("MaxBackoff: " + maxBackoff);
        }
        if (timeout <= 0) {
            throw new IllegalArgumentException("Timeout: " + timeout);
        }

        final long initialDelayNanos = unit.toNanos(initialDelay);
        final long timeoutNanos = timeoutUnit.toNanos(timeout);
        return new AbstractRetryPolicy(recoverableExceptions) {
            public long nextDelay(long startNanos, int attempt) {
                // The shift is capped at maxBackoff, so the bound stops doubling: with maxBackoff
                // 4, attempt 7 uses 16 times initialDelayNanos, like attempt 4. A maxBackoff of 0
                // keeps the bound at initialDelayNanos.
                return (System.nanoTime() - startNanos) > timeoutNanos
                        ? -1
                        : (long) (rnd.nextDouble() * (initialDelayNanos << Math
                                .min(attempt, maxBackoff)));
            }
        };
    }
}
