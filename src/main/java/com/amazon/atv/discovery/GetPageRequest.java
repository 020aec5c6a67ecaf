/*
 * Immutable paging request that adds an optional page size, start index and phrase, all kept as
 * strings, to the fields PageBaseRequest takes from the same builder. Instances are made only
 * through Builder.build, which hands the builder to the private constructor.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import javax.annotation.concurrent.NotThreadSafe;

public class GetPageRequest extends PageBaseRequest {
    private GetPageRequest(GetPageRequest.Builder builder) {
        super(builder);
        // Each null builder value becomes Optional.absent(), so none of these three is required.
        this.pageSize = Optional.fromNullable(builder.pageSize);
        this.startIndex = Optional.fromNullable(builder.startIndex);
        this.phrase = Optional.fromNullable(builder.phrase);
    }

    public final Optional<String> pageSize;
    public final Optional<String> startIndex;
    public final Optional<String> phrase;
    @Override
	public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof GetPageRequest)) {
            return false;
        }
        final GetPageRequest that = (GetPageRequest)o;
        // super.equals is checked first, so the base-class fields must match as well as these
        // three.
        return super.equals(o) && Objects.equal(this.pageSize, that.pageSize) && Objects.equal(this.startIndex, that.startIndex) && Objects.equal(this.phrase, that.phrase);
    }

    @Override
	public int hashCode() {
        // The base hash is folded in as the first element, matching the fields equals compares.
        return Objects.hashCode(super.hashCode(), this.pageSize, this.startIndex, this.phrase);
    }

    @Override
	public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("pageSize", this.pageSize)
                .add("startIndex", this.startIndex)
                .add("phrase", this.phrase)
                .toString();
    }

    @VisibleForTesting
    @NotThreadSafe
    public static class Builder extends PageBaseRequest.Builder {
        /**
         * Kept as strings, so no numeric range or format is checked on pageSize or startIndex.
         */
        public String pageSize;

        public String startIndex;

        public String phrase;
        @Override
        public GetPageRequest build() {
            return new GetPageRequest(this);
        }
    }
}
