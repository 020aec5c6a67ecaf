package com.amazon.avod.events.proxy;

import java.lang.reflect.Proxy;

/**
 * Creates a dynamic proxy for a listener interface, backed by an {@link EventListenerProxy}.
 */
public class RetroactiveEventListenerProxyFactory {
    /**
     * klass must be an interface, or Proxy.newProxyInstance throws IllegalArgumentException. Its
     * own class loader is used so the proxy class can see it.
     */
    public static <T> T createProxy(final Class<T> klass) {
        final ClassLoader classLoader = klass.getClassLoader();
        final Class<?>[] interfaces = new Class[] { klass };
        final EventListenerProxy eventProxy = new EventListenerProxy();
        @SuppressWarnings("unchecked")
        final T target = (T) Proxy.newProxyInstance(classLoader, interfaces, eventProxy);
        return target;
    }
}
