package com.amazon.avod.util;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A utility class used to handle JSON objects. */
public class JSONUtils {

    /**
     * @return jsonString provided map or null if map is null.
     */
    public static String getMapAsJsonString(final Map<String, ?> map) {
        return map != null ? new JSONObject(map).toString() : null;
    }

    /** Returns an {@link ImmutableMultimap} of the given {@link Map} of {@link List}s. */
    @Nonnull
    public static <K, V> ImmutableMultimap<K, V> mapListToMultimap(@Nullable final Map<K, List<V>> map) {
        // A list multimap keeps key order and duplicate values. Entries with a null key or a null
        // list are skipped, but Guava still rejects a null element inside a list.
        final ImmutableMultimap.Builder<K, V> builder = ImmutableListMultimap.builder();
        if (map != null) {
            for (final Map.Entry<K, List<V>> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.putAll(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder.build();
    }

    /**
     * Remove every key with a null value from the {@link JSONObject}s nested in a {@link JSONArray}, including those inside
     * further nested {@link JSONArray}s and {@link JSONObject}s
     *
     * @param jsonArray
     */
    public static void removeNullValuesFromJSONArray(final JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            // isNull is true for both Java null and JSONObject.NULL. Array elements themselves are
            // never removed; only objects nested in them are cleaned.
            if (!jsonArray.isNull(i)) {
                final Object value = jsonArray.opt(i);
                if (value instanceof JSONObject) {
                    removeNullValuesFromJSONObject((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    removeNullValuesFromJSONArray((JSONArray) value);
                }
            }
        }
    }

    /**
     * Remove from a {@link JSONObject} every key with a null value in it, including those inside nested {@link JSONArray}s and
     * {@link JSONObject}s
     *
     * @param jsonObject
     */
    public static void removeNullValuesFromJSONObject(final JSONObject jsonObject) {
        // Keys are collected first and removed after the loop, so the object is not changed while
        // its key iterator is in use.
        final List<String> nullKeys = new ArrayList<String>();
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            if (!jsonObject.isNull(key)) {
                final Object value = jsonObject.opt(key);
                if (value instanceof JSONObject) {
                    removeNullValuesFromJSONObject((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    removeNullValuesFromJSONArray((JSONArray) value);
                }
            } else {
                nullKeys.add(key);
            }
        }
        for (final String key : nullKeys) {
            jsonObject.remove(key);
        }
    }

    /** Converts a String to a JSONObject with a fallback object if the String can't be parsed. */
    public static JSONObject toJsonObject(final String jsonString, final JSONObject fallback) {
        // Null input or unparsable text both yield the fallback, returned as given, possibly null.
        if (jsonString != null) {
            try {
                return new JSONObject(jsonString);
            } catch (final JSONException ex) {
                DLog.warnf("Could not parse the given jsonString.");
            }
        }
        return fallback;
    }

    /**
     * Utility to transform a String representation of a JSON object to a Map of <String, String>.
     * @param jsonBody body to parse
     * @return HashMap the transformed object
     */
    public static HashMap<String, String> transformStringBodyToHash(final String jsonBody) {
        // Values become strings: numbers via toString and nested objects or arrays as their JSON
        // text. Null values are skipped. If parsing fails, the map is returned empty.
        final HashMap<String, String> params = new HashMap<String, String>();
        try {
            final JSONObject jsonObject = new JSONObject(jsonBody);
            final Iterator<String> valuesIterator = jsonObject.keys();
            while (valuesIterator.hasNext()) {
                final String key = valuesIterator.next();
                if (!jsonObject.isNull(key)) {
                    params.put(key, jsonObject.get(key).toString());
                }
            }
        } catch (final JSONException e) {
            DLog.exceptionf(e, "Cannot parse JSON body");
        }

        return params;
    }

    /**
     * Turns a {@link Multimap} into a Multimap with all of the keys up to maxKeyLength and the values up to maxValueLength, chosen from the
     * front, truncated.
     */
    @Nonnull
    public static ImmutableMultimap<String, String> truncateMultimap(@Nullable final Multimap<String, String> multimap,
            final int maxKeyLength,
            final int maxValueLength) {
        final ImmutableMultimap.Builder<String, String> builder = ImmutableListMultimap.builder();
        if (null != multimap) {
            for (final Map.Entry<String, String> entry : multimap.entries()) {
                // Truncation can make distinct keys equal. Example: with maxKeyLength 3, "abcd"
                // and "abce" both become "abc", and the list multimap keeps both entries.
                builder.put(truncateString(entry.getKey(), maxKeyLength), truncateString(entry.getValue(), maxValueLength));
            }
        }
        return builder.build();
    }

    /**
     * If value is null, returns null.
     *
     * Otherwise, returns the result of {@link String#substring(int, int)}, with the 0 as begin index, and the minimum of maxSize and the length
     * of the string as end index.
     *
     * @param value The input string.
     * @param maxSize The maximum length of the returned string, must not be negative.
     * @throws IllegalArgumentException if maxSize is negative.
     */
    @Nullable
    public static String truncateString(@Nullable final String value, final int maxSize) {
        // maxSize 0 yields an empty string for any non-null value.
        if (maxSize < 0) {
            throw new IllegalArgumentException("maxLength");
        }
        return null == value
                ? null
                : value.substring(0, Math.min(maxSize, value.length()));
    }
}
