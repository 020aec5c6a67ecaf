package com.amazon.avod.drm.widevine;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encapsulates a Widevine license response.
 */
public final class WidevineLicenseResponse {

    /**
     * Unspecified resolution--used when no limit should be applied.
     */
    public static final int UNSPECIFIED_RESOLUTION = -1;

    /**
     * Base-64 encoded Widevine license.
     */
    private final String mWidevineLicense;
    /**
     * Content keys for this asset.
     */
    private final ImmutableList<String> mContentKeys;

    /**
     * HDCP version to enforce, may be unspecified.
     */
    private final String mHdcpVersion;
    /**
     * HDCP resolution to enforce in vertical pixels (i.e. 1440), unspecified if
     * {@code UNSPECIFIED_RESOLUTION}.
     */
    private final int mHdcpEnforcementResolutionPixels;
    /**
     * HDCP test key ID, may be null.
     */
    private final String mHdcpTestKeyId;

    /**
     * Constructed through {@link Builder}.
     * @param widevineLicense base-64 encoded Widevine license
     * @param contentKeys content keys for this asset
     * @param hdcpVersion HDCP version to enforce
     * @param hdcpEnforcementResolutionPixels HDCP resolution to enforce in vertical pixels (i.e. 1080)
     * @param hdcpTestKeyId HDCP test key ID
     */
    private WidevineLicenseResponse(
            @Nonnull final String widevineLicense,
            @Nonnull final ImmutableList<String> contentKeys,
            @Nullable final String hdcpVersion,
            final int hdcpEnforcementResolutionPixels,
            @Nullable final String hdcpTestKeyId) {
        // The Builder has already checked these values. The content keys are an ImmutableList, so
        // they can be held as given.
        mWidevineLicense = widevineLicense;
        mContentKeys = contentKeys;
        mHdcpVersion = hdcpVersion;
        mHdcpEnforcementResolutionPixels = hdcpEnforcementResolutionPixels;
        mHdcpTestKeyId = hdcpTestKeyId;
    }

    /**
     * @return builder with defaults set
     */
    public static WidevineLicenseResponse.Builder newBuilder(
            @Nonnull final String widevineLicense,
            @Nonnull final ImmutableList<String> contentKeys) {
        // Only the license and content keys are required. The HDCP fields stay null or
        // UNSPECIFIED_RESOLUTION until their setters are called.
        return new WidevineLicenseResponse.Builder(widevineLicense, contentKeys);
    }

    /**
     * Content keys for this asset.
     */
    @Nonnull
    public ImmutableList<String> getContentKeys() {
        return mContentKeys;
    }

    /**
     * HDCP enforcement resolution in pixels or {@code UNSPECIFIED_RESOLUTION} if unspecified.
     */
    public int getHdcpEnforcementResolutionPixels() {
        return mHdcpEnforcementResolutionPixels;
    }

    /**
     * Test key ID, if present.
     */
    @Nullable
    public String getHdcpTestKeyId() {
        return mHdcpTestKeyId;
    }

    /**
     * HDCP version to enforce, or null if unspecified.
     */
    @Nullable
    public String getHdcpVersion() {
        return mHdcpVersion;
    }

    @Nonnull
    public String getWidevineLicense() {
        return mWidevineLicense;
    }

    @Override
    @Nonnull
    public String toString() {
        // Returns only the license string, with none of the HDCP fields.
        return mWidevineLicense;
    }

    /**
     * Builder for constructing {@link WidevineLicenseResponse}.
     */
    public static final class Builder {

        private String mWidevineLicense = null;
        private ImmutableList<String> mContentKeys = null;
        private String mHdcpVersion = null;
        /**
         * The default means no resolution limit, so a response built without setting it reports
         * -1.
         */
        private int mHdcpEnforcementResolutionPixels = UNSPECIFIED_RESOLUTION;
        private String mHdcpTestKeyId = null;

        private Builder(@Nonnull final String widevineLicense, @Nonnull final ImmutableList<String> contentKeys) {
            // The null checks happen here, so build() can never produce a response without a
            // license or keys.
            mWidevineLicense = Preconditions.checkNotNull(widevineLicense, "widevineLicense");
            mContentKeys = Preconditions.checkNotNull(contentKeys, "contentKeys");
        }

        @Nonnull
        public WidevineLicenseResponse build() {
            // build() may be called more than once, and each call copies the builder's current
            // field values.
            return new WidevineLicenseResponse(
                    mWidevineLicense,
                    mContentKeys,
                    mHdcpVersion,
                    mHdcpEnforcementResolutionPixels,
                    mHdcpTestKeyId
            );
        }

        /**
         * There is no range check, so any int is stored, including negative values other than -1.
         */
        public Builder setHdcpEnforcementResolutionPixels(final int hdcpEnforcementResolution) {
            mHdcpEnforcementResolutionPixels = hdcpEnforcementResolution;
            return this;
        }

        /**
         * Null is accepted here and clears a previously set test key ID.
         */
        public Builder setHdcpTestKeyId(@Nullable final String hdcpTestKeyId) {
            mHdcpTestKeyId = hdcpTestKeyId;
            return this;
        }

        public Builder setHdcpVersion(@Nonnull final String hdcpVersion) {
            // Unlike the test key ID, the version cannot be reset to null once set. getHdcpVersion
            // returns null only if this setter was never called.
            mHdcpVersion = Preconditions.checkNotNull(hdcpVersion, "hdcpVersion");
            return this;
        }
    }
}
