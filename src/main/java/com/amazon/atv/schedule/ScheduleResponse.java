/*
 * Immutable value with an optional expiry date and an optional current date, created through its
 * mutable Builder; a field left null in the builder becomes absent.
 */
package com.amazon.atv.schedule;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Date;

import javax.annotation.concurrent.NotThreadSafe;

public class ScheduleResponse {

    public final Optional<Date> expiry;

    public final Optional<Date> now;

    /**
     * Protected, so subclasses and this package can call it; the Date objects are wrapped by
     * reference, so the builder and the result share the same Date instances.
     */
    protected ScheduleResponse(final Builder builder) {
        expiry = Optional.fromNullable(builder.expiry);
        now = Optional.fromNullable(builder.now);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ScheduleResponse)) {
            return false;
        }

        ScheduleResponse other = (ScheduleResponse)obj;
        // Equal only when both expiry and now match, absent matching absent; hashCode uses the
        // same two fields.
        return  Objects.equal(expiry, other.expiry) &&
                Objects.equal(now, other.now);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(expiry, now);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("expiry", expiry)
            .add("now", now)
            .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {

        public Date expiry;

        public Date now;


        public ScheduleResponse build() {
            return new ScheduleResponse(this);
        }

    }

}
