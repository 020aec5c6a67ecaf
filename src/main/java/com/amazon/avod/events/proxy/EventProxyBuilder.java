/*
 * Fluent builder for an EventProxy over an interface. Callers choose how calls run (an
 * ExecutorService, a Handler, or directly), an optional target, and whether dispatch starts at
 * once. build puts the matching ProxyRunner and a new ConditionalRunnableQueue into an
 * EventProxyInvocationHandler. It wraps that handler in a Guava Reflection proxy of the class and
 * returns both as an EventProxy.
 */
package com.amazon.avod.events.proxy;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;
import com.google.common.reflect.Reflection;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

public class EventProxyBuilder<T> {

    private final Class<T> mClass;
    private Handler mHandler;
    private ExecutorService mExecutorService;
    private T mProxyTarget;
    private boolean mShouldDispatchImmediately;

    /**
     * Sets neither handler nor executor, so build falls back to NormalProxyRunner.
     */
    private EventProxyBuilder(@Nonnull final Class<T> clazz) {
        mClass = Preconditions.checkNotNull(clazz, "clazz");
    }

    private EventProxyBuilder(@Nonnull final Class<T> clazz, @Nonnull final Handler handler) {
        mClass = Preconditions.checkNotNull(clazz, "clazz");
        mHandler = Preconditions.checkNotNull(handler, "handler");
    }

    private EventProxyBuilder(@Nonnull final Class<T> clazz, @Nonnull final ExecutorService executorService) {
        mClass = Preconditions.checkNotNull(clazz, "clazz");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
    }

    public static <T> EventProxyBuilder<T> create(@Nonnull final Class<T> clazz) {
        return new EventProxyBuilder<>(clazz);
    }

    @Nonnull
    private EventProxy<T> createProxy() {
        final EventProxyInvocationHandler.ProxyRunner proxyRunner;
        // Each constructor sets at most one of executor and handler; with neither set, calls go
        // through NormalProxyRunner.
        if (mExecutorService != null) {
            proxyRunner = new EventProxyInvocationHandler.ExecutorServiceProxyRunner(mExecutorService);
        } else if (mHandler != null) {
            proxyRunner = new EventProxyInvocationHandler.HandlerProxyRunner(mHandler);
        } else {
            proxyRunner = new EventProxyInvocationHandler.NormalProxyRunner();
        }
        final EventProxyInvocationHandler<T> eventProxy =
                new EventProxyInvocationHandler<>(mProxyTarget, proxyRunner, new ConditionalRunnableQueue());

        // Reflection.newProxy needs mClass to be an interface and throws IllegalArgumentException
        // otherwise.
        return new EventProxy<>(Reflection.newProxy(mClass, eventProxy), eventProxy);
    }

    public static <T> EventProxyBuilder<T> createUiProxy(@Nonnull final Class<T> clazz) {
        // Binds the builder to a Handler on the main looper.
        return createWithHandler(clazz, new Handler(Looper.getMainLooper()));
    }

    public static <T> EventProxyBuilder<T> createWithExecutor(@Nonnull final Class<T> clazz,
            @Nonnull final ExecutorService executorService) {
        return new EventProxyBuilder<>(clazz, executorService);
    }

    public static <T> EventProxyBuilder<T> createWithHandler(@Nonnull final Class<T> clazz, @Nonnull final Handler handler) {
        return new EventProxyBuilder<>(clazz, handler);
    }

    @Nonnull
    public EventProxy<T> build() {
        final EventProxy<T> eventProxy = createProxy();
        // Without dispatchImmediately the caller must call startDispatchingEvents on the returned
        // EventProxy itself.
        if (mShouldDispatchImmediately) {
            eventProxy.startDispatchingEvents();
        }
        return eventProxy;
    }

    public EventProxyBuilder<T> dispatchImmediately() {
        mShouldDispatchImmediately = true;
        return this;
    }

    public EventProxyBuilder<T> withProxyTarget(@Nonnull final T proxyTarget) {
        // Rejects null here, so a null target can only come from never calling this method.
        mProxyTarget = Preconditions.checkNotNull(proxyTarget, "proxyTarget");
        return this;
    }
}
