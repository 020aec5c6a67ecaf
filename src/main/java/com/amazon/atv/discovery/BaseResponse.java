/*
 * Base for responses that carry an optional map from debug type to a list of debug attributes. The
 * map is copied from a mutable Builder into an immutable Optional field, and equality, hashing and
 * toString consider only that field.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public abstract class BaseResponse {
    /**
     * Debug information to be included in the response if requested.
     */
    @Nonnull
    public final Optional<ImmutableMap<DebugType, ImmutableList<DebugAttribute>>> debugAttributes;

    /**
     * A null builder map becomes Optional.absent(), so the field itself is never null.
     */
    protected BaseResponse(@Nonnull final Builder builder) {
        debugAttributes = Optional.fromNullable(builder.debugAttributes);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }
        // Any BaseResponse subtype passes this check, and equality then rests only on
        // debugAttributes, the same field hashCode uses.
        if (!(o instanceof BaseResponse)) {
            return false;
        }
        final BaseResponse compare = (BaseResponse) o;
        return Objects.equal(debugAttributes, compare.debugAttributes);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(debugAttributes);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("debugAttributes", debugAttributes)
            .toString();
    }

    /**
     * Builder for APS BaseResponse.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static abstract class Builder {
        /**
         * Debug information to be included in the response if requested.
         */
        @Nullable
        public ImmutableMap<DebugType, ImmutableList<DebugAttribute>> debugAttributes;
    }
}
