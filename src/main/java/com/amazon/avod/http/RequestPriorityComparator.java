/*
 * Orders RequestPriority values by an explicit rank table rather than by enum declaration order,
 * with CRITICAL ranked highest.
 */
package com.amazon.avod.http;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.collect.ImmutableMap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Comparator;

import javax.annotation.Nonnull;

@SuppressFBWarnings(value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE", justification = "We don't need to implement serializable")
public class RequestPriorityComparator implements Comparator<RequestPriority> {
    private static final ImmutableMap<RequestPriority, Integer> REQUEST_PRIORITY_ORDER =
            Preconditions2.checkFullKeyMapping(RequestPriority.class, ImmutableMap.<RequestPriority, Integer>builder()
                .put(RequestPriority.CRITICAL, 2)
                .put(RequestPriority.BACKGROUND, 1)
                .put(RequestPriority.NOTIFICATION, 0)
                .build());

    @Override
    public int compare(@Nonnull RequestPriority first, @Nonnull RequestPriority second) {
        // Compares the ranks as Integers. compare(CRITICAL, BACKGROUND) compares 2 with 1 and is
        // positive, so an ascending sort puts NOTIFICATION first and CRITICAL last.
        return REQUEST_PRIORITY_ORDER.get(first).compareTo(REQUEST_PRIORITY_ORDER.get(second));
    }
}
