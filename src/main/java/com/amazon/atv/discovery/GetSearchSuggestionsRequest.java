/*
 * Immutable request that adds a required search phrase to the fields BaseRequest holds. Callers
 * fill the public fields of the nested Builder and call build(), which copies them and throws
 * NullPointerException if phrase was left null.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Builder: {@link GetSearchSuggestionsRequest.Builder}
 */
public class GetSearchSuggestionsRequest extends BaseRequest {
    //IMMUTABLE
    public final String phrase;

    private GetSearchSuggestionsRequest(@Nonnull final Builder builder) {
        super(builder);
        // Only null is rejected; an empty or blank phrase passes unchanged.
        phrase = Preconditions.checkNotNull(builder.phrase, "Unexpected null field: phrase");
    }

    public boolean equals(final Object obj) {
        // A match needs an instance of this class or a subclass, equal base fields via
        // super.equals, and an equal phrase.
        return obj == this || obj instanceof GetSearchSuggestionsRequest && super.equals(obj) && Objects.equal(phrase, ((GetSearchSuggestionsRequest)obj).phrase);
    }

    public int hashCode() {
        return Objects.hashCode(super.hashCode(), phrase);
    }

    @Nonnull
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("phrase", phrase)
            .toString();
    }

    @NotThreadSafe
    @VisibleForTesting
    public static class Builder extends BaseRequest.Builder {
        public String phrase;

        @Nonnull public GetSearchSuggestionsRequest build() {
            return new GetSearchSuggestionsRequest(this);
        }
    }
}
