package com.amazon.bolthttp;

import com.amazon.bolthttp.policy.RetryLimitException;
import com.google.common.base.Preconditions;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The failure of a request: wraps the exception that ended it and names the component of the
 * request lifecycle where it happened, and the URL of the request.
 */
public class BoltException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Where in the request lifecycle the failure happened.
     */
    public enum Component {
        /**
         * The network attempts failed (connectivity, connect, read), after the network retry policy gave up.
         */
        NETWORK,
        /**
         * The response handler (parsing, validation) failed, or the request was aborted or cancelled.
         */
        RESPONSE_HANDLER
    }

    private final Component mComponent;
    private final URL mUrl;

    public BoltException(@Nonnull final Component component, @Nullable final URL url, @Nonnull final Exception cause) {
        super(String.format("%s failure for %s: %s", component, url, cause), Preconditions.checkNotNull(cause, "cause"));
        mComponent = Preconditions.checkNotNull(component, "component");
        mUrl = url;
    }

    /**
     * @return the component that failed
     */
    @Nonnull
    public Component getComponent() {
        return mComponent;
    }

    /**
     * @return the URL of the failed request
     */
    @Nullable
    public URL getUrl() {
        return mUrl;
    }

    /**
     * @return true if the failure was retried until a retry limit was reached (the cause is a
     * {@link RetryLimitException})
     */
    public boolean wasRetryable() {
        return getCause() instanceof RetryLimitException;
    }

    /**
     * @return the exception raised by the failing component: the cause, or for a failure that was
     * retried until its limit, the last exception under the {@link RetryLimitException}
     */
    @Nonnull
    public Throwable getComponentCause() {
        final Throwable cause = getCause();
        if (cause instanceof RetryLimitException && cause.getCause() != null) {
            return cause.getCause();
        }
        return cause;
    }
}
