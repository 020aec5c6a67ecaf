/*
 * Holds the fixed strings used as parameter names and values in requests to the playback resource
 * service, grouped by purpose: general request keys, device override keys, device information,
 * resource names, and DRM challenge keys. Three enums list the allowed choices for the HDR,
 * quality and frame-rate overrides. The class has only constants and no behaviour, so any change
 * to a string value changes what is sent in the request.
 */
package com.amazon.avod.media.service;

/**
 * Constants for requests to the playback resource service.
 */
public class PlaybackResourceServiceConstants {

    public static final String AUDIO_TRACK_ID_KEY = "audioTrackId";
    /**
     * Unlike the camel-case key names around it, this and `IMMEDIATE_CONSUMPTION` hold capitalized
     * strings, which suggests they are used as values rather than keys.
     */
    public static final String CACHE_RESOURCES = "CacheResources";
    public static final String CONSUMPTION_TYPE_KEY = "consumptionType";
    public static final String DESIRED_RESOURCES_KEY = "desiredResources";
    public static final String IMMEDIATE_CONSUMPTION = "ImmediateConsumption";
    public static final String IS_PRECACHE_KEY = "isContentPrecache";
    public static final String IS_SECOND_LICENSE_REQUEST = "isSecondLicenseRequest";
    public static final String LIVE_MANIFEST_CAPABILITIES = "liveManifestType";
    public static final String MLFV2_LANGUAGE_FEATURE_KEY = "MLFv2";
    public static final String PLAYBACK_TOKEN = "playbackToken";
    public static final String HDR_FORMATS_KEY = "hdrFormatsSupported";
    public static final String UHD_ENABLED_KEY = "uhdEnabled";
    public static final String USER_WATCH_SESSION_KEY = "userWatchSessionId";
    public static final String VIDEO_MATERIAL_TYPE_KEY = "videoMaterialType";
    public static final String RESOURCE_USAGE_KEY = "resourceUsage";
    public static final String LANGUAGE_FEATURE = "languageFeature";
    public static final String SUPPORTED_DRM_KEY_SCHEME = "supportedDRMKeyScheme";


    //Override Keys
    public static final String BITRATE_ADAPTATION_OVERRIDE_KEY = "deviceBitrateAdaptationsOverride";
    public static final String VIDEO_CODEC_OVERRIDE_KEY = "deviceVideoCodecOverride";
    public static final String HDR_FORMATS_OVERRIDE = "deviceHdrFormatsOverride";
    public static final String VIDEO_QUALITY_OVERRIDE = "deviceVideoQualityOverride";
    public static final String VIDEO_FRAME_RATE_OVERRIDE = "deviceFrameRateOverride";

    /**
     * Renaming an enum constant changes the text that `name()` returns and that `valueOf()`
     * accepts.
     */
    public enum HdrFormat {
        None,
        Hdr10,
        DolbyVision
    }

    public enum VideoQuality {
        SD,
        HD,
        UHD
    }

    public enum VideoFrameRate {
        High,
        Standard,
        Low
    }

    //Device Info constants
    public static final String DEVICE_CHIPSET = "deviceChipset";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String MANUFACTURER = "manufacturer";
    public static final String OS_VERSION = "operatingSystemVersion";
    public static final String VERSION = "version";

    public static final String ADVERTISING_ID = "advertisingID";
    public static final String USER_AD_OPT_OUT = "optOutAdTracking";

    //Resource constants
    public static final String AUDIO_VIDEO_URLS_RESOURCE_KEY = "AudioVideoUrls";
    /**
     * The three `*_RESOURCE_KEY` strings together with `AUDIO_VIDEO_URLS_RESOURCE_KEY` name
     * resources. `TITLE_ID` is a camel-case key even though it sits in this group.
     */
    public static final String PLAYBACK_URLS_RESOURCE_KEY = "PlaybackUrls";
    public static final String PLAYBACK_SETTINGS_RESOURCE_KEY = "PlaybackSettings";
    public static final String TITLE_ID = "titleId";

    //PlayReady
    public static final String PLAYREADY_CHALLENGE = "playReadyChallenge";

    //Widevine
    public static final String WIDEVINE_CHALLENGE = "widevine2Challenge";
}
