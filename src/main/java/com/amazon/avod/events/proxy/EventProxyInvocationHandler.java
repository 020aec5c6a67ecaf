/*
 * Acts as the reflective handler behind a listener proxy. Calls to the proxy's own equals,
 * hashCode and toString are answered directly; any other call must be a void method and is wrapped
 * as a Runnable handed to a ConditionalRunnableQueue. When a queued action runs, it reads the
 * current target, builds an InvokeMethod and passes it to the ProxyRunner, which decides the
 * thread. setProxyTarget must come before startDispatchingEvents, which checks the target and
 * marks the queue condition met. stopDispatchingEvents sets a flag that each InvokeMethod checks
 * before calling the target.
 */
package com.amazon.avod.events.proxy;

import android.os.Handler;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * See {@link RetroactiveEventListenerProxyFactory} for details.
 */
class EventProxyInvocationHandler<T> implements InvocationHandler {
    /**
     * Resolved once so invoke can compare the incoming Method against the three Object methods
     * that the proxy answers itself.
     */
    private static final Method OBJECT_EQUALS;
    private static final Method OBJECT_HASH_CODE;
    private static final Method OBJECT_TO_STRING;
    static {
        try {
            OBJECT_EQUALS = Object.class.getMethod("equals", Object.class);
            OBJECT_HASH_CODE = Object.class.getMethod("hashCode");
            OBJECT_TO_STRING = Object.class.getMethod("toString");
        } catch (NoSuchMethodException e) {
            // Object declares all three methods, so the lookup is not expected to fail; the
            // checked exception is wrapped because a static initializer cannot throw it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The target for the proxy.  This may be set after construction.
     */
    volatile T mProxyTarget;
    /**
     * Decides the thread on which a built InvokeMethod runs; see the three runners at the end of
     * this class.
     */
    final ProxyRunner mProxyRunner;
    private final ConditionalRunnableQueue mConditionalQueue;
    /**
     * Set by stopDispatchingEvents and read by each InvokeMethod on whatever thread it runs, hence
     * volatile.
     */
    private volatile boolean mIsDestroyed;

    @VisibleForTesting
    EventProxyInvocationHandler(@Nullable final T proxyTarget,
                                @Nonnull final ProxyRunner proxyRunner,
                                @Nonnull final ConditionalRunnableQueue queue) {
        mProxyTarget = proxyTarget;
        mProxyRunner = Preconditions.checkNotNull(proxyRunner, "proxyRunner");
        mConditionalQueue = Preconditions.checkNotNull(queue, "queue");
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) {
        // Proxies are equal only by reference.
        if (method.equals(OBJECT_EQUALS)) {
            return proxy == args[0];
        }

        // This is referentially transparent.  Use system hash.
        if (method.equals(OBJECT_HASH_CODE)) {
            return System.identityHashCode(proxy);
        }

        // Describe the proxy with this handler's toString.
        if (method.equals(OBJECT_TO_STRING)) {
            return toString();
        }

        // All of these are used for side effects
        final Class<?> methodReturnType = method.getReturnType();
        // Calls are dispatched later and their results are never seen, so a non-void method fails
        // here with IllegalStateException, thrown to the proxy's caller.
        Preconditions.checkState(methodReturnType == void.class, "Return type not void");

        // Queue the call; the target is resolved when the queued action runs.
        mConditionalQueue.addAction(new Runnable() {
            @Override
            public void run() {
                // mProxyTarget is read when the queued action runs, not when the proxy was called,
                // so a call made before setProxyTarget uses whatever target is set by then.
                InvokeMethod invokeMethod = new InvokeMethod(method, args, mProxyTarget);

                mProxyRunner.runForProxy(invokeMethod);  
            }
        });

        // Null matches the void return type enforced above.
        return null;
    }

    /**
     * Sets the target that queued calls are dispatched to.
     * @param proxyTarget Target to set
     */
    public void setProxyTarget(@Nonnull final T proxyTarget) {
        // Rejects null, so this method cannot clear a target once one is set.
        mProxyTarget = Preconditions.checkNotNull(proxyTarget, "proxyTarget");
    }

    public void startDispatchingEvents() {
        // Queued actions read mProxyTarget when they run, so the target must exist before the
        // queue's condition is marked met.
        Preconditions.checkState(mProxyTarget != null, "Proxy target not set but events set to "
                + "dispatch");
        mConditionalQueue.setConditionMet();
    }

    public void stopDispatchingEvents() {
        // The flag is set before the queue is destroyed, so an InvokeMethod already handed to a
        // runner but not yet run skips the call.
        mIsDestroyed = true;
        mConditionalQueue.destroy();
    }

    class InvokeMethod implements Runnable {
        private final Method mMethod;
        private final Object[] mArgs;
        private final Object mTarget;

        public InvokeMethod(@Nonnull final Method method, @Nonnull final Object[] args, final Object target) {
            mMethod = method;
            mArgs = args;
            mTarget = target;
        }

        @Override
        public void run() {
            if (!mIsDestroyed) {
                try {
                    mMethod.invoke(mTarget, mArgs);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper, so the target's own exception becomes the
                    // cause of the RuntimeException.
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }

    /**
     * The purpose of the ProxyRunner is to run the code that invokes the callbacks.
     */
    protected interface ProxyRunner {
        void runForProxy(@Nonnull Runnable invokeMethod);
    }

    protected static class NormalProxyRunner implements ProxyRunner {
        @Override
        public void runForProxy(@Nonnull final Runnable invokeMethod) {
            // Runs the call on the same thread that runs the queued action.
            invokeMethod.run();
        }
    }

    protected static class ExecutorServiceProxyRunner implements ProxyRunner {
        private final ExecutorService mExecutorService;

        public ExecutorServiceProxyRunner(@Nonnull final ExecutorService executorService) {
            mExecutorService = executorService;
        }

        @Override
        public void runForProxy(@Nonnull final Runnable invokeMethod) {
            // Runs the call on an executor thread, so an exception from the target surfaces there
            // rather than in the queued action.
            mExecutorService.execute(invokeMethod);
        }
    }

    protected static class HandlerProxyRunner implements ProxyRunner {
        private final Handler mHandler;

        public HandlerProxyRunner(@Nonnull final Handler handler) {
            mHandler = handler;
        }

        @Override
        public void runForProxy(@Nonnull final Runnable invokeMethod) {
            // Posts to the handler's looper thread; the call runs after the posting action has
            // returned.
            mHandler.post(invokeMethod);
        }
    }
}
