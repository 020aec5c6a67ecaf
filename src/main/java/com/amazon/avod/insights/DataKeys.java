/*
 * String constants naming the JSON fields of Insights events and of their batched uploads.
 * InsightsEventFactory uses them at three levels: top-level fields of an event body, fields inside
 * the nested block maps of that body, and URL query parameters sent with each batched upload. The
 * level a key is put at decides where it appears in the uploaded data.
 */
package com.amazon.avod.insights;

/**
 * Keys used in Insights data.
 */
public class DataKeys {
    /**
     * Top-level fields that createLogEventData writes into every event body, beside the log type's
     * own block and the three shared block maps.
     */
    public static final String EVENT_TYPE = "eventType";
    public static final String EVENT_SUBTYPE = "eventSubtype";
    public static final String EVENT_TIMESTAMP = "eventTimestamp";

    /**
     * In InsightsEventFactory, AFFINITY_URL goes into the application block, while the
     * marketplace, country, directed id, preferred marketplace, role and territory keys fill the
     * user block.
     */
    public static final String AFFINITY_URL = "affinityUrl";
    public static final String AV_MARKETPLACE = "avMarketplace";
    public static final String CURRENT_COUNTRY = "currentCountry";
    public static final String DIRECTED_ID = "directedId";
    public static final String PFM = "pfm";
    public static final String USER_ROLE = "userRole";
    public static final String VTR = "videoTerritoryOfRecord";

    /**
     * Of this group, the orientation, network, locale, weblab, session, current-activity and
     * referrer keys are written into the state block by addSharedFieldsToBody.
     */
    public static final String ACTION_GROUP = "actionGroup";
    public static final String ACTIVITY_NAME = "activity";
    public static final String ACTIVITY_REFERRER = "activityReferrer";
    public static final String ACTIVITY_STATE = "activityState";
    public static final String APP_START_TYPE = "appStartType";
    public static final String APP_STATE = "appState";
    public static final String APPLICATION_LOCALE = "applicationLocale";
    public static final String CACHE_HIT_STATUS = "cacheHitStatus";
    public static final String ATOM_SOURCE_FAILURES = "atomSourceFailures";
    public static final String CURRENT_ACTIVITY = "currentActivity";
    public static final String CUSTOMER_SESSION_ID = "customerSessionId";
    public static final String LOAD_TIME_MILLIS = "loadTimeMillis";
    public static final String LOCALIZATION_TYPE = "localizationType";
    public static final String NETWORK_CLASS = "networkClass";
    public static final String NETWORK_STATE = "networkState";
    public static final String NETWORK_TYPE = "networkType";
    public static final String ORIENTATION = "deviceOrientation";
    public static final String OS_LOCALES = "osLocales";
    public static final String PAGE_LOAD_EVENT = "loadEventType";
    public static final String TITLE_ID = "titleId";
    public static final String WEBLABS = "activeWeblabs";

    /**
     * Device keys are not put into event bodies; getQueryParams sends them as URL query parameters
     * of each batched upload, with the two width keys carrying dp values turned into strings.
     */
    public static final String DEVICE_ID = "deviceId";
    public static final String DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_OS_VERSION = "deviceOsVersion";
    public static final String DEVICE_TYPE_ID = "deviceTypeId";
    public static final String LANDSCAPE_WIDTH_DP = "deviceLandscapeWidthDp";
    public static final String PORTRAIT_WIDTH_DP = "devicePortraitWidthDp";

    public static final String ERROR_ID = "errorId";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String EXCEPTION_CLASS = "exception";
    public static final String LOG_TAG = "logTag";
    /**
     * VERSION_NAME goes into the application block together with the version, installation source,
     * installer, package and preload keys below.
     */
    public static final String VERSION_NAME = "versionName";

    public static final String EDGE_CACHE_STATE = "edgeCacheState";
    public static final String REQUEST_ID = "requestId";
    public static final String MAJOR_VERSION = "majorVersion";
    public static final String INSTALLATION_SOURCE = "installationSource";
    public static final String INSTALLER_PACKAGE = "installerPackageName";
    public static final String PACKAGE_NAME = "packageName";
    public static final String IS_PRELOAD = "isPreload";

    /**
     * Names of the nested maps at the top of an event body; each is put once per event, because
     * Guava's ImmutableMap.Builder fails at build() if a top-level key repeats.
     */
    public static final String STATE_BLOCK = "appState";
    public static final String APPLICATION_BLOCK = "appMetadata";
    public static final String PAGE_LOAD_BLOCK = "pageLoadEventInfo";
    public static final String ERROR_BLOCK = "errorEventInfo";
    public static final String USER_BLOCK = "userData";


}
