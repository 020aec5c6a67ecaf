/*
 * Holds the request fields shared by request subclasses as immutable public finals, filled once
 * from a mutable Builder that subclasses extend and construct from. The constructor requires
 * version and decorationScheme and turns every other builder field into an Optional, which is
 * absent when the builder left it null. equals, hashCode and toString all cover the same ten
 * fields.
 */
package com.amazon.atv.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

public abstract class BaseRequest {
    /**
     * Optional fields are never null themselves; an unset builder value becomes Optional.absent().
     */
    @Nonnull
    public final Optional<String> requestId;

    /**
     * Required: construction fails if the builder leaves this null.
     */
    @Nonnull
    public final String version;

    @Nonnull
    public final String decorationScheme;

    @Nonnull
    public final Optional<String> dynamicFeatures;

    @Nonnull
    public final Optional<DebugLevel> debugLevel;

    @Nonnull
    public final Optional<String> variant;

    @Nonnull
    public final Optional<String> clientIpAddress;

    @Nonnull
    public final Optional<String> titleActionScheme;

    @Nonnull
    public final Optional<String> featureScheme;

    @Nonnull
    public final Optional<String> osLocale;

    /**
     * Protected, so requests are created only by subclasses through their own builders. Each
     * builder field is read once. Preconditions.checkNotNull throws NullPointerException with the
     * given message, so a builder with version unset fails with "Unexpected null field: version"
     * and no object is created.
     */
    protected BaseRequest(@Nonnull final Builder builder) {
        requestId = Optional.fromNullable(builder.requestId);
        version = Preconditions.checkNotNull(builder.version, "Unexpected null field: version");
        decorationScheme = Preconditions.checkNotNull(builder.decorationScheme, "Unexpected null field: decorationScheme");
        dynamicFeatures = Optional.fromNullable(builder.dynamicFeatures);
        debugLevel = Optional.fromNullable(builder.debugLevel);
        variant = Optional.fromNullable(builder.variant);
        clientIpAddress = Optional.fromNullable(builder.clientIpAddress);
        titleActionScheme = Optional.fromNullable(builder.titleActionScheme);
        featureScheme = Optional.fromNullable(builder.featureScheme);
        osLocale = Optional.fromNullable(builder.osLocale);
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (o == this) {
            return true;
        }
        // Any BaseRequest subtype passes this check. The comparison below uses the same ten fields
        // as hashCode, so equal objects always hash alike.
        if (!(o instanceof BaseRequest)) {
            return false;
        }
        final BaseRequest compare = (BaseRequest) o;
        return Objects.equal(requestId, compare.requestId)
            && Objects.equal(version, compare.version)
            && Objects.equal(decorationScheme, compare.decorationScheme)
            && Objects.equal(dynamicFeatures, compare.dynamicFeatures)
            && Objects.equal(debugLevel, compare.debugLevel)
            && Objects.equal(variant, compare.variant)
            && Objects.equal(clientIpAddress, compare.clientIpAddress)
            && Objects.equal(titleActionScheme, compare.titleActionScheme)
            && Objects.equal(featureScheme, compare.featureScheme)
            && Objects.equal(osLocale, compare.osLocale);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(requestId, version, decorationScheme, dynamicFeatures, debugLevel, variant, clientIpAddress, titleActionScheme, featureScheme, osLocale);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("requestId", requestId)
            .add("version", version)
            .add("decorationScheme", decorationScheme)
            .add("dynamicFeatures", dynamicFeatures)
            .add("debugLevel", debugLevel)
            .add("variant", variant)
            .add("clientIpAddress", clientIpAddress)
            .add("titleActionScheme", titleActionScheme)
            .add("featureScheme", featureScheme)
            .add("osLocale", osLocale)
            .toString();
    }

    /**
     * Builder for APS BaseRequest.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static abstract class Builder {
        /** Request ID. */
        @Nullable
        public String requestId;

        /** Version of the client. */
        @SuppressWarnings("null") // Non-optional field.
        @Nonnull
        public String version;

        /** What decoration scheme the client wants. */
        @SuppressWarnings("null") // Non-optional field.
        @Nonnull
        public String decorationScheme;

        /** Control what dynamic features will be enabled for a device. */
        @Nullable
        public String dynamicFeatures;

        /** Indicates the level of debug information that the server should include in the response. */
        @Nullable
        public DebugLevel debugLevel;

        /** Client variant for the client. */
        @Nullable
        public String variant;

        /** The IP address of the client. */
        @Nullable
        public String clientIpAddress;

        /** What TitleAction scheme the client wants. */
        @Nullable
        public String titleActionScheme;

        /**
         * Optional scheme; if left null, it becomes an absent Optional.
         */
        @Nullable
        public String featureScheme;

        /** What OS Locale the client wants. */
        @Nullable
        public String osLocale;
    }
}
