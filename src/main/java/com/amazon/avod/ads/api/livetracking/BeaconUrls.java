/*
 * Holds one beacon URL from the live tracking JSON; Jackson creates it through the Builder,
 * calling url for the JSON url field and then build, which copies the URL across.
 */
package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Specifies a URL in which a beacon can be collected from.
 */
@JsonDeserialize(builder = BeaconUrls.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BeaconUrls {

    private String mUrl;

    private BeaconUrls (final Builder builder) {
        mUrl = builder.mUrl;
    }

    @Nonnull
    public String getUrl() {
        return mUrl;
    }

    /**
     * Builder for the JSON object.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {

        /**
         * Stays null when the JSON has no url field, since the setter is then never called.
         */
        private String mUrl;

        public BeaconUrls build() {
            return new BeaconUrls(this);
        }

        public Builder url(@Nonnull final String url) {
            mUrl = Preconditions.checkNotNull(url, "url");
            return this;
        }
    }
}
