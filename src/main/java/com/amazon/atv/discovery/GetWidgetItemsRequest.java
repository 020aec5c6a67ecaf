/*
 * Immutable request that adds a required section type and an optional instance id, start index and
 * page size to the fields PageBaseRequest holds. Its Builder extends the base builder, so base
 * fields set on it reach the superclass through super(builder) before this class's own fields are
 * copied.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Builder: {@link GetWidgetItemsRequest.Builder}
 */
public class GetWidgetItemsRequest extends PageBaseRequest {
    //IMMUTABLE
    public final String sectionType;
    public final Optional<String> instanceId;
    /**
     * Held as a string, not a number: nothing here parses it or checks its range, so a value like
     * "-1" passes through.
     */
    public final Optional<String> startIndex;
    /**
     * Like startIndex, an unset value becomes Optional.absent() and is not given any default page
     * size.
     */
    public final Optional<String> pageSize;

    private GetWidgetItemsRequest(@Nonnull final Builder builder) {
        super(builder);
        // Runs after the superclass constructor, so a missing base field fails before sectionType
        // is checked.
        sectionType = Preconditions.checkNotNull(builder.sectionType, "Unexpected null field: sectionType");
        instanceId = Optional.fromNullable(builder.instanceId);
        startIndex = Optional.fromNullable(builder.startIndex);
        pageSize = Optional.fromNullable(builder.pageSize);
    }

    public boolean equals(final Object obj) {
        // A match also needs super.equals to agree, so two requests with equal section fields but
        // different base fields are not equal.
        return obj == this || obj instanceof GetWidgetItemsRequest && super.equals(obj) && Objects.equal(sectionType, ((GetWidgetItemsRequest)obj).sectionType) && Objects.equal(instanceId, ((GetWidgetItemsRequest)obj).instanceId) && Objects.equal(startIndex, ((GetWidgetItemsRequest)obj).startIndex) && Objects.equal(pageSize, ((GetWidgetItemsRequest)obj).pageSize);
    }

    public int hashCode() {
        return Objects.hashCode(super.hashCode(), sectionType, instanceId, startIndex, pageSize);
    }

    @Nonnull
    public String toString() {
        // Lists only this class's four fields; base-request fields do not show in this output.
        return MoreObjects.toStringHelper(this)
            .add("sectionType", sectionType)
            .add("instanceId", instanceId)
            .add("startIndex", startIndex)
            .add("pageSize", pageSize)
            .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends PageBaseRequest.Builder {
        public String sectionType;
        public String instanceId;
        public String startIndex;
        public String pageSize;

        /**
         * Overrides the base builder's build() with a narrower return type, so callers get a
         * GetWidgetItemsRequest without a cast.
         */
        @Override
        @Nonnull public GetWidgetItemsRequest build() {
            return new GetWidgetItemsRequest(this);
        }
    }
}
