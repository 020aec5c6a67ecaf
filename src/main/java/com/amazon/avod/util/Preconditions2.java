package com.amazon.avod.util;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.os.Looper;

import com.amazon.avod.annotate.Positive;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks beyond Guava's {@link com.google.common.base.Preconditions}. The {@code ...Weakly} forms
 * don't throw in a release build: the failure goes to {@link Throwables2#propagateIfWeakMode(Throwable)}
 * (which throws only in a debug build with weak crashes on, and logs otherwise), and the caller gets
 * the checked expression, an absent value or the given default back.
 */
public final class Preconditions2 {

    private Preconditions2() {
    }

    public static boolean checkArgumentWeakly(final boolean expression, @Nullable final Object errorMessage) {
        try {
            checkArgument(expression, errorMessage);
        } catch (final RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
        return expression;
    }

    public static boolean checkArgumentWeakly(final boolean expression,
            @Nullable final String errorMessageTemplate, @Nullable final Object... errorMessageArgs) {
        try {
            checkArgument(expression, errorMessageTemplate, errorMessageArgs);
        } catch (final RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
        return expression;
    }

    public static boolean checkStateWeakly(final boolean expression, @Nullable final Object errorMessage) {
        try {
            checkState(expression, errorMessage);
        } catch (final RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
        return expression;
    }

    public static boolean checkStateWeakly(final boolean expression,
            @Nullable final String errorMessageTemplate, @Nullable final Object... errorMessageArgs) {
        try {
            checkState(expression, errorMessageTemplate, errorMessageArgs);
        } catch (final RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
        return expression;
    }

    /**
     * Always throws an {@link IllegalStateException} with the formatted message (Guava's %s formatting).
     */
    public static void fail(@Nullable final String errorMessageTemplate, @Nullable final Object... errorMessageArgs) {
        checkState(false, errorMessageTemplate, errorMessageArgs);
    }

    public static void failWeakly(@Nullable final String errorMessageTemplate, @Nullable final Object... errorMessageArgs) {
        try {
            fail(errorMessageTemplate, errorMessageArgs);
        } catch (final RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
    }

    @Nonnull
    public static <T> Optional<T> checkNotNullWeakly(@Nullable final T reference, @Nullable final Object errorMessage) {
        Optional<T> verified = Optional.absent();
        try {
            verified = Optional.of(checkNotNull(reference, errorMessage));
        } catch (final RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
        return verified;
    }

    /**
     * Casts {@code obj} to {@code clazz}.
     *
     * @throws NullPointerException if obj is null
     * @throws ClassCastException if obj is not an instance of clazz
     */
    @Nonnull
    public static <T> T checkCastNonnull(@Nonnull final Class<T> clazz, @Nullable final Object obj,
            @Nullable final String errorMessageTemplate, @Nullable final Object... errorMessageArgs) {
        checkNotNull(clazz, "clazz");
        checkNotNull(obj, errorMessageTemplate, errorMessageArgs);
        if (!clazz.isInstance(obj)) {
            throw new ClassCastException(String.format(Locale.US, "Invalid class. Expected %s. Got %s: %s",
                    clazz.getCanonicalName(), obj.getClass().getCanonicalName(),
                    Strings.lenientFormat(errorMessageTemplate, errorMessageArgs)));
        }
        return clazz.cast(obj);
    }

    /**
     * Weak form of {@link #checkCastNonnull}: absent when obj is null or of another class.
     */
    @Nonnull
    public static <T> Optional<T> checkCastNonnullWeakly(@Nonnull final Class<T> clazz, @Nullable final Object obj,
            @Nullable final String errorMessageTemplate, @Nullable final Object... errorMessageArgs) {
        try {
            return Optional.of(checkCastNonnull(clazz, obj, errorMessageTemplate, errorMessageArgs));
        } catch (final RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
            return Optional.absent();
        }
    }

    public static void checkCurrentThread(@Nonnull final Thread thread) {
        final Thread currentThread = Thread.currentThread();
        checkState(currentThread == thread, "Method must be invoked from %s thread, instead invoked from %s",
                thread, currentThread);
    }

    public static void checkNotCurrentThread(@Nonnull final Thread thread) {
        final Thread currentThread = Thread.currentThread();
        checkState(currentThread != thread, "Method must not be invoked from %s thread!", currentThread);
    }

    public static void checkMainThread() {
        checkCurrentThread(Looper.getMainLooper().getThread());
    }

    public static void checkNotMainThread() {
        checkNotCurrentThread(Looper.getMainLooper().getThread());
    }

    public static void checkNotMainThreadWeakly() {
        try {
            checkNotMainThread();
        } catch (final RuntimeException e) {
            Throwables2.propagateIfWeakMode(e);
        }
    }

    public static double checkNonNegative(final double actualValue, @Nonnull final String errorMessage) {
        if (actualValue < 0) {
            throw new IllegalArgumentException(String.format(Locale.US,
                    "Number is invalid. Minimum value: %f. Actual: %f. %s", 0d, actualValue, errorMessage));
        }
        return actualValue;
    }

    public static int checkNonNegative(final int actualValue, @Nonnull final String errorMessage) {
        return (int) checkAtLeast(actualValue, 0, errorMessage);
    }

    public static long checkNonNegative(final long actualValue, @Nonnull final String errorMessage) {
        return checkAtLeast(actualValue, 0, errorMessage);
    }

    public static int checkPositive(@Positive final int actualValue, @Nonnull final String errorMessage) {
        return (int) checkAtLeast(actualValue, 1, errorMessage);
    }

    public static long checkPositive(@Positive final long actualValue, @Nonnull final String errorMessage) {
        return checkAtLeast(actualValue, 1, errorMessage);
    }

    /**
     * @return actualValue if it is not negative, else defaultValue (after reporting the failure)
     */
    public static int checkNonNegativeWeakly(@Nonnegative final int actualValue, final int defaultValue,
            @Nonnull final String errorMessage) {
        return (int) checkNonNegativeWeakly((long) actualValue, (long) defaultValue, errorMessage);
    }

    /**
     * @return actualValue if it is not negative, else defaultValue (after reporting the failure)
     */
    public static long checkNonNegativeWeakly(@Nonnegative final long actualValue, final long defaultValue,
            @Nonnull final String errorMessage) {
        try {
            return checkNonNegative(actualValue, errorMessage);
        } catch (final IllegalArgumentException e) {
            Throwables2.propagateIfWeakMode(e);
            return defaultValue;
        }
    }

    private static long checkAtLeast(final long number, final long atLeastValue, @Nonnull final String errorMsg) {
        if (number < atLeastValue) {
            throw new IllegalArgumentException(String.format(Locale.US,
                    "Number is invalid. Minimum value: %d. Actual: %d. %s", atLeastValue, number, errorMsg));
        }
        return number;
    }

    /**
     * Checks that the map has a key for every constant of the enum.
     *
     * @return the map given
     */
    @Nonnull
    public static <M extends Map<K, V>, K extends Enum<K>, V> M checkFullKeyMapping(@Nonnull final Class<K> clazz,
            @Nonnull final M map) {
        return checkFullKeyMappingWithBlacklist(clazz, map, ImmutableSet.<K>of());
    }

    /**
     * Checks that the map has a key for every constant of the enum but the blacklisted ones, and none
     * for those.
     */
    @Nonnull
    public static <M extends Map<K, V>, K extends Enum<K>, V> M checkFullKeyMappingWithBlacklist(
            @Nonnull final Class<K> clazz, @Nonnull final M map, @Nonnull final ImmutableSet<K> blackListEnums) {
        checkNotNull(map, "map");
        checkFullSetWithBlacklist(clazz, map.keySet(), blackListEnums);
        return map;
    }

    /**
     * Checks that the list holds each constant of the enum once, but the blacklisted ones, which it
     * must not hold.
     */
    @Nonnull
    public static <K extends Enum<K>, S extends List<K>> S checkFullListWithBlacklist(@Nonnull final Class<K> enumClass,
            @Nonnull final S list, @Nonnull final ImmutableSet<K> blackListEnums) {
        checkNotNull(enumClass, "enumClass");
        checkNotNull(list, "list");
        checkNotNull(blackListEnums, "blackListEnums");
        final EnumSet<K> listEnums = EnumSet.noneOf(enumClass);
        for (final K element : list) {
            checkState(listEnums.add(element), "List has duplicate values.");
        }
        checkSetAgainstBlacklist(listEnums, EnumSet.complementOf(listEnums), blackListEnums);
        return list;
    }

    @Nonnull
    public static <K extends Enum<K>, S extends Set<K>> S checkFullSetWithBlacklist(@Nonnull final Class<K> enumClass,
            @Nonnull final S set, @Nonnull final ImmutableSet<K> blackListEnums) {
        checkNotNull(set, "set");
        checkNotNull(blackListEnums, "blackListEnums");
        checkSetAgainstBlacklist(set, Sets.complementOf(set, enumClass), blackListEnums);
        return set;
    }

    /**
     * Checks that every constant of the enum is a value of the map.
     */
    @Nonnull
    public static <M extends Map<K, V>, K, V extends Enum<V>> M checkFullValueMapping(@Nonnull final Class<V> enumClass,
            @Nonnull final M map) {
        return checkFullValueMappingWithBlacklist(enumClass, map, ImmutableSet.<V>of());
    }

    /**
     * Checks that every constant of the enum but the blacklisted ones is a value of the map.
     */
    @Nonnull
    public static <M extends Map<K, V>, K, V extends Enum<V>> M checkFullValueMappingWithBlacklist(
            @Nonnull final Class<V> enumClass, @Nonnull final M map, @Nonnull final ImmutableSet<V> blackListEnums) {
        checkNotNull(enumClass, "enumClass");
        checkNotNull(map, "map");
        checkNotNull(blackListEnums, "blackListEnums");
        final Set<V> missingEnums = Sets.difference(Sets.complementOf(map.values(), enumClass), blackListEnums);
        checkState(missingEnums.isEmpty(), "Missing (%s) in values of enum mapping", missingEnums);
        return map;
    }

    private static void checkSetAgainstBlacklist(@Nonnull final Set<?> userSet, @Nonnull final Set<?> missingEnumSet,
            @Nonnull final Set<?> blackListSet) {
        final Set<?> significantMissing = Sets.difference(missingEnumSet, blackListSet);
        checkState(significantMissing.isEmpty(), "Enum missing in set and blacklist: %s", significantMissing);
        final Set<?> blacklistedIntersection = Sets.intersection(userSet, blackListSet);
        checkState(blacklistedIntersection.isEmpty(), "set contains enums for blacklisted enums: %s",
                blacklistedIntersection);
    }
}
