/*
 * A serializable comparator, shared through one instance, that puts ad breaks in ascending order
 * of their start times.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdBreak;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders ad breaks by their start time in the primary content.
 */
final class AdBreakTimeBasedComparator implements Comparator<AdBreak>, Serializable {
    static final AdBreakTimeBasedComparator INSTANCE = new AdBreakTimeBasedComparator();

    private static final long serialVersionUID = 1L;

    private AdBreakTimeBasedComparator() {
    }

    @Override
    public int compare(final AdBreak first, final AdBreak second) {
        // Delegates to the start times' own compareTo, so breaks that start together compare as
        // equal.
        return first.getStartTime().compareTo(second.getStartTime());
    }
}
