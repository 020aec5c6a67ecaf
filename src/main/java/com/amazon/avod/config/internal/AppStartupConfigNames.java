package com.amazon.avod.config.internal;

/**
 * Config names used if app startup config is enabled.
 */
public class AppStartupConfigNames {
    /**
     * Client facing names for config pairs.
     */
    public static class ClientNames {
        /**
         * The base url for API calls that should go to the affinity endpoint.
         */
        public static final String AFFINITY_URL = "customerConfig_affinityUrl";

        /**
         * The custoemer's <em>home</em> marketplace as part of the account record.
         */
        public static final String AV_MARKETPLACE = "territoryConfig_avMarketplace";

        /**
         * The base url for API calls that should go to the non-edge-cache-compliant endpoint. New
         * calls should go to {@link #AFFINITY_URL}.
         */
        public static final String BASE_URL = "customerConfig_baseUrl";

        /**
         * The marketplace that should be used for the application. This represents what customers
         * see and buy from. This may not be the customer's home marketplace {@link #AV_MARKETPLACE}.
         * The user may have bought a video in the DE marketplace, lives in US, and when travelling
         * in Mexico would want to consume the video in the DE marketplace so they can see the
         * actual legal agreements.
         */
        public static final String CURRENT_COUNTRY = "customerConfig_currentTerritory";

        /**
         * The default url for the Prime Video website.
         */
        public static final String DEFAULT_VIDEO_WEBSITE = "territoryConfig_defaultVideoWebsite";

        /**
         * The base url for API calls that should go to the edge-cache-compliant endpoint. New calls
         * should go to {@link #AFFINITY_URL}.
         */
        public static final String EDGE_CACHE_COMPLIANT_URL = "customerConfig_edgeCacheCompliantUrl";

        /**
         * The url for API calls should be made to if something goes wrong, and we cannot hit one of
         * the high performing endpoints.
         */
        public static final String FALLBACK_URL = "customerConfig_fallbackUrl";

        /**
         * The language that is the clients <em>preferred</em> language.
         */
        public static final String PREFERRED_LANGUAGE = "customerConfig_locale_preferredLanguage";

        /**
         * The <em>default</em> marketplace for Prime Video.
         */
        public static final String PRIME_MARKETPLACE = "territoryConfig_defaultPrimeMarketplace";

        /**
         * The base url for Prime related signup/subscription web page workflows.
         */
        public static final String PRIME_SIGNUP_BASE_URL = "territoryConfig_primeSignupBaseUrl";

        /**
         * The language that should be used for all user interface components.
         */
        public static final String UX_LOCALE = "customerConfig_locale_uxLocale";

        /**
         * The customer's Prime Video <em>home</em> marketplace. This is like the account level
         * marketplace (@see {@link #AV_MARKETPLACE}), but Prime Video entitlements are
         * <em>independent</em> of the customer's account entitlements (like an independent
         * subscription).
         */
        public static final String VIDEO_COUNTRY_OF_RECORD = "customerConfig_videoCountryOfRecord";

        /**
         * The customer's Prime Video <em>backup</em> home marketplace. In the process of an account
         * migration, and for some other edge cases, the user's account entitlements may reside in a
         * different marketplace then were they live and had created the account. This is the
         * <em>backup</em> entitlements home marketplace which may be used outside of setup.
         * {@see #VIDEO_COUNTRY_OF_RECORD} to find the primary marketplace which may be used after a
         * user sets up their account.
         */
        public static final String VIDEO_COUNTRY_OF_RECORD_PIVOT = "customerConfig_videoCountryOfRecordPivot";
    }

    // Prefixes used for prepending to string value map keys corresponding to different
    // ConfigRegistry config type values
    static class Prefixes {
        /**
         * Prefix for customer config keys.
         */
        static final String CUSTOMER_CONFIG = ClientNames.AFFINITY_URL.substring(
                0, ClientNames.AFFINITY_URL.lastIndexOf('_') + 1);

        /**
         * Prefix for device config keys. No difference from the names since device config values
         * do not have prefixes
         */
        static final String DEVICE_CONFIG = "";

        /**
         * Prefix for territory config keys.
         */
        static final String TERRITORY_CONFIG = ClientNames.AV_MARKETPLACE.substring(0,
                ClientNames.AV_MARKETPLACE.lastIndexOf('_') + 1);
    }

    /**
     * The non-client facing names that the server returns.
     */
    static class ServerNames {
        /**
         * Each name is a field's key in the flattened server maps, without a section prefix.
         * Persistence prepends the prefix, so "customerConfig_" plus "affinityUrl" gives
         * ClientNames.AFFINITY_URL. That prefix is cut from ClientNames.AFFINITY_URL up to its
         * last '_', so renaming that constant changes every saved customer key.
         */
        static final String AFFINITY_URL = "affinityUrl";
        static final String AV_MARKETPLACE = "avMarketplace";
        static final String BASE_URL = "baseUrl";
        /**
         * When missing, the parse error is counted and only the response field falls back to
         * "MISSING"; the saved customer config keeps no entry for it.
         */
        static final String CURRENT_COUNTRY = "currentTerritory";
        static final String DEFAULT_VIDEO_WEBSITE = "defaultVideoWebsite";
        static final String EDGE_CACHE_COMPLIANT_URL = "edgeCacheCompliantUrl";
        static final String FALLBACK_URL = "fallbackUrl";
        /**
         * Only copied into the response's homeRegion field and has no ClientNames entry, though it
         * is still saved under the customer prefix when present.
         */
        static final String HOME_REGION = "homeRegion";
        /**
         * Flattened key: SimpleMapParser joins the customerBenefits and rawBenefits levels with
         * '_', and a string element of a rawBenefits array becomes a key of this form with the
         * value "true". Builder reads any other text as false.
         */
        static final String IS_PRIME_VIDEO_BENEFIT = "customerBenefits_rawBenefits_FREE_TRIDENT_VOD";
        /**
         * Comes from a nested locale object flattened with '_'; UX_LOCALE is built the same way.
         */
        static final String PREFERRED_LANGUAGE = "locale_preferredLanguage";
        static final String PRIME_MARKETPLACE = "defaultPrimeMarketplace";
        static final String PRIME_SIGNUP_BASE_URL = "primeSignupBaseUrl";
        static final String UX_LOCALE = "locale_uxLocale";
        static final String VIDEO_COUNTRY_OF_RECORD = "videoCountryOfRecord";
        static final String VIDEO_COUNTRY_OF_RECORD_PIVOT = "videoCountryOfRecordPivot";
    }
}
