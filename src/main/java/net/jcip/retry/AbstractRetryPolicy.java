/*
 * Decides whether a failure is worth retrying by checking the exception against a list of
 * exception classes given at construction. Subclasses supply only the delay calculation.
 */
package net.jcip.retry;

public abstract class AbstractRetryPolicy implements RetryPolicy {
    @SuppressWarnings("unchecked")
    private final Class<? extends Exception>[] recoverableExceptions;

    @SuppressWarnings("unchecked")
    public AbstractRetryPolicy(Class<? extends Exception>... recoverableExceptions) {
        this.recoverableExceptions = recoverableExceptions;
    }

    /**
     * True when e is an instance of any listed class or a subclass of one; an empty list makes no
     * failure recoverable.
     */
    public boolean isFailureRecoverable(Exception e) {
        boolean recoverable = false;
        for (Class<? extends Exception> exceptionType : recoverableExceptions)
            if (exceptionType.isAssignableFrom(e.getClass())) {
                recoverable = true;
                break;
            }
        return recoverable;
    }

    public abstract long nextDelay(long startNanos, int attempt);
}
