package com.amazon.avod.media.contentcache;

import com.amazon.avod.identity.User;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A request to cache one or more {@link VideoSpecification}s. Immutable.
 */
@Immutable
public class CacheRequest {
    /** A builder for a {@link CacheRequest}. */
    public static class Builder {

        /**
         * Defaults when a setter is not called: not entitled, source "unknown", priority 0, not
         * deferrable.
         */
        private boolean mIsEntitledToWatch = false;
        private String mSource = "unknown";
        private int mPriority = 0;
        private boolean mIsDeferrable = false;
        private User mUser;
        private VideoSpecification mVideoSpec;

        /**
         * The user is null-checked here only; setUser() and build() keep whatever value they are
         * given.
         */
        private Builder(@Nonnull final User user) {
            mUser = Preconditions.checkNotNull(user);
        }

        /**
         * Copies every field, user included, so asBuilder() starts from an exact copy.
         */
        private Builder(@Nonnull final CacheRequest request) {
            mVideoSpec = request.getVideoSpecification();
            mIsEntitledToWatch = request.isEntitledToWatch();
            mSource = request.getSource();
            mPriority = request.getPriority();
            mUser = request.getUser();
            mIsDeferrable = request.isDeferrable();
        }

        /** Sets whether the {@link CacheRequest} is for scheduled caching. */
        public Builder setIsDeferrable(final boolean isDeferrable) {
            this.mIsDeferrable = isDeferrable;
            return this;
        }

        /** Sets whether the user is entitled to watch the specified {@link VideoSpecification}s. */
        public Builder setIsEntitledToWatch(final boolean isEntitledToWatch) {
            this.mIsEntitledToWatch = isEntitledToWatch;
            return this;
        }

        /** Sets the priority of the caching request {@link CacheRequest}. */
        @Deprecated
        public Builder setPriority(final int priority) {
            this.mPriority = priority;
            return this;
        }

        /** Sets a friendly name for the source of the caching request {@link CacheRequest}.*/
        public Builder setSource(final String source) {
            this.mSource = source;
            return this;
        }

        /** Sets the {@link User} of the caching request. */
        public Builder setUser(final User user) {
            this.mUser = user;
            return this;
        }

        /** Sets the {@link VideoSpecification} to be cached. */
        public Builder setVideoSpecification(final VideoSpecification videoSpec) {
            this.mVideoSpec = videoSpec;
            return this;
        }

        /**
         * Throws NullPointerException if no VideoSpecification was set or the source was set to
         * null.
         */
        public CacheRequest build() {
            return new CacheRequest(this);
        }
    }

    /** Returns a {@link Builder} for the given {@link User}. */
    public static Builder newBuilder(@Nonnull final User user) {
        return new CacheRequest.Builder(user);
    }

    /** Returns a {@link Builder} based on the given {@link CacheRequest}. */
    public static Builder newBuilder(@Nonnull final CacheRequest request) {
        Preconditions.checkNotNull(request, "request");
        return new CacheRequest.Builder(request);
    }

    private final VideoSpecification mVideoSpec;
    private final String mSource;
    private final boolean mIsEntitledToWatch;
    private final int mPriority;
    private final User mUser;
    private final boolean mIsDeferrable;

    private CacheRequest(final Builder builder) {
        mVideoSpec = Preconditions.checkNotNull(builder.mVideoSpec);
        mSource = Preconditions.checkNotNull(builder.mSource);
        mIsEntitledToWatch = builder.mIsEntitledToWatch;
        mPriority = builder.mPriority;
        mUser = builder.mUser;
        mIsDeferrable = builder.mIsDeferrable;
    }

    /** Creates a new builder for the {@link CacheRequest}. */
    public Builder asBuilder() {
        return CacheRequest.newBuilder(this);
    }

    // The user is not part of equality.
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheRequest)) {
            return false;
        }
        final CacheRequest other = (CacheRequest) o;
        // Requests for different users with all other fields equal compare equal, so a set or map
        // keyed by CacheRequest keeps only one of them.
        return Objects.equal(getVideoSpecification(), other.getVideoSpecification())
                && Objects.equal(getPriority(), other.getPriority())
                && Objects.equal(isEntitledToWatch(), other.isEntitledToWatch())
                && Objects.equal(getSource(), other.getSource())
                && Objects.equal(isDeferrable(), other.isDeferrable());
    }

    @Override
    public int hashCode() {
        // Must hash the same fields equals() compares, so equal requests hash alike; the user is
        // left out here too.
        return Objects.hashCode(getVideoSpecification(), getPriority(), isEntitledToWatch(),
                getSource(), isDeferrable());
    }

    /** Gets the priority with which the {@link CacheRequest} should be executed.*/
    public int getPriority() {
        return mPriority;
    }

    /** Gets a friendly name for the source of the caching request {@link CacheRequest}. */
    @Nonnull
    public String getSource() {
        return mSource;
    }

    /** Gets the {@link User} of the caching request. */
    @Nonnull
    public User getUser() {
        return mUser;
    }

    /** Gets the {@link VideoSpecification} to be cached. */
    @Nonnull
    public VideoSpecification getVideoSpecification() {
        return mVideoSpec;
    }

    /** Returns true if the request is for scheduled caching, false otherwise. */
    public boolean isDeferrable() {
        return mIsDeferrable;
    }

    /** Returns true if the user is entitled to watch the {@link VideoSpecification}s, false otherwise. */
    public boolean isEntitledToWatch() {
        return mIsEntitledToWatch;
    }

    @Override
    public String toString() {
        // The user is omitted here as well.
        return MoreObjects.toStringHelper(this)
                .add("mVideoSpec", this.getVideoSpecification())
                .add("mSource", mSource)
                .add("mIsEntitledToWatch", mIsEntitledToWatch)
                .add("mPriority", mPriority)
                .add("mIsDeferrable", mIsDeferrable)
                .toString();
    }

    /**
     * Creates a new {@link CacheRequest} from the current one with the only audio track
     * left being the first audio track, everything else being the same.
     */
    public CacheRequest trimToFirstAudioTrack() {
        // This request is left unchanged; only the returned copy carries the trimmed spec.
        final VideoSpecification videoSpec = mVideoSpec.trimToFirstAudioTrack();
        return this.asBuilder().setVideoSpecification(videoSpec).build();
    }

    /**
     * The VideoSpecification in the CacheRequest can come with multiple tracks of audio (dubs) to
     * cache. Each audio track is unrolled into its own CacheRequest.
     * @return one CacheRequest for each audio track in this VideoSpecification
     */
    public ImmutableList<CacheRequest> unrollByAudioTrack() {
        final ImmutableList.Builder<CacheRequest> unrolledBuilder = new ImmutableList.Builder<>();

        // Each element keeps the source, priority, entitlement, deferral flag and user. Order
        // follows VideoSpecification.unrollByAudioTrack(), and an empty result there gives an
        // empty list.
        for (VideoSpecification unrolledVideoSpec : getVideoSpecification().unrollByAudioTrack()) {
            unrolledBuilder.add(this.asBuilder().setVideoSpecification(unrolledVideoSpec).build());
        }

        return unrolledBuilder.build();
    }
}
