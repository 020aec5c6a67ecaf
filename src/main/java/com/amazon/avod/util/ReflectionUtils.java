package com.amazon.avod.util;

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
 * Cached wrappers for reflective constructor, method and field access.
 * The method and field references are looked up once, and configurable fallbacks are returned when
 * the underlying member can't be found or accessed.
 */
public class ReflectionUtils {

    /**
     * Convenience value for the "reflection miss expected" flags of the wrappers below.
     */
    public static final boolean REFLECTION_MISS_EXPECTED = true;

    /**
     * Returns the {@link Class} represented by {@code className}, returning a null value if the class is not found at runtime.
     *
     * The classloader used to find this class is the same classloader used to load the class which references this method.
     *
     * @param className the binary name of the class for which to search
     * @return the requested class or null if {@code className} can't be found in the calling classes classloader
     */
    @Nullable
    public static Class<?> getClassIfExists(final String className) {
        // Stays null when the class is absent. The miss is logged rather than thrown, so callers
        // must check for null.
        @Nullable Class<?> candidate = null;
        try {
            // Class.forName also runs the class's static initialisers when the class is found.
            candidate = Class.forName(className);
        } catch (final ClassNotFoundException ex) {
            DLog.exceptionf(ex, "could not find class for " + className);
        }
        return candidate;
    }

    /**
     * Retrieves an enum instance via reflection, looking up the enum class by name.
     *
     * @param namespace Binary name of the enum class
     * @param enumValue The name of the enum constant
     * @return Instance of requested enum
     * @throws IllegalArgumentException
     *             Requested enum class or constant does not exist
     */
    public static Enum<?> getEnumForClassName(@Nonnull final String namespace, @Nonnull final String enumValue) {
        // Null or empty names fail here with IllegalArgumentException, before any class lookup.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(namespace), "className cannot be null or empty.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(enumValue), "enum constant cannot be null or empty.");

        try {
            // The cast is unchecked. A class that is not an enum, or an unknown constant name,
            // makes Enum.valueOf throw IllegalArgumentException.
            return Enum.valueOf((Class<Enum>) Class.forName(namespace), enumValue);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as IllegalArgumentException, so every lookup failure
            // reaches the caller as the same exception type.
            throw new IllegalArgumentException("could not find the class with the name " + namespace, e);
        }
    }

    /**
     * A wrapper for constructing new instances of an object. Allows for configurable fallbacks to be returned if creation
     * fails. Supports constructor access for objects with private constructors.
     *
     * @param <T> The implementation which should be returned from construction calls
     */
    public interface ConstructorWrapper<T> {
        /**
         * Provides a new instance of type T
         * @param parameters
         *          Parameters to pass to the constructor
         * @return
         *          Instance of T
         */
        T createNewInstance(final Object... parameters);
    }

    /**
     * Implementation of {@link ConstructorWrapper}
     *
     * @param <T> The implementation which should be returned from construction calls
     */
    static class ConstructorWrapperBase<T> implements ConstructorWrapper<T> {
        /**
         * Holds a constructor that was already found. Any invocation failure returns the
         * fallback's result for the same parameters instead of throwing.
         */
        @Nonnull
        private final Constructor<T> mConstructor;
        @Nonnull
        private final Function<Object[], T> mFallback;

        /**
         * Construct a new instance
         * @param constructor
         *              Constructor to call
         * @param fallback
         *              Function whose result is returned when constructor access fails
         */
        ConstructorWrapperBase(@Nonnull final Constructor<T> constructor, @Nonnull final Function<Object[], T> fallback) {
            mConstructor = Preconditions.checkNotNull(constructor, "Constructor");
            mFallback = Preconditions.checkNotNull(fallback, "Fallback");
        }

        @Override
        public T createNewInstance(final Object... parameters) {
            final T createdObject;
            try {
                // A wrong argument count or type, an abstract class, or an exception thrown by the
                // constructor itself all end in the fallback.
                createdObject = mConstructor.newInstance(parameters);
            } catch (final InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                return mFallback.apply(parameters);
            }
            return createdObject;
        }
    }

    /**
     * Creates instances of {@link ConstructorWrapper}
     *
     * @param <T> The implementation which should be returned from construction calls
     */
    public static class ConstructorWrapperFactory<T> {
        /**
         * Absent exactly when mFailureCause is non-null, since both are set from the same lookup.
         */
        @Nonnull
        private final Optional<Constructor<T>> mConstructor;
        @Nullable
        private final Exception mFailureCause;

        /**
         * Constructs an instance of {@link ConstructorWrapperFactory}
         *
         * @param targetClass         The class the constructor should belong to
         * @param parameterTypes The types of the classes which will be passed to the constructor
         */
        @SuppressWarnings("unchecked")
        public ConstructorWrapperFactory(final Class<T> targetClass, final Class<?>... parameterTypes) {
            Optional<Constructor<T>> constructor;
            Exception possibleFailureCause = null;
            try {
                // getDeclaredConstructor only sees constructors declared on targetClass itself, of
                // any visibility, with exactly these parameter types. setAccessible lets private
                // constructors be called. A SecurityException from either step leaves the
                // constructor absent.
                constructor = Optional.of(targetClass.getDeclaredConstructor(parameterTypes));
                constructor.get().setAccessible(true);
            } catch (NoSuchMethodException | SecurityException e) {
                possibleFailureCause = e;
                constructor = Optional.absent();
            }

            mConstructor = constructor;
            mFailureCause = possibleFailureCause;
        }

        /**
         * Return the reflective exception which caused the lookup of the constructor to fail.
         * @return Underlying reflective exception
         */
        @Nullable
        public Throwable getFailureCause() {
            return mFailureCause;
        }

        /**
         * Creates a {@link ConstructorWrapper} which will return a null object when construction fails.
         *
         * @return ConstructorWrapper
         */
        @Nonnull
        public ConstructorWrapper<T> makeConstructorWrapper() {
            // The default fallback yields null for any arguments, so createNewInstance may return
            // null.
            return makeConstructorWrapper(new Function<Object[], T>() {
                @Nullable
                @Override
                public T apply(@Nullable final Object[] input) {
                    return null;
                }
            });
        }

        /**
         * Creates a {@link ConstructorWrapper} which will return the object returned from the fallback function in the case of failure.
         *
         * @param fallback
         *              The function to apply for the return value of illegal access
         *
         * @return ConstructorWrapper
         */
        @Nonnull
        public ConstructorWrapper<T> makeConstructorWrapper(final Function<Object[], T> fallback) {
            if (!mConstructor.isPresent()) {
                // No constructor was found, so every call goes straight to the fallback
                return new ConstructorWrapper<T>() {
                    @Override
                    public T createNewInstance(final Object... parameters) {
                        return fallback.apply(parameters);
                    }
                };
            }
            // The constructor exists, so failures only happen at call time and are handled by
            // ConstructorWrapperBase.
            return new ConstructorWrapperBase<T>(mConstructor.get(), fallback);
        }
    }

    /**
     * Simple interface for loading dynamic fallbacks for method calls
     *
     * @param <F> The type of the arguments passed to the fallback function
     * @param <T> The implementation which should be returned from the fallback function
     */
    public interface FallbackFunction<F, T> {
        @Nullable
        T run(@Nonnull final Object instance, @Nullable F arguments);
    }

    /**
     * Easier access to field calls.
     *
     * @param <T> The implementation of the field's return type
     */
    public static class FieldWrapper<T> {
        private final Object instance;
        private Optional<Field> field;
        private final boolean mReflectionMissExpected;

        /**
         * Creates a field accessor for {@code fieldName} within the {@code instance}
         * @param fieldHome
         *              Class which houses the {@code fieldName}
         * @param instance
         *              An instance of the class which contains the field
         * @param fieldName
         *              The name of the field within the class to access
         */
        public FieldWrapper(final Class<?> fieldHome, final Object instance, final String fieldName) {
            // With this constructor a missing field is a hard error. The constructor throws
            // IllegalStateException.
            this(fieldHome, instance, fieldName, false);
        }

        /**
         * @param fieldHome
         *              Class which houses the {@code fieldName}
         * @param instance
         *              An instance of the class which contains the field
         * @param fieldName
         *              The name of the field within the class to access
         * @param reflectionMissExpected
         *              If true, we expect reflection failures and should act
         *              appropriately. Otherwise, throws Preconditions and
         *              reflection access exceptions.
         */
        public FieldWrapper(final Class<?> fieldHome, final Object instance,
                final String fieldName, final boolean reflectionMissExpected) {
            // Track if we expect reflection to fail
            this.mReflectionMissExpected = reflectionMissExpected;
            // Keep a hold of the instance of this class so we can access the field later
            this.instance = instance;

            @Nullable Field primaryField = null;
            try {
                // getDeclaredField searches fieldHome only, not its superclasses. An inherited
                // field needs the declaring parent class as fieldHome.
                primaryField = fieldHome.getDeclaredField(fieldName);
            } catch (final NoSuchFieldException e) {
                // A missing field is only tolerated when reflection misses are expected
                Preconditions.checkState(mReflectionMissExpected, "Required field could not be "
                        + "found via reflection: " + fieldName);

                // Otherwise, just log the exception and fall back when the field is used
                DLog.exceptionf(e, "Field access won't be available for %s on %s",
                        fieldName, fieldHome.getSimpleName());
            }

            // The field stays absent after a tolerated miss. setAccessible lets get() and set()
            // reach private fields.
            this.field = Optional.fromNullable(primaryField);
            if (this.field.isPresent()) {
                this.field.get().setAccessible(true);
            }
        }

        /**
         * Allows easy access to the underlying, reflective field result, with the appropriate raw type applied automatically.
         * @return The value of the field.
         */
        @SuppressWarnings("unchecked")
        @Nullable
        public T get() {
            @Nullable T possibleFieldReturnValue;
            if (field.isPresent()) {
                try {
                    // The cast is unchecked, so a wrong T surfaces later as ClassCastException
                    // where the caller uses the value. For a static field the instance is ignored.
                    possibleFieldReturnValue = (T)field.get().get(instance);
                } catch (final IllegalAccessException e) {
                    // Either swallow the exception if we expect it, or rethrow it as RTE
                    if (!mReflectionMissExpected) {
                        throw new RuntimeException("Required field could not be accessed: " + field.get().getName(), e);
                    }

                    // A tolerated failure returns null, which callers cannot tell apart from a
                    // field that actually holds null.
                    possibleFieldReturnValue = null;
                }
            } else {
                // We get here if Preconditions is disabled and reflection failed.
                // By default we don't want this, but the client can opt into it.
                Preconditions.checkState(mReflectionMissExpected, "Required field could not be accessed for getter");
                possibleFieldReturnValue = null;
            }

            return possibleFieldReturnValue;
        }

        /**
         * When a miss is expected, a failed or impossible write is silently dropped and the field
         * keeps its old value.
         */
        public void set(final T valueToSet) {
            if (field.isPresent()) {
                try {
                    field.get().set(instance, valueToSet);
                } catch (final IllegalAccessException e) {
                    // Either swallow the exception if we expect it, or rethrow it as RTE
                    if (!mReflectionMissExpected) {
                        throw new RuntimeException("Required field could not be accessed: " + field.get().getName(), e);
                    }
                }
            } else {
                // Fails unless a reflection miss is expected
                Preconditions.checkState(mReflectionMissExpected, "Required field could not be accessed for setter");
            }
        }
    }

    /**
     * A wrapper for calling methods. Allows for configurable fallbacks to be returned if method invocation fails.
     * 
     * @param <T> 
     *              The implementation which should be returned from invocation calls
     */
    public static interface MethodWrapper<T> {
        T call(Object... arguments);
    }

    /**
     * Private implementation of {@link MethodWrapper}
     */
    static class MethodWrapperBase<T> implements MethodWrapper<T> {
        /**
         * Wraps a method that was found. Access failures and exceptions thrown by the method
         * itself return the fallback's result instead.
         */
        @Nonnull
        private final Object mInstance;
        @Nonnull
        private final Method mMethod;
        @Nonnull
        private final FallbackFunction<Object[], T> mFallback;

        /**
         * Construct a new instance
         * @param instance
         *              An instance of the class which contains the method.
         *              MUST not be {@code null}.
         * @param method
         *              Method to call.
         *              MUST not be {@code null}.
         * @param fallback
         *              Fallback used when method invocation fails.
         *              MUST not be {@code null}.
         */
        MethodWrapperBase(@Nonnull final Object instance, @Nonnull final Method method, @Nonnull final FallbackFunction<Object[], T> fallback) {
            // The instance must be non-null even when the wrapped method is static.
            mInstance = Preconditions.checkNotNull(instance, "Instance");
            mMethod = Preconditions.checkNotNull(method, "Method");
            mFallback = Preconditions.checkNotNull(fallback, "Fallback");
        }

        @SuppressWarnings("unchecked")
        @Override
        public T call(final Object... arguments) {
            final T methodReturn;
            try {
                // A wrong argument count or type raises IllegalArgumentException, which falls
                // back like the other reflection faults.
                methodReturn = (T)mMethod.invoke(mInstance, arguments);
            } catch (final IllegalAccessException | IllegalArgumentException e) {
                DLog.exceptionf(e, "Exception was thrown when calling when invoking %s", mMethod.getName());
                // Return the fallback return value
                return mFallback.run(mInstance, arguments);
            } catch (final InvocationTargetException e) {
                // The reflected method threw an exception. Log it and fall back.
                DLog.exceptionf(e.getCause(), "Exception was thrown when calling when invoking %s", mMethod.getName());
                return mFallback.run(mInstance, arguments);
            }

            return methodReturn;
        }
    }

    /**
     * Creates instances of {@link MethodWrapper}
     *
     * @param <T> The implementation which should be returned from method invocation calls
     */
    public static class MethodWrapperFactory<T> {
        /**
         * Absent exactly when mFailureCause is non-null.
         */
        private final Optional<Method> mMethod;
        private final Exception mFailureCause;
        /**
         * Both no-op objects ignore their inputs and return null. They are shared by every wrapper
         * this factory creates.
         */
        private final FallbackFunction<Object[], T> mNoOpFallback = new FallbackFunction<Object[], T>() {
            @Override
            public T run(final Object instance, final Object[] arguments) {
                return null;
            }
        };
        private final MethodWrapper<T> mNoOpMethodWrapper = new MethodWrapper<T>() {
            @Override
            public T call(final Object... arguments) {
                return null;
            }
        };

        /**
         * Constructs an instance of {@link MethodWrapperFactory}
         * 
         * @param mReflectionMissExpected
         *                  If true, we expect reflection failures and let them happen silently.
         *                  If false and we encounter a reflection failure, it is logged.
         * @param methodHome
         *                  The class that houses the method
         * @param methodName
         *                  The name of the method
         * @param parameterTypes
         *                  The types of the classes which will be passed to the method
         */
        public MethodWrapperFactory(final boolean mReflectionMissExpected, final Class<?> methodHome, final String methodName, final Class<?>... parameterTypes) {
            Optional<Method> method;
            Exception possibleFailureCause = null;
            try {
                // getDeclaredMethod looks only at methods declared on methodHome itself, of any
                // visibility, with exactly these parameter types. Inherited methods are not found.
                method = Optional.of(methodHome.getDeclaredMethod(methodName, parameterTypes));
                method.get().setAccessible(true);
            } catch (NoSuchMethodException | SecurityException e) {
                method = Optional.absent();
                possibleFailureCause = e;
            }

            // Unlike FieldWrapper, a missing method never throws here. It is only logged when
            // misses are not expected.
            if (!mReflectionMissExpected && possibleFailureCause != null) {
                DLog.exceptionf(possibleFailureCause, "EXCEPTION! Failed to find the method and set it to accessible");
            }

            mMethod = method;
            mFailureCause = possibleFailureCause;
        }

        /**
         * Creates a {@link MethodWrapper} which will do nothing except return null if reflection fails.
         * 
         * @param instance
         *              An instance of the class which contains the method
         * @return MethodWrapper
         */
        @Nonnull
        public MethodWrapper<T> createForInstance(final Object instance) {
            // Without a method, calls do nothing and return null
            if (!mMethod.isPresent()) {
                // The shared no-op wrapper ignores the instance, so calls on it return null even
                // for a null instance.
                return mNoOpMethodWrapper;
            }

            // MethodWrapperBase rejects a null instance with NullPointerException, but only when
            // the method was found.
            return new MethodWrapperBase<T>(instance, mMethod.get(), mNoOpFallback);
        }

        /**
         * Creates a {@link MethodWrapper} which will return the object returned from the fallback function in the case of failure.
         * 
         * @param instance
         *              An instance of the class which contains the method
         * @param fallback
         *              The function to apply for the return value of illegal access
         * @return MethodWrapper
         */
        @Nonnull
        public MethodWrapper<T> createForInstance(final Object instance, final FallbackFunction<Object[], T> fallback) {
            if (!mMethod.isPresent()) {
                // No method was found, so every call goes straight to the fallback
                return new MethodWrapper<T>() {
                    @Override
                    public T call(final Object... arguments) {
                        // This path never checks the instance, so the fallback can receive null.
                        return fallback.run(instance, arguments);
                    }
                };
            }

            return new MethodWrapperBase<T>(instance, mMethod.get(), fallback);
        }

        /**
         * Return the reflective exception which caused the lookup of the method to fail.
         * @return Underlying reflective exception
         */
        @Nullable
        public Throwable getFailureCause() {
            return mFailureCause;
        }
    }
}
