/*
 * Holds the constant values used to build and report clickstream events, grouped into nested
 * classes. The groups are maximum lengths for reported strings, the pieces of the
 * additional-request-data value, placeholder values, and the parameter keys sent to the endpoint.
 * The classes hold only static constants and have no behaviour of their own.
 */
package com.amazon.avod.clickstream;

/**
 * Constants related to ClickstreamEvents.
 */
public class ClickstreamConstants {

    /**
     * Constants for defining maximum allowable lengths for various string values reported
     * in a ClickstreamEvent.
     */
    public static class LengthLimits {
        /**
         * Most limits share a name with a key in SingleApiCallParams; for example, REF_MARKER here
         * caps the value sent under the "refMarker" key. DEVICE_ORIENTATION has no matching key
         * there. Its counterpart is DEVICE_ORIENTATION_PREFIX in AdditionalRequestDataParams.
         */
        public static final int REF_MARKER = 32;
        public static final int PAGE_TYPE = 20;
        public static final int SUB_PAGE_TYPE = 40;
        public static final int PAGE_TYPE_ID = 20;
        public static final int PAGE_TYPE_ID_SOURCE = 20;
        public static final int PAGE_ACTION = 30;
        public static final int ADDITIONAL_REQUEST_DATA = 100;
        public static final int DEVICE_ORIENTATION = 5;
    }

    /**
     * Building blocks for the value sent under ADDITIONAL_REQUEST_DATA. The three prefixes each
     * end in a colon, SEPARATOR is a semicolon, and SEQUENCE_DELIMITER is a slash. How they are
     * combined is decided by the code that composes the value.
     */
    public static class AdditionalRequestDataParams {
        public static final String SEQUENCE_DELIMITER = "/";
        public static final String AUDIT_SEQUENCE_PREFIX = "seq:";
        public static final String AUDIT_APP_START_TIME_PREFIX = "appSt:";
        public static final String DEVICE_ORIENTATION_PREFIX = "or:";
        public static final String SEPARATOR = ";";
    }

    /**
     * Constants for using as placeholders when no meaningful value can be provided
     * for a particular clickstream parameter.
     */
    public static class Placeholders {
        /**
         * The placeholder is null, so using it means sending no search prefix; comparisons against
         * it must handle null rather than call equals on it.
         */
        public static final String NO_SEARCH_PREFIX = null;
    }

    /**
     * Constants for clickstream parameter names.
     */
    public static class SingleApiCallParams {
        public static final String ORDER_ID = "orderId";
        public static final String BATCH_SEND_TIME = "currentClientTime";
        public static final String HIT_TYPE = "hitType";
        public static final String START_TIME = "startTime";
        public static final String REF_MARKER = "refMarker";
        public static final String SEARCH_PREFIX = "sprefix";
        public static final String UE = "ue";
        public static final String QID = "qid";
        public static final String KEYWORD = "keyword";
        public static final String TOTAL_FOUND = "totalFound";
        public static final String TAGS = "tags";
        public static final String SEARCH_POSITION_INDEX = "searchPositionIndex";
        public static final String ADDITIONAL_REQUEST_DATA = "additionalData";

        /**
         * Keys for the page-level fields of an event, paired with the limits PAGE_ACTION,
         * PAGE_TYPE, SUB_PAGE_TYPE, PAGE_TYPE_ID and PAGE_TYPE_ID_SOURCE above.
         */
        public static final String PAGE_ACTION = "action";
        public static final String PAGE_TYPE = "pageType";
        public static final String SUB_PAGE_TYPE = "subPageType";
        public static final String PAGE_TYPE_ID = "pageTypeId";
        public static final String PAGE_TYPE_ID_SOURCE = "pageTypeIdSource";

        /**
         * The two container keys group related fields under one name, while WEBLAB_NAME and
         * WEBLAB_TREATMENT are field names rather than containers.
         */
        public static final String A9_CONTAINER = "A9SearchFields";
        public static final String WEBLABS_CONTAINER = "Weblabs";
        public static final String WEBLAB_NAME = "weblabName";
        public static final String WEBLAB_TREATMENT = "treatmentName";

        /**
         * Key of the list of clickstream entries to send to the endpoint.
         */
        public static final String ENTRY_CONTAINER = "EntryList";
    }
}
