package com.amazon.avod.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * This stores constants used in the communication between the SDK client and service.
 * <b> Be Careful while modifying, adding or removing from any of the enums in Constants </b>
 * <p/>
 * These enums are sent across the binder from the client -> server and back.
 * If they are recompiled referencing different values of the enumeration (inadvertent or otherwise),
 * data can be lost across the binder.
 */
public class Constants {

    /**
     * Key of an extra that may provide a deep linking marker
     * back to the calling application, other than the application's package name.
     */
    public static final String REF_MARKER_EXTRA = "refMarker";

    /**
     * Enum representing the result of a call to the service.
     *
     * These are stored in the Bundle as their response codes.
     */
    public enum CallResponseType {
        /**
         * These codes go across the binder. Changing a number breaks decoding on the other side.
         */
        SUCCESS (0),
        FAILURE (1);

        final private int mCode;
        private final static Map<Integer, CallResponseType> RESPONSE_CODE_MAP = makeResponseCodeMap();

        private CallResponseType(final int code) {
            this.mCode = code;
        }

        /**
         * An unknown code gives null, not FAILURE.
         */
        public static CallResponseType fromResponseCode(final int responseCode) {
            return RESPONSE_CODE_MAP.get(responseCode);
        }

        private static Map<Integer, CallResponseType> makeResponseCodeMap() {
            final Map<Integer,CallResponseType> map = new HashMap<Integer,CallResponseType>();
            for (final CallResponseType type : CallResponseType.values()) {
                map.put(type.getResponseCode(), type);
            }
            return map;
        }

        public int getResponseCode() {
            return mCode;
        }
    }

    //Enum for the intent actions that launch AIV activities directly, with their default ref markers.
    public enum DirectActivityLaunchActions {
        /**
         * Each action is paired with the ref marker that getDefaultRefMarker returns for it.
         */
        HOME_SCREEN("com.amazon.avod.intent.action.VIEW_HOME_SCREEN",
                "atv_sdk_hs"),
        YVL("com.amazon.avod.intent.action.VIEW_YVL",
                "atv_sdk_yvl"),
        DOWNLOADS("com.amazon.avod.intent.action.VIEW_DOWNLOADS",
                "atv_sdk_dl"),
        WATCHLIST("com.amazon.avod.intent.action.VIEW_WATCHLIST",
                "atv_sdk_wl");

        private final String mIntentAction;
        private final String mDefaultRefMarker;

        DirectActivityLaunchActions(final String intentAction, final String defaultRefMarker) {
            this.mIntentAction = intentAction;
            this.mDefaultRefMarker = defaultRefMarker;
        }

        public String getDefaultRefMarker() {
            return mDefaultRefMarker;
        }

        public String getIntentAction() {
            return mIntentAction;
        }
    }

    //Enum for the different kinds of VideoMaterialTypes supported by Playback.
    public enum VideoMaterialType {
        ValueAdded("ValueAdded"),
        External("External"),
        Feature("Feature"),
        Trailer("Trailer"),
        LiveStreaming("LiveStreaming"),
        VideoAds("VideoAds");

        final String mValue;
        private VideoMaterialType(final String value) {
            this.mValue = value;
        }

        /**
         * Matching ignores case, so "trailer" finds Trailer. Null or an unknown string gives null.
         */
        public static VideoMaterialType fromValue(final String value) {
            for (final VideoMaterialType state : VideoMaterialType.values()) {
                if (state.getValue().equalsIgnoreCase(value)) {
                    return state;
                }
            }
            return null;
        }

        public String getValue() {
            return mValue;
        }
    }

    //Map the URL types to the corresponding VideoMaterialType enums
    private static final Map<UrlType, VideoMaterialType> VIDEO_MATERIAL_TYPES = createMap();

    /**
     * ValueAdded and VideoAds have no UrlType, so the mapping only goes from UrlType to
     * VideoMaterialType.
     */
    private static final Map<UrlType, VideoMaterialType> createMap()
    {
        final Map<UrlType, VideoMaterialType> map = new HashMap<UrlType, VideoMaterialType>();

        map.put(UrlType.TRAILER, VideoMaterialType.Trailer);
        map.put(UrlType.CONTENT, VideoMaterialType.Feature);
        map.put(UrlType.LIVE, VideoMaterialType.LiveStreaming);
        map.put(UrlType.EXTERNAL, VideoMaterialType.External);

        return map;
    }

    public static VideoMaterialType toVideoMaterialType(final UrlType urlType)
    {
        // A null or unmapped urlType gives null, because HashMap accepts a null key.
        return VIDEO_MATERIAL_TYPES.get(urlType);
    }

    //Enum for the different bitrates supported by Playback.
    public enum Bitrates {
        /**
         * Declaration order is not quality order. Compare these by value, never by ordinal().
         */
        HdGoodBitrate       ("hd_good"),
        SdGoodBitrate       ("sd_good"),
        HdBestBitrate       ("hd_best"),
        CustomerPreferenceHdBitrate ("cust_hd"),
        HdBetterBitrate     ("hd_better"),
        CustomerPreferenceSdBitrate ("cust_sd"),
        SdBetterBitrate     ("sd_better"),
        SdBestBitrate       ("sd_best");

        final String mValue;
        private Bitrates(final String value) {
            this.mValue = value;
        }

        public static Bitrates fromValue(final String value) {
            for (final Bitrates state : Bitrates.values()) {
                if (state.getValue().equalsIgnoreCase(value)) {
                    return state;
                }
            }
            return null;
        }

        public String getValue() {
            return mValue;
        }
    }

    //Enum for the different URL types of a title.
    public enum UrlType {
        TRAILER ("trailer"),
        CONTENT ("content"),
        LIVE  ("live"),
        EXTERNAL ("external");

        final String mValue;
        private UrlType(final String value) {
            this.mValue = value;
        }
        /**
         * Matching ignores case. Null or an unknown string gives null, and toVideoMaterialType
         * then also gives null.
         */
        public static UrlType fromValue(final String value) {
            for (final UrlType state : UrlType.values()) {
                if (state.getValue().equalsIgnoreCase(value)) {
                    return state;
                }
            }
            return null;
        }
        public String getValue() {
            return mValue;
        }
    }

    /**
     * Bitrate value signalling an error.
     */
    static final public int BITRATE_ERROR = -1;

    //Enum for the different supported contentTypes for purchasing
    public enum ContentType {
        MOVIE,
        SEASON
    }

}
