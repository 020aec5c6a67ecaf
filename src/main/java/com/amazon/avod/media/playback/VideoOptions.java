package com.amazon.avod.media.playback;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Represents a set of video presentation options.
 */
@Immutable
public class VideoOptions {

    private final String mUserWatchSessionId;
    private final String mCustomerDirectedId;
    private final String mOfferType;
    private final String mClientId;
    
    /**
     * Constructor.
     * @param userWatchSessionId the user watch session identifier
     * @param customerDirectedId the customer directed identifier
     * @param offerType the offer type
     * @param clientId the client identifier
     */
    private VideoOptions(@Nonnull final String userWatchSessionId,
            @Nullable final String customerDirectedId,
            @Nullable final String offerType,
            @Nullable final String clientId) {
        // userWatchSessionId is never null here, because build() always supplies one; the other
        // three may be null.
        mUserWatchSessionId = userWatchSessionId;
        mCustomerDirectedId = customerDirectedId;
        mOfferType = offerType;
        mClientId = clientId;
    }

    /**
     * A new Builder instance.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @return The video options using default settings. This can be used in
     * lieu of triggering the builder. Clients can use either way of
     * creating default options depending on their needs.
     */
    public static VideoOptions newDefaultOptions() {
        return newBuilder().build();
    }
    
    /**
     * @return {@code true} if this instance supports displaying ads.
     */
    public boolean containsAds() {
        // Ads depend on the offer type alone. setAdTreatment is the only setter for it and also
        // sets customerDirectedId, so the two are either both set or both null.
        return getOfferType() != null;
    }

    @Override
    public boolean equals(@Nullable final Object object) {
        if (object == null || !(object instanceof VideoOptions)) {
            return false;
        } else if (this == object) {
            return true;
        }
        final VideoOptions that = (VideoOptions) object;
        // Because clientId is left out here, in hashCode and in toString, options that differ only
        // by client id compare equal.
        return Objects.equal(mOfferType, that.mOfferType) &&
                Objects.equal(mCustomerDirectedId, that.mCustomerDirectedId) &&
                Objects.equal(mUserWatchSessionId, that.mUserWatchSessionId);
                // Don't include clientId
    }

    /**
     * @return The client id. May be {@code null}.
     */
    @Nullable
    public String getClientId() {
        return mClientId;
    }
    
    /**
     * @return The customer directed id. May be {@code null}.
     */
    @Nullable
    public String getCustomerDirectedId() {
        return mCustomerDirectedId;
    }
    /**
     * @return The offer type. May be {@code null}.
     */
    @Nullable
    public String getOfferType() {
        return mOfferType;
    }

    /**
     * @return The user watch session id.
     */
    @Nonnull
    public String getUserWatchSessionId() {
        return mUserWatchSessionId;
    }

    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares; adding one to only one side would break
        // the equals/hashCode contract.
        return Objects.hashCode(mOfferType, mCustomerDirectedId, mUserWatchSessionId);
    }
    
    /**
     * Does the caller indicate that the player is running on an 
     * Amazon Android device (based on whether a client id is set).
     */
    public boolean isAmazonAndroidVideoPlayer() {
        // Any client id counts; its value is never inspected.
        return mClientId != null;
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
            .add("mOfferType", mOfferType)
            .add("mCustomerDirectedId", mCustomerDirectedId)
            .add("mUserWatchSessionId", mUserWatchSessionId)
            .toString();
    }
    
    /**
     * Builder to instantiate a new VideoOptions. All settings are optional; a user watch
     * session id is generated when none is set.
     */
    public static final class Builder {
       
        private String mUserWatchSessionId = null;
        private String mCustomerDirectedId = null;
        private String mOfferType = null;
        private String mClientId = null;
        
        /**
         * A private constructor. Use {@link VideoOptions#newBuilder()} to for the builder
         * instance.
         */
        private Builder() {}
        
        /**
         * @return A new instance of VideoOptions with the settings made so far.
         */
        @Nonnull
        public VideoOptions build() {
            // Each build() without a session id draws a fresh random UUID. Two builds from the
            // same builder, or two newDefaultOptions() calls, therefore never compare equal.
            return new VideoOptions(
                    Optional.<String>fromNullable(mUserWatchSessionId).or(UUID.randomUUID().toString()),
                    mCustomerDirectedId,
                    mOfferType,
                    mClientId);
        }     

        /**
         * Mutually required setters for advertisements. Sets offerType and customerDirectedId;
         * both must be non-empty.
         *
         * @param offerType The offer type; cannot be {@code null} or empty.
         * @param customerDirectedId A customer ID value; cannot be {@code null} or empty.
         */
        public Builder setAdTreatment(@Nonnull final String offerType, @Nonnull final String customerDirectedId) {
            // emptyToNull makes "" fail exactly like null. offerType is assigned before
            // customerDirectedId is checked, so a failure on the second leaves only the offer type
            // set on the builder.
            mOfferType = Preconditions.checkNotNull(Strings.emptyToNull(offerType), "offerType");
            mCustomerDirectedId = Preconditions.checkNotNull(Strings.emptyToNull(customerDirectedId), "customerDirectedId");
            return this;
        }
        /**
         * Indicator of the caller (generally OS and product). Cannot be {@code null} or empty.
         */
        @Nonnull
        public Builder setClientId(@Nonnull final String clientId) {
            // Null or empty throws NullPointerException, so a client id, once set, cannot be
            // cleared.
            mClientId = Preconditions.checkNotNull(Strings.emptyToNull(clientId), "clientId");
            return this;
        }

        /**
         * May also specify userWatchSessionId or allow passing {@code null} to have a new one
         * generated automatically.
         */
        @Nonnull
        public Builder setUserWatchSessionId(@Nullable final String userWatchSessionId) {
            // An empty string is treated like null, and build() will then generate a random id.
            mUserWatchSessionId = Strings.emptyToNull(userWatchSessionId);
            return this;
        }
    }
}
