package com.amazon.alta.h2shared.helpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches hidden platform fields, methods and constructors by name. Reflective failures are
 * rethrown unchecked; an exception thrown by the reached method itself is rethrown as its cause.
 */
public class ReflectionHelper {

    /**
     * @return the value of the named field of the object, declared on its class or a superclass
     */
    public Object getField(final Object target, final String fieldName) {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                final Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (final NoSuchFieldException e) {
                type = type.getSuperclass();
            } catch (final IllegalAccessException e) {
                throw new IllegalStateException("Cannot read field " + fieldName, e);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " on " + target.getClass().getName());
    }

    /**
     * Invokes a method that takes no arguments.
     */
    public Object invoke(final String methodName, final Object target) {
        return invoke(methodName, target, new Class<?>[0]);
    }

    /**
     * Invokes the method with the given parameter types on the object.
     */
    public Object invoke(final String methodName, final Object target, final Class<?>[] parameterTypes,
                         final Object... args) {
        return call(findMethod(target.getClass(), methodName, parameterTypes), target, args);
    }

    /**
     * Invokes a static method of the named class.
     */
    public Object invokeStatic(final String methodName, final String className, final Class<?>[] parameterTypes,
                               final Object... args) {
        try {
            return call(findMethod(Class.forName(className), methodName, parameterTypes), null, args);
        } catch (final ClassNotFoundException e) {
            throw new IllegalArgumentException("No class " + className, e);
        }
    }

    /**
     * Creates an instance through the constructor with the given parameter types.
     */
    public Object createInstance(final Class<?> type, final Class<?>[] parameterTypes, final Object... args) {
        try {
            final Constructor<?> constructor = type.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (final InvocationTargetException e) {
            throw rethrow(e);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    private static Method findMethod(final Class<?> type, final String methodName, final Class<?>[] parameterTypes) {
        Class<?> current = type;
        while (current != null) {
            try {
                final Method method = current.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (final NoSuchMethodException e) {
                current = current.getSuperclass();
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " on " + type.getName());
    }

    private static Object call(final Method method, final Object target, final Object... args) {
        try {
            return method.invoke(target, args);
        } catch (final InvocationTargetException e) {
            throw rethrow(e);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException("Cannot call " + method.getName(), e);
        }
    }

    private static RuntimeException rethrow(final InvocationTargetException e) {
        final Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new IllegalStateException(cause);
    }
}
