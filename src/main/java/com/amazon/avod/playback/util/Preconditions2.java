package com.amazon.avod.playback.util;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.os.Looper;
import android.util.SparseArray;

import com.amazon.avod.annotate.Positive;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Utility methods to validate values. */
public class Preconditions2 {

    /**
     * findLoadedClass is protected on ClassLoader, so it is reached through reflection. It reports
     * only classes the system loader has already loaded and never loads one itself, which is what
     * separates checkClassLoaded from ensureClassLoaded.
     */
    private static final ReflectionUtils.MethodWrapper<Object> FIND_LOADED_CLASS =
            new ReflectionUtils.MethodWrapperFactory<>(false, ClassLoader.class, "findLoadedClass", String.class)
                    .createForInstance(ClassLoader.getSystemClassLoader());

    /**
     * Performs the equivalent of a weak checked cast. Will return {@link Optional#absent()} if the
     * source object is not an instance of the provided class.
     */
    @Nonnull
    public static <T> Optional<T> castWeakly(@Nonnull final Optional<?> object,
                                             @Nonnull final Class<T> clazz) {
        checkNotNull(object, "object");
        checkNotNull(clazz, "clazz");

        Optional<T> castObject;
        // An absent input returns absent without calling failWeakly. Only a present value of the
        // wrong type reports a failure.
        if (object.isPresent()) {
            castObject = castWeakly(object.get(), clazz);
        } else {
            castObject = Optional.absent();
        }

        return castObject;
    }

    /**
     * Performs the equivalent of a weak checked cast. Will return {@link Optional#absent()} if the
     * source object is not an instance of the provided class.
     */
    @Nonnull
    public static <T> Optional<T> castWeakly(@Nonnull final Object object,
                                             @Nonnull final Class<T> clazz) {
        checkNotNull(object, "object");
        checkNotNull(clazz, "clazz");

        Optional<T> castObject;
        if (!clazz.isInstance(object)) {
            // The failure is reported before absent is returned; if failWeakly throws, this method
            // throws too.
            failWeakly("Cannot cast %s to %s", object.getClass().getSimpleName(), clazz.getSimpleName());
            castObject = Optional.absent();
        } else {
            castObject = Optional.of(clazz.cast(object));
        }

        return castObject;
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessage the exception message to use if the check fails; will be converted to a
     *     string using {@link String#valueOf(Object)}
     * @return the expression value
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static boolean checkArgumentWeakly(final boolean expression, @Nullable final Object errorMessage) {
        try {
            checkArgument(expression, errorMessage);
        } catch (RuntimeException e) {
            // If propagateIfWeakMode returns, the false expression is still returned, so callers
            // can branch on it.
            Throwables2.propagateIfWeakMode(e);
        }

        return expression;
    }

    /**
     * Ensures the truth of an expression involving one or more parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessageTemplate a template for the exception message should the check fail. The
     *     message is formed by replacing the {@code %s} placeholder in the template with {@code
     *     errorMessageArgs}.
     * @param errorMessageArgs the arguments to be substituted into the message template. Arguments
     *     are converted to strings using {@link String#valueOf(Object)}.
     * @return the expression value
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static boolean checkArgumentWeakly(final boolean expression,
                                                     @Nullable final String errorMessageTemplate,
                                                     @Nullable final Object... errorMessageArgs) {
        try {
            checkArgument(expression, errorMessageTemplate, errorMessageArgs);
        } catch (RuntimeException e) {
            // As above, a failed check that is not rethrown still yields false to the caller.
            Throwables2.propagateIfWeakMode(e);
        }

        return expression;
    }

    /**
     * Helper method for the checkNonNegative methods.
     */
    private static double checkAtLeast(final double number, final double atLeastValue,
                                       @Nonnull final String errorMsg) {
        // NaN compares false with everything, so a NaN number passes and is returned unchanged.
        if (number < atLeastValue) {

            // Locale.US keeps the decimal point regardless of device locale. %f prints six
            // decimals, so checkNonNegative(-0.5, "x") gives "Number is invalid. Minimum value:
            // 0.000000. Actual: -0.500000. x".
            final String formatString = "Number is invalid. Minimum value: %f. Actual: %f. %s";

            throw new IllegalArgumentException(String.format(Locale.US, formatString, atLeastValue, number, errorMsg));
        }

        return number;
    }

    /**
     * Helper method for the checkNonNegative and checkPositive methods.
     */
    private static int checkAtLeast(final int number, final int atLeastValue,
                                           @Nonnull final String errorMsg) {
        if (number < atLeastValue) {

            // For example, checkPositive(0, "x") gives "Number is invalid. Minimum value: 1.
            // Actual: 0. x".
            final String formatString = "Number is invalid. Minimum value: %d. Actual: %d. %s";

            throw new IllegalArgumentException(String.format(Locale.US, formatString, atLeastValue, number, errorMsg));
        }

        return number;
    }

    /**
     * Helper method for the checkNonNegative and checkPositive methods.
     */
    private static long checkAtLeast(final long number, final long atLeastValue,
                                     @Nonnull final String errorMsg) {
        if (number < atLeastValue) {

            final String formatString = "Number is invalid. Minimum value: %d. Actual: %d. %s";

            throw new IllegalArgumentException(String.format(Locale.US, formatString, atLeastValue, number, errorMsg));
        }

        return number;
    }

    /**
     * Ensures that an object reference passed as parameter, if not null, is an instance of the
     * provided class.
     *
     * @param clazz Class the object needs to be an instance of
     * @param obj   Object to cast to the specified class
     * @param <T>   Type of the object to cast
     * @return The object passed, cast to the provided class
     */
    @Nullable
    public static <T> T checkCast(@Nonnull final Class<T> clazz,
            @Nullable final Object obj,
            @Nullable final String errorMessageTemplate,
            @Nullable final Object... errorMessageArgs) {
        checkNotNull(clazz, "clazz");

        // A null obj skips the check and comes back as null. For a non-null obj,
        // isAssignableFrom(obj.getClass()) is the same test as clazz.isInstance(obj).
        if (obj != null && !clazz.isAssignableFrom(obj.getClass())) {
            try {
                fail(errorMessageTemplate, errorMessageArgs);
                // fail always throws IllegalStateException, so this throw is never reached while
                // fail keeps that behaviour. It only guarantees the block cannot fall through to
                // the cast below. Either way, the catch turns the failure into a
                // ClassCastException whose message names both classes and carries the formatted
                // template text.
                throw new IllegalStateException(
                        String.format(Strings.nullToEmpty(errorMessageTemplate), errorMessageArgs));
            } catch (final IllegalStateException e) {
                // Report the failure as a ClassCastException
                throw new ClassCastException(String.format(
                        Locale.US,
                        "Invalid class. Expected %s. Got %s: %s",
                        clazz.getCanonicalName(),
                        obj.getClass().getCanonicalName(),
                        e.getMessage()));
            }
        }

        // Class.cast returns null for a null argument, so null always passes through.
        return clazz.cast(obj);
    }

    /**
     * Ensures that an object reference passed as parameter is not null and is an instance of the
     * provided class.
     *
     * @param clazz Class the object needs to be an instance of
     * @param obj   Object to cast to the specified class
     * @param <T>   Type of the object to cast
     * @return The object passed, cast to the provided class
     */
    @Nonnull
    public static <T> T checkCastNonnull(@Nonnull final Class<T> clazz,
            @Nonnull final Object obj,
            @Nullable final String errorMessageTemplate,
            @Nullable final Object... errorMessageArgs) {
        T castedObj = checkCast(clazz, obj, errorMessageTemplate, errorMessageArgs);

        // A null obj passes checkCast and then fails here with NullPointerException, not
        // ClassCastException.
        return checkNotNull(castedObj, "object");
    }

    /**
     * Ensures that an object reference passed as parameter is an instance of the provided class.
     *
     * @param clazz Class the object needs to be an instance of
     * @param obj   Object to cast to the specified class
     * @param <T>   Type of the object to cast
     * @return The object passed, cast to the provided class, or {@link Optional#absent()} if in
     * weak policy check mode and the object is null or cannot be cast to T.
     * @throws ClassCastException   if the object passed cannot be cast to T when not in
     *                              weak policy mode
     */
    @Nonnull
    public static <T> Optional<T> checkCastNonnullWeakly(@Nonnull final Class<T> clazz,
            @Nonnull final Object obj,
            @Nullable final String errorMessageTemplate,
            @Nullable final Object... errorMessageArgs) {
        Object object =
                checkNotNullWeakly(obj, "object").orNull();

        // A null obj is reported as a weak failure and, if not rethrown, comes back as absent.
        return checkCastWeakly(clazz, object, errorMessageTemplate, errorMessageArgs);
    }

    /**
     * Ensures that an object reference passed as parameter, if not null, is an instance of the
     * provided class.
     *
     * @param clazz Class the object needs to be an instance of
     * @param obj   Object to cast to the specified class
     * @param <T>   Type of the object to cast
     * @return The object passed, cast to the provided class, or {@link Optional#absent()} if in
     * weak policy check mode and the object cannot be cast to T or is null.
     * @throws ClassCastException   if the object passed cannot be cast to T when not in
     *                              weak policy mode
     */
    @Nonnull
    public static <T> Optional<T> checkCastWeakly(@Nonnull final Class<T> clazz,
            @Nullable final Object obj,
            @Nullable final String errorMessageTemplate,
            @Nullable final Object... errorMessageArgs) {
        Optional<T> castedObj = Optional.absent();

        try {
            T object = checkCast(clazz, obj, errorMessageTemplate, errorMessageArgs);
            // fromNullable turns a null obj into absent. Absent therefore covers a null input as
            // well as a wrong type whose failure was not rethrown.
            castedObj = Optional.fromNullable(object);
        } catch (ClassCastException e) {
            // Only ClassCastException is handled here. The NullPointerException for a null clazz
            // escapes in every mode.
            Throwables2.propagateIfWeakMode(e);
        }

        return castedObj;
    }

    /**
     * Ensures that the given class name is already loaded.
     *
     * @param clazz class to check; if no such class is loaded IllegalStateException is thrown
     * @throws IllegalStateException if given class is not already loaded
     */
    public static void checkClassLoaded(@Nonnull final String clazz) {
        // This passes only if the system class loader has already loaded the class. A class that
        // is not yet loaded, or was loaded only by another loader, fails here, and nothing is
        // loaded as a side effect.
        checkState(FIND_LOADED_CLASS.call(clazz) != null, clazz + " class has not been loaded");
    }

    /**
     * Ensures that the method is being executed in a particular thread.
     *
     * @throws IllegalStateException if not on the right thread
     */
    public static void checkCurrentThread(@Nonnull final Thread thread) {
        final Thread currentThread = Thread.currentThread();
        // Threads are compared by identity. The message names both the required and the actual
        // thread.
        checkState(
                currentThread == thread,
                "Method must be invoked from %s thread, instead invoked from %s",
                thread,
                currentThread
        );
    }

    /**
     * Ensure that the {@code map} exactly matches the enum keys.
     * Checks for missing and too many mappings.
     *
     * @param map an map whose key set should be exactly the elements of the specified {@code enumClass}
     * @throws IllegalStateException if there are extra or missing values.
     */
    @Nonnull
    public static <M extends Map<K, V>, K extends Enum<K>, V> M checkFullKeyMapping(
            @Nonnull final Class<K> clazz, @Nonnull final M map) {
        checkNotNull(map, "map");

        // A map cannot hold a key twice, so only missing and blacklisted keys can fail. The empty
        // blacklist makes every constant required.
        return checkFullKeyMappingWithBlacklist(clazz, map, ImmutableSet.<K>of());
    }

    /**
     * Ensures that the {@code map} exactly matches the enum keys.
     * Checks for missing and too many mappings.
     *
     * @param map             an map whose key set should be exactly the elements of the specified {@code enumClass}
     * @param blackListEnums a bunch of enums that are not required to be in the map
     * @throws IllegalStateException if there are missing non-blacklist elements or there are any blacklisted enums in the map.
     */
    @Nonnull
    public static <M extends Map<K, V>, K extends Enum<K>, V> M checkFullKeyMappingWithBlacklist(
            @Nonnull final Class<K> clazz,
            @Nonnull final M map,
            @Nonnull final ImmutableSet<K> blackListEnums) {

        checkNotNull(map, "map");
        checkNotNull(blackListEnums, "blackListEnums");

        // Verify the key set the same way a set is verified.
        checkFullSetWithBlacklist(clazz, map.keySet(), blackListEnums);

        return map;
    }

    /**
     * Checks that the list has exactly single occurrences of each of the enum values.
     *
     * @param enumClass an enum class whose values list has to match
     * @param list      a list that needs to have single instances of each enum value
     * @return the passed list instance, if there are no missing or duplicate enums
     * @throws IllegalStateException  if there are missing or duplicate enums
     * @throws NullPointerException if any parameter is null
     */
    @Nonnull
    public static <K extends Enum<K>, S extends List<K>> S checkFullList(
            @Nonnull final Class<K> enumClass,
            @Nonnull final S list) {

        checkNotNull(enumClass, "enumClass");
        checkNotNull(list, "list");

        // An empty blacklist means every constant must appear exactly once.
        return checkFullListWithBlacklist(enumClass, list, ImmutableSet.<K>of());
    }

    /**
     * Checks that the list has exactly single occurrences of each enum value.
     *
     * @param enumClass      an enum class whose values list has to match
     * @param list           a list that needs to have single instances of each enum value
     * @param blackListEnums a bunch of enums that are not required to be in the list
     * @return the passed list instance, if there are no missing or duplicate enums
     * @throws IllegalStateException  if there are missing or duplicate enums
     * @throws NullPointerException if any parameter is null
     */
    @Nonnull
    public static <K extends Enum<K>, S extends List<K>> S checkFullListWithBlacklist(
            @Nonnull final Class<K> enumClass,
            @Nonnull final S list,
            @Nonnull final ImmutableSet<K> blackListEnums) {
        checkNotNull(enumClass, "enumClass");
        checkNotNull(list, "list");
        checkNotNull(blackListEnums, "blackListEnums");

        final EnumSet<K> listEnums = EnumSet.noneOf(enumClass);
        // This starts with every constant, and each one seen is removed. What remains after the
        // loop is exactly the missing constants.
        final EnumSet<K> missingEnums = EnumSet.allOf(enumClass);

        // Check for duplicates. Use a set for it.
        // And collect missing enums list. It duplicates effort with clearing from duplicate-check,
        // but since we're iterating the whole thing, might as well deal with it.
        for (int i = 0, len = list.size(); i < len; i++) {
            // EnumSet.add returns false for a constant already seen, so the first repeat fails. A
            // null element makes EnumSet.add throw NullPointerException. list.get is called twice
            // per index, so a list without fast random access makes this loop quadratic.
            checkState(listEnums.add(list.get(i)), "List has duplicate values.");
            missingEnums.remove(list.get(i));
        }

        checkSetAgainstBlacklist(listEnums, missingEnums, blackListEnums);

        return list;
    }

    /**
     * Checks that the set has all of the enum values except those defined in the blacklist.
     *
     * @param enumClass      an enum class whose values list has to match
     * @param set            a set that needs to have single instances of each enum value
     * @param blackListEnums a bunch of enums that are not required to be in the set
     * @return the passed set instance, if there are no missing enums
     * @throws IllegalStateException if there are missing enums
     * @throws NullPointerException if any parameter is null
     */
    @Nonnull
    public static <K extends Enum<K>, S extends Set<K>> S checkFullSetWithBlacklist(
            @Nonnull final Class<K> enumClass,
            @Nonnull final S set,
            @Nonnull final ImmutableSet<K> blackListEnums) {
        checkNotNull(set, "set");
        checkNotNull(blackListEnums, "blackListEnums");

        // Passing the enum class lets the complement also work for an empty set, where every
        // constant is missing.
        Set<K> missingEnums = Sets.complementOf(set, enumClass);

        checkSetAgainstBlacklist(set, missingEnums, blackListEnums);

        return set;
    }

    /**
     * Checks that the {@link SparseArray} has exactly single occurrences of each of the enum values.
     *
     * @param enumClass   an enum class whose values list has to match
     * @param sparseArray a sparse array that needs to have single instances of each enum value
     * @return the passed sparse array instance, if there are no missing or duplicate enums
     * @throws IllegalStateException  if there are missing or duplicate enums
     * @throws NullPointerException if any parameter is null
     */
    @Nonnull
    public static <K extends Enum<K>, S extends SparseArray<K>> S checkFullSparseArray(
            @Nonnull final Class<K> enumClass,
            @Nonnull final S sparseArray) {

        checkNotNull(enumClass, "enumClass");
        checkNotNull(sparseArray, "sparseArray");

        // An empty blacklist means every constant must appear among the values.
        return checkFullSparseArrayWithBlacklist(enumClass, sparseArray, ImmutableSet.<K>of());
    }

    /**
     * Checks that the {@link SparseArray} has exactly single occurrences of each of the enum values.
     *
     * @param enumClass      an enum class whose values list has to match
     * @param sparseArray    a sparse array that needs to have single instances of each enum value
     * @param blackListEnums a bunch of enums that are not required to be in the sparse array
     * @return the passed sparse array instance, if there are no missing or duplicate enums
     * @throws IllegalStateException  if there are missing or duplicate enums
     * @throws NullPointerException if any parameter is null
     */
    @Nonnull
    public static <K extends Enum<K>, S extends SparseArray<K>> S checkFullSparseArrayWithBlacklist(
            @Nonnull final Class<K> enumClass,
            @Nonnull final S sparseArray,
            @Nonnull final ImmutableSet<K> blackListEnums) {
        checkNotNull(enumClass, "enumClass");
        checkNotNull(sparseArray, "sparseArray");
        checkNotNull(blackListEnums, "blackListEnums");

        final EnumSet<K> sparseArrayEnums = EnumSet.noneOf(enumClass);
        final EnumSet<K> missingEnums = EnumSet.allOf(enumClass);

        // Check for duplicates. Use a set for it.
        // And collect missing enums list. It duplicates effort with clearing from duplicate-check,
        // but since we're iterating the whole thing, might as well deal with it.
        int len = sparseArray.size();
        for (int i = 0; i < len; i++) {
            // Only the values of the sparse array are checked; its int keys play no part. A null
            // value makes EnumSet.add throw NullPointerException.
            checkState(sparseArrayEnums.add(sparseArray.valueAt(i)), "Sparse array has duplicate values.");
            missingEnums.remove(sparseArray.valueAt(i));
        }

        checkSetAgainstBlacklist(sparseArrayEnums, missingEnums, blackListEnums);

        return sparseArray;
    }

    /**
     * Ensure that the {@code map} exactly matches the enum values.
     * Checks for missing and too many mappings.
     *
     * @param map      an map whose value collection should be exactly the elements of the specified
     *                 {@code enumClass}
     * @param enumClass a class of a enum
     * @throws IllegalStateException if there are extra or missing values.
     */
    @Nonnull
    public static <M extends Map<K, V>, K, V extends Enum<V>> M checkFullValueMapping(
            @Nonnull final Class<V> enumClass, @Nonnull final M map) {
        // An empty blacklist makes every constant required among the values.
        return checkFullValueMappingWithBlacklist(enumClass, map, ImmutableSet.<V>of());
    }

    /**
     * Ensure that the {@code map} exactly matches the enum values.
     * Checks for missing and too many mappings.
     *
     * @param map            an map whose value collection should be exactly the elements of the specified
     *                       {@code enumClass}
     * @param enumClass      a class of a enum
     * @param blackListEnums a bunch of enums that are not required to be in the map
     * @throws IllegalStateException if there are extra, missing, or blacklisted values.
     */
    @Nonnull
    public static <M extends Map<K, V>, K, V extends Enum<V>> M checkFullValueMappingWithBlacklist(
            @Nonnull final Class<V> enumClass,
            @Nonnull final M map,
            @Nonnull final ImmutableSet<V> blackListEnums) {
        checkNotNull(enumClass, "enumClass");
        checkNotNull(map, "map");
        checkNotNull(blackListEnums, "blackListEnums");

        int size = enumClass.getEnumConstants().length;
        // A map with more entries than the enum has constants must repeat a value. With an empty
        // blacklist, this bound plus the missing-value check below means each constant appears
        // exactly once. For a three-constant enum, three entries covering all constants pass, and
        // a fourth entry fails here.
        checkState(map.size() <= size,
                "Map must have duplicate values. Expected at most %s values in the map. Actual: %s.", size,
                map.size());

        // Check whether some enum value is missing and print that specific thing.
        // Blacklisted values are not required to be present.
        Set<V> missingEnums = Sets.complementOf(map.values(), enumClass);
        missingEnums = Sets.difference(missingEnums, blackListEnums);
        checkState(
                missingEnums.isEmpty(), "Missing (%s) in values of enum mapping", missingEnums.toString());

        return map;
    }

    /**
     * Check that all the {@code requiredKeys} are present in {@code map}.
     *
     * @param requiredKeys a set of keys that should all exist in the supplied {@code map}
     * @param map          a map
     * @return the map itself
     */
    @Nonnull
    public static <M extends Map<K, V>, K, V> M checkKeysPresent(
            @Nonnull final ImmutableSet<K> requiredKeys,
            @Nonnull final M map,
            @Nullable final Object mapName) {
        return checkKeysPresent(requiredKeys, map, mapName, null);
    }

    /**
     * Check that all the {@code requiredKeys} are present in {@code map}.
     *
     * @param requiredKeys a set of keys that should all exist in the supplied {@code map}
     * @param map          a map
     * @param mapName      the name of the map to be included in the exception message, if not
     *                     found
     * @param errorMessage an optional error message to be appended to the exception message, if not
     *                     found
     * @return the map itself
     */
    @Nonnull
    public static <M extends Map<K, V>, K, V> M checkKeysPresent(
            @Nonnull final ImmutableSet<K> requiredKeys,
            @Nonnull final M map,
            @Nullable final Object mapName,
            @Nullable final Object errorMessage) {
        // Extra keys in the map are ignored; only required keys absent from the map count.
        final Set<K> missingRequiredKeys = Sets.difference(requiredKeys, map.keySet());
        if (!missingRequiredKeys.isEmpty()) {
            final String mapNameWithDefault = String.valueOf(MoreObjects.firstNonNull(mapName, "unspecified map"));
            // The built string becomes the Guava template, so errorMessage fills its first %s, or
            // is appended in brackets if there is none. The missing keys are listed before the map
            // name.
            checkState(false, "missing required keys " + missingRequiredKeys + ": " + mapNameWithDefault, errorMessage);
        }
        return map;
    }

    public static void checkMainThread() {
        // The main thread is taken as the thread of the main Looper.
        checkCurrentThread(Looper.getMainLooper().getThread());
    }

    public static void checkMainThreadWeakly() {
        // RuntimeException is caught so that a failed thread check goes through
        // propagateIfWeakMode instead of escaping directly.
        try {
            checkMainThread();
        } catch (RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
    }

    public static double checkNonNegative(final double actualValue,
                                                 @Nonnull final String errorMessage) {
        // The zero bound widens to the double overload of checkAtLeast, so the message uses %f
        // formatting.
        return checkAtLeast(actualValue, 0, errorMessage);
    }

    public static int checkNonNegative(final int actualValue,
                                              @Nonnull final String errorMessage) {
        // This goes through the int overload, so the message prints whole numbers.
        return checkAtLeast(actualValue, 0, errorMessage);
    }

    public static long checkNonNegative(final long actualValue,
                                               @Nonnull final String errorMessage) {
        return checkAtLeast(actualValue, 0, errorMessage);
    }

    /**
     * Returns the value passed in if it is not negative, defaultValue if not.
     */
    public static int checkNonNegativeWeakly(@Nonnegative final int actualValue,
                                                    final int defaultValue,
                                                    @Nonnull final String errorMessage) {
        // The default is returned whenever the check fails and propagateIfWeakMode returns.
        // checkNonNegativeWeakly(-3, 10, "x") yields 10, while 0 passes and is returned as 0.
        int value = defaultValue;

        try {
            value = checkNonNegative(actualValue, errorMessage);
        } catch (IllegalArgumentException e) {
            Throwables2.propagateIfWeakMode(e);
        }

        return value;
    }

    /**
     * Returns the value passed in if it is not negative, defaultValue if not.
     */
    public static long checkNonNegativeWeakly(@Nonnegative final long actualValue,
                                                     final long defaultValue,
                                                     @Nonnull final String errorMessage) {
        // Same rule for long: a negative value yields defaultValue if the failure is not rethrown.
        long value = defaultValue;

        try {
            value = checkNonNegative(actualValue, errorMessage);
        } catch (IllegalArgumentException e) {
            Throwables2.propagateIfWeakMode(e);
        }

        return value;
    }

    /**
     * Ensures that the method is not being executed in a particular thread.
     *
     * @throws IllegalStateException if on the given thread
     */
    public static void checkNotCurrentThread(@Nonnull final Thread thread) {
        final Thread currentThread = Thread.currentThread();
        // Only the current thread appears in the message, since it is the forbidden one.
        checkState(currentThread != thread,
                "Method must not be invoked from %s thread!", currentThread);
    }

    public static void checkNotMainThread() {
        checkNotCurrentThread(Looper.getMainLooper().getThread());
    }

    public static void checkNotMainThreadWeakly() {
        // Same handling as checkMainThreadWeakly, for the opposite condition.
        try {
            checkNotMainThread();
        } catch (RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
    }

    /**
     * Ensures that an object reference is not null.
     *
     * @param reference     an object reference
     * @param errorMessage  the exception message to use if the check fails; will be converted to a
     *                      string using {@link String#valueOf(Object)}
     * @return              an absent optional if the check fails, or the reference passed
     *                      if the check passes.
     */
    @Nonnull
    public static <T> Optional<T> checkNotNullWeakly(@Nullable final T reference,
                                                     @Nullable final Object errorMessage) {
        // This starts absent, so a null reference whose failure is not rethrown yields absent.
        Optional<T> verified = Optional.absent();

        try {
            verified = Optional.of(checkNotNull(reference, errorMessage));
        } catch (RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }

        return verified;
    }

    /**
     * Ensures that an object reference is not null.
     *
     * @param reference            an object reference
     * @param errorMessageTemplate the exception message template to use if the check fails; will be
     *                             converted to a string using {@link String#valueOf(Object)}
     * @param errorMessageArgs     the arguments to be substituted into the message template.
     *                             Arguments are converted to strings using {@link
     *                             String#valueOf(Object)}.
     * @return an absent optional if the check fails, or the reference passed if the check
     *         passes.
     */
    @Nonnull
    public static <T> Optional<T> checkNotNullWeakly(@Nullable final T reference,
                                                     @Nullable final String errorMessageTemplate,
                                                     @Nullable final Object... errorMessageArgs) {
        // Starting absent gives the same null-to-absent result for the template overload.
        Optional<T> verified = Optional.absent();

        try {
            verified = Optional.of(checkNotNull(reference, errorMessageTemplate, errorMessageArgs));
        } catch (RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }

        return verified;
    }

    public static int checkPositive(@Positive final int actualValue,
                                           @Nonnull final String errorMessage) {
        // Positive means at least 1, so zero fails.
        return checkAtLeast(actualValue, 1, errorMessage);
    }

    public static long checkPositive(@Positive final long actualValue,
                                            @Nonnull final String errorMessage) {
        return checkAtLeast(actualValue, 1, errorMessage);
    }

    /**
     * Returns the value passed in if it is greater than 0, defaultValue if not.
     */
    public static int checkPositiveWeakly(@Positive final int actualValue,
                                                 final int defaultValue,
                                                 @Nonnull final String errorMessage) {
        // Zero is not positive, so checkPositiveWeakly(0, 5, "x") yields 5 when
        // propagateIfWeakMode returns.
        int value = defaultValue;

        try {
            value = checkPositive(actualValue, errorMessage);
        } catch (IllegalArgumentException e) {
            Throwables2.propagateIfWeakMode(e);
        }

        return value;
    }

    /**
     * Returns the value passed in if it is greater than 0, defaultValue if not.
     */
    public static long checkPositiveWeakly(@Positive final long actualValue,
                                                  final long defaultValue,
                                                  @Nonnull final String errorMessage) {
        // Same rule for long: values below 1 yield defaultValue if the failure is not rethrown.
        long value = defaultValue;

        try {
            value = checkPositive(actualValue, errorMessage);
        } catch (IllegalArgumentException e) {
            Throwables2.propagateIfWeakMode(e);
        }

        return value;
    }

    /**
     * Helper method for {@link #checkFullSetWithBlacklist(Class, Set, ImmutableSet)} and {@link
     * #checkFullListWithBlacklist(Class, List, ImmutableSet)}.
     * Takes a set of given entries, a complement set for them and a list of blacklisted enums
     * to check validity of the set against.
     *
     * @throws IllegalStateException  if there are missing or blacklisted enums
     */
    @Nonnull
    private static void checkSetAgainstBlacklist(
            @Nonnull Set<?> userSet,
            @Nonnull Set<?> missingEnumSet,
            @Nonnull Set<?> blackListSet) {
        Set<?> significantMissing = Sets.difference(missingEnumSet, blackListSet);

        // Two separate rules apply: every non-blacklisted constant must be present, and no
        // blacklisted constant may be present. With enum {A, B, C} and blacklist {C}, the set {A,
        // B} passes, {A} fails here, and {A, B, C} fails the next check. Missing constants are
        // reported before blacklisted ones.
        checkState(
                significantMissing.isEmpty(), "Enum missing in set and blacklist: %s", significantMissing);

        Set<?> blacklistedIntersection = Sets.intersection(userSet, blackListSet);

        checkState(blacklistedIntersection.isEmpty(),
                "set contains enums for blacklisted enums: %s",
                blacklistedIntersection);
    }

    /**
     * Ensures the truth of an expression involving the state of the calling instance, but not
     * involving any parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessage an error message
     * @return the expression value
     * @throws IllegalStateException if {@code expression} is false
     */
    public static boolean checkStateWeakly(final boolean expression,
                                           @Nullable final Object errorMessage) {
        try {
            checkState(expression, errorMessage);
        } catch (RuntimeException e) {
            // If propagateIfWeakMode returns, the caller receives false and must handle the bad
            // state itself.
            Throwables2.propagateIfWeakMode(e);
        }

        return expression;
    }

    /**
     * Ensures the truth of an expression involving the state of the calling instance, but not
     * involving any parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessageTemplate a template for the exception message should the check fail. The
     *     message is formed by replacing the {@code %s} placeholder in the template with {@code
     *     errorMessageArgs}.
     * @param errorMessageArgs the arguments to be substituted into the message template. Arguments
     *     are converted to strings using {@link String#valueOf(Object)}.
     * @return the expression value
     * @throws IllegalStateException if {@code expression} is false
     */
    public static boolean checkStateWeakly(final boolean expression,
                                                  @Nullable final String errorMessageTemplate,
                                                  @Nullable final Object... errorMessageArgs) {
        try {
            checkState(expression, errorMessageTemplate, errorMessageArgs);
        } catch (RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }

        return expression;
    }

    /**
     * A common utility method to construct a URI from a url string
     */
    @Nonnull
    public static URI checkUri(
            @Nonnull final String uri, @Nonnull final String message, @Nonnull final Object... args) {
        try {
            // new URL rejects strings without a known protocol. toURI then rejects strings that
            // URL accepts but URI does not, such as ones with unescaped spaces. Both failures
            // become IllegalArgumentException with the caller's message and the original cause.
            return new URL(uri).toURI();
        } catch (final MalformedURLException e) {
            // The message is formatted with String.format, not Guava's %s-only formatting. Every
            // specifier must match its argument, or the formatting itself throws.
            throw new IllegalArgumentException(String.format(message, args), e);
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException(String.format(message, args), e);
        }
    }

    /**
     * Ensures the given clazz is loaded, loading it if needed.
     *
     * @param clazz class to load; if it cannot be loaded a state exception is thrown
     * @throws IllegalStateException if given class cannot be loaded
     */
    public static void ensureClassLoaded(@Nonnull final String clazz) {
        try {
            // Class.forName(String) loads through the caller's class loader and runs static
            // initializers. This call can therefore have side effects that checkClassLoaded never
            // has.
            Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(clazz + " class has not been loaded and is not available to load (maybe its dex wasn't loaded)", e);
        }
    }

    public static void fail(@Nullable final String errorMessageTemplate,
                            @Nullable final Object... errorMessageArgs) {
        // This always throws IllegalStateException. Guava substitutes only %s placeholders and
        // appends surplus arguments in brackets.
        checkState(false, errorMessageTemplate, errorMessageArgs);
    }

    public static void failWeakly(@Nullable final String errorMessageTemplate,
                                  @Nullable final Object... errorMessageArgs) {
        try {
            // Callers continue past this call only when propagateIfWeakMode returns.
            fail(errorMessageTemplate, errorMessageArgs);
        } catch (RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
    }
}
