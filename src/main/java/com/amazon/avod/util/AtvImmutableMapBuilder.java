/*
 * Extends Guava's ImmutableMap.Builder so chained calls keep returning this subclass, and adds
 * putIfValuePresent, which puts a key only when its Optional holds a value.
 */
package com.amazon.avod.util;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * ImmutableMap builder with added 'putIfValuePresent' functionality.
 */
public class AtvImmutableMapBuilder<K, V> extends ImmutableMap.Builder<K, V> {

    public static <K, V> AtvImmutableMapBuilder<K, V> builder() {
        return new AtvImmutableMapBuilder<K, V>();
    }

    /**
     * Overridden only to narrow the return type, so putIfValuePresent can still follow a chained
     * put.
     */
    @Override
    public AtvImmutableMapBuilder<K, V> put(@Nonnull final K key, @Nonnull final V value) {
        super.put(key, value);
        return this;
    }

    @Override
    public AtvImmutableMapBuilder<K, V> putAll(@Nonnull final Map<? extends K, ? extends V> map) {
        super.putAll(map);
        return this;
    }

    /**
     * Adds a parameter to the map only if {@code optionalValue} is present.
     */
    @Nonnull
    public AtvImmutableMapBuilder<K, V> putIfValuePresent(@Nonnull final K key,
                                                          @Nonnull final Optional<V> optionalValue) {
        // An absent Optional adds nothing, so the key is left out of the built map.
        if (optionalValue.isPresent()) {
            super.put(key, optionalValue.get());
        }
        return this;
    }
}
