/*
 * Guava predicate that keeps only the child events the helper does not treat as expired, meaning
 * those whose age is below the configured child expiry age.
 */
package com.amazon.avod.events.batch;

import com.amazon.avod.events.EventData;
import com.google.common.base.Predicate;

import javax.annotation.Nonnull;

class UnexpiredFilter implements Predicate<EventData> {
    final BatchedEventHelper helper;

    UnexpiredFilter(BatchedEventHelper helper) {
        this.helper = helper;
    }

    @Override
    public boolean apply(@Nonnull EventData eventData) {
        return !helper.isChildEventExpired(eventData);
    }
}
