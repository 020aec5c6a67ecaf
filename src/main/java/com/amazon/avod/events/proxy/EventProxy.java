/*
 * Pairs the object callers invoke with the EventProxyInvocationHandler that controls it. Target
 * changes and dispatch start and stop are passed on to that handler, while the object callers hold
 * stays the same.
 */
package com.amazon.avod.events.proxy;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class EventProxy<T> {

    private final EventProxyInvocationHandler<T> mEventProxy;

    /**
     * Holds what getProxy returns; EventProxyBuilder passes in the generated proxy here, not the
     * real target.
     */
    private final T mTarget;

    @VisibleForTesting
    EventProxy(@Nonnull final T proxyTarget, @Nonnull final EventProxyInvocationHandler<T> eventProxy) {
        mTarget = Preconditions.checkNotNull(proxyTarget, "target");
        mEventProxy = Preconditions.checkNotNull(eventProxy, "eventProxy");
    }

    @Nonnull
    public T getProxy() {
        return mTarget;
    }

    /**
     * Only the handler's target changes, so references already taken from getProxy stay valid.
     */
    public void setProxyTarget(@Nonnull final T proxyTarget) {
        mEventProxy.setProxyTarget(proxyTarget);
    }

    public void startDispatchingEvents() {
        mEventProxy.startDispatchingEvents();
    }

    public void stopDispatchingEvents() {
        mEventProxy.stopDispatchingEvents();
    }
}
