/*
 * Holds the parameters of a GetWidgets request: a required section type and optional page size and
 * start index, on top of the paging fields that PageBaseRequest keeps. A mutable, non-thread-safe
 * Builder collects the values, and build freezes them into an immutable request.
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
 * Request to the GetWidgets API.
 */
public class GetWidgetsRequest extends PageBaseRequest {
    /**
     * @return
     *      Number of items requested per page
     */
    @Nonnull
    public final Optional<String> pageSize;

    /**
     * @return
     *      Type of section being requested
     */
    @Nonnull
    public final String sectionType;

    /**
     * @return
     *      Start index at which to begin the page
     */
    @Nonnull
    public final Optional<String> startIndex;


    private GetWidgetsRequest(@Nonnull final GetWidgetsRequest.Builder builder) {
        super(builder);
        // A null builder value becomes Optional.absent(). The page size and the start index stay
        // strings exactly as they were set.
        this.pageSize = Optional.fromNullable(builder.pageSize);
        // sectionType is the only field this class requires; leaving it null makes build throw
        // NullPointerException.
        this.sectionType = Preconditions.checkNotNull(builder.sectionType, "Unexpected null field: sectionType");
        this.startIndex = Optional.fromNullable(builder.startIndex);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            // same instance must have same state, avoid calling down the reference tree
            return true;
        }

        if (!(obj instanceof GetWidgetsRequest)) {
            return false;
        }

        GetWidgetsRequest other = (GetWidgetsRequest) obj;
        // Compares the Optional wrappers, so two requests that both leave pageSize unset are equal
        // on that field. The base paging fields must match as well.
        return super.equals(obj)
            && Objects.equal(this.pageSize, other.pageSize)
            && Objects.equal(this.sectionType, other.sectionType)
            && Objects.equal(this.startIndex, other.startIndex)
        ;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.pageSize, this.sectionType, this.startIndex
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("pageSize", this.pageSize)
            .add("sectionType", this.sectionType)
            .add("startIndex", this.startIndex)
            .toString();
    }




    /**
     * Builder class for {@link GetWidgetsRequest}.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PageBaseRequest.Builder {
        /**
         * @see GetWidgetsRequest#pageSize
         */
        public String pageSize;

        /**
         * @see GetWidgetsRequest#sectionType
         */
        public String sectionType;

        /**
         * @see GetWidgetsRequest#startIndex
         */
        public String startIndex;

        /**
         * Each call returns a new request from the builder's current values, so changing the
         * builder afterwards does not affect requests already built.
         */
        @Override
        public GetWidgetsRequest build() {
            return new GetWidgetsRequest(this);
        }
    }

}
