/*
 * Holds header names as shared string constants in a nested Headers class, so request building and
 * response handling spell each header the same way.
 */
package com.amazon.avod.http;

public class HttpConstants {
    /**
     * Collection of Http headers
     */
    public static class Headers {
        // Standard HTTP headers
        public static final String ACCEPT = "Accept";
        public static final String ACCEPT_ENCODING = "Accept-Encoding";
        /**
         * ATVRequestBuilder maps this name to an absent value when the Accept-Language header is
         * suppressed.
         */
        public static final String ACCEPT_LANGUAGE = "Accept-Language";
        /**
         * ATVRequestBuilder sets Host only when the config enables it and the URL host is not
         * blank.
         */
        public static final String HOST = "Host";
        public static final String AUTHORIZATION = "Authorization";
        public static final String CONTENT_TYPE = "Content-Type";
        public static final String USER_AGENT = "User-Agent";
        public static final String RETRY_AFTER = "retry-after";
        public static final String X_AMZ_ACCESS_TOKEN = "x-amz-access-token";

        // Standard caching headers
        public static final String AGE = "Age";
        public static final String X_CACHE = "X-Cache";
        public static final String X_ADP_CALL_AFTER = "x-adp-call-after";

        // Custom headers of various services
        public static final String X_ATV_SESSION_ID = "x-atv-session-id";
        /**
         * Latitude and longitude values are String.valueOf of the last reported location's
         * doubles.
         */
        public static final String X_ATV_LATITUDE = "x-atv-latitude";
        public static final String X_ATV_LONGITUDE = "x-atv-longitude";
        public static final String X_FORWARDED_FOR = "x-forwarded-for";

        // Header indicating that gasc is enabled for a call
        public static final String X_GASC_ENABLED = "x-gasc-enabled";
    }

}
