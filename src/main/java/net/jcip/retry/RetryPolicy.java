package net.jcip.retry;

/**
 * Decides whether a failed attempt is tried again and how long to wait before it.
 */
public interface RetryPolicy {
    /**
     * @return true when the failure may go away on another attempt.
     */
    boolean isFailureRecoverable(Exception e);

    /**
     * @param startNanos {@link System#nanoTime()} at the start of the first attempt
     * @param attempt number of attempts made so far less one
     * @return nanoseconds to wait before the next attempt, or -1 to stop and rethrow the last failure.
     */
    long nextDelay(long startNanos, int attempt);
}
