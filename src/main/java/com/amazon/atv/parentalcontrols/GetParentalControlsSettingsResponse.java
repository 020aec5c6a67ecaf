/*
 * Holds the parental-controls settings a lookup returns: default settings, a list of per-client
 * settings, and metadata. Callers set the Builder's public fields in any order and call build(),
 * which hands the builder to the private constructor. The constructor rejects any missing field,
 * so every built object has all three.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

public class GetParentalControlsSettingsResponse {

    @Nonnull
    public final DefaultParentalControlsSettings defaultSettings;
    @Nonnull
    public final ImmutableList<ClientParentalControlsSettings> clientSettings;
    @Nonnull
    public final ParentalControlsSettingsMetadata metadata;

    /**
     * Private constructor is meant to be called from Builder::build() method
     */
    private GetParentalControlsSettingsResponse(@Nonnull final Builder builder) {
        // Preconditions.checkNotNull throws NullPointerException with the given message if a field
        // is still null, so no response exists with a gap. The checks run in this order, so if all
        // three are missing the message names defaultSettings.
        this.defaultSettings = Preconditions.checkNotNull(builder.defaultSettings, "Unexpected null field: defaultSettings");
        this.clientSettings = Preconditions.checkNotNull(builder.clientSettings, "Unexpected null field: clientSettings");
        this.metadata = Preconditions.checkNotNull(builder.metadata, "Unexpected null field: metadata");
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) { return true; }
        if (!(obj instanceof GetParentalControlsSettingsResponse)) { return false; }
        final GetParentalControlsSettingsResponse rhs = (GetParentalControlsSettingsResponse) obj;
        // ImmutableList equality compares elements in order, so two responses holding the same
        // client settings in a different order are not equal.
        return Objects.equal(this.defaultSettings, rhs.defaultSettings)
                && Objects.equal(this.clientSettings, rhs.clientSettings)
                && Objects.equal(this.metadata, rhs.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.defaultSettings, this.clientSettings, this.metadata);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("defaultSettings", this.defaultSettings)
                .add("clientSettings", this.clientSettings)
                .add("metadata", this.metadata)
                .toString();
    }

    /**
     * The builder is mutable and unsynchronized. Each build() call creates a new response that
     * holds the builder's field references as they are at that moment.
     */
    @NotThreadSafe
    @VisibleForTesting
    public static class Builder {
    
        public DefaultParentalControlsSettings defaultSettings;
        public ImmutableList<ClientParentalControlsSettings> clientSettings;
        public ParentalControlsSettingsMetadata metadata;
        
        /**
         * Makes GetParentalControlsSettingsResponse object from this builder.
         * @return new GetParentalControlsSettingsResponse object
         */
        public GetParentalControlsSettingsResponse build() {
            return new GetParentalControlsSettingsResponse(this);
        }
    }
}
