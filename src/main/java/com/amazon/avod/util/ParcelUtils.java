package com.amazon.avod.util;

import android.os.Parcel;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads values written with {@link Parcel}'s own writers back in typed form.
 */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    /**
     * Reads a map written with {@link Parcel#writeMap(Map)}.
     *
     * @return the map, or null if a null map was written
     * @throws ClassCastException if a key or value is not of the given class
     */
    @Nullable
    public static <K, V> ImmutableMap<K, V> readImmutableMap(@Nonnull final Parcel parcel,
            @Nonnull final Class<K> keyClass, @Nonnull final Class<V> valueClass) {
        Preconditions.checkNotNull(parcel, "parcel");
        Preconditions.checkNotNull(keyClass, "keyClass");
        Preconditions.checkNotNull(valueClass, "valueClass");
        @SuppressWarnings({"unchecked", "deprecation"})
        final Map<Object, Object> map = parcel.readHashMap(ParcelUtils.class.getClassLoader());
        if (map == null) {
            return null;
        }
        final ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
        for (final Map.Entry<Object, Object> entry : map.entrySet()) {
            builder.put(keyClass.cast(entry.getKey()), valueClass.cast(entry.getValue()));
        }
        return builder.build();
    }
}
