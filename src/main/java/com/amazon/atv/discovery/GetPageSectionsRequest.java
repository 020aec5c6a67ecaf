/*
 * Immutable request for chosen sections of a page: it adds a required list of SectionType values
 * and an optional page size and start index, kept as strings, to the PageBaseRequest fields drawn
 * from the same builder. Instances come only from Builder.build.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.concurrent.NotThreadSafe;

public class GetPageSectionsRequest extends PageBaseRequest {
    private GetPageSectionsRequest(GetPageSectionsRequest.Builder builder) {
        super(builder);
        // Null builder values become Optional.absent(), so paging is optional.
        this.pageSize = Optional.fromNullable(builder.pageSize);
        // Only null is rejected, with a NullPointerException naming the field; an empty list
        // passes.
        this.sectionTypes = Preconditions.checkNotNull(builder.sectionTypes, "Unexpected null field: %s", "sectionTypes");
        this.startIndex = Optional.fromNullable(builder.startIndex);
    }

    public final Optional<String> pageSize;
    public final ImmutableList<SectionType> sectionTypes;
    public final Optional<String> startIndex;
    @Override
	public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetPageSectionsRequest)) {
            return false;
        }
        final GetPageSectionsRequest that = (GetPageSectionsRequest)o;
        // Base fields must match too, and sectionTypes compares as a list, so order and repeats
        // matter.
        return super.equals(o) && Objects.equal(this.pageSize, that.pageSize) && Objects.equal(this.sectionTypes, that.sectionTypes) && Objects.equal(this.startIndex, that.startIndex);
    }

    @Override
	public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.pageSize, this.sectionTypes, this.startIndex);
    }

    @Override
	public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("pageSize", this.pageSize)
                .add("sectionTypes", this.sectionTypes)
                .add("startIndex", this.startIndex)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PageBaseRequest.Builder {
        public String pageSize;

        /**
         * Required by the constructor; the list order is kept as given.
         */
        public ImmutableList<SectionType> sectionTypes;

        public String startIndex;
        @Override
        public GetPageSectionsRequest build() {
            return new GetPageSectionsRequest(this);
        }
    }
}
