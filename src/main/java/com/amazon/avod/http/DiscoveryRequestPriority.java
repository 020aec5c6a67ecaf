package com.amazon.avod.http;

import javax.annotation.Nonnull;

/**
 * Priority level sent to discovery services with a request, derived from its {@link RequestPriority}.
 */
public enum DiscoveryRequestPriority {
    DISCOVERY_FOREGROUND("foreground"),
    DISCOVERY_BACKGROUND("background"),
    DISCOVERY_UNSPECIFIED("unspecified");

    private final String mPriorityString;

    DiscoveryRequestPriority(@Nonnull final String priorityString) {
        mPriorityString = priorityString;
    }

    @Nonnull
    public String getPriorityString() {
        return mPriorityString;
    }
}
