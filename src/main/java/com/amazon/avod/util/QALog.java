package com.amazon.avod.util;

import android.app.Activity;
import android.util.Log;

import com.amazonaws.com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one verbose logcat line per event under TAG_NAMESPACE. Instances come only from newQALog.
 * When logging is off, a shared no-op is returned, so call chains need no enabled check of their
 * own.
 */
public class QALog {

    private static final String TAG_NAMESPACE = "AmazonVideo.QAMessage";
    /**
     * Enum of the different QAEvents.
     */
    public enum QAEvent {
        DOWNLOAD_STARTED("Download", "Start"),
        DOWNLOAD_FINISHED("Download", "Finish"),
        DOWNLOAD_PAUSED("Download", "Pause"),
        DOWNLOAD_ERROR("Download", "Error"),
        DOWNLOAD_QUALITY_CHANGED("Download", "QualityChanged"),
        DOWNLOAD_ENQUEUE("Download", "Enqueue"),
        DOWNLOAD_REMOVE("Download", "Remove"),
        DOWNLOAD_STATUS("Download", "Status"),
        DOWNLOAD_PROGRESS_UPDATE("Download", "ProgressUpdate"),
        DOWNLOAD_ACQUIRE_LICENSE("Download", "AcquireLicense"),
        GET_LICENSE("Download", "GetLicense"),
        DOWNLOAD_RELEASE_RIGHT_QUEUED("Download", "ReleaseRightQueued"),
        DOWNLOAD_RELEASE_RIGHT_SENDING("Download", "ReleaseRightSending"),
        DOWNLOAD_RELEASE_RIGHT_CALL_SUCCESS("Download", "ReleaseRightCallSuccess"),
        DOWNLOAD_RELEASE_RIGHT_CALL_FAILURE("Download", "ReleaseRightCallFailure"),
        DOWNLOAD_SDK_ENQUEUE("Download", "SDKEnqueue"),
        DOWNLOAD_STATE_TRANSITION("Download", "StateTransition"),
        DOWNLOAD_STORAGE_LOCATION("Download", "StorageLocation"),
        DOWNLOAD_QUALITY_PREFERENCE_GET("Download", "QualityPreferenceGet"),
        DOWNLOAD_QUALITY_PREFERENCE_SET("Download", "QualityPreferenceSet"),
        GET_READYNOW_SETTING("ReadyNow", "getReadyNowSetting"),
        SET_READYNOW_SETTING("ReadyNow", "setReadyNowSetting"),
        GET_SDCARD_SETTING("Download", "getDownloadSDCardSetting"),
        SET_SDCARD_SETTING("Download", "setDownloadSDCardSetting"),
        DIRECTIVE_RUNNABLE("Directive", "Runnable"),
        DEVICE_CONTEXT_MANAGER("Device", "Context_Manager"),
        BUFFERING_STARTED("Buffering", "Start"),
        BUFFERING_ENDED("Buffering", "End"),
        PROFILER_STARTED("Profiler", "Start"),
        PROFILER_STOPPED("Profiler", "Stop"),
        PROFILER_FILE_REPORTER_OOM("Profiler", "FileReporterOOM"),
        PLAYBACK_STARTED("Playback", "Start"),
        PLAYBACK_STOP("Playback", "Stop"),
        PLAYBACK_RESUME("Playback", "Resume"),
        PLAYBACK_PAUSE("Playback", "Pause"),
        PLAYBACK_BITRATE_CHANGED("Playback", "BitrateChanged"),
        PLAYBACK_AUDIO_CHANGED("Playback", "AudioTrackChange"),
        PLAYBACK_ACQUIRE_LICENSE("Playback", "AcquireLicense"),
        /**
         * The event text contains a space, so the printed key does too: "Playback_Unexpected
         * Failure".
         */
        UNEXPECTED_PLAYBACK_FAILURE("Playback", "Unexpected Failure"),
        PLAYBACK_AUDIO_BITRATE_CHANGED("Playback", "AudioBitrateChanged"),
        GET_STREAM_QUALITY_PREFERENCE("Playback", "StreamQualityPreferenceGet"),
        SET_STREAM_QUALITY_PREFERENCE("Playback", "StreamQualityPreferenceSet"),
        GET_HIGHEST_QUALITY_ON_WIFI_PREFERENCE("Playback", "StreamHighestQualityOnWifiPreferenceGet"),
        SET_HIGHEST_QUALITY_ON_WIFI_PREFERENCE("Playback", "StreamHighestQualityOnWifiPreferenceSet"),
        GET_NOTIFY_STREAMING_ON_WAN_PREFERENCE("Playback", "WanStreamingNotificationGet"),
        SET_NOTIFY_STREAMING_ON_WAN_PREFERENCE("Playback", "WanStreamingNotificationSet"),
        GET_DOWNLOAD_ON_WAN_PREFERENCE("Download", "WANDownloadingEnabledByUserGet"),
        SET_DOWNLOAD_ON_WAN_PREFERENCE("Download", "WANDownloadingEnabledByUserSet"),
        HEURISTIC_NETWORK_INFO_SAVE("Heuristic", "NetworkInfoSave"),
        HEURISTIC_NETWORK_INFO_LOAD("Heuristic", "NetworkInfoLoad"),
        PLAYBACK_HEURISTICS_SETTINGS_DETAILS("Playback", "Heuristics settings details"),
        PLAYBACK_HEURISTICS_SETTINGS_PARSE_ERROR("Playback", "Heuristics settings parse error"),
        PURCHASE_ATTEMPT("Purchase", "Attempt"),
        RENTAL_ATTEMPT("Rental", "Attempt"),
        PUSH_NOTIFICATION_RECEIVED("PushNotification", "Received"),
        PUSH_NOTIFICATION_REGISTRATION("PushNotification", "Registration"),
        PUSH_NOTIFICATION_SUBSCRIBE_TO_ALL("PushNotification", "SubscribeToAll"),
        PUSH_NOTIFICATION_UPDATE_INSTALL_ID("PushNotification", "UpdateInstallId"),
        PUSH_NOTIFICATION_ACTIONS("PushNotification", "Actions"),
        PARSE_VIDEO_METADATA("Parse", "VideoMetadata"),
        WATCHLIST_ADD("Watchlist", "Add"),
        WATCHLIST_REMOVE("Watchlist", "Remove"),
        SECONDSCREEN_FLING_SUCCESS("SecondScreen", "FlingSuccess"),
        SECONDSCREEN_FLING_FAILURE("SecondScreen", "FlingFailure"),
        SECONDSCREEN_PRIMARY_SCREEN_POLL("SecondScreen", "PrimaryScreenPoll"),
        LOCALE_CHANGE_SUCCESS("Localization", "Change-Success"),
        LOCALE_CHANGE_FAILED("Localization", "Change-Failed"),
        LOCALE_STATUS("ApplicationLocale", "Information"),
        ACTIVITY_RESUME("Activity", "Resume"),
        MEDIASYSTEM_INITIALIZE("MediaSystem", "Initialize"),
        TOGGLE_QA_LOGGING("QA", "ToggleLogging"),
        TOGGLE_QA_HOOKS("QA", "ToggleHooks"),
        ERROR("Error", "Error"),

        RENDERER_REUSE_NOT_SUPPORTED("RendererReuse", "RendererReuseNotSupported"),
        RENDERER_NOT_REUSED("RendererReuse", "RendererNotReused"),
        RENDERER_REUSED("RendererReuse", "RendererReused"),

        COLD_START("ColdStartFeature", "DataExpired"),
        IDENTITY_INFORMATION("Identity", "Information"),
        DISABLE_NOTIFICATIONS("DisableNotifications", "Information"),

        CONNECTION_STATE("Network", "ConnectivityState"),
        CONNECTION_CHANGE("Network", "ConnectivityChange"),
        SYNC_BEGIN("Sync", "Begin"),
        SYNC_FINISH("Sync", "Finish"),
        FEATURE_ACTIVATION("QAHooks", "FeatureActivation"),
        FEATURE_DEACTIVATION("QAHooks", "FeatureDeactivation"),
        CLICKSTREAM_EVENT("Clickstream", "EventLogged"),
        REACT_NATIVE_BOOTED("ReactNative", "Booted"),
        LOCATION_UPDATE("LocationAwareness", "Update"),
        AUDIT_PING_SENT("AuditPing", "PingSuccess"),
        AUDIT_PING_ERROR("AuditPing", "PingNetworkError"),
        WEBVIEW_COOKIE_OVERRIDE("WebView_Cookie", "Override"),
        WEBVIEW_COOKIE_DEFAULT("WebView_Cookie", "Default"),
        LAUNCH_PRIME_SIGNUP("WebView", "PrimeSignup"),
        LAUNCH_MANAGE_ACCOUNT_SETTINGS("WebView", "ManageAccountSettings"),
        TRIGGER_CACHE_EXPIRY("Cache", "TriggerExpiry"),
        CACHE_READ("Cache", "Read"),
        DOWNLOADING_NOTIFICATION("Notification", "Downloading"),
        DOWNLOADED_NOTIFICATION("Notification", "Downloaded"),
        DIRECTIVE_LAUNCHED("Directive", "Launched"),
        BENTO_EXPERIMENT("Bento", "Experiment"),
        GET_APP_VERSION("AppVersion", "AppVersionGet"),

        /**
         * Used when newQALog receives a null event; it prints as "None_None".
         */
        NONE("None", "None");


        private final String mFeature;
        private final String mEvent;

        private QAEvent(final String feature, final String event) {
            mFeature = feature;
            mEvent = event;
        }

        @Override
        public String toString() {
            // ERROR renders as plain "Error"; every other event renders as feature, underscore,
            // event. For example, DOWNLOAD_STARTED gives "Download_Start". This text is the
            // top-level key of each printed line, so renaming a feature or event changes the
            // output.
            final String suffix = this == ERROR ? "" : "_" + mEvent;
            return mFeature + suffix;
        }

    }

    /**
     * Enum of the different QAMetrics.
     */
    public static enum QAMetric implements QALoggableMetric {
        /**
         * The identifier becomes the key inside each event's metric object. Every real instance
         * fills TIMESTAMP at construction.
         */
        TIMESTAMP("timestamp"),
        API_VERSION("api version"),
        @Deprecated ASIN("asin"),
        TITLE_ID("title id"),
        DOWNLOAD_STATUS("download status"),
        DOWNLOAD_MAP("download map"),
        DATA("data"),
        PROGRESS("progress"),
        QUALITY("video quality"),
        OLD_QUALITY("old quality"),
        NEW_QUALITY("new quality"),
        OLD_ADAPTATION_SET("old adaptation set"),
        NEW_ADAPTATION_SET("new adaptation set"),
        CAUSE("cause"),
        KEY("key"),
        ERROR_CODE("error code"),
        ERROR_MESSAGE("error message"),
        ERROR_ACTIVITY("error activity"),
        BITRATE("bitrate"),
        SEEK_LOCATION("seek location"),
        BANDWIDTH("bandwidth"),
        BANDWIDTH_STDEV("bandwidth standard deviation"),
        EXPIRATION("expiration"),
        SUCCESS("success"),
        PRIMARY_SCREEN_STATUS("primary screen status"),
        WHISPERPLAY_ID("whisperplay id"),
        DURATION("duration"),
        RESOLUTION_HEIGHT("resolution height"),
        RESOLUTION_WIDTH("resolution width"),
        AUDIO_FORMAT("audio format"),
        ACTIVITY("activity"),
        DRM_INFO("DRM information"),
        RENDERER_SCHEME("renderer scheme"),
        BUFFER_EVENT_TYPE("buffer event type"),
        ENABLED("enabled"),
        ENCRYPTED_CUSTOMER_ID("encrypted customer id"),
        MARKETPLACE_ID("marketplace id"),
        DISABLE_START_OF_PLAYBACK_TOAST("disable start of playback toast"),
        DISABLE_SLOW_NETWORK_CONNECTION_DIALOG("disable slow network connection dialog"),
        OLD_NETWORK_CONNECTION_TYPE("old network connection type"),
        OLD_NETWORK_CONNECTION_CLASS("old network connection class"),
        OLD_NETWORK_CONNECTION_STATE("old network connection state"),
        NETWORK_CONNECTION_TYPE("network connection type"),
        NETWORK_CONNECTION_CLASS("network connection class"),
        NETWORK_CONNECTION_STATE("network connection state"),
        NETWORK_CONNECTION_STRENGTH("network connection strength"),
        SYNC_COMPONENT("sync component"),
        DIALOG_TYPE("dialog type"),
        INITIATED_BY_QA_HOOK("initiated by qa hook"),
        NOTE("note"),
        FEATURE("feature"),
        TYPE("type"),
        TOKEN("token"),
        APP_INSTALL_ID("install id"),
        MODEL("model"),
        DEVICE_ID("device_id"),
        DEVICE_TYPE("device_type"),
        REF_MARKER("ref_marker"),
        METRIC("metric"),
        MEDIA_TOKEN("media_token"),

        OLD_STATE("old state"),
        NEW_STATE("new state"),
        SETTING("setting"),

        APPLICATION_LOCALE_LANGUAGE("application_locale_language"),
        APPLICATION_LOCALE_COUNTRY("application_locale_country"),
        APPLICATION_LOCALE_VARIANT("application_locale_variant"),
        LOCALE("locale"),
        UX_LOCALE("ux_locale"),
        OS_LOCALE("os_locale"),

        NOTIFICATION_TITLE("notification_title"),
        NOTIFICATION_CATEGORY("notification_category"),
        NOTIFICATION_CONTENT("notification_content"),
        DOWNLOADING_NOTIFICATION_TITLE("downloading_notification_title"),
        DOWNLOADING_NOTIFICATION_NUMBER_QUEUED("downloading_notification_number_queued"),
        DOWNLOADING_NOTIFICATION_SUBTITLE("downloading_notification_subtitle"),
        DOWNLOADING_NOTIFICATION_QUEUED_TITLES("downloading_notification_queued_titles"),
        DOWNLOADING_NOTIFICATION_LEFT_BUTTON_TEXT("downloading_notification_left_button_text"),
        DOWNLOADING_NOTIFICATION_LEFT_BUTTON_ACTION("downloading_notification_left_button_action"),
        DOWNLOADING_NOTIFICATION_RIGHT_BUTTON_TEXT("downloading_notification_right_button_text"),
        DOWNLOADING_NOTIFICATION_PERCENTAGE_COMPLETE("downloading_notification_percentage_complete"),
        DOWNLOADED_NOTIFICATION_TITLE("downloaded_notification_title"),
        DOWNLOADED_NOTIFICATION_DOWNLOADED_TITLES("downloaded_notification_downloaded_titles"),
        NOTIFICATION_OPEN_URL("open_url"),
        NOTIFICATION_VIEW_DETAILS("view_details"),
        NOTIFICATION_WATCH_NOW("watch_now"),
        NOTIFICATION_WATCH_TRAILER("watch_trailer"),
        NOTIFICATION_WATCH_FREE_VIDEO("watch_free_video"),
        NOTIFICATION_ADD_TO_WATCHLIST("add_to_watchlist"),
        NOTIFICATION_ALREADY_IN_WATCHLIST("already_in_watchlist"),
        NOTIFICATION_DEEP_LINK("deep_link"),
        NOTIFICATION_DEEP_LINK_BUTTON_FIRST("deep_link_button_first"),
        NOTIFICATION_DEEP_LINK_BUTTON_SECOND("deep_link_button_second"),
        NOTIFICATION_PRIME_SIGNUP("prime_signup"),
        NOTIFICATION_BASIC_MESSAGE("basic_message"),

        DIRECTIVE_PREFIX("directive_prefix"),

        BENTO_DETAIL_PAGE("detail page"),
        BENTO_LANDING_PAGE("landing page"),
        BENTO_SEARCH_PAGE("search page"),

        OWNING_APPLICATION("owning application"),
        STORAGE_LOCATION("storage location"),

        LATITUDE("latitude"),
        LONGITUDE("longitude"),
        ACCURACY("accuracy"),
        PROVIDER("provider"),

        AUDIT_PING_URL("audit_ping_url"),

        COOKIE("cookie"),

        WEBVIEW_URL("webview_url"),

        CACHE_EXPIRY_REQUESTED("cache_expiry_requested"),
        CACHE_EXPIRY_COMPLETED("cache_expiry_completed"),
        CACHE_READ_ELIGIBLE_OFFERS("cache_read_eligible_offers"),

        NAVIGATION("Navigation Successful"),

        ZOOM_SUCCESS("Zoom Successful"),

        /**
         * Key for entries added with a null metric. All such entries share it, so only the last
         * one survives.
         */
        NONE("none");

        private final String mIdentifier;

        private QAMetric(final String identifier) {
            mIdentifier = identifier;
        }

        /**
         * Lets the enum constants be passed wherever a QALoggableMetric is expected.
         */
        @Override
        @Nonnull
        public QAMetric getQAMetric() {
            return this;
        }

        @Override
        public String toString() {
            return mIdentifier;
        }
    }


    /**
     * Interface used by all Metrics so that they can be logged to QALog.
     */
    @Nonnull
    public interface QALoggableMetric {
        /**
         * addMetric stores under getQAMetric(), so an implementation that maps onto an existing
         * QAMetric shares that slot and overwrites its value.
         */
        QAMetric getQAMetric();
    }

    /* Dummy instance to be used when logging is disabled */
    private static final QALog NO_OP_QALOG = new NoOpQALog();

    /* Flag indicating if production QA logging is enabled */
    private static boolean sIsLoggingEnabled = false;

    /**
     * Enables or disables production QA logging.
     */
    public static void setLoggingEnabled(final boolean loggingEnabled) {

        // Order matters: when turning logging off, the toggle event has to be sent while the flag
        // is still true. Once the flag is cleared, newQALog hands back the no-op instance and the
        // event would be dropped. Going from disabled to disabled sends nothing.
        if (sIsLoggingEnabled && !loggingEnabled) {
            QALog.newQALog(QAEvent.TOGGLE_QA_LOGGING).addMetric(QAMetric.ENABLED, loggingEnabled).send();
        }

        // Set the value
        sIsLoggingEnabled = loggingEnabled;

        // When turning logging on, the event is sent only after the flag is set, so newQALog
        // builds a real instance. Every call that leaves logging on sends exactly one "true"
        // event, even if logging was already on.
        if (sIsLoggingEnabled) {
            QALog.newQALog(QAEvent.TOGGLE_QA_LOGGING).addMetric(QAMetric.ENABLED, loggingEnabled).send();
        }
    }

    /**
     * Null only in the no-op instance, set by the private no-arg constructor.
     */
    private final QAEvent mEvent;
    private final Map<QAMetric, String> mMetrics;

    /**
     * The enabled flag is checked only here, at creation. A QALog built while logging was on still
     * prints on send() after logging is turned off. One built while it was off stays silent after
     * it is turned on.
     */
    public static QALog newQALog(final QAEvent event) {
        // Return a valid QALog only if logging is enabled
        return sIsLoggingEnabled ? new QALog(event) : NO_OP_QALOG;
    }

    /**
     * Used only by NoOpQALog. Both fields stay null, so every method of the no-op that would reach
     * mMetrics or mEvent has to be overridden there.
     */
    private QALog() {
        mEvent = null;
        mMetrics = null;
    }

    /**
     * A null event becomes NONE, so the mEvent.toString() call in printInternal never sees null.
     * The timestamp is taken here at construction, not at send().
     */
    private QALog(final QAEvent event) {
        if (event == null) {
            mEvent = QAEvent.NONE;
        } else {
            mEvent = event;
        }
        this.mMetrics = new HashMap<>();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH.mm.ss.SSS", Locale.US);
        addMetric(QAMetric.TIMESTAMP, dateFormat.format(System.currentTimeMillis()));
    }

    private void printInternal() {
        final JSONObject json = new JSONObject();
        final JSONObject metricJson = new JSONObject();
        for (final Map.Entry<QAMetric, String> entry : mMetrics.entrySet()) {
            tryJsonPut(metricJson, entry.getKey().toString(), entry.getValue());
        }
        tryJsonPut(json, mEvent.toString(), metricJson);

        // Verbose level: the line appears only where the logcat filter admits verbose messages for
        // this tag.
        Log.v(TAG_NAMESPACE, json.toString());
    }

    /**
     * A JSONException here is logged and the entry is left out; it never propagates out of send().
     */
    private void tryJsonPut(final JSONObject json, final String key, final Object val) {
        try {
            json.put(key, val);
        } catch (final JSONException e) {
            DLog.exceptionf(e, "Unable to print %s using JSONObject", mEvent);
        }
    }

    /**
     * Add a Byte metric to be printed by QALog.
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The Byte value to be printed to QALog.
     */
    public QALog addMetric(final QALoggableMetric metric, final byte value) {
        // Each primitive overload only converts its value to text and delegates to the String
        // overload, where null and duplicate handling live. For example, 1.5f stores "1.5" and 'x'
        // stores "x".
        return addMetric(metric, Byte.toString(value));
    }

    /**
     * Add a Character metric to be printed by QALog.
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The Character value to be printed to QALog.
     */
    public QALog addMetric(final QALoggableMetric metric, final char value) {
        return addMetric(metric, Character.toString(value));
    }

    /**
     * Add a Double metric to be printed by QALog.
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The Double value to be printed to QALog.
     */
    public QALog addMetric(final QALoggableMetric metric, final double value) {
        return addMetric(metric, Double.toString(value));
    }

    /**
     * Add a Float metric to be printed by QALog.
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The Float value to be printed to QALog.
     */
    public QALog addMetric(final QALoggableMetric metric, final float value) {
        return addMetric(metric, Float.toString(value));
    }

    /**
     * Add an Integer metric to be printed by QALog.
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The Integer value to be printed to QALog.
     */
    public QALog addMetric(final QALoggableMetric metric, final int value) {
        return addMetric(metric, Integer.toString(value));
    }

    /**
     * Add a Long metric to be printed by QALog.
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The Long value to be printed to QALog.
     */
    public QALog addMetric(final QALoggableMetric metric, final long value) {
        return addMetric(metric, Long.toString(value));
    }

    /**
     * Add an Activity metric to be printed by QALog, metric will be printed as the Activity's simple class name.
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The Activity to be printed to QALog.
     */
    public QALog addMetric(final QALoggableMetric metric, final Activity value) {
        // value must be non-null, because getClass() is called on it before the String overload's
        // null handling is reached.
        return addMetric(metric, value.getClass().getSimpleName());
    }

    /**
     * Add an Object metric to be printed by QALog, metric will be printed using Object's toString() method.
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The Object value to be printed to QALog.
     */
    public QALog addMetric(final QALoggableMetric metric, final Object value) {
        // value must be non-null for the same reason: toString() runs before the String overload's
        // null handling applies.
        return addMetric(metric, value.toString());
    }

    /**
     * Add a String metric to be printed by QALog.
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The String value to be printed to QALog.
     */
    public QALog addMetric(final QALoggableMetric metric, final String value) {
        // Null handling: if both are null, "none" is stored under NONE. A null metric stores the
        // value under NONE, and a null value stores the text "null". The map holds one value per
        // QAMetric, so a second call for the same metric, or a second null metric, replaces the
        // earlier value.
        if (metric == null && value == null) {
            mMetrics.put(QAMetric.NONE, "none");
        } else if (metric == null) {
            mMetrics.put(QAMetric.NONE, value);
        } else if (value == null) {
            mMetrics.put(metric.getQAMetric(), "null");
        } else {
            mMetrics.put(metric.getQAMetric(), value);
        }
        return this;
    }

    /**
     * Add an List to be printed by QALog, metric will be printed as a JSON array
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The list of strings to be printed to QALog.
     */
    public QALog addMetric(final QALoggableMetric metric, @Nullable final List value) {
        // Gson renders a null list as "null" and a list of "a" and "b" as the text ["a","b"]. That
        // text is stored as a string, so in the printed JSON it appears quoted and escaped, not as
        // a nested array.
        return addMetric(metric, new Gson().toJson(value));
    }

    /**
     * Add a Boolean metric to be printed by QALog.
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The Boolean value to be printed to QALog.
     */
    public QALog addMetric(final QALoggableMetric metric, final boolean value) {
        return addMetric(metric, Boolean.toString(value));
    }

    /**
     * Add a Byte metric to be printed by QALog if the given condition is true.
     * @param metric the metric to add
     * @param value the metric value to add
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric metric, final byte value) {
        // The caller still evaluates the value argument when condition is false; only storing it
        // is skipped. Every addMetricIf delegates to addMetric, so on the no-op instance it does
        // nothing either way.
        return condition ? addMetric(metric, value) : this;
    }

    /**
     * Add a Character metric to be printed by QALog if the given condition is true.
     * @param metric the metric to add
     * @param value the metric value to add
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric metric, final char value) {
        return condition ? addMetric(metric, value) : this;
    }

    /**
     * Add a Double metric to be printed by QALog if the given condition is true.
     * @param metric the metric to add
     * @param value the metric value to add
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric metric, final double value) {
        return condition ? addMetric(metric, value) : this;
    }

    /**
     * Add a Float metric to be printed by QALog, if the given condition is true.
     * @param metric the metric to add
     * @param value the metric value to add
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric metric, final float value) {
        return condition ? addMetric(metric, value) : this;
    }

    /**
     * Add a Integer metric to be printed by QALog if the given condition is true.
     * @param metric the metric to add
     * @param value the metric value to add
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric metric, final int value) {
        return condition ? addMetric(metric, value) : this;
    }

    /**
     * Add a Long metric to be printed by QALog if the given condition is true.
     * @param metric the metric to add
     * @param value the metric value to add
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric metric, final long value) {
        return condition ? addMetric(metric, value) : this;
    }

    /**
     * Add an Activity metric to be printed by QALog if the given condition is true,
     * metric will be printed as the Activity's simple class name.
     * @param metric the metric to add
     * @param value the metric value to add
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric metric, final Activity value) {
        return condition ? addMetric(metric, value) : this;
    }

    /**
     * Add a Object metric to be printed by QALog if the given condition is true,
     * metric will be printed using Object's toString() method.
     * @param metric the metric to add
     * @param value the metric value to add
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric metric, final Object value) {
        return condition ? addMetric(metric, value) : this;
    }

    /**
     * Add a String metric to be printed by QALog if the given condition is true.
     * @param metric the metric to add
     * @param value the metric value to add
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric metric, final String value) {
        return condition ? addMetric(metric, value) : this;
    }

    /**
     * Add an List to be printed by QALog, metric will be printed as a JSON array
     * @param condition Only add list if the condition is true
     * @param metric Any object that implements the QALoggableMetric interface.
     * @param value The list of strings to be printed to QALog.
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric metric, @Nullable final List value) {
        return condition ? addMetric(metric, value) : this;
    }

    /**
     * Add a Boolean metric to be printed by QALog if the given condition is true.
     * @param metric the metric to add
     * @param value the metric value to add
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric metric, final boolean value) {
        return condition ? addMetric(metric, value) : this;
    }

    /**
     * Log the currently set metrics.
     */
    public void send() {
        // May be called more than once. Each call prints all metrics stored so far, always with
        // the timestamp from construction.
        printInternal();
    }

    /*
     * A No-Operation instance of QALog
     */
    private static class NoOpQALog extends QALog {

        /**
         * This is one shared, stateless instance, returned whenever logging is off. The Activity
         * overload and all addMetricIf variants are not overridden here. They reach these
         * overrides through dynamic dispatch, so none of them touches the null mMetrics.
         */
        @Override
        public QALog addMetric(final QALoggableMetric metric, final byte value) {
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric metric, final char value) {
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric metric, final double value) {
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric metric, final float value) {
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric metric, final int value) {
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric metric, final long value) {
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric metric, final Object value) {
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric metric, final String value) {
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric metric, @Nullable final List value) {
            return this;
        }

        @Override
        public QALog addMetric(final QALoggableMetric metric, final boolean value) {
            return this;
        }

        @Override
        public void send() {
            // Do nothing
        }

    }
}
