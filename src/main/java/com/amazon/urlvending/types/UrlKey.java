/*
 * Names the keys that make up a URL entry, each paired with the string it is written as; for
 * several constants that string differs from the name in case or spelling, so forValue must be
 * given the string, not the name.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the components used to identify a URL. */
public enum UrlKey implements NamedEnum {
    Origin ("Origin"),
    EncodingVersion ("EncodingVersion"),
    CompressionStandard ("CompressionStandard"),
    StreamingTechnology ("StreamingTechnology"),
    BitrateAdaptationFulfillment ("BitrateAdaptationFulfillment"),
    AudioQuality ("AudioQuality"),
    contentId ("ContentId"),
    AudioTrackName ("audioTrackName"),
    IsMainAudioTrack ("isMainAudioTrack"),
    MainAudioTrackId ("mainAudioTrackId"),
    ModifiedForDynamicManifest ("modifiedForDynamicManifest"),
    Bitrate ("Bitrate"),
    HdrFormat ("HdrFormat"),
    Url ("Url"),
    AudioTrackId ("AudioTrackId"),
    /**
     * Written as "drm_terms": forValue("drm_terms") returns OfferType, while forValue("OfferType")
     * returns null.
     */
    OfferType ("drm_terms"),
    VideoQuality ("VideoQuality"),
    MediaId ("media_id"),
    Checksum ("checksum"),
    /**
     * The constant name is lower-case, but its string is "Location".
     */
    location ("Location"),
    PathToFile ("PathToFile"),
    Drm ("Drm"),
    FileSize ("filesize"),
    AvailableAudioTrackIds ("availableAudioTrackIds");
    
    private final String strValue;
    
    UrlKey(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Compares against the stored strings, so forValue("ContentId") returns contentId and
     * forValue("filesize") returns FileSize.
     */
    public static UrlKey forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final UrlKey enm : values()) {
            if (enm.strValue.equals(strValue)) {
                return enm;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
