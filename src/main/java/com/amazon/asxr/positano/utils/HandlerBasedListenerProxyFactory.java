package com.amazon.asxr.positano.utils;

import android.os.Handler;
import android.os.Looper;

import com.amazon.avod.events.proxy.EventListenerProxy;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Factory that generates listener proxies bound to a specific {@link Handler}.
 */
@ThreadSafe
public class HandlerBasedListenerProxyFactory {

	@Nonnull
	private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
	
	public static <T> T createProxy(@Nonnull final Class<T> clazz, @Nonnull final Handler handler) {
		Preconditions.checkNotNull(handler);

		final ClassLoader classLoader = clazz.getClassLoader();
		final InvocationHandler invocationHandler = new EventListenerProxy<T>(handler);

        return (T) Proxy.newProxyInstance(classLoader, new Class<?>[]{clazz}, invocationHandler);
    }

    /**
     * Creates a listener proxy for the given interface and associates the given listener to the
     * newly created proxy.
     *
     * @param clazz
     *            The interface class the proxy must implement.
     * @param listener
     *            The listener to add to the listeners associated with the generated proxy.
     * @param handler
     *            The handler to bind to the generated proxy.
     */
    @Nonnull
    public <T> T createProxy(@Nonnull final Class<T> clazz, @Nonnull final T listener,
            @Nonnull final Handler handler) {
        final T proxy = createProxy(clazz, handler);
        EventListenerProxy.addListener(proxy, listener);
        return proxy;
    }

    /**
     * Creates a listener proxy bound to the main thread for the given interface.
     *
     * @param clazz
     *            The interface the proxy must implement.
     */
    @Nonnull
    public <T> T createUiProxy(@Nonnull final Class<T> clazz) {
        return createProxy(clazz, mMainThreadHandler);
    }

    /**
     * Creates a listener proxy bound to the main thread for the given interface and associates the
     * given listener to the newly created proxy.
     *
     * @param clazz
     *            The interface the proxy must implement.
     * @param target
     *            The listener to attach to the newly created proxy.
     */
    @Nonnull
    public <T> T createUiProxy(@Nonnull final Class<T> clazz, @Nonnull final T target) {
        return createProxy(clazz, target, mMainThreadHandler);
    }

}
