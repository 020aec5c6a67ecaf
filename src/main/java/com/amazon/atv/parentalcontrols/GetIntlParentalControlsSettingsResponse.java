/*
 * Holds an immutable response made of four optional parts: per-client settings, country-specific
 * feature maps, default settings and metadata. A Builder collects them, and every part that is
 * left null becomes Optional.absent(), so building never fails for a missing value.
 */
package com.amazon.atv.parentalcontrols;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.concurrent.NotThreadSafe;

public class GetIntlParentalControlsSettingsResponse {
    
    
    public final Optional<ImmutableList<IntlClientParentalControlsSettings>> clientSettings;
    
    
    /**
     * The outer map is keyed by String and each value is a further String-to-String map. The keys
     * are stored as given and never interpreted here.
     */
    public final Optional<ImmutableMap<String, ImmutableMap<String, String>>> countrySpecificFeatures;
    
    
    public final Optional<DefaultIntlParentalControlsSettings> defaultSettings;
    
    
    public final Optional<IntlParentalControlsSettingsMetadata> metadata;
    
    
    /**
     * Each field goes through fromNullable, so the constructor has no required fields and never
     * throws for one that was left unset.
     */
    private GetIntlParentalControlsSettingsResponse(Builder builder) {
        clientSettings = Optional.fromNullable(builder.clientSettings);
        countrySpecificFeatures = Optional.fromNullable(builder.countrySpecificFeatures);
        defaultSettings = Optional.fromNullable(builder.defaultSettings);
        metadata = Optional.fromNullable(builder.metadata);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof GetIntlParentalControlsSettingsResponse)) {
            return false;
        }
        GetIntlParentalControlsSettingsResponse other = (GetIntlParentalControlsSettingsResponse) o;
        // All four Optionals are compared, so a part that is absent in both responses counts as
        // equal, while absent against present does not.
        return Objects.equal(this.clientSettings, other.clientSettings) &&
                Objects.equal(this.countrySpecificFeatures, other.countrySpecificFeatures) &&
                Objects.equal(this.defaultSettings, other.defaultSettings) &&
                Objects.equal(this.metadata, other.metadata);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(clientSettings, countrySpecificFeatures, defaultSettings, metadata);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("clientSettings", clientSettings)
                .add("countrySpecificFeatures", countrySpecificFeatures)
                .add("defaultSettings", defaultSettings)
                .add("metadata", metadata)
                .toString();
    }

    
    /**
     * The public fields are plain holders with no validation, and null is a valid value for each
     * of them.
     */
    @VisibleForTesting
    @NotThreadSafe
    public static class Builder {
        
        public ImmutableList<IntlClientParentalControlsSettings> clientSettings;
        
        public ImmutableMap<String, ImmutableMap<String, String>> countrySpecificFeatures;
        
        public DefaultIntlParentalControlsSettings defaultSettings;
        
        public IntlParentalControlsSettingsMetadata metadata;
        
        public GetIntlParentalControlsSettingsResponse build() {
            return new GetIntlParentalControlsSettingsResponse(this);
        }
    }
    
}
