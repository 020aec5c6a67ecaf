package com.amazon.avod.core;

/**
 * Static constants only. AD_TREATMENT_NONE is null, so any comparison against it must be
 * null-safe; calling equals on it throws NullPointerException.
 */
public final class CoreConstants {

    /** Name of the filter corresponding to the language of the closed captions. */
    public static final String CLOSED_CAPTIONS_FILTER_NAME = "TimedTextLanguages";

    /**
     * Name of the filter corresponding to whether the content has Xray information,
     * filter value is T if content has xray.
     */
    public static final String XRAY_FILTER_NAME = "HasXray";

    /** Xray filter value if content has xray information. */
    public static final String XRAY_FILTER_VALUE = "T";

    /** Brand for standard definition format. */
    public static final String FORMAT_SD = "SD";

    /** Brand for high definition format. */
    public static final String FORMAT_HD = "HD";

    /** Brand of the High Dynamic Range format. */
    public static final String FORMAT_HDR = "HDR";

    /**
     * Content Format for ultra high definition content.
     */
    public static final String FORMAT_UHD = "UHD";

    /**
     * Content Format for ultra high definition with HDR content.
     */
    public static final String FORMAT_UHD_HDR = "UHD_HDR";

    /** Indicates that Dolby 5.1 audio is available. */
    public static final String DOLBY51_BRAND = "Dolby 5.1";

    /**
     * Maximum rating value.
     */
    public static final float STAR_RATING_MULTIPLIER = 10.0f;

    /**
     * Offer type used to identify titles that are AVOD (Advertising Video on Demand) playable
     */
    public static final String OFFER_TYPE_AD_SUPPORTED = "AD_SUPPORTED";
    /**
     * Offer type used to identify the CustomerOption group for AVOD titles
     */
    public static final String AVOD_OFFER_GROUP = "AVOD";
    /**
     * Offer type used to identify titles that are free with required subscription
     */
    public static final String OFFER_TYPE_SUBSCRIPTION = "SUBSCRIPTION";
    /**
     * Offer type used to identify titles that are free with required third party subscription
     */
    public static final String OFFER_TYPE_THIRD_PARTY_SUBSCRIPTION = "SUBSCRIPTION_3_P";

    /**
     * This value differs from OFFER_TYPE_THIRD_PARTY_SUBSCRIPTION ("SUBSCRIPTION_3_P"), and the
     * two strings are not interchangeable.
     */
    public static final String THIRD_PARTY_SUBS_OFFER_ID = "THIRD_PARTY";

    /**
     * Offer type used to identify titles that are free without any required prerequisites
     */
    public static final String OFFER_TYPE_FREE = "FREE";
    /**
     * Offer type used to identify titles that are purchasable
     */
    public static final String OFFER_TYPE_PURCHASE = "PURCHASE";
    /**
     * Offer type used to identify titles that are rentable
     */
    public static final String OFFER_TYPE_RENTAL = "RENTAL";

    /**
     * Offer type used to identify seasons that are purchasable.
     */
    public static final String OFFER_TYPE_SEASON_PURCHASE = "SEASON_PURCHASE";
    /**
     * Offer type used to identify seasons that are rentable
     */
    public static final String OFFER_TYPE_SEASON_RENTAL = "SEASON_RENTAL";
    /**
     * Offer type used to identify tv pass titles that are purchasable
     */
    public static final String OFFER_TYPE_TV_PASS = "TV_PASS";

    /**
     * Offer identifier for the 'Tahoe Subscription' offer
     */
    public static final String TAHOE_OFFER_GROUP_OFFER_ID = "B009XF0J9A";

    /**
     * Offer identifier for the 'Prime Subscription' offer
     */
    public static final String PRIME_OFFER_GROUP_OFFER_ID = "B0043YVHMY";

    /**
     * String used to represent N/A
     */
    public static final String NOT_APPLICABLE_TEXT = "N/A";
    /**
     * This is a separate placeholder from NOT_APPLICABLE_TEXT, and the two strings are distinct
     * values.
     */
    public static final String UNAVAILABLE_TEXT = "Unavailable";

    /**
     * English subtitle language name.
     */
    public static final String SUBTITLE_DISPLAY_NAME_ENGLISH = "english";
    
    /**
     * String used to represent the non Ad-insertion configurations.
     */
    public static final String AD_TREATMENT_NONE = null;

    /**
     * String used to represent the preroll Ad Configuration if treatment is AdvertisingModel/Ad-Supported/PrimePreRoll
     */
    public static final String AD_TREATMENT_PRIME_PRE_ROLL  = "PrimePreRoll";
    
    /**
     * String used to represent the preroll Ad Configuration if treatment is AdvertisingModel/Ad-Supported/FirstEpisodeFree
     */    
    public static final String AD_TREATMENT_FIRST_EPISODE_FREE = "FirstEpisodeFree";

    /**
     * String used to represent the preroll Ad Configuration if treatment is AdvertisingModel/SD/TVOD-Preroll
     */        
    public static final String AD_TREATMENT_TVOD_PRE_ROLL  = "TVODPreRoll";        
}
