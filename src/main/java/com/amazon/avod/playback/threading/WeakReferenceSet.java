package com.amazon.avod.playback.threading;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * Builds thread-safe sets that hold their elements weakly: an element that nothing else
 * references any more drops out of the set on its own.
 */
public final class WeakReferenceSet {
    private WeakReferenceSet() {
    }

    /**
     * @return a new, empty, synchronized set backed by a {@link WeakHashMap}.
     */
    @Nonnull
    public static <T> Set<T> build() {
        return Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<T, Boolean>()));
    }
}
