/*
 * Maps each resource name string to an enum constant and back, with forValue doing a linear scan
 * of all constants and getValue returning the stored string.
 */
package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum Resource implements NamedEnum {
    CatalogMetadata("CatalogMetadata"),
    CuepointPlaylist("CuepointPlaylist"),
    DevicePlaybackConfiguration("DevicePlaybackConfiguration"),
    LiveSchedule("LiveSchedule"),
    XRayMetadata("XRayMetadata"),
    SyeUrlsV2("SyeUrlsV2"),
    AudioVideoUrls("AudioVideoUrls"),
    PlaybackUrls("PlaybackUrls"),
    LegacyMetadata("LegacyMetadata"),
    Widevine2License("Widevine2License"),
    ForcedNarratives("ForcedNarratives"),
    FairPlayApplicationCertificate("FairPlayApplicationCertificate"),
    SubtitlePresets("SubtitlePresets"),
    TrickplayUrls("TrickplayUrls"),
    FairPlayLicense("FairPlayLicense"),
    SubtitleUrls("SubtitleUrls"),
    SyeUrls("SyeUrls"),
    PlayReadyLicense("PlayReadyLicense"),
    TransitionTimecodes("TransitionTimecodes"),
    LinearRestrictions("LinearRestrictions"),
    PlaybackSettings("PlaybackSettings"),
    WhisperSyncBookmark("WhisperSyncBookmark"),
    ;

    /**
     * String that forValue compares against and getValue returns; each constant here passes its
     * own name.
     */
    private final String strValue;

    Resource(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the Resource which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static Resource forValue(String value) {
        // A null argument throws NullPointerException here, while a non-null unknown name falls
        // through to return null.
        Preconditions.checkNotNull(value);

        for (Resource entry : values()) {
            // Matching is exact and case-sensitive, so "playbackurls" finds no constant and the
            // method returns null rather than PlaybackUrls.
            if (entry.strValue.equals(value)) {
                return entry;
            }
        }

        return null;
    }

    public String getValue() {
        return strValue;
    }
}
