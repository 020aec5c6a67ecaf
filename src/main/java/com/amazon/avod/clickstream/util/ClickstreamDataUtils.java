package com.amazon.avod.clickstream.util;

import com.amazon.avod.clickstream.ClickstreamParam;
import com.amazon.avod.util.DLog;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpful utilities for Clickstreaming.
 */
public class ClickstreamDataUtils {

    private ClickstreamDataUtils() {
        // Private constructor to prevent instantiation
    }

    /**
     * This method optionally adds key value pair to map under construction by ImmutableMap.Builder object.
     * It checks if value is null or empty, don't insert it in map.
     *
     * @param builder (Modifyable) : Map builder object in which new key may be inserted
     * @param key Key to insert in map
     * @param value Value to insert in map
     */
    public static void optAddValue(@Nonnull final ImmutableMap.Builder<String, String> builder,
                                   @Nonnull final String key, @Nullable final ClickstreamParam value) {
        // A null param becomes null before the call, so getReportableString is only ever called on
        // a non-null param, and null then falls through the same null/empty check as a plain
        // string.
        optAddValue(builder, key, (value == null ? null :  value.getReportableString()));
    }

    /**
     * This method optionally adds key value pair to map under construction by ImmutableMap.Builder object.
     * It checks if value is null or empty, don't insert it in map.
     *
     * @param builder (Modifyable) : Map builder object in which new key may be inserted
     * @param key Key to insert in map
     * @param value Value to insert in map
     */
    public static void optAddValue(@Nonnull final ImmutableMap.Builder<String, String> builder,
                                   @Nonnull final String key, @Nullable final String value) {
        // ImmutableMap.Builder.put throws on a null value, so this check keeps null out of the
        // builder. A key added twice is still accepted here but makes build() throw.
        if (!Strings.isNullOrEmpty(value)) {
            builder.put(key, value);
        }
    }

    /**
     * This method optionally adds key value pair to map.
     * It checks if value is null or empty, don't insert it in map.
     *
     * @param builder (Modifyable) : Map in which new key may be inserted
     * @param key Key to insert in map
     * @param value Value to insert in map
     */
    public static void optAddValue(@Nonnull final Map<String, String> builder,
                                      @Nonnull final String key, @Nullable final ClickstreamParam value) {
        optAddValue(builder, key, (value == null ? null : value.getReportableString()));
    }

    /**
     * This method optionally adds key value pair to map.
     * It checks if value is null or empty, don't insert it in map.
     *
     * @param builder (Modifyable) : Map in which new key may be inserted
     * @param key Key to insert in map
     * @param value Value to insert in map
     */
    public static void optAddValue(@Nonnull final Map<String, String> builder,
                                   @Nonnull final String key, @Nullable final String value) {
        // Unlike the builder variant, a second put with the same key replaces the earlier value. A
        // null or empty value leaves any existing entry for the key untouched rather than removing
        // it.
        if (!Strings.isNullOrEmpty(value)) {
            builder.put(key, value);
        }
    }

    /**
     * This method checks the length of the value of the given ClickstreamParam. If it exceeds
     * 'maxLen', a warning is logged.
     *
     * @param param ClickstreamParam to get the value from
     * @param paramName Name to print in the warning
     * @param maxLen Maximum length value is allowed
     */
    public static void warnLength(@Nullable final ClickstreamParam param, @Nonnull final String paramName,
                                   final int maxLen) {
        // A null param is skipped silently, so no warning is logged.
        if (null != param) {
            warnLength(param.getReportableString(), paramName, maxLen);
        }
    }
    
    /**
     * This method checks the length of the param value. If it exceeds 'maxLen', a warning is
     * logged.
     *
     * @param paramValue Value for the parameter.
     * @param paramName Name to print in the warning
     * @param maxLen Maximum length value is allowed
     */
    public static void warnLength(@Nullable final String paramValue, @Nonnull final String paramName,
                                  final int maxLen) {
        // Only values strictly longer than maxLen warn. With maxLen 10, a 10-character value
        // passes and an 11-character value is logged in full. Null never warns.
        if (paramValue != null && paramValue.length() > maxLen) {
            DLog.warnf("Parameter %s (with value \"%s\") has length %d, longer than the allowed %d characters.",
                    paramName, paramValue, paramValue.length(), maxLen);
        }
    }
}
