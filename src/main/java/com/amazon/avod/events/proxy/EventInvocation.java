package com.amazon.avod.events.proxy;

import android.os.Handler;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One call made on a listener proxy: the method and its arguments, replayed on each real listener.
 */
class EventInvocation {
    private final Method mMethod;
    private final Object[] mArgs;

    EventInvocation(@Nonnull final Method method, @Nullable final Object[] args) {
        mMethod = Preconditions.checkNotNull(method, "method");
        mArgs = args;
    }

    /**
     * Calls the method on the listener: on the handler's thread if a handler is given, else on the
     * calling thread.
     */
    void invoke(@Nonnull final Object listener, @Nullable final Handler handler) {
        if (handler == null) {
            invokeNow(listener);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    invokeNow(listener);
                }
            });
        }
    }

    private void invokeNow(@Nonnull final Object listener) {
        try {
            mMethod.invoke(listener, mArgs);
        } catch (final IllegalAccessException e) {
            DLog.exceptionf(e, "Could not invoke %s on %s", mMethod.getName(), listener);
        } catch (final InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            DLog.exceptionf(e, "Listener %s threw from %s", listener, mMethod.getName());
        }
    }

    @Override
    public String toString() {
        return String.format("EventInvocation[%s]", mMethod.getName());
    }
}
