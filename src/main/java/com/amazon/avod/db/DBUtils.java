package com.amazon.avod.db;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("unused")
public class DBUtils {

    private static final String EMPTY_JSON_ARRAY = "[]";
    private static final ImmutableList<String> EMPTY_LIST = ImmutableList.of();
    private static final Set<String> EMPTY_SET = Sets.newHashSet();

    public static ImmutableList<String> convertJSONToList(@Nonnull final String jsonArrayString) {
        Preconditions.checkNotNull(jsonArrayString, "JSON String to convert to ImmutableList cannot be null");

        // An empty string yields an empty list rather than a parse error.
        if (jsonArrayString.isEmpty()) {
            return EMPTY_LIST;
        }

        final ImmutableList.Builder<String> builder = ImmutableList.builder();
        try {
            final JSONArray jsonArray = new JSONArray(jsonArrayString);
            for (int i = 0; i < jsonArray.length(); i++) {
                builder.add(jsonArray.getString(i));
            }
        } catch (final JSONException e) {
            DLog.errorf("Error converting json String to json Array");
        }

        return builder.build();
    }

    public static Set<String> convertJSONToSet(@Nonnull final String jsonArrayString) {
        Preconditions.checkNotNull(jsonArrayString, "JSON String to convert to Set cannot be null");

        if (jsonArrayString.isEmpty()) {
            return new HashSet<>();
        }

        // Duplicate array elements collapse into one entry, and element order is not kept.
        final Set<String> jsonSet = new HashSet<>();
        try {
            final JSONArray jsonArray = new JSONArray(jsonArrayString);
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonSet.add(jsonArray.getString(i));
            }
        } catch (final JSONException e) {
            DLog.errorf("Error converting json String to json Array");
        }

        return jsonSet;
    }

    /**
     *
     * This function converts any ImmutableList object to a JSONArray and then returns the String representation of this JSONArray.
     *
     * @param listObj an ImmutableList<String> object, which contains the list of values to convert.
     * @return An EMPTY_JSON_ARRAY if the input list is empty, else the JSONArray string
     */
    public static String convertListToJSON(@Nonnull final ImmutableList<String> listObj) {
        // Returns "[]" instead of an empty string, so convertJSONToList parses it back to an empty
        // list.
        if (listObj.isEmpty()) {
            return EMPTY_JSON_ARRAY;
        }

        return new JSONArray(listObj).toString();
    }

    /**
     *
     * This function converts any Set object to a JSONArray and then returns the String representation of this JSONArray.
     *  @param setObj an Set<String> object, which contains the list of values to convert.
     * @return An EMPTY_JSON_ARRAY if the input set is empty, else the JSONArray string
     */
    public static String convertSetToJSON(@Nonnull final Set<String> setObj) {
        if (setObj.isEmpty()) {
            return EMPTY_JSON_ARRAY;
        }

        return new JSONArray(setObj).toString();
    }
}
