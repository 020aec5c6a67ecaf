/*
 * InvocationHandler that turns one dynamic proxy into a fan-out to many listeners. Each call on
 * the proxy is captured as an EventInvocation and passed to a ConditionalRunnableQueue. Until
 * startDispatchingEvents, calls are held; after that they reach every listener registered at the
 * time they run. The proxy returns a default value at once, so no listener result ever reaches the
 * caller. The static helpers find the handler behind a proxy and act only when it is an
 * EventListenerProxy.
 */
package com.amazon.avod.events.proxy;

import android.os.Handler;

import com.google.common.annotations.VisibleForTesting;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class EventListenerProxy<T> implements InvocationHandler {
    
    /**
     * Default results for primitive return types, because returning null for a primitive would
     * fail on unboxing. The char default is the digit '0'.
     */
    static final Map<Class<?>, Object> mPrimitiveReturnValues = new HashMap<>();
    static {
        mPrimitiveReturnValues.put(boolean.class, false);
        mPrimitiveReturnValues.put(long.class, 0l);
        mPrimitiveReturnValues.put(int.class, 0);
        mPrimitiveReturnValues.put(short.class, Short.valueOf((short) 0));
        mPrimitiveReturnValues.put(byte.class, Byte.valueOf((byte) 0));
        mPrimitiveReturnValues.put(char.class, Character.valueOf('0'));
        mPrimitiveReturnValues.put(double.class, 0d);
        mPrimitiveReturnValues.put(float.class, Float.valueOf(0f));
    }

    private final EventListenerList<T> mListenerList = new EventListenerList<>();
    private final Handler mHandler;
    private final ConditionalRunnableQueue mConditionalQueue;

    public EventListenerProxy() {
        // No handler: null is passed on to each invocation.
        this(null);
    }

    public EventListenerProxy(final Handler handler) {
        this(handler, new ConditionalRunnableQueue());
    }

    @VisibleForTesting
    EventListenerProxy(final Handler handler, final ConditionalRunnableQueue queue) {
        mHandler = handler;
        mConditionalQueue = queue;
    }


    @SuppressWarnings("unchecked")
    public static <T> void addListener(@Nonnull final T proxy, @Nonnull final T listener) {
        // Proxy.getInvocationHandler throws IllegalArgumentException for a non-proxy argument; a
        // proxy with another handler type is ignored without error.
        final InvocationHandler invocationHandler = Proxy.getInvocationHandler(proxy);
        if (invocationHandler instanceof EventListenerProxy) {
            ((EventListenerProxy<T>)invocationHandler).addListener(listener);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> void clearListeners(@Nonnull final T proxy) {
        final InvocationHandler invocationHandler = Proxy.getInvocationHandler(proxy);
        if (invocationHandler instanceof EventListenerProxy) {
            ((EventListenerProxy<T>)invocationHandler).clearListeners();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> void removeListener(@Nonnull final T proxy, @Nonnull final T listener) {
        final InvocationHandler invocationHandler = Proxy.getInvocationHandler(proxy);
        if (invocationHandler instanceof EventListenerProxy) {
            ((EventListenerProxy<T>)invocationHandler).removeListener(listener);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> void startDispatchingEvents(@Nonnull final T... proxies) {
        for (T proxy : proxies) {
            final InvocationHandler invocationHandler = Proxy.getInvocationHandler(proxy);
            if (invocationHandler instanceof EventListenerProxy) {
                ((EventListenerProxy<T>)invocationHandler).startDispatchingEvents();
            }
        }
    }

    public void addListener(final T listener) {
        mListenerList.add(listener);
    }

    public void clearListeners() {
        mListenerList.clear();
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final EventInvocation invocation = new EventInvocation(method, args);

        // Before dispatch starts this is queued; after that it runs at once on the calling thread.
        // The listener list is read when the action runs, so listeners added before start receive
        // the buffered calls.
        mConditionalQueue.addAction(new Runnable() {
            @Override
            public void run() {
                mListenerList.invokeOnEach(invocation, mHandler);
            }
        });

        final Class<?> returnType = method.getReturnType();
        // An int method gets 0 and a boolean method false; void and object methods get null.
        return mPrimitiveReturnValues.containsKey(returnType) ?
                mPrimitiveReturnValues.get(returnType) : null;
    }

    public void removeListener(final T listener) {
        mListenerList.remove(listener);
    }

    public void startDispatchingEvents() {
        mConditionalQueue.setConditionMet();
    }
}
