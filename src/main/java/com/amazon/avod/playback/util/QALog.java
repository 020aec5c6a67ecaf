package com.amazon.avod.playback.util;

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
 * This allows us to quickly print messages to adb for logging/testing.  It should be used as
 * following:
 * <pre>
 * {@code
 * QALog.newQALog(QAEvent.PLAYBACK_STARTED)
 *     .addMetric(QAMetric.DEVICE_ID, "DeviceId")
 *     .addMetric(QAMetric.TITLE_ID, "YourTitle")
 *     .send();
 * }
 * </pre>
 *
 * This is meant for use by core and feature developers in order to output easily parsable logs
 * to the Adb log.  The logs will be output in Json format, so tools can be built for filtering
 * out what you want to look at.
 *
 * The non-static contents of this class should not be accessed directly - QALog should only be
 * used via the newQALog statement.  Static methods may be used to update the global state of QALog.
 *
 */
public class QALog
{
    /*
     * To add a new QAEvent or QAMetric, add a new value to the matching enum.
     */

    /*
     * QAEvent is an enum that helps you differentiate between the different event you want to log.
     *
     * Each event should be in the format *Feature*_*Action* - this will allow our tools to easily
     * break out features, and is easily to follow across different teams.
     */
    public enum QAEvent
    {
        //Download events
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

        //Download Bridge events
        DOWNLOAD_BRIDGE_GET_DOWNLOADS("DownloadBridge", "GetDownloads"),
        DOWNLOAD_BRIDGE_GET_DOWNLOADS_MOVIE("DownloadBridge", "GetDownloadsMovie"),
        DOWNLOAD_BRIDGE_GET_DOWNLOADS_SERIES("DownloadBridge", "GetDownloadsSeries"),
        DOWNLOAD_BRIDGE_PAUSE_DOWNLOAD("DownloadBridge", "PauseDownload"),
        DOWNLOAD_BRIDGE_DELETE_DOWNLOAD("DownloadBridge", "DeleteDownload"),
        DOWNLOAD_BRIDGE_RETRY_DOWNLOAD("DownloadBridge", "RetryDownload"),
        DOWNLOAD_BRIDGE_MAKE_ACTIVE_DOWNLOAD("DownloadBridge", "MakeActiveDownload"),
        DOWNLOAD_BRIDGE_KEEP_READY_NOW_DOWNLOAD("DownloadBridge", "KeepReadyNowDownload"),
        DOWNLOAD_EVENT_STATE_CHANGE("DownloadEvent", "StateChange"),
        DOWNLOAD_EVENT_PROGRESS_UPDATE("DownloadEvent", "ProgressUpdate"),
        DOWNLOAD_EVENT_AVAILABILITY_CHANGE("DownloadEvent", "AvailabilityChange"),

        //BondStorage Events
        BOND_STORAGE_SAVE_ITEM("BondStorage", "StoreItem"),
        BOND_STORAGE_CACHE_CLEAR("BondStorage", "CacheCleared"),

        //DownloadBridge Events
        DOWNLOAD_BRIDGE_ACTION("DownloadBridge", "Action"),

        //ReadyNow Events
        GET_READYNOW_SETTING("ReadyNow", "getReadyNowSetting"),
        SET_READYNOW_SETTING("ReadyNow", "setReadyNowSetting"),
        GET_SDCARD_SETTING("Download", "getDownloadSDCardSetting"),
        SET_SDCARD_SETTING("Download", "setDownloadSDCardSetting"),

        //Directive Events
        DIRECTIVE_RUNNABLE("Directive", "Runnable"),

        //Device Manager Events
        DEVICE_CONTEXT_MANAGER("Device", "Context_Manager"),

        //Player Events
        BUFFERING_STARTED("Buffering", "Start"),
        BUFFERING_ENDED("Buffering", "End"),

        //Profiler Events
        PROFILER_STARTED("Profiler", "Start"),
        PROFILER_STOPPED("Profiler", "Stop"),
        PROFILER_FILE_REPORTER_OOM("Profiler", "FileReporterOOM"),

        //Playback Events
        PLAYBACK_STARTED("Playback", "Start"),
        PLAYBACK_STOP("Playback", "Stop"),
        PLAYBACK_RESUME("Playback", "Resume"),
        PLAYBACK_PAUSE("Playback", "Pause"),
        PLAYBACK_BITRATE_CHANGED("Playback", "BitrateChanged"),
        PLAYBACK_AUDIO_CHANGED("Playback", "AudioTrackChange"),
        PLAYBACK_ACQUIRE_LICENSE("Playback", "AcquireLicense"),
        UNEXPECTED_PLAYBACK_FAILURE("Playback", "Unexpected Failure"),
        PLAYBACK_AUDIO_BITRATE_CHANGED("Playback", "AudioBitrateChanged"),
        GET_STREAM_QUALITY_PREFERENCE("Playback", "StreamQualityPreferenceGet"),
        SET_STREAM_QUALITY_PREFERENCE("Playback", "StreamQualityPreferenceSet"),

        //Heuristics events
        HEURISTIC_NETWORK_INFO_SAVE("Heuristic", "NetworkInfoSave"),
        HEURISTIC_NETWORK_INFO_LOAD("Heuristic", "NetworkInfoLoad"),
        PLAYBACK_HEURISTICS_SETTINGS_DETAILS("Playback", "Heuristics settings details"),
        PLAYBACK_HEURISTICS_SETTINGS_PARSE_ERROR("Playback", "Heuristics settings parse error"),

        //Purchase/rental events
        PURCHASE_ATTEMPT("Purchase", "Attempt"),
        RENTAL_ATTEMPT("Rental", "Attempt"),

        //Push-notification events
        PUSH_NOTIFICATION_RECEIVED("PushNotification", "Received"),
        PUSH_NOTIFICATION_REGISTRATION("PushNotification", "Registration"),
        PUSH_NOTIFICATION_SUBSCRIBE_TO_ALL("PushNotification", "SubscribeToAll"),
        PUSH_NOTIFICATION_UPDATE_INSTALL_ID("PushNotification", "UpdateInstallId"),
        PUSH_NOTIFICATION_ACTIONS("PushNotification", "Actions"),

        //Parser Events
        PARSE_VIDEO_METADATA("Parse", "VideoMetadata"),

        //Watchlist events
        WATCHLIST_ADD("Watchlist", "Add"),
        WATCHLIST_REMOVE("Watchlist", "Remove"),

        //SecondScreen events
        SECONDSCREEN_FLING_SUCCESS("SecondScreen", "FlingSuccess"),
        SECONDSCREEN_FLING_FAILURE("SecondScreen", "FlingFailure"),
        SECONDSCREEN_PRIMARY_SCREEN_POLL("SecondScreen", "PrimaryScreenPoll"),

        //Locale change events
        LOCALE_CHANGE_SUCCESS("Localization", "Change-Success"),
        LOCALE_CHANGE_FAILED("Localization", "Change-Failed"),
        LOCALE_STATUS("ApplicationLocale", "Information"),

        //Activity events
        ACTIVITY_RESUME("Activity", "Resume"),

        // MediaSystem events
        MEDIASYSTEM_INITIALIZE("MediaSystem", "Initialize"),

        //QA Logging
        TOGGLE_QA_LOGGING("QA", "ToggleLogging"),

        //QA Hooks
        TOGGLE_QA_HOOKS("QA", "ToggleHooks"),

        //General Error events
        ERROR("Error", "Error"),

        //Renderer reuse events
        RENDERER_REUSE_NOT_SUPPORTED("RendererReuse", "RendererReuseNotSupported"),
        RENDERER_NOT_REUSED("RendererReuse", "RendererNotReused"),
        RENDERER_REUSED("RendererReuse", "RendererReused"),

        //Cold start events
        COLD_START("ColdStartFeature", "DataExpired"),

        //Identity events
        IDENTITY_INFORMATION("Identity", "Information"),

        //Disable Notifications events
        DISABLE_NOTIFICATIONS("DisableNotifications", "Information"),

        //Network Connectivity
        CONNECTION_STATE("Network", "ConnectivityState"),
        CONNECTION_CHANGE("Network", "ConnectivityChange"),

        //Sync events
        SYNC_BEGIN("Sync", "Begin"),
        SYNC_FINISH("Sync", "Finish"),

        //QA Hook events
        FEATURE_ACTIVATION("QAHooks", "FeatureActivation"),
        FEATURE_DEACTIVATION("QAHooks", "FeatureDeactivation"),

        //Clickstream Event Log
        CLICKSTREAM_EVENT("Clickstream", "EventLogged"),

        //Bond document events
        LOAD_BOND_DOCUMENT("LOAD_BOND_DOCUMENT", "Information"),

        //React Native
        REACT_NATIVE_BOOTED("ReactNative", "Booted"),

        //Location Awareness Events
        LOCATION_UPDATE("LocationAwareness", "Update"),

        //Audit Ping events
        AUDIT_PING_SENT("AuditPing", "PingSuccess"),
        AUDIT_PING_ERROR("AuditPing", "PingNetworkError"),

        //WebView
        WEBVIEW_COOKIE_OVERRIDE("WebView_Cookie", "Override"),
        WEBVIEW_COOKIE_DEFAULT("WebView_Cookie", "Default"),
        LAUNCH_PRIME_SIGNUP("WebView", "PrimeSignup"),
        LAUNCH_MANAGE_ACCOUNT_SETTINGS("WebView", "ManageAccountSettings"),

        //Cache
        TRIGGER_CACHE_EXPIRY("Cache", "TriggerExpiry"),
        CACHE_READ("Cache", "Read"),

        //Notification
        DOWNLOADING_NOTIFICATION("Notification", "Downloading"),
        DOWNLOADED_NOTIFICATION("Notification", "Downloaded"),

        //Directive
        DIRECTIVE_LAUNCHED("Directive", "Launched"),

        //Bento
        BENTO_EXPERIMENT("Bento", "Experiment"),

        /**
         * Stands in for a null event passed to newQALog, and prints as "None_None".
         */
        NONE("None", "None");


        /**
         * The feature is the first part of the printed key. Events from different comment groups
         * can share one feature (the SD card settings log under "Download"), so a filter on the
         * feature catches them together.
         */
        private final String mFeature;
        private final String mEvent;

        /**
         * Constructor for a QA-Event
         * @param feature Feature/Category that this applies to (can have similar tags)
         * @param event Specific event that triggered this QA message
         */
        private QAEvent(final String feature, final String event)
        {
            mFeature = feature;
            mEvent = event;
        }

        @Override
        public String toString()
        {
            // ERROR is printed by its feature alone, so its JSON key is "Error". Every other event
            // joins feature and event with an underscore, e.g. PLAYBACK_STARTED gives
            // "Playback_Start". Spaces are kept, so UNEXPECTED_PLAYBACK_FAILURE gives
            // "Playback_Unexpected Failure".
            final String suffix = this == ERROR ? "" : "_" + mEvent;
            return mFeature + suffix;
        }
    }

    /**
     * Interface for the metric definitions that will be logged via QALog. New metrics belong in the QAMetric enum,
     * but other classes may also define a QA-loggable metric so long as they implement this interface.
     */
    @Nonnull
    public interface QALoggableMetric
    {
        /**
         *
         * @return the QAMetric to use for representing this QALoggableMetric.
         */
        QAMetric getQAMetric();
    }

    /**
     * Enum of all of the possible metrics that you may want to include when logging the event.
     */
    public enum QAMetric implements QALoggableMetric
    {
        TIMESTAMP("timestamp"),
        API_VERSION("api version"),
        @Deprecated
        ASIN("asin"),
        TITLE_ID("title id"),
        DOWNLOAD_STATUS("download status"),
        DOWNLOAD_ACTION("download action"),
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

        //Toggle metrics
        DISABLE_START_OF_PLAYBACK_TOAST("disable start of playback toast"),
        DISABLE_SLOW_NETWORK_CONNECTION_DIALOG("disable slow network connection dialog"),
        OLD_NETWORK_CONNECTION_TYPE("old network connection type"),
        OLD_NETWORK_CONNECTION_CLASS("old network connection class"),
        OLD_NETWORK_CONNECTION_STATE("old network connection state"),
        NETWORK_CONNECTION_TYPE("network connection type"),
        NETWORK_CONNECTION_CLASS("network connection class"),
        NETWORK_CONNECTION_STATE("network connection state"),
        NETWORK_CONNECTION_STRENGTH("network connection strength"),

        //Sync metrics
        SYNC_COMPONENT("sync component"),

        //Dialog metrics
        DIALOG_TYPE("dialog type"),

        //QA Information
        INITIATED_BY_QA_HOOK("initiated by qa hook"),
        NOTE("note"),
        FEATURE("feature"),
        TYPE("type"),

        //QAHooks metrics
        TOKEN("token"),

        //Device and Installation metrics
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

        // Application Locale Events
        APPLICATION_LOCALE_LANGUAGE("application_locale_language"),
        APPLICATION_LOCALE_COUNTRY("application_locale_country"),
        APPLICATION_LOCALE_VARIANT("application_locale_variant"),
        LOCALE("locale"),
        UX_LOCALE("ux_locale"),
        OS_LOCALE("os_locale"),

        //Notification Handler metrics
        NOTIFICATION_TITLE("notification_title"),
        NOTIFICATION_CATEGORY("notification_category"),
        NOTIFICATION_CONTENT("notification_content"),

        //Downloading Notification Metrics
        DOWNLOADING_NOTIFICATION_TITLE("downloading_notification_title"),
        DOWNLOADING_NOTIFICATION_NUMBER_QUEUED("downloading_notification_number_queued"),
        DOWNLOADING_NOTIFICATION_SUBTITLE("downloading_notification_subtitle"),
        DOWNLOADING_NOTIFICATION_QUEUED_TITLES("downloading_notification_queued_titles"),
        DOWNLOADING_NOTIFICATION_LEFT_BUTTON_TEXT("downloading_notification_left_button_text"),
        DOWNLOADING_NOTIFICATION_LEFT_BUTTON_ACTION("downloading_notification_left_button_action"),
        DOWNLOADING_NOTIFICATION_RIGHT_BUTTON_TEXT("downloading_notification_right_button_text"),
        DOWNLOADING_NOTIFICATION_PERCENTAGE_COMPLETE("downloading_notification_percentage_complete"),

        //Downloaded Notification Metrics
        DOWNLOADED_NOTIFICATION_TITLE("downloaded_notification_title"),
        DOWNLOADED_NOTIFICATION_DOWNLOADED_TITLES("downloaded_notification_downloaded_titles"),

        //Notification Action metrics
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

        //Directive metrics
        DIRECTIVE_PREFIX("directive_prefix"),

        //Bento experiment pages
        BENTO_DETAIL_PAGE("detail page"),
        BENTO_LANDING_PAGE("landing page"),
        BENTO_SEARCH_PAGE("search page"),

        OWNING_APPLICATION("owning application"),

        //Storage
        STORAGE_LOCATION("storage location"),

        // Location Awareness Metrics
        LATITUDE("latitude"),
        LONGITUDE("longitude"),
        ACCURACY("accuracy"),
        PROVIDER("provider"),

        //Audit Ping
        AUDIT_PING_URL("audit_ping_url"),

        //WebView
        COOKIE("cookie"),
        WEBVIEW_URL("webview_url"),

        //Cache
        CACHE_EXPIRY_REQUESTED("cache_expiry_requested"),
        CACHE_EXPIRY_COMPLETED("cache_expiry_completed"),
        CACHE_READ_ELIGIBLE_OFFERS("cache_read_eligible_offers"),

        //Bento Tests
        NAVIGATION("Navigation Successful"),
        ZOOM_SUCCESS("Zoom Successful"),

        /**
         * Key used when addMetric is given a null metric; it prints as "none".
         */
        NONE("none");

        /**
         * Used verbatim as the JSON key, so two metrics with the same identifier would land on one
         * key in the output. Identifiers may contain spaces and mixed case.
         */
        private final String mIdentifier;

        private QAMetric(final String identifier)
        {
            mIdentifier = identifier;
        }

        /**
         * An enum constant is its own loggable metric. Other implementations map onto one of these
         * constants, so every printed key is a QAMetric identifier.
         */
        @Override
        @Nonnull
        public QAMetric getQAMetric() {
            return this;
        }

        /** Gets the String that will represent this metric in the log. */
        @Override
        public String toString()
        {
            return mIdentifier;
        }
    }

    // The tag for each QA log point
    private static final String TAG_NAMESPACE = "AmazonVideo.QAMessage";

    // The shared no-op instance handed out while QA logging is disabled
    private static final QALog NO_OP_QALOG = new NoOpQALog();

    // A flag that allows you to enable QA logging for the entire application.
    private static boolean sIsLoggingEnabled = false;

    /**
     * Never null on a real instance, because the constructor substitutes NONE. Only the no-op
     * instance holds null here.
     */
    protected final QAEvent mEvent;
    /**
     * Keyed by metric, so adding the same metric twice keeps only the last value. HashMap order
     * means the printed fields do not follow insertion order.
     */
    private final Map<QAMetric, String> mMetrics;

    /**
     * Instantiates a new QALog message
     *
     * @param event Event that occured for the QA log
     */
    private QALog(final QAEvent event)
    {
        // printInternal calls mEvent.toString() without a check, so null is replaced here.
        if (event == null)
        {
            mEvent = QAEvent.NONE;
        }
        else
        {
            mEvent = event;
        }
        mMetrics = new HashMap<>();
        SimpleDateFormat s = new SimpleDateFormat("HH.mm.ss.SSS", Locale.US);
        // The timestamp records when the log was created, not when send() runs.
        addMetric(QAMetric.TIMESTAMP, s.format(Long.valueOf(System.currentTimeMillis())));
    }

    /**
     * Used only by the no-op instance.
     */
    private QALog() {
        // These nulls hold only because NoOpQALog overrides send and every addMetric overload that
        // writes to mMetrics directly. A new overload that writes to mMetrics needs a matching
        // override there.
        mEvent = null;
        mMetrics = null;
    }

    /**
     * The entry point to creating a new QALog instance - in order to keep your output
     * looking nice, this should be created for each QA log point
     *
     * @param event Event that occurred for the QA log
     * @return New QA instance (if QA logging is enabled), or NO_OP_QALOG otherwise
     */
    public static QALog newQALog(final QAEvent event)
    {
        // The flag is read only here. A log created while logging is enabled still prints if
        // logging is disabled before send(). One created while logging is disabled stays a no-op
        // after logging is enabled.
        if (sIsLoggingEnabled) {
            return new QALog(event);
        } else {
            // One shared instance whose methods return itself, so callers chain and send the same
            // way whether or not logging is on.
            return NO_OP_QALOG;
        }
    }

    /**
     * This is where message logging actually occurs
     */
    private void printInternal() {
        final JSONObject innerObj = new JSONObject();
        final JSONObject metricObj = new JSONObject();

        for (final Map.Entry<QAMetric, String> entry : mMetrics.entrySet())
        {
            tryJsonPut(metricObj, entry.getKey().toString(), entry.getValue());
        }

        tryJsonPut(innerObj, mEvent.toString(), metricObj);
        // Verbose level under one fixed tag, so these lines can be filtered in logcat by that tag.
        Log.v(TAG_NAMESPACE, innerObj.toString());
    }

    /**
     * QALog that ignores all metrics and never prints anything.
     */
    private static class NoOpQALog extends QALog {

        private NoOpQALog() {
            super();
        }

        @Override
        public void send() {
            /* Do nothing */
        }

        @Override
        public QALog addMetric(QALoggableMetric metric, byte value) {
            return this;
        }

        @Override
        public QALog addMetric(QALoggableMetric metric, char value) {
            return this;
        }

        @Override
        public QALog addMetric(QALoggableMetric metric, double value) {
            return this;
        }

        @Override
        public QALog addMetric(QALoggableMetric metric, float value) {
            return this;
        }

        @Override
        public QALog addMetric(QALoggableMetric metric, int value) {
            return this;
        }

        @Override
        public QALog addMetric(QALoggableMetric metric, long value) {
            return this;
        }

        @Override
        public QALog addMetric(QALoggableMetric metric, Object value) {
            return this;
        }

        @Override
        public QALog addMetric(QALoggableMetric metric, String value) {
            return this;
        }

        @Override
        public QALog addMetric(QALoggableMetric metric, @Nullable List list) {
            return this;
        }

        @Override
        public QALog addMetric(QALoggableMetric metric, boolean value) {
            return this;
        }
    }

    /**
     * This allows us to enable/disable QA logging for this entire application.
     *
     * @param isLoggingEnabled a boolean indicating whether the user wishes to enable QA logging.
     */
    public static void setLoggingEnabled(final boolean isLoggingEnabled)
    {
        // Turns off QA logging
        if (sIsLoggingEnabled && !isLoggingEnabled)
        {
            // Sent before the flag is cleared. After clearing, newQALog would return the no-op
            // instance and this record would never print.
            QALog.newQALog(QAEvent.TOGGLE_QA_LOGGING).addMetric(QAMetric.ENABLED, isLoggingEnabled).send();
        }
        // Toggle the bit
        QALog.sIsLoggingEnabled = isLoggingEnabled;
        // Turns on QA logging
        if (sIsLoggingEnabled)
        {
            // Sent after the flag is set, so the record goes through a real instance. Calling with
            // true while already enabled logs the toggle again; calling with false while disabled
            // logs nothing.
            QALog.newQALog(QAEvent.TOGGLE_QA_LOGGING).addMetric(QAMetric.ENABLED, isLoggingEnabled).send();
        }
    }


    /**
     * Puts a key and a value into a JSON object - swallows any JSON exceptions
     *
     * @param jsonObject object to put value into
     * @param key key to store value into
     * @param value value to add to object
     */
    private void tryJsonPut(final JSONObject jsonObject, final String key, final Object value) {
        // A failed put is reported and only that field is dropped; the rest of the message still
        // prints.
        try
        {
            jsonObject.put(key, value);
        }
        catch (final JSONException exception)
        {
            DLog.exceptionf(exception, "Unable to print %s using JSONObject", mEvent);
        }
    }

    /**
     * The typed overloads below convert their value to a String and pass it on.
     */
    public QALog addMetric(final QALoggableMetric loggableMetric, final byte value) {
        return addMetric(loggableMetric, Byte.toString(value));
    }

    public QALog addMetric(final QALoggableMetric loggableMetric, final char value) {
        return addMetric(loggableMetric, Character.toString(value));
    }

    public QALog addMetric(final QALoggableMetric loggableMetric, final double value) {
        // Stored as text, so NaN and Infinity print as "NaN" and "Infinity" rather than reaching
        // JSONObject as numbers.
        return addMetric(loggableMetric, Double.toString(value));
    }

    public QALog addMetric(final QALoggableMetric loggableMetric, final float value) {
        return addMetric(loggableMetric, Float.toString(value));
    }

    public QALog addMetric(final QALoggableMetric loggableMetric, final int value) {
        return addMetric(loggableMetric, Integer.toString(value));
    }

    public QALog addMetric(final QALoggableMetric loggableMetric, final long value) {
        return addMetric(loggableMetric, Long.toString(value));
    }

    /**
     * The value must not be null, because getClass() runs before the call reaches the String
     * overload. This holds even on the no-op instance, which does not override this overload. Only
     * the simple class name is logged, e.g. a subclass named PlayerActivity logs "PlayerActivity".
     */
    public QALog addMetric(final QALoggableMetric loggableMetric, final Activity value) {
        return addMetric(loggableMetric, value.getClass().getSimpleName());
    }

    /**
     * Overloads are chosen by declared type, so a String held in an Object variable comes here.
     * The value must not be null, because toString() runs before the null handling in the String
     * overload.
     */
    public QALog addMetric(final QALoggableMetric loggableMetric, final Object value) {
        return addMetric(loggableMetric, value.toString());
    }

    /**
     * A null metric is stored under NONE and a null value as the text "null", so nothing null
     * enters the map. All null-metric calls share the NONE key, so only the last one is kept.
     */
    public QALog addMetric(final QALoggableMetric loggableMetric, final String value) {
        if (loggableMetric == null && value == null)
        {
            mMetrics.put(QAMetric.NONE, "none");
        }
        else if (loggableMetric == null)
        {
            mMetrics.put(QAMetric.NONE, value);
        }
        else if (value == null)
        {
            mMetrics.put(loggableMetric.getQAMetric(), "null");
        }
        else
        {
            mMetrics.put(loggableMetric.getQAMetric(), value);
        }
        return this;
    }

    /**
     * Adds a List as a metric to the QALog. The List is converted into a JSON String, which is passed
     * to the String addMetric method.
     */
    public QALog addMetric(final QALoggableMetric loggableMetric, @Nullable final List list) {
        // Gson writes a null list as "null", and a list of "a" and "b" as ["a","b"]. A new Gson is
        // built on each call.
        return addMetric(loggableMetric, new Gson().toJson(list));
    }

    public QALog addMetric(final QALoggableMetric loggableMetric, final boolean value) {
        return addMetric(loggableMetric, Boolean.toString(value));
    }

    /**
     * The caller evaluates the value even when condition is false; only the add is skipped.
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric loggableMetric, final byte value)
    {
    return (condition ? addMetric(loggableMetric, value) : this);
    }
    public QALog addMetricIf(final boolean condition, final QALoggableMetric loggableMetric, final char value)
    {
    return (condition ? addMetric(loggableMetric, value) : this);
    }
    public QALog addMetricIf(final boolean condition, final QALoggableMetric loggableMetric, final double value)
    {
    return (condition ? addMetric(loggableMetric, value) : this);
    }
    public QALog addMetricIf(final boolean condition, final QALoggableMetric loggableMetric, final float value)
    {
    return (condition ? addMetric(loggableMetric, value) : this);
    }
    public QALog addMetricIf(final boolean condition, final QALoggableMetric loggableMetric, final int value)
    {
    return (condition ? addMetric(loggableMetric, value) : this);
    }
    public QALog addMetricIf(final boolean condition, final QALoggableMetric loggableMetric, final long value)
    {
    return (condition ? addMetric(loggableMetric, value) : this);
    }
    public QALog addMetricIf(final boolean condition, final QALoggableMetric loggableMetric, final Activity value)
    {
    return (condition ? addMetric(loggableMetric, value) : this);
    }
    /**
     * This resolves to the Object overload even when the runtime value is a String or an Activity,
     * because the choice is made on the parameter's declared type.
     */
    public QALog addMetricIf(final boolean condition, final QALoggableMetric loggableMetric, final Object value)
    {
    return (condition ? addMetric(loggableMetric, value) : this);
    }
    public QALog addMetricIf(final boolean condition, final QALoggableMetric loggableMetric, final String value)
    {
    return (condition ? addMetric(loggableMetric, value) : this);
    }
    public QALog addMetricIf(final boolean condition, final QALoggableMetric loggableMetric, final @Nullable List value)
    {
    return (condition ? addMetric(loggableMetric, value) : this);
    }
    public QALog addMetricIf(final boolean condition, final QALoggableMetric loggableMetric, final boolean value)
    {
    return (condition ? addMetric(loggableMetric, value) : this);
    }
    /**
     * Prints at once on every call. Calling it twice prints the same content twice, with the
     * timestamp taken at creation.
     */
    public void send() { printInternal(); }
}
