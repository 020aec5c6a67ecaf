package com.amazon.avod.servicetypes;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Consolidates service type commands and their parameters to perform tracing and exception reporting.
 */
public class ServiceTypesProxy {

    /** Exposed for testability, do not use outside of this class. */
    @VisibleForTesting
    static class SingletonHolder {
        /**
         * Holder idiom: the instance is created on the first getInstance call, and class
         * initialization makes that creation thread-safe.
         */
        static final ServiceTypesProxy INSTANCE = new ServiceTypesProxy();
    }

    private ServiceTypesProxyDelegate mServiceTypesProxyDelegate;

    /**
     * Gates every delegating call. Until initialize runs, beginTrace returns null and endTrace and
     * exception do nothing.
     */
    private AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    /**
     * Package-private so tests can create fresh instances apart from the shared singleton.
     */
    @VisibleForTesting
    ServiceTypesProxy() { }

    @Nonnull
    public static ServiceTypesProxy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Nullable
    public Object beginTrace(@Nullable String traceName) {
        return !mIsInitialized.get() ? null : mServiceTypesProxyDelegate.beginTrace(traceName);
    }

    @Nullable
    public Object beginTrace(@Nullable String traceName, @Nullable Object firstArgument) {
        return !mIsInitialized.get() ? null : mServiceTypesProxyDelegate.beginTrace(traceName, firstArgument);
    }

    @Nullable
    public Object beginTrace(@Nullable String traceName, @Nullable Object firstArgument, @Nullable Object secondArgument) {
        return !mIsInitialized.get() ? null : mServiceTypesProxyDelegate.beginTrace(traceName, firstArgument, secondArgument);
    }

    public void endTrace(@Nullable Object trace) {
        if (mIsInitialized.get()) {
            mServiceTypesProxyDelegate.endTrace(trace);
        }
    }

    public void exception(@Nonnull Throwable throwable, @Nullable String message, @Nullable Object... args) {
        if (mIsInitialized.get()) {
            mServiceTypesProxyDelegate.exception(throwable, message, args);
        }
    }

    /**
     * The {@code serviceTypesProxyDelegate} provides the actual implementations of type tracing and exceptions methods.
     * @throws IllegalStateException if initialize is invoked more than once.
     */
    public void initialize(@Nonnull final ServiceTypesProxyDelegate serviceTypesProxyDelegate) {
        synchronized (this) {
            // A second call throws IllegalStateException. The flag is set only after the delegate
            // is stored, so other threads that read it as true also see the delegate.
            Preconditions.checkState(!mIsInitialized.get(),
                    "Initialization of %s cannot be invoked more than once", getClass().getSimpleName());
            mServiceTypesProxyDelegate = Preconditions.checkNotNull(serviceTypesProxyDelegate, "serviceTypesProxyDelegate");
            mIsInitialized.set(true);
        }
    }

    /**
     * beginTrace returns a handle that callers later pass to endTrace.
     */
    public static interface ServiceTypesProxyDelegate {

        Object beginTrace(@Nullable String traceName);

        Object beginTrace(@Nullable String traceName, @Nullable Object firstArgument);

        Object beginTrace(@Nullable String traceName, @Nullable Object firstArgument, @Nullable Object secondArgument);

        void endTrace(@Nullable Object trace);

        void exception(@Nonnull Throwable throwable, @Nullable String message, @Nullable Object... args);
    }
}
