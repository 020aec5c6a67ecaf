package com.amazon.avod.drm.playready;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The answer of the license service to a PlayReady license request: the encoded license response
 * to give to the DRM framework, and the errors reported per title.
 */
public class PlayReadyLicenseResponse {
    private final String mResponseString;
    private final ImmutableMap<String, DrmLicensingException> mErrorMap;

    private PlayReadyLicenseResponse(@Nonnull final Builder builder) {
        mResponseString = builder.mResponseString;
        mErrorMap = ImmutableMap.copyOf(builder.mErrorMap);
    }

    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @return the encoded license response, null when the service granted no license.
     */
    @Nullable
    public String getResponseString() {
        return mResponseString;
    }

    /**
     * @return the error of each title the service refused, keyed by title id.
     */
    @Nonnull
    public Map<String, DrmLicensingException> getErrorMap() {
        return mErrorMap;
    }

    /**
     * Collects the response string and the errors while a response is read and validated.
     */
    public static class Builder {
        private String mResponseString;
        private final Map<String, DrmLicensingException> mErrorMap = new LinkedHashMap<>();

        private Builder() {
        }

        @Nonnull
        public Builder setResponseString(@Nullable final String responseString) {
            mResponseString = responseString;
            return this;
        }

        @Nullable
        public String getResponseString() {
            return mResponseString;
        }

        @Nonnull
        public Builder addToErrorMap(@Nonnull final String titleId, @Nonnull final DrmLicensingException error) {
            mErrorMap.put(titleId, error);
            return this;
        }

        @Nonnull
        public PlayReadyLicenseResponse build() {
            return new PlayReadyLicenseResponse(this);
        }
    }
}
