package com.amazon.avod.playback.util;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Set of utilities to interact with objects through reflection.
 */
public class ReflectionUtils {
    /**
     * Passed as reflectionMissExpected so a call site reads as accepting a missing member.
     */
    public static final boolean REFLECTION_MISS_EXPECTED = true;

    /**
     * Returns null instead of throwing when the class is absent, and the miss is always logged.
     * Class.forName also initializes the class, so its static initializers run on the first
     * successful lookup.
     */
    @Nullable
    public static Class<?> getClassIfExists(final String className) {
        Class<?> cls = null;
        try {
            cls = Class.forName(className);
        } catch (final ClassNotFoundException cnfe) {
            DLog.exceptionf(cnfe, "could not find class for " + className);
        }
        return cls;
    }

    /**
     * Unlike getClassIfExists, every failure here throws. An unknown class, a class that is not an
     * enum, and an unknown constant name all surface as IllegalArgumentException, the last two
     * from Enum.valueOf. Constant names are case-sensitive.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Enum<?> getEnumForClassName(@Nonnull final String clzName, @Nonnull final String enumVal) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(clzName), "className cannot be null or empty.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(enumVal), "enum constant cannot be null or empty.");

        try {
            // The cast is unchecked; a class that is not an enum is only rejected by Enum.valueOf
            // on the next line.
            final Class<Enum> cls = (Class<Enum>) Class.forName(clzName);
            return Enum.valueOf(cls, enumVal);
        } catch (final ClassNotFoundException cnfe) {
            /**
             * Throw an exception here since this is failing early.
             */
            throw new IllegalArgumentException("could not find the class with the name " + clzName, cnfe);
        }
    }

    /**
     * Encapsulates calling a method through reflection.
     */
    public static interface MethodWrapper<T> {
      /**
       * Returns a value if it exists. Prefer to make this type safe by yourself.
       */
      T call(Object... args);
    }

    /**
     * Factory to create a method wrapper
     */
    public static class MethodWrapperFactory<T> {
        /**
         * Absent when the lookup failed; the wrappers this factory makes then never touch
         * reflection and only return null or run the caller's fallback.
         */
        private final Optional<Method> mMethod;
        @Nullable
        private final Exception mFailureCause;
        /**
         * Default for wrappers built without a fallback, so an invocation failure yields null.
         */
        private final FallbackFunction<Object[], T> mNoOpFallback = new FallbackFunction<Object[], T>() {
            @Nullable
            @Override
            public T run(@Nonnull final Object instance, @Nullable final Object[] args) {
                /*
                 * Default object for the no op case
                 */
                return null;
            }
        };

        private final MethodWrapper<T> mNoOpMethodWrapper = new MethodWrapper<T>() {
            @Override
            public T call(Object... args) {
                return null;
            }
        };

        /**
         * Looks only at methods declared directly on fieldClass, of any visibility; inherited
         * methods are not found. parameterTypes must match the declared types exactly, e.g.
         * int.class rather than Integer.class. The failure is kept for getFailureCause whether or
         * not it is logged.
         */
        public MethodWrapperFactory(final boolean reflectionMissExpected, final Class<?> fieldClass, final String methodName, final Class<?>... parameterTypes) {
            Optional<Method> method;
            Exception failureCause;
            try {
                method = Optional.of(fieldClass.getDeclaredMethod(methodName, parameterTypes));
                // Needed so private or package-private methods can be invoked from outside their
                // class.
                method.get().setAccessible(true);
                failureCause = null;
            } catch (final NoSuchMethodException|SecurityException e) {
                method = Optional.absent();
                failureCause = e;
            }
            /*
             *  Report the fact that a method was not found IF we were NOT expecting a method miss
             */
            if (!reflectionMissExpected && failureCause != null) {
                DLog.exceptionf(failureCause, "EXCEPTION! Failed to find the method and set it to accessible");
            }
            mMethod = method;
            mFailureCause = failureCause;
        }

        /**
         * Null when the method was found; otherwise the NoSuchMethodException or SecurityException
         * from the lookup.
         */
        @Nullable
        public Throwable getFailureCause() {
            return mFailureCause;
        }

        /**
         * Create a method wrapper for an honest instance of an object
         */
        @Nonnull
        public MethodWrapper<T> createForInstance(final Object instance) {
            // A null instance is rejected only when the method was found, since the no-op wrapper
            // never uses it. Calls that fail, including when the method itself throws, yield null.
            return !mMethod.isPresent() ? mNoOpMethodWrapper :
                                            new MethodWrapperBase<T>(instance, mMethod.get(), mNoOpFallback);
        }

        /**
         * Create a method wrapper that uses the given fallback when the method is unavailable or fails.
         */
        @Nonnull
        public MethodWrapper<T> createForInstance(final Object instance, final FallbackFunction<Object[], T> fallback) {
            // With the method missing, every call goes straight to the fallback with the given
            // instance and args, and nothing is logged per call.
            return !mMethod.isPresent() ? new MethodWrapper<T>() {
            @Override
                public T call(Object... args) {
                    return fallback.run(instance, args);
                }
            } : new MethodWrapperBase<T>(instance, mMethod.get(), fallback);
        }
    }

    /**
     * Abstraction over creating instances through a reflected constructor.
     */
    public static interface ConstructorWrapper<T> {
        T createNewInstance(Object... args);
    }

    /**
     * Factory to create a constructor wrapper
     */
    public static class ConstructorWrapperFactory<T> {
        @Nonnull
        private final com.google.common.base.Optional<Constructor<T>> mConstructor;
        @Nullable
        private final Exception mFailureCause;

        /**
         * Unlike MethodWrapperFactory, a missing constructor is never logged, so getFailureCause
         * is the only way to learn of it. For a non-static inner class, parameterTypes must start
         * with the enclosing class.
         */
        public ConstructorWrapperFactory(final Class<T> type, final Class<?>... parameterTypes) {
            Optional<Constructor<T>> constructor;
            Exception failureCause;
            try {
                constructor = Optional.of(type.getDeclaredConstructor(parameterTypes));
                constructor.get().setAccessible(true);
                failureCause = null;
            } catch (final  NoSuchMethodException | SecurityException e) {
                constructor = Optional.absent();
                failureCause = e;
            }
            mConstructor = constructor;
            mFailureCause = failureCause;
        }

        @Nullable
        public Throwable getFailureCause() {
            return mFailureCause;
        }

        /**
         * Both branches yield null on failure, so callers must null-check the result of
         * createNewInstance.
         */
        @Nonnull
        public ConstructorWrapper<T> makeConstructorWrapper() {
            return !mConstructor.isPresent() ?
                    new ConstructorWrapper<T>(){ @Override public T createNewInstance(Object... args) {return null;} } :
                    new ConstructorWrapperBase<T>(mConstructor.get(), new Function<Object[], T>() {
                        @Override
                        public T apply(@SuppressWarnings("unused") final Object[] argKey) {
                            // Fall back to null when construction fails
                            return null;
                        }
                    });
        }

        /**
         * Create a constructor wrapper that uses the given fallback when construction is not possible.
         */
        @Nonnull
        public ConstructorWrapper<T> makeConstructorWrapper(final Function<Object[], T> fallback) {
            // With the constructor missing, the fallback receives the raw args on every call.
            return !mConstructor.isPresent() ? new ConstructorWrapper<T>() {
                @Nullable
                @Override
                public T createNewInstance(Object... args) {
                    return fallback.apply(args);
                }
            } : new ConstructorWrapperBase<T>(mConstructor.get(), fallback);
        }
    }

    static class ConstructorWrapperBase<T> implements ConstructorWrapper<T> {
        @Nonnull
        private final Constructor<T> mConstructor;
        @Nonnull
        private final Function<Object[], T> mFallback;

        ConstructorWrapperBase(@Nonnull final Constructor<T> constructor, @Nonnull final Function<Object[], T> fallback) {
            mConstructor = Preconditions.checkNotNull(constructor, "Constructor");
            mFallback = Preconditions.checkNotNull(fallback,  "Fallback");
        }

        /**
         * Wrong argument count or types, abstract classes, and exceptions thrown by the
         * constructor itself all go to the fallback without logging, and the constructor's own
         * exception is dropped.
         */
        @Override
        public T createNewInstance(final Object... args) {
            T newInstance;
            try {
                newInstance = mConstructor.newInstance(args);
            /*
             * Reflection faults fall back instead of crashing the caller.
             */
            } catch (final InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                newInstance = mFallback.apply(args);
            }
            return newInstance;
        }
    }

    /**
     * A callback to be called if the method wrapper throws
     *
     */
    public static interface FallbackFunction<F, T> {
        @Nullable
        T run(@Nonnull final Object instance, @Nullable final F args);
    }

    static class MethodWrapperBase<T> implements MethodWrapper<T> {
        @Nonnull
        private final Object mInstance;
        @Nonnull
        private final Method mMethod;
        @Nonnull
        private final FallbackFunction<Object[], T> mFallback;

        MethodWrapperBase(@Nonnull final Object instance, @Nonnull final Method method, @Nonnull final FallbackFunction<Object[], T> fallback) {
            mInstance = Preconditions.checkNotNull(instance, "Instance");
            mMethod = Preconditions.checkNotNull(method, "Method");
            mFallback = Preconditions.checkNotNull(fallback, "Fallback");
        }

        /**
         * The cast to T is unchecked and erased, so a mismatched return type throws
         * ClassCastException where the caller uses the result, not here. Primitive results arrive
         * boxed, and void methods yield null.
         */
        @SuppressWarnings("unchecked")
        private T invoke(final Object[] args) {
            T newInstance;
            try {
                newInstance = (T) mMethod.invoke(mInstance, args);
                /*
                 * Reflection faults fall back instead of crashing the caller.
                 */
            } catch (final IllegalAccessException | IllegalArgumentException iae) {
                DLog.exceptionf(iae, "Exception was thrown when calling when invoking %s", mMethod.getName());
                newInstance = mFallback.run(mInstance, args);
            } catch (final InvocationTargetException ite) {
                /*
                 * Log the underlying cause rather than the wrapping exception.
                 */
                DLog.exceptionf(ite.getCause(), "Exception was thrown when calling when invoking %s", mMethod.getName());
                newInstance = mFallback.run(mInstance, args);
            }
            return newInstance;
        }

    @Override
    public T call(Object... args) {
        return invoke(args);
    }
  }

    /**
     * Encapsulates reading and writing a field through reflection.
     * @param <T> The type of field are retrieving and setting
     */
    public static class FieldWrapper<T> {
        private final boolean mReflectionMissExpected;
        private final Object instance;
        /**
         * Absent exactly when the lookup failed with a miss expected; in every other failure the
         * constructor has already thrown.
         */
        private Optional<Field> field;

        /**
         * Passes false, so a missing field throws IllegalStateException at construction.
         */
        public FieldWrapper(final Class<?> fieldClass, final Object instance, final String fieldName) {
            this(fieldClass, instance, fieldName, false);
        }

        /**
         * Create a field wrapper for field that is variant to each instance
         */
        public FieldWrapper(final Class<?> fieldClass, final Object instance, final String fieldName, final boolean reflectionMissExpected) {
            mReflectionMissExpected = reflectionMissExpected;
            this.instance = instance;
            // Only fields declared directly on fieldClass are found, not inherited ones. For a
            // static field, instance may be null, since Field ignores it for static fields.
            try {
                field = Optional.of(fieldClass.getDeclaredField(fieldName));
            } catch (final NoSuchFieldException nsfe) {
                /*
                 * A missing field is only tolerated when a reflection miss is expected.
                 */
                Preconditions.checkState(mReflectionMissExpected, "Required field could not be found via reflection: " + fieldName);
                // The check above has already thrown unless a miss is expected, so this only
                // records a tolerated miss.
                DLog.exceptionf(nsfe, "Field access won't be available for %s on %s", fieldName, fieldClass.getSimpleName());
                field = Optional.absent();
                return;
            }
            // Needed to read or write private fields; skipped when the field is absent.
            field.get().setAccessible(true);
        }

        /**
         * Gets the current value of the field, using accessibility
         * @return the current value of the field, raising an exception if it needs to to protect itself
         */
        public T get() {
            // With a miss expected, a missing or inaccessible field reads as null, which cannot be
            // told apart from a field whose value is null.
            T value;
            /*
             * A missing field is only tolerated when a reflection miss is expected.
             */
            if (!field.isPresent()) {
                Preconditions.checkState(mReflectionMissExpected, "Required field could not be accessed for getter");
                value = null;
            } else {
                try {
                    @SuppressWarnings("unchecked")
                    final T getterValue = (T) field.get().get(instance);
                    value = getterValue;
                } catch (final IllegalAccessException iae) {
                    /*
                     * Fail gracefully only when a reflection miss is expected.
                     */
                    if (mReflectionMissExpected) {
                        value = null;
                    } else {
                        throw new RuntimeException("Required field could not be accessed: " + field.get().getName(), iae);
                    }
                }
            }

            return value;
        }

        /**
         * Sets the value of the field, providing a best-effort notion of safety
         * @param value the value to set the field to
         */
        @SuppressWarnings("null")
        public void set(final T value) {
            // With a miss expected, a missing or inaccessible field makes this a silent no-op.
            if (!field.isPresent()) {
                Preconditions.checkState(mReflectionMissExpected, "Required field could not be accessed for setter");
            } else {
                try {
                    field.get().set(instance, value);
                } catch (final IllegalAccessException iae) {
                    if (!mReflectionMissExpected) {
                        throw new RuntimeException("Required field could not be accessed: " + field.get().getName(), iae);
                    }
                }
            }
        }
    }

}
