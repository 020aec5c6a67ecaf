/*
 * Lists the three priorities a network call can carry and parses them from strings, defaulting to
 * CRITICAL.
 */
package com.amazon.avod.http;

import javax.annotation.Nonnull;

/**
 * Enum which indicates the priority of network calls.
 */
public enum RequestPriority implements Comparable<RequestPriority> {
    CRITICAL("CRITICAL"),
    BACKGROUND("BACKGROUND"),
    NOTIFICATION("NOTIFICATION");

    private final String mPriorityString;

    RequestPriority(final String priorityString) {
        mPriorityString = priorityString;
    }

    /**
     * valueOf matching is exact and case-sensitive, so null, "critical" or any unknown name all
     * return CRITICAL instead of throwing.
     */
    public static RequestPriority getRequestPriority(final String priorityStr) {
        if (priorityStr == null ) {
            return CRITICAL;
        }

        try {
            return RequestPriority.valueOf(priorityStr);
        } catch (final IllegalArgumentException e) {
            return CRITICAL;
        }
    }

    @Nonnull
    public String getPriorityString() {
        return mPriorityString;
    }
}
