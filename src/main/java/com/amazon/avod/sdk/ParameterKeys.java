/*
 * Holds the string keys and fixed values the SDK exchanges, grouped by area in nested classes,
 * plus integer download error codes; every member is a static final constant, so nothing here
 * holds state or has behaviour. Some groups are read by other types: SdkVideoFormat supplies the
 * strings of VideoFormat, SdkDownloadErrorCodes are the codes EnqueueFailedException maps to
 * messages, and the DOWNLOADABILITY_ values match the strings DownloadabilityState wraps. Several
 * keys in different groups share one string, so they name the same entry when used on one Bundle.
 */
package com.amazon.avod.sdk;

/**
 * Contains definitions for the parameter keys and values exchanged by the SDK.
 */
public class ParameterKeys {

    /**
     * Shares the value "titleId" with SdkDownloadParameters.REQUEST_TITLE_ID, so both constants
     * name the same entry; changing one string without the other makes them address different
     * entries.
     */
    public static final String EXTRA_TITLE_ID = "titleId";

    /**
     * The string "asin" is also held by SdkDownloadParameters.REQUEST_ASIN and PlaybackKeys.ASIN,
     * so all three read and write the same key.
     */
    public static final String AIV_BUNDLE_ASIN = "asin";

    /**
     * These values carry an "is" prefix in camelCase, so the stored string differs from the
     * constant name, e.g. AIV_BUNDLE_IS_UHD_SUPPORTED is "isUhdSupported".
     */
    public static final String AIV_BUNDLE_IS_UHD_SUPPORTED = "isUhdSupported";
    public static final String AIV_BUNDLE_IS_HDR_SUPPORTED = "isHdrSupported";
    public static final String AIV_BUNDLE_IS_DDP_SUPPORTED = "isDolbyDigitalPlusSupported";

    /**
     * This parameter is deprecated. Avoid using it in new code.
     */
    @Deprecated
    public static final String AIV_BUNDLE_URL_TYPE = "urlType";

    public static final String AIV_BUNDLE_VIDEO_MATERIAL_TYPE = "videoMaterialType";
    public static final String AIV_BUNDLE_IS_PLAYBACK_SUPPORTED = "isPlaybackSupported";

    /**
     * Indicates whether playback is sustainable on a device.
     */
    public static final String AIV_BUNDLE_IS_PLAYBACK_SUSTAINABLE = "isPlaybackSustainable";

    /** Indicates whether playback of live assets is supported on a device. */
    public static final String AIV_BUNDLE_IS_LIVE_SUPPORTED = "isLiveSupported";

    /**
     * Two separate keys with different strings, "refMarker" and "ref_"; a value stored under one
     * is not found under the other.
     */
    public static final String AIV_REF_MARKER = "refMarker";
    public static final String AIV_FOGG_REF_MARKER = "ref_";

    /**
     * The only key here written as a dotted, package-style name rather than a bare word.
     */
    public static final String AIV_SDK_DATA_EXTRA = "com.amazon.avod.SDK_DATA";

    public static final String EXTRA_ENTRY_POINT = "entryPoint";

    public static final String EXTRA_WHISPER_CACHE_URL_TYPE = "whisperCacheUrlType";
    /**
     * The value is "asinList", which does not follow from the constant name, so the key must be
     * taken from this constant.
     */
    public static final String EXTRA_TITLE_LIST = "asinList";

    /**
     * Specifies the playback whisper cache level.
     */
    public static final String EXTRA_WHISPER_CACHE_LEVEL = "whisperCacheLevel";
    /**
     * Optionally specifies the video URL type to set in the intent extras.
     */
    public static final String EXTRA_PREPARE_URL_TYPE = "prepareUrlType";

    /** Key for the consumer SDK source provided by an SDK consumer. */
    public static final String EXTRA_SDK_SOURCE = "sdkSource";

    /** Key for the SDK version in use. */
    public static final String EXTRA_SDK_VERSION = "sdkVersion";

    public static final String EXTRA_CALL_ERROR_CODE = "callErrorCode";
    public static final String EXTRA_CALL_RESPONSE_TYPE = "callResponseType";
    public static final String EXTRA_CALL_RESPONSE_MESSAGE = "callResponseMessage";

    /* rental start agreement and offer parameters */
    public static final String EXTRA_CUSTOMER_RENTAL_START_AGREEMENT_AGENT =
            "customerRentalStartAgreementAgent";
    public static final String EXTRA_OFFER_ID = "offerId";
    public static final String EXTRA_HAS_CUSTOMER_RENTAL_START_AGREEMENT =
            "hasCustomerRentalStartAgreement";

    /**
     * Booleans are written as the single uppercase letters "T" and "F"; String.equals is
     * case-sensitive, so "t" equals neither constant.
     */
    public static final String URI_PARAMETER_TRUE = "T";
    public static final String URI_PARAMETER_FALSE = "F";

    public static final String BROWSE_SELECTED_SECTION = "selectedSection";
    public static final String BROWSE_SELECTED_CHILD_SECTION = "selectedChildSection";
    public static final String BROWSE_PRIME_ONLY = "primeOnly";
    public static final String SEARCH_QUERY = "query";

    public static class FeatureKeys {
        public static final String WATCHLIST_SUPPORTED_KEY = "isWatchlistSupported";
        public static final String PURCHASE_SUPPORTED_KEY = "isPurchaseSupported";
        public static final String DOWNLOADING_SUPPORTED_KEY = "isDownloadingSupported";
        public static final String DOWNLOADING_V2_SUPPORTED_KEY = "isDownloadingV2Supported";
        public static final String STOREFRONT_SUPPORTED_KEY = "isStorefrontSupported";
        public static final String SEARCH_SUPPORTED_KEY = "isSearchSupported";

        /**
         * Private so the class cannot be instantiated; it exists only for its constants.
         */
        private FeatureKeys() { }
    }

    /**
     * Unlike the camelCase keys elsewhere, these values are snake_case, e.g.
     * "left_button_enabled".
     */
    public static class LauncherButtonKeys {
        public static final String LEFT_BUTTON_ENABLED = "left_button_enabled";
        public static final String RIGHT_BUTTON_ENABLED = "right_button_enabled";
    }

    public static class SdkDownloadParameters {
        /**
         * Deprecated; holds "asin", the same string as AIV_BUNDLE_ASIN and PlaybackKeys.ASIN,
         * while REQUEST_TITLE_ID below holds "titleId".
         */
        @Deprecated
        public static final String REQUEST_ASIN = "asin";
        public static final String REQUEST_OWNER_ID = "directedCustomerId";
        public static final String REQUEST_LOCATION = "location";
        public static final String REQUEST_PATH = "path";
        public static final String REQUEST_TITLE_ID = "titleId";
        /**
         * REQUEST_OWNING_APP_SPECIFIC_ID and RESPONSE_OWNING_APP_SPECIFIC_ID both hold
         * "owningAppSpecificId", so a request and a response use one and the same key.
         */
        public static final String REQUEST_OWNING_APP_SPECIFIC_ID = "owningAppSpecificId";
        public static final String REQUEST_QUALITY = "quality";
        /**
         * Holds "playbackProfile", the same string as PlaybackKeys.PLAYBACK_PROFILE.
         */
        public static final String REQUEST_PLAYBACK_PROFILER = "playbackProfile";
        public static final String REQUEST_DOWNLOADABILITY_STATUS_QUERY_LIST = "downloadabilityStatusQueryList";
        public static final String RESPONSE_UNAVAILABLE_REASON = "unavailableReason";
        public static final String REQUEST_DOWNLOAD_DETAILS_FILTER = "downloadDetailsFilter";
        /**
         * The two language keys hold the same strings as PlaybackKeys.AUDIO_LANGUAGE and
         * PlaybackKeys.SUBTITLE_LANGUAGE.
         */
        public static final String REQUEST_AUDIO_LANGUAGE = "audioLanguage";
        public static final String REQUEST_SUBTITLE_LANGUAGE = "subtitleLanguage";
        public static final String REQUEST_DOWNLOAD_KEYS = "downloadKeys";
        public static final String REQUEST_NOTIFICATION_VISIBILITY = "notificationVisibility";

        public static final String RESPONSE_DOWNLOAD_STATE = "downloadState";
        public static final String RESPONSE_DOWNLOAD_KEY = "downloadKey";
        public static final String RESPONSE_DOWNLOAD_PROGRESS = "progress";
        public static final String RESPONSE_MISSING_DOWNLOADS = "missingDownloads";
        public static final String RESPONSE_DELETING_DOWNLOADS = "deletingDownloads";
        public static final String RESPONSE_OWNING_APP_SPECIFIC_ID = "owningAppSpecificId";
        public static final String RESPONSE_MULTIPLE_DOWNLOAD_DETAILS = "multipleDownloadDetails";
        public static final String RESPONSE_MULTIPLE_DOWNLOAD_ERROR = "multipleDownloadErrors";
        public static final String RESPONSE_MULTIPLE_DOWNLOAD_STATE = "multipleDownloadStates";
        /**
         * Holds "errorCode", the same string as SdkPurchasingKeys.RESPONSE_ERRORCODE.
         */
        public static final String RESPONSE_ERROR_CODE = "errorCode";

        /**
         * These three strings are identical to the ones DownloadabilityState wraps, so
         * DownloadabilityState.fromString maps each to its enum constant; any other value, such as
         * "can_download", maps to CANNOT_DOWNLOAD.
         */
        public static final String DOWNLOADABILITY_CAN_DOWNLOAD = "CAN_DOWNLOAD";
        public static final String DOWNLOADABILITY_OWNED_NO_RIGHTS = "OWNED_NO_RIGHTS";
        public static final String DOWNLOADABILITY_CANNOT_DOWNLOAD = "CANNOT_DOWNLOAD";

        public static final String LOCATION_SDCARD = "SDCARD";
        public static final String LOCATION_INTERNAL = "INTERNAL";
        public static final String LOCATION_UNKNOWN = "UNKNOWN";
    }

    /**
     * Each value is spelled exactly like its constant name, e.g. READ_ONLY is "READ_ONLY".
     */
    public static class SdkDownloadState {
        public static final String QUEUED = "QUEUED";
        public static final String DOWNLOADING = "DOWNLOADING";
        public static final String READ_ONLY = "READ_ONLY";
        public static final String DOWNLOADED = "DOWNLOADED";
        public static final String DELETING = "DELETING";
        public static final String DELETED = "DELETED";
        public static final String UNAVAILABLE = "UNAVAILABLE";
        public static final String TRANSIENT_ERROR = "TRANSIENT_ERROR";
        public static final String PERMANENT_ERROR = "PERMANENT_ERROR";
        public static final String UNKNOWN = "UNKNOWN";
    }

    public static class SdkPurchasingKeys {
        public static final String RESPONSE_ERRORCODE = "errorCode";
        public static final String RESPONSE_TYPE = "type";
        public static final String RESPONSE_TITLE = "title";
        public static final String RESPONSE_MESSAGE = "message";
        public static final String ERROR_ACTION_TYPE = "errorActionType";
    }

    /**
     * Codes 1 to 16 are consecutive and each has a message in EnqueueFailedException.forErrorCode,
     * e.g. 13 yields "Service_connection_error"; 13 is also the code an EnqueueFailedException
     * built from a cause carries. Any other value, including the deprecated UNKNOWN_ERROR of
     * Integer.MAX_VALUE, gets "Unknown Error".
     */
    public static class SdkDownloadErrorCodes {
        /**
         * @deprecated Clients should not be referencing this error code.
         */
        @Deprecated
        public static final int UNKNOWN_ERROR = Integer.MAX_VALUE;
        public static final int ERROR_NO_RIGHTS = 1;
        public static final int ERROR_DISK_FULL = 2;
        public static final int ERROR_DOWNLOAD_CORRUPT = 3;
        public static final int ERROR_DATA_CONNECTION_UNAVAILABLE = 4;
        public static final int ERROR_STORAGE_ACCESS = 5;
        public static final int GENERIC_SERVICE_ERROR = 6;
        public static final int GENERIC_DRM_ERROR = 7;
        public static final int GENERIC_STANDARD_ERROR = 8;
        public static final int ERROR_ALREADY_DOWNLOADED = 9;
        public static final int UKNOWN_USER = 10;
        public static final int CLIENT_LOCAL_ERROR = 11;
        public static final int UNKNOWN_TITLE_ID = 12;
        public static final int SERVICE_CONNECTION_ERROR = 13;
        public static final int ENQUEUE_FAILED_INVALID_REQUEST = 14;
        public static final int DUPLICATE_DOWNLOAD_REQUEST = 15;
        public static final int ERROR_DOWNLOADABILITY_REQUEST_FAILED = 16;
    }

    public static class SdkDownloadNotificationVisibilityKeys {
        public static final String VISIBILITY_HIDDEN = "VISIBILITY_HIDDEN";
        public static final String VISIBILITY_VISIBLE_NOTIFY_COMPLETED = "VISIBILITY_VISIBLE_NOTIFY_COMPLETED";
        public static final String VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION = "VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION";
        public static final String VISIBILITY_VISIBLE = "VISIBILITY_VISIBLE";
    }

    public static class SdkAudioFormatKeys {
        public static final String AC_3_5_1 = "AC_3_5_1";
        public static final String AC_3_7_1 = "AC_3_7_1";
        public static final String STEREO = "STEREO";
    }

    /**
     * VideoFormat wraps these strings: fromSdkVideoFormat returns the constant with an exactly
     * equal string and null for anything else, e.g. "uhd_video", and toString gives these values
     * back.
     */
    public static class SdkVideoFormat {
        public static final String UHD_VIDEO = "UHD_VIDEO";
        public static final String HD_VIDEO = "HD_VIDEO";
        public static final String SD_VIDEO = "SD_VIDEO";
    }

    public static class SdkVideoQualityPreference {
        public static final String QUALITY_BEST = "QUALITY_BEST";
        public static final String QUALITY_BETTER = "QUALITY_BETTER";
        public static final String QUALITY_GOOD = "QUALITY_GOOD";
        public static final String CUST_PREF_OR_BEST = "CUST_PREF_OR_BEST";
        public static final String CUST_PREF_OR_BETTER = "CUST_PREF_OR_BETTER";
        public static final String CUST_PREF_OR_GOOD = "CUST_PREF_OR_GOOD";
    }

    /**
     * TYPE holds "type", the same string as SdkPurchasingKeys.RESPONSE_TYPE.
     */
    public static class PlaybackKeys {
        public static final String TYPE = "type";

        /**
         * Specifies the asin to play.
         */
        public static final String ASIN = "asin";
        /**
         * Media identification string.
         */
        public static final String GTI = "gti";
        public static final String AUDIO_LANGUAGE = "audioLanguage";
        public static final String SUBTITLE_LANGUAGE = "subtitleLanguage";
        public static final String CLIENT_ID = "clientId";

        /**
         * Specify this parameter if using a client side playback profile to override the default
         * profile.
         */
        public static final String PLAYBACK_PROFILE = "playbackProfile";

        /**
         * These values are all-lowercase words, unlike the camelCase PLAY_ values below.
         */
        public static final String RESUME = "resumePlayback";
        public static final String VIDEO_ADS = "videoads";
        public static final String LIVE = "live";
        public static final String LIVE_STREAMING = "livestreaming";
        public static final String EXTERNAL = "external";
        public static final String VALUE_ADDED = "valueadded";
        public static final String TRAILER = "trailer";

        /**
         * Used to play the feature.
         */
        public static final String PLAY_FEATURE = "playFeature";

        /**
         * Used to play live content.
         */
        public static final String PLAY_LIVE = "playLive";
        /**
         * PLAY_TRAILER holds "playTrailer", a different key from TRAILER, which holds "trailer".
         */
        public static final String PLAY_TRAILER = "playTrailer";

        /**
         * Used to play external live content.
         */
        public static final String PLAY_LIVE_EXTERNAL = "playLiveExternal";

        /**
         * Used to play content whose video material type is unknown.
         */
        public static final String PLAY_UNKNOWN_VMT = "playUnknownVMT";

        public static final String LCID = "lcid";
        public static final String TIME = "time";
        public static final String RESUME_TIMECODE = "playbackTimecode";
        /**
         * SDK_SOURCE and SDK_VERSION hold the same strings as the top-level EXTRA_SDK_SOURCE and
         * EXTRA_SDK_VERSION.
         */
        public static final String SDK_SOURCE = "sdkSource";
        public static final String SDK_VERSION = "sdkVersion";
        public static final String CLIENT_SESSION_ID = "clientSessionId";
        public static final String FEATURE = "feature";

        /**
         * Private so the class cannot be instantiated.
         */
        private PlaybackKeys() { }
    }

    /**
     * Private so the outer class cannot be instantiated; among the nested classes only FeatureKeys
     * and PlaybackKeys do the same.
     */
    private ParameterKeys() { }
}
