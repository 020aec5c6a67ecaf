/*
 * Collects app events as string attribute maps and queues them on one background executor, where
 * runnables turn them into Pinpoint analytics events and submit them. The singleton is set up by
 * initialize, which stores device, identity, locale, network and territory sources and then
 * completes an initialization latch. Report methods may be called before that: every queued
 * runnable except the minimal error reporter waits on the latch before reading those fields. A
 * full event gets the shared attributes from createAnalyticsEvent, then the caller's map and an
 * optional duration metric. Session pause and resume reports record the current activity and drive
 * the Pinpoint session.
 */
package com.amazon.avod.pinpoint.metrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.config.endpointexperiment.EndPointExperimentManager;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.BorgFailureDetails;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.metrics.internal.MetricReportingUtils;
import com.amazon.avod.metrics.pmet.PinpointMetrics;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.pinpoint.internal.PinpointActivityLifecycleTracker;
import com.amazon.avod.pinpoint.internal.PinpointConfig;
import com.amazon.avod.pinpoint.internal.PinpointCustomEvent;
import com.amazon.avod.pinpoint.internal.PinpointManagerHolder;
import com.amazon.avod.purchase.AssociateTagManager;
import com.amazon.avod.purchase.AssociateTagRequestSource;
import com.amazon.avod.sessionmetrics.CustomerSessionManager;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.AppVersionHelper;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.amazon.avod.util.display.metrics.Orientation;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsClient;
import com.amazonaws.mobileconnectors.pinpoint.analytics.AnalyticsEvent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Provides a cleaner API for submitting Amazon Pinpoint custom events that also includes shared attributes and
 * shared metrics. Please read the documentation for {@link PinpointManager} and {@link PinpointCustomEvent} before
 * adding a new event.
 */
public class PinpointEventFactory {
    /**
     * Set on the caller's thread by the session pause and resume reports and read when events are
     * built. It stays null until the first such report, and shared attributes then carry NO_DATA.
     */
    @Nullable
    private Activity mCurrentActivity;
    /**
     * This field and the ones below it up to mAppVersionHelper are assigned only in
     * initializePinpoint. addSharedAttributes reads them without null checks, so it may run only
     * after the latch completes.
     */
    private Application mApplication;
    private String mPackageName;
    private DeviceProperties mDeviceProperties;
    private AndroidIdentity mIdentity;
    private ConfigurationCache mConfigurationCache;
    private Localization mLocalization;
    private NetworkConnectionManager mNetworkConnectionManager;
    private TerritoryConfig mTerritoryConfig;
    /**
     * A snapshot of the holder's manager, taken at initialization and refreshed by
     * reportDevicePropertiesFailedToInitialize. The session reporters use this snapshot, while
     * event reporters read the holder again each time.
     */
    private Optional<PinpointManager> mPinpointManagerOptional;
    private AppVersionHelper mAppVersionHelper;

    /**
     * Captured once when the singleton is constructed. The session reporters read the session and
     * reporting flags from it.
     */
    private final PinpointConfig mPinpointConfig = PinpointConfig.getInstance();
    private final CustomerSessionManager mCustomerSessionManager = CustomerSessionManager.getInstance();
    /**
     * Every report method queues its runnable here, so latch waits and Pinpoint calls happen on
     * this executor rather than in the reporting code.
     */
    private ExecutorService mReportEventExecutor = ExecutorBuilder.newBuilderFor(this, "PinpointEventReporter")
            .build();
    /**
     * Started and completed inside initializePinpoint. Reporters call
     * waitOnInitializationUninterruptibly on it so they don't read fields that are still unset.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);


    /**
     * The value to an attribute when no such information was available, useful for knowing that that value would be
     * there but doesn't have meaning.
     */
    public static final String NO_DATA = "NO_DATA";

    /**
     * Returns the shared instance; {@link #initialize} has to be called on it before events are reported.
     */
    @Nonnull
    public static PinpointEventFactory getInstance() {
        // The holder class is loaded on the first call, so the instance is created lazily, and JVM
        // class initialization makes that creation happen once.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initializes the Pinpoint-related instance variables.
     */
    public void initialize(@Nonnull final Application application, @Nonnull final DeviceProperties deviceProperties,
            @Nonnull final Identity identity, @Nonnull final Localization localization,
            @Nonnull final NetworkConnectionManager networkConnectionManager, @Nonnull final PinpointManagerHolder pinpointManagerHolder,
            @Nonnull final TerritoryConfig territoryConfig) {
        // Delegates with the same arguments. initialize and initializePinpoint have the same
        // effect.
        initializePinpoint(application, deviceProperties, identity, localization, networkConnectionManager,
                pinpointManagerHolder, territoryConfig);
    }

    /**
     * Returns an event with the shared attributes set for a given AnalyticsEvent's name.
     *
     * @param event The name of the event that we are creating.
     * @return The AnalyticsEvent with the shared attributes set, or null if the AnalyticsClient is unavailable.
     */
    @Nullable
    private AnalyticsEvent createAnalyticsEvent(@Nonnull final String event) {
        // The manager is read from the holder when the event is built, so a manager created after
        // initialization is used. Without one, no event is created.
        final Optional<PinpointManager> pinpointManagerOptional = PinpointManagerHolder.getInstance().getPinpointManager();
        // Returning null here, and for a missing client below, is how PinpointEventReporter learns
        // to drop the event and log why.
        if (!pinpointManagerOptional.isPresent()) {
            return null;
        }
        final AnalyticsClient analyticsClient = pinpointManagerOptional.get().getAnalyticsClient();
        if (analyticsClient == null) {
            return null;
        }
        // Shared attributes are added before the reporter adds the caller's map. A caller entry
        // with the same key, such as event_subtype, is added later and replaces the shared value.
        final AnalyticsEvent newEvent = analyticsClient.createEvent(event);
        addSharedAttributes(newEvent);
        return newEvent;
    }

    /**
     * Adds the shared attributes and metrics to the AnalyticsEvent.
     */
    private void addSharedAttributes(@Nonnull final AnalyticsEvent event) {
        // Every value is read at the moment the event is built on the executor, so it reflects
        // device, user and network state then, not when the report method was called.
        event.addAttribute(SharedAttributes.DSN.toString(),                         mDeviceProperties.getDeviceId());
        event.addAttribute(SharedAttributes.DTID.toString(),                        mDeviceProperties.getDeviceTypeId());
        event.addAttribute(SharedAttributes.DEVICE_NAME.toString(),                 mDeviceProperties.getDevice().name());
        event.addAttribute(SharedAttributes.DEVICE_OS_VERSION.toString(),           mDeviceProperties.getOSVersion());
        HouseholdInfo householdInfo = mIdentity.getHouseholdInfo();
        Optional<User> currentUser = householdInfo.getCurrentUser();
        // With no current user, both the account id and the role fall back to NO_DATA.
        event.addAttribute(SharedAttributes.DIRECTED_ID.toString(),                 currentUser.isPresent() ? currentUser.get().getAccountId() : NO_DATA);
        event.addAttribute(SharedAttributes.USER_ROLE.toString(),                   currentUser.isPresent() ? currentUser.get().getRole().toString() : NO_DATA);
        // Each optional is fetched twice, once for the presence check and once for the value.
        // Absent values become NO_DATA.
        event.addAttribute(SharedAttributes.VCR.toString(),                         householdInfo.getVideoCountryOfRecordString().isPresent() ? householdInfo.getVideoCountryOfRecordString().get() : NO_DATA);
        event.addAttribute(SharedAttributes.CURRENT_COUNTRY.toString(),             householdInfo.getCurrentCountryString().isPresent() ? householdInfo.getCurrentCountryString().get() : NO_DATA);
        event.addAttribute(SharedAttributes.AV_MARKETPLACE.toString(),              householdInfo.getAvMarketplace().isPresent() ? householdInfo.getAvMarketplace().get() : NO_DATA);
        event.addAttribute(SharedAttributes.PFM.toString(),                         householdInfo.getUsers().getExternalPreferredMarketplace().isPresent() ? householdInfo.getUsers().getExternalPreferredMarketplace().get() : NO_DATA);
        event.addAttribute(SharedAttributes.APPLICATION_LOCALE.toString(),          mLocalization.getCurrentApplicationLocale().toString());
        event.addAttribute(SharedAttributes.DEVICE_OS_LOCALE.toString(),            mLocalization.getDeviceOSLocale().toString());
        DetailedNetworkInfo networkInfo = mNetworkConnectionManager.getNetworkInfo();
        event.addAttribute(SharedAttributes.MOBILE_NETWORK_TYPE.toString(),         networkInfo.getNetworkType().toString());
        event.addAttribute(SharedAttributes.MOBILE_NETWORK_CLASS.toString(),        networkInfo.getMobileNetworkClass().toString());
        event.addAttribute(SharedAttributes.MOBILE_NETWORK_STATE.toString(),        networkInfo.getNetworkState().toString());
        Optional<String> assocTag = AssociateTagManager.getInstance().getAssociateTag(AssociateTagRequestSource.PINPOINT);
        // Sent as the string "true" when an associate tag exists for the PINPOINT request source,
        // otherwise "false".
        event.addAttribute(SharedAttributes.APPLICATION_IS_PRELOAD.toString(),      String.valueOf(assocTag.isPresent()));
        // mPackageName holds the build name from MetricReportingUtils, so this attribute is that
        // build name.
        event.addAttribute(SharedAttributes.APPLICATION_VERSION_NAME.toString(),    mPackageName);
        event.addAttribute(SharedAttributes.AFFINITY_URL.toString(),                mTerritoryConfig.getAffinityUrl().toString());
        VersionProperties versionProperties = VersionProperties.getInstance();
        // Until VersionProperties is initialized, the installation source is NO_DATA instead of a
        // call to get().
        event.addAttribute(SharedAttributes.APPLICATION_INSTALLATION_SOURCE.toString(),     versionProperties.isInitialized() ? versionProperties.get().toString() : NO_DATA);
        event.addAttribute(SharedAttributes.INSTALLER_PACKAGE_NAME.toString(),              mAppVersionHelper.getCurrentInstallerPackageName());
        event.addAttribute(SharedAttributes.CUSTOMER_SESSION_ID.toString(),                 mCustomerSessionManager.getCurrentSessionUuid().or(NO_DATA));
        event.addAttribute(SharedAttributes.APPLICATION_CURRENT_ACTIVITY.toString(),        mCurrentActivity != null ? mCurrentActivity.getLocalClassName() : NO_DATA);
        event.addAttribute(SharedAttributes.EVENT_SUBTYPE.toString(),                       NO_DATA); // overwrite EVENT_SUBTYPE elsewhere for sub event categories or destinations.
        Orientation orientation = mConfigurationCache.getOrientationEnum();
        event.addAttribute(SharedAttributes.DEVICE_ORIENTATION.toString(),                  orientation.toReportableString());
        // Orientation goes out as an attribute string, but the two screen widths are numeric
        // metrics, so they are widened to double.
        event.addMetric(SharedAttributes.DEVICE_LANDSCAPE_WIDTH_DP.toString(),              (double) mConfigurationCache.getLandscapeScreenWidthDp());
        event.addMetric(SharedAttributes.DEVICE_PORTRAIT_WIDTH_DP.toString(),               (double) mConfigurationCache.getPortraitScreenWidthDp());
    }

    /**
     * Sets the Pinpoint-related instance variables.
     */
    public void initializePinpoint(@Nonnull final Application application, @Nonnull final DeviceProperties deviceProperties,
                                   @Nonnull final Identity identity, @Nonnull final Localization localization,
                                   @Nonnull final NetworkConnectionManager networkConnectionManager, @Nonnull final PinpointManagerHolder pinpointManagerHolder,
                                   @Nonnull final TerritoryConfig territoryConfig) {
        // Each argument is null-checked before the latch starts, so a null argument throws
        // NullPointerException before the latch is started or completed.
        mApplication = checkNotNull(application, "application");
        // The application context is checked separately because the build name is derived from it,
        // not from the Application itself.
        mPackageName = MetricReportingUtils.getAvodBuildName(checkNotNull(application.getApplicationContext(), "context"));
        mDeviceProperties = checkNotNull(deviceProperties, "deviceProperties");
        mIdentity = checkNotNull(identity, "identity");
        mLocalization = checkNotNull(localization, "localization");
        mNetworkConnectionManager = checkNotNull(networkConnectionManager, "networkConnectionManager");
        mTerritoryConfig = checkNotNull(territoryConfig, "territoryConfig");
        // Started only after the required fields are set. The 30-second value is handed to
        // InitializationLatch, whose timeout handling lives there.
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        // If the holder has no manager yet, this stays absent until
        // reportDevicePropertiesFailedToInitialize refreshes it. The session reporters then log
        // and skip.
        mPinpointManagerOptional = pinpointManagerHolder.getPinpointManager();

        // Registers the shared lifecycle tracker with the application. Activity lifecycle events
        // from then on go to that tracker.
        mApplication.registerActivityLifecycleCallbacks(PinpointActivityLifecycleTracker.getInstance());
        mAppVersionHelper = new AppVersionHelper(mApplication);
        mConfigurationCache = ConfigurationCache.getInstance();
        // Reporters blocked in waitOnInitializationUninterruptibly proceed only after this. If any
        // step above throws, this line is not reached.
        mInitializationLatch.complete();
    }

    /**
     * Reports that the given Activity hasn't been stopped yet.
     */
    @SafeBeforeInitialization
    public void reportActivityNotStopped(final String activityName) {
        // ImmutableMap.of rejects null values, so a null activityName throws NullPointerException
        // here on the caller's thread, before anything is queued.
        final ImmutableMap<String,String> data = ImmutableMap.<String,String>of(
                SharedAttributes.APPLICATION_CURRENT_ACTIVITY.toString(),   activityName
        );
        // The activity name uses the shared attribute key, so it replaces the shared
        // current-activity value on this event.
        mReportEventExecutor.execute(new PinpointEventReporter(PinpointCustomEvent.ActivityNotStopped, data, Optional.<Double>absent()));
        DLog.logf("Queued %s Analytics Event to Pinpoint", PinpointCustomEvent.ActivityNotStopped);
    }

    /**
     * Events fired during app init and the duration of those events.
     */
    @SafeBeforeInitialization
    public void reportApplicationInitializedEvent(final Long durationMs, String eventSubtype) {
        // The caller's subtype replaces the shared NO_DATA event_subtype. ImmutableMap rejects a
        // null subtype.
        final ImmutableMap<String,String> data = ImmutableMap.<String,String>builder()
                .put(SharedAttributes.EVENT_SUBTYPE.toString(),             eventSubtype)
                .build();
        // durationMs is unboxed here, so a null value throws on the caller's thread. For example,
        // 1500 is sent as the metric duration = 1500.0.
        mReportEventExecutor.execute(new PinpointEventReporter(PinpointCustomEvent.AppInit, data, Optional.of(durationMs.doubleValue())));
        DLog.logf("Queued %s Analytics Event to Pinpoint", PinpointCustomEvent.AppInit);
    }

    /**
     * Reports the current device capability set id, or an empty value when none is given.
     */
    @SafeBeforeInitialization
    public void reportDeviceCapabilitiesEvent(final @Nonnull Optional<String> cmsVersionId) {
        // A single-entry map keyed by the capability set id attribute. The call never sends
        // NO_DATA for it.
        final ImmutableMap<String,String> attributes = ImmutableMap.<String,String>of(
                DeviceCapabilityAttributes.DCAPS_DEVICE_CAPABILITY_SET_ID.toString(),
                cmsVersionId.or("")
        );
        mReportEventExecutor.execute(new PinpointEventReporter(PinpointCustomEvent.DeviceCapabilities, attributes, Optional.<Double>absent()));
        DLog.logf("Queued %s Analytics Event to Pinpoint", PinpointCustomEvent.DeviceCapabilities);
    }

    /**
     * Reports that there was an error initializing the device properties. Unlike other events, this one is reported
     * with only a minimal set of attributes and doesn't wait for this factory to be initialized.
     */
    @SafeBeforeInitialization
    public void reportDevicePropertiesFailedToInitialize(@Nonnull final String errorCode, @Nonnull final Context context, @Nonnull final DeviceProperties deviceProperties) {
        // Unlike the other reports, every argument is checked up front, because this event is
        // built from them alone.
        checkNotNull(errorCode, "errorCode");
        checkNotNull(context, "context");
        checkNotNull(deviceProperties, "deviceProperties");
        // The attributes are assembled by hand because the fields addSharedAttributes needs may be
        // unset when device properties failed.
        ImmutableMap.Builder<String,String> dataBuilder = ImmutableMap.builder();
        dataBuilder.put(GenericErrorAttributes.ERROR_CODE.toString(),               errorCode);
        dataBuilder.put(GenericErrorAttributes.ERROR_CODE_ACTION_GROUP.toString(),  "DevicePropertiesInitialization");
        // The BeforeInit getters return optionals, so each missing identifier becomes NO_DATA
        // rather than a failure.
        dataBuilder.put(SharedAttributes.DSN.toString(),                            deviceProperties.getDeviceIdBeforeInit().or(NO_DATA));
        dataBuilder.put(SharedAttributes.DTID.toString(),                           deviceProperties.getDeviceTypeIdBeforeInit().or(NO_DATA));
        dataBuilder.put(SharedAttributes.DEVICE_OS_VERSION.toString(),              deviceProperties.getOSVersion());
        // Derives the build name from the given context, the same source initializePinpoint uses
        // for mPackageName.
        dataBuilder.put(SharedAttributes.APPLICATION_VERSION_NAME.toString(),       MetricReportingUtils.getAvodBuildName(context));
        dataBuilder.put(SharedAttributes.DEVICE_NAME.toString(),                    deviceProperties.getDeviceNameBeforeInit().or(NO_DATA));
        dataBuilder.put(SharedAttributes.CUSTOMER_SESSION_ID.toString(),            mCustomerSessionManager.getCurrentSessionUuid().or(NO_DATA));
        Optional<String> assocTag = AssociateTagManager.getInstance().getAssociateTag(AssociateTagRequestSource.PINPOINT);
        dataBuilder.put(SharedAttributes.APPLICATION_IS_PRELOAD.toString(),         String.valueOf(assocTag.isPresent()));
        // mCurrentActivity can already be set before initialization, because session reports
        // assign it on the caller's thread.
        dataBuilder.put(SharedAttributes.APPLICATION_CURRENT_ACTIVITY.toString(),   mCurrentActivity != null ? mCurrentActivity.getLocalClassName() : NO_DATA);
        VersionProperties versionProperties = VersionProperties.getInstance();
        dataBuilder.put(SharedAttributes.APPLICATION_INSTALLATION_SOURCE.toString(), versionProperties.isInitialized() ? versionProperties.get().toString() : NO_DATA);

        // Flags 0 asks for basic package info only. The package's own name becomes the event
        // subtype.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null PackageInfo and a NameNotFoundException both leave the subtype as NO_DATA, so
            // the key is present in every case.
            if (packageInfo == null) {
                dataBuilder.put(SharedAttributes.EVENT_SUBTYPE.toString(),          NO_DATA);
            } else {
                dataBuilder.put(SharedAttributes.EVENT_SUBTYPE.toString(), packageInfo.packageName);
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            dataBuilder.put(SharedAttributes.EVENT_SUBTYPE.toString(),              NO_DATA);
        }

        // Do not rely on other Pinpoint setup being complete; make sure a PinpointManager exists before reporting.
        PinpointManagerHolder pinpointManagerHolder = PinpointManagerHolder.getInstance();
        // A manager is created from the context only when the holder has none, so an existing
        // manager is reused.
        if (!pinpointManagerHolder.getPinpointManager().isPresent()) {
            pinpointManagerHolder.initialize(context);
        }

        // Refreshes the snapshot so later session pause and resume reports can use the manager
        // created above.
        mPinpointManagerOptional = pinpointManagerHolder.getPinpointManager();

        // The minimal reporter doesn't wait on the latch or add shared attributes, so this event
        // can be sent while the factory is still uninitialized.
        mReportEventExecutor.execute(new PinpointMinimalEventReporter(PinpointCustomEvent.Error, dataBuilder.build()));
        DLog.logf("Queued %s Analytics Event to Pinpoint", PinpointCustomEvent.Error);
    }

    /**
     * Reports an error event in the application, optionally with Borg failure details.
     */
    @SafeBeforeInitialization
    public void reportErrorEvent(final @Nonnull String errorCode, final @Nonnull String errorCodeActionGroup, final @Nonnull String logTag,
            final @Nonnull Optional<String> gti, final @Nonnull Optional<BorgFailureDetails> borgFailureDetails) {
        // All five arguments are checked on the caller's thread, so a null throws here instead of
        // failing on the executor.
        checkNotNull(errorCode, "errorCode");
        checkNotNull(errorCodeActionGroup, "errorCodeActionGroup");
        checkNotNull(logTag, "logTag");
        checkNotNull(gti, "gti");
        checkNotNull(borgFailureDetails, "borgFailureDetails");
        String processedGTI;
        // Title ids are sent only when the config allows it. For example, with reporting off, a
        // gti of Optional.of("x") still goes out as REPORTING_DISABLED, and with it on, an absent
        // gti goes out as NO_DATA.
        if (mPinpointConfig.isPinpointTitleIdReportingEnabled()) {
            processedGTI = gti.or(NO_DATA);
        } else {
            processedGTI = "REPORTING_DISABLED";
        }
        // ImmutableMap.Builder throws at build() on duplicate keys, so any attribute added here
        // must not reuse a key already put.
        ImmutableMap.Builder<String,String> dataBuilder = ImmutableMap.<String,String>builder()
                .put(GenericErrorAttributes.ERROR_CODE.toString(),                  errorCode)
                .put(GenericErrorAttributes.ERROR_CODE_ACTION_GROUP.toString(),     errorCodeActionGroup)
                .put(GenericErrorAttributes.LOG_TAG.toString(),                     logTag)
                .put(GenericErrorAttributes.GTI.toString(),                         processedGTI)
                .put(SharedAttributes.EVENT_SUBTYPE.toString(),                     EndPointExperimentManager.getInstance().getEndPointMetricType());
        // The detail attributes appear only when details are given. Each missing piece gets its
        // own placeholder, such as NO_REQUEST_ID, so each key is present.
        if (borgFailureDetails.isPresent()) {
            BorgFailureDetails details = borgFailureDetails.get();
            final String exceptionClass = details.getExceptionClassName().or("NO_EXCEPTION");
            dataBuilder.put(BorgErrorAttributes.REQUEST_ID.toString(),              details.getRequestId().or("NO_REQUEST_ID"));
            dataBuilder.put(BorgErrorAttributes.ERROR_ID.toString(),                details.getErrorId().or("NO_ERROR_ID"));
            dataBuilder.put(BorgErrorAttributes.ERROR_MESSAGE.toString(),           details.getErrorMessage().or("NO_ERROR_MESSAGE"));
            dataBuilder.put(BorgErrorAttributes.ATOM_FAILURES.toString(),           details.getAtomSourceFailures().or("NO_ATOM_FAILURES"));
            dataBuilder.put(BorgErrorAttributes.EXCEPTION_CLASS.toString(),         exceptionClass);
        }
        mReportEventExecutor.execute(new PinpointEventReporter(PinpointCustomEvent.Error, dataBuilder.build(), Optional.<Double>absent()));
        DLog.logf("Queued %s Analytics Event to Pinpoint", PinpointCustomEvent.Error);
    }

    /**
     * Reports when a locale change event happens.
     */
    @SafeBeforeInitialization
    public void reportLocaleChangeEvent(final @Nonnull String oldLocale, final @Nonnull String newLocale, final @Nonnull String localeResolutionReason, final @Nonnull String localizationType) {
        // All four values go into an ImmutableMap, which rejects nulls on the caller's thread.
        final ImmutableMap<String,String> data = ImmutableMap.<String,String>builder()
                .put(LocaleChangeAttributes.OLD_LOCALE.toString(),                  oldLocale)
                .put(LocaleChangeAttributes.NEW_LOCALE.toString(),                  newLocale)
                .put(LocaleChangeAttributes.LOCALE_RESOLUTION_REASON.toString(),    localeResolutionReason)
                .put(LocaleChangeAttributes.LOCALIZATION_TYPE.toString(),    localizationType)
                .build();
        mReportEventExecutor.execute(new PinpointEventReporter(PinpointCustomEvent.LocaleChange, data, Optional.<Double>absent()));
        DLog.logf("Queued %s Analytics Event to Pinpoint", PinpointCustomEvent.LocaleChange);
    }

    /**
     * Reports when the price change dialog is shown.
     *
     * @param price The price displayed in this dialog version.
     * @param oldSku The SKU previously associated with this GTI.
     * @param newSku The SKU currently associated with this GTI.
     */
    @SafeBeforeInitialization
    public void reportPriceChangeDialogShown(final @Nonnull String price,
                                             final @Nonnull String oldSku,
                                             final @Nonnull String newSku) {
        // The price string is sent as given, with no formatting or parsing.
        final ImmutableMap<String, String> data = ImmutableMap.<String, String>builder()
                .put(PriceChangeDialogAttributes.PRICE.toString(), price)
                .put(PriceChangeDialogAttributes.OLD_SKU.toString(), oldSku)
                .put(PriceChangeDialogAttributes.NEW_SKU.toString(), newSku)
                .build();
        mReportEventExecutor.execute(
                new PinpointEventReporter(PinpointCustomEvent.PriceChangeDialog, data, Optional.<Double>absent()));
        DLog.logf("Queued %s Analytics Event to Pinpoint", PinpointCustomEvent.PriceChangeDialog);
    }

    /**
     * Reports when a user takes action on the price change dialog.
     *
     * @param userAction The string representation of the action the user took.
     * @param oldSku The SKU previously associated with this GTI.
     * @param newSku The SKU currently associated with this GTI.
     */
    @SafeBeforeInitialization
    public void reportPriceChangeDialogUserAction(final @Nonnull String userAction,
                                                  final @Nonnull String oldSku,
                                                  final @Nonnull String newSku) {
        // The old and new SKU keys are the same strings as in the dialog-shown event, so the two
        // events can be matched on them.
        final ImmutableMap<String, String> data = ImmutableMap.<String, String>builder()
                .put(PriceChangeDialogUserActionAttributes.USER_ACTION.toString(), userAction)
                .put(PriceChangeDialogUserActionAttributes.OLD_SKU.toString(), oldSku)
                .put(PriceChangeDialogUserActionAttributes.NEW_SKU.toString(), newSku)
                .build();
        mReportEventExecutor.execute(
                new PinpointEventReporter(PinpointCustomEvent.PriceChangeDialogUserAction, data, Optional.<Double>absent()));
        DLog.logf("Queued %s Analytics Event to Pinpoint", PinpointCustomEvent.PriceChangeDialogUserAction);
    }

    /**
     * Reports information about a push notification event on the client.
     */
    @SafeBeforeInitialization
    public void reportPushNotificationEvent(final @Nonnull ImmutableMap<String, String> data) {
        // The caller supplies the whole attribute map, for example keyed by
        // PushNotificationAttributes names. It is added as is over the shared attributes.
        mReportEventExecutor.execute(
                new PinpointEventReporter(PinpointCustomEvent.PushNotification, data, Optional.<Double>absent()));
        DLog.logf("Queued %s Analytics Event to Pinpoint", PinpointCustomEvent.PushNotification);
    }

    /**
     * Bixby card
     */
    @SafeBeforeInitialization
    public void reportSamsungBixbyCardShowPrimeVideoContent(final int cardId) {
        // The card id is sent as its decimal string under the literal key cardId. For example, 42
        // becomes "42".
        final ImmutableMap<String, String> data = ImmutableMap.<String, String>builder()
                .put("cardId", Integer.toString(cardId))
                .build();
        mReportEventExecutor.execute(
                new PinpointEventReporter(PinpointCustomEvent.SamsungBixbyHomeCard, data, Optional.<Double>absent()));
        DLog.logf("Queued %s Analytics Event to Pinpoint", PinpointCustomEvent.SamsungBixbyHomeCard);
    }

    /**
     * Report a session pause
     */
    @SafeBeforeInitialization
    public void reportSessionPauseEvent(final Activity activity) {
        // Assigned before queuing, so events built after this carry the activity as their
        // current-activity attribute. A null activity is stored first and then throws on
        // getLocalClassName.
        mCurrentActivity = activity;
        // The name is captured now because mCurrentActivity may change again before the runnable
        // runs.
        mReportEventExecutor.execute(new SessionPauseEventReporter(mCurrentActivity.getLocalClassName()));
        DLog.logf("Queued pause session event to Pinpoint");
    }

    /**
     * Report a session resume
     */
    @SafeBeforeInitialization
    public void reportSessionResumeEvent(final Activity activity) {
        // Same ordering as the pause report: store the activity first, then capture its name for
        // the queued runnable.
        mCurrentActivity = activity;
        mReportEventExecutor.execute(new SessionResumeEventReporter(mCurrentActivity.getLocalClassName()));
        DLog.logf("Queued resume session event to Pinpoint");
    }

    /**
     * Reports that a web view has tried to load a URL but the request failed due to network issues.
     * @param referrerUri url that caused this network error
     */
    @SafeBeforeInitialization
    public void reportWebViewLoadFailNoNetwork(@Nonnull final Uri referrerUri) {
        // The URI is converted with toString and sent as the only event-specific attribute.
        checkNotNull(referrerUri, "referrerUri");
        ImmutableMap.Builder<String,String> dataBuilder = ImmutableMap.builder();
        dataBuilder.put(WebViewLoadFailNoNetworkAttributes.REFERRER_URI.toString(), referrerUri.toString());
        final ImmutableMap<String,String> data = dataBuilder.build();
        mReportEventExecutor.execute(new PinpointEventReporter(PinpointCustomEvent.WebViewLoadFailNoNetwork, data, Optional.<Double>absent()));
        DLog.logf("Queued %s Analytics Event to Pinpoint", PinpointCustomEvent.WebViewLoadFailNoNetwork);
    }

    /**
     * Wait on Pinpoint initialization to complete
     */
    public void waitOnInitializationUninterruptibly() {
        // Blocks without reacting to interrupts until initializePinpoint completes the latch, as
        // InitializationLatch defines.
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * A static class, so it reaches the factory through getInstance() and never holds a reference
     * to a particular instance.
     */
    private static class PinpointEventReporter implements Runnable {
        private PinpointCustomEvent mEventName;
        private ImmutableMap<String, String> mData;
        private Optional<Double> mDuration;

        /**
         * duration isn't null-checked. Pass Optional.absent() for no metric, because run calls
         * isPresent on it.
         */
        PinpointEventReporter(@Nonnull final PinpointCustomEvent eventName, @Nonnull final ImmutableMap<String,String> data, Optional<Double> duration) {
            mEventName = checkNotNull(eventName, "eventName");
            mData = checkNotNull(data,  "data");
            mDuration = duration;
        }

        /**
         * An event is sent only when reporting is enabled overall and this event name is
         * whitelisted. If either is false, it is dropped.
         */
        private boolean shouldReportToMobileAnalytics(@Nullable final PinpointCustomEvent eventName) {
            final PinpointConfig actualLocalConfiguration = PinpointConfig.getInstance();
            return actualLocalConfiguration.isReportingEnabled() && actualLocalConfiguration.isCustomEventWhitelisted(eventName);
        }

        @Override
        public void run() {
            // Waits before anything else so that addSharedAttributes, reached through
            // createAnalyticsEvent, finds the initialized fields.
            getInstance().waitOnInitializationUninterruptibly();

            if (!shouldReportToMobileAnalytics(mEventName)) {
                DLog.logf("Ignoring request to report %s event to Pinpoint", mEventName);
                return;
            }

            // This manager is used for recording below, while createAnalyticsEvent reads the
            // holder again on its own.
            Optional<PinpointManager> pinpointManagerOptional = PinpointManagerHolder.getInstance().getPinpointManager();
            if (!pinpointManagerOptional.isPresent()) {
                DLog.logf("PinpointManager is null, ignoring request to report %s event to Pinpoint", mEventName);
                return;
            }

            // createAnalyticsEvent builds on the manager the holder has when it runs.
            final AnalyticsEvent pinpointEvent = getInstance().createAnalyticsEvent(mEventName.toString());
            // Null means the holder had no manager or no analytics client when the event was
            // built.
            if (pinpointEvent == null) {
                DLog.logf("PinpointManager's AnalyticsClient is null, ignoring request to report %s event to Pinpoint", mEventName.toString());
                return;
            }
            // Caller entries are added after the shared ones, so a matching key replaces the
            // shared value.
            for (Map.Entry<String, String> entry : mData.entrySet()) {
                pinpointEvent.addAttribute(entry.getKey(), entry.getValue());
            }
            // The metric name is the literal duration. It is added only for reports that pass a
            // value, such as app init.
            if (mDuration.isPresent()) {
                pinpointEvent.addMetric("duration", mDuration.or(0.0));
            }
            // Recorded and then submitted right away, instead of waiting for a later batch.
            pinpointManagerOptional.get().getAnalyticsClient().recordEvent(pinpointEvent);
            pinpointManagerOptional.get().getAnalyticsClient().submitEvents();
            DLog.logf("Successfully reported %s event to Pinpoint", mEventName);
            DLog.devf("Details of %s event reported to Pinpoint: %s", mEventName, pinpointEvent);
            // Counts one submission for this event name after the submit call returns.
            Profiler.reportCounterWithNameParameters(PinpointMetrics.SUBMIT_EVENT, ImmutableList.of(mEventName));
        }
    }

    /**
     * Same gating and recording as PinpointEventReporter, but with no latch wait, no shared
     * attributes and no duration metric.
     */
    private static class PinpointMinimalEventReporter implements Runnable {
        private PinpointCustomEvent mEventName;
        private ImmutableMap<String, String> mData;

        PinpointMinimalEventReporter(@Nonnull final PinpointCustomEvent eventName, @Nonnull final ImmutableMap<String,String> data) {
            mEventName = checkNotNull(eventName, "eventName");
            mData = checkNotNull(data,  "data");
        }

        private boolean shouldReportToMobileAnalytics(@Nullable final PinpointCustomEvent eventName) {
            final PinpointConfig actualLocalConfiguration = PinpointConfig.getInstance();
            return actualLocalConfiguration.isReportingEnabled() && actualLocalConfiguration.isCustomEventWhitelisted(eventName);
        }

        @Override
        public void run() {
            if (!shouldReportToMobileAnalytics(mEventName)) {
                DLog.logf("Ignoring request to report %s event to Pinpoint", mEventName);
                return;
            }

            Optional<PinpointManager> pinpointManagerOptional = PinpointManagerHolder.getInstance().getPinpointManager();
            if (!pinpointManagerOptional.isPresent()) {
                DLog.logf("PinpointManager is null, ignoring request to report %s event to Pinpoint", mEventName);
                return;
            }

            // The event is created straight on the client, bypassing createAnalyticsEvent, so no
            // field that needs initialization is read.
            final AnalyticsEvent pinpointEvent = pinpointManagerOptional.get().getAnalyticsClient().createEvent(mEventName.toString());
            if (pinpointEvent == null) {
                DLog.logf("PinpointManager's AnalyticsClient is null, ignoring request to report %s event to Pinpoint", mEventName.toString());
                return;
            }
            for (Map.Entry<String, String> entry : mData.entrySet()) {
                pinpointEvent.addAttribute(entry.getKey(), entry.getValue());
            }
            pinpointManagerOptional.get().getAnalyticsClient().recordEvent(pinpointEvent);
            pinpointManagerOptional.get().getAnalyticsClient().submitEvents();
            DLog.logf("Successfully reported %s event to Pinpoint", mEventName);
            DLog.devf("Details of %s event reported to Pinpoint: %s", mEventName, pinpointEvent);
            Profiler.reportCounterWithNameParameters(PinpointMetrics.SUBMIT_EVENT, ImmutableList.of(mEventName));
        }
    }

    /**
     * Attribute names for push notification events; each is reported with the "push_" prefix.
     */
    public enum PushNotificationAttributes {
        /**
         * Each name here is sent with the push_ prefix that toString adds. For example, PROVIDER
         * becomes push_provider.
         */
        EVENT_NAME                  ("event_name"),
        PROVIDER                    ("provider"),
        PROVIDER_REGISTRATION_ID    ("provider_registration_id"),
        PROVIDER_KEY                ("provider_key"),
        HARDWARE_ID                 ("hardware_id"),
        APP_INSTALL_ID              ("app_install_id"),
        TOPIC_PREFERENCES           ("topic_preferences"),
        SUBSCRIBED_TO_ALL_TOPICS    ("subscribed_to_all_initially"),
        REGISTERED_WITH_RTN         ("registered_with_RTN"),
        ENABLED_BY_USER             ("enabled_by_user"),
        ENABLED_ON_DEVICE           ("enabled_on_device"),
        SUPPORTED_BY_DEVICE         ("supported_by_device");


        private final static String PREFIX = "push_";
        private final String mName;

        PushNotificationAttributes(String name) { mName = name; }

        @Override
        public String toString() {
            // Builds the key on every call. For example, ENABLED_ON_DEVICE yields
            // push_enabled_on_device.
            return PREFIX + mName;
        }
    }

    /**
     * Keys common to every error event, shared by reportErrorEvent and the device-properties
     * failure report.
     */
    private enum GenericErrorAttributes {
        ERROR_CODE                  ("error_code"),
        ERROR_CODE_ACTION_GROUP     ("error_code_action_group"),
        LOG_TAG                     ("log_tag"),
        GTI                         ("gti");


        private final String mName;

        GenericErrorAttributes(String name) { mName = name; }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Additional detail on GenericErrorAttributes.ERROR_CODE for Borg failures.
     */
    private enum BorgErrorAttributes {
        /**
         * Each key carries a borg_ prefix so it doesn't collide with the generic error keys in the
         * same builder.
         */
        REQUEST_ID("borg_request_id"),
        ERROR_ID("borg_error_id"),
        ERROR_MESSAGE("borg_error_message"),
        ATOM_FAILURES("borg_atom_source_failures"),
        EXCEPTION_CLASS("borg_exception_class");

        private final String mName;

        BorgErrorAttributes(String name) { mName = name; }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Keys for reportLocaleChangeEvent. toString returns the wire name.
     */
    private enum LocaleChangeAttributes {
        OLD_LOCALE              ("old_locale"),
        NEW_LOCALE              ("new_locale"),
        LOCALE_RESOLUTION_REASON("locale_resolution_reason"),
        LOCALIZATION_TYPE       ("localization_type");

        private final String name;

        LocaleChangeAttributes(String name) { this.name = name; }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Its SKU names match PriceChangeDialogUserActionAttributes, so both dialog events use the
     * same keys.
     */
    private enum PriceChangeDialogAttributes {
        PRICE("price"),
        OLD_SKU("old_sku"),
        NEW_SKU("new_sku");

        private final String mName;

        PriceChangeDialogAttributes(String mName) {
            this.mName = mName;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Keys for reportPriceChangeDialogUserAction.
     */
    private enum PriceChangeDialogUserActionAttributes {
        USER_ACTION("user_action"),
        OLD_SKU("old_sku"),
        NEW_SKU("new_sku");

        private final String mName;

        PriceChangeDialogUserActionAttributes(String mName) {
            this.mName = mName;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Single key for reportDeviceCapabilitiesEvent.
     */
    private enum DeviceCapabilityAttributes {
        DCAPS_DEVICE_CAPABILITY_SET_ID  ("dcaps_device_capability_set_id");

        private final String mName;

        DeviceCapabilityAttributes(String name) { mName = name; }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Single key for reportWebViewLoadFailNoNetwork.
     */
    private enum WebViewLoadFailNoNetworkAttributes {
        REFERRER_URI    ("referrer_uri");

        private final String mName;

        WebViewLoadFailNoNetworkAttributes(String name) { mName = name; }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * The lint warning is suppressed because the static instance keeps references to the
     * Application and the current Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static final class SingletonHolder {
        /**
         * Created on the first getInstance call, when this holder class is loaded.
         */
        public static final PinpointEventFactory INSTANCE = new PinpointEventFactory();
    }

    /**
     * Attribute names shared by every event created through {@link #createAnalyticsEvent}.
     */
    private enum SharedAttributes {
        /**
         * toString gives the wire name. The enum supplies the keys for addSharedAttributes, the
         * device-properties failure event and the activity-not-stopped event.
         */
        APPLICATION_CURRENT_ACTIVITY("application_current_activity"),
        APPLICATION_INSTALLATION_SOURCE("application_installation_source"),
        APPLICATION_VERSION_NAME("application_version_name"),
        APPLICATION_IS_PRELOAD("application_is_preload"),
        APPLICATION_LOCALE("application_locale"),
        AFFINITY_URL("affinity_url"),
        CURRENT_COUNTRY("current_country"),
        CUSTOMER_SESSION_ID("customer_session_id"),
        DEVICE_OS_LOCALE("device_os_locale"),
        DEVICE_OS_VERSION("device_os_version"),
        DEVICE_ORIENTATION ("device_orientation"),
        DEVICE_NAME("device_name"),
        DIRECTED_ID("directed_id"),
        DSN("dsn"),
        DTID("dtid"),
        INSTALLER_PACKAGE_NAME("installer_package_name"),
        AV_MARKETPLACE("av_marketplace"),
        MOBILE_NETWORK_TYPE("mobile_network_type"),
        MOBILE_NETWORK_CLASS("mobile_network_class"),
        MOBILE_NETWORK_STATE("mobile_network_state"),
        PFM("pfm"),
        USER_ROLE("user_role"),
        /**
         * Set to NO_DATA by default and replaced by reports that pass their own subtype, such as
         * app init and error events.
         */
        EVENT_SUBTYPE("event_subtype"),
        VCR("vcr"),
        /**
         * Sent as numeric metrics, while every other entry here is sent as a string attribute.
         */
        DEVICE_LANDSCAPE_WIDTH_DP("device_landscape_width_dp"),
        DEVICE_PORTRAIT_WIDTH_DP("device_portrait_width_dp");

        private final String name;

        SharedAttributes(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Pauses the Pinpoint session and submits pending events.
     */
    private class SessionPauseEventReporter implements Runnable {
        /**
         * An inner class rather than static, so it reads the enclosing factory's config and
         * manager snapshot directly.
         */
        private String mActivityName;

        SessionPauseEventReporter(String activityName) {
            mActivityName = checkNotNull(activityName, "activityName");
        }

        @Override
        public void run() {
            // Waiting also ensures mPinpointManagerOptional has been assigned by
            // initializePinpoint before it is checked.
            getInstance().waitOnInitializationUninterruptibly();
            // The session flag and the general reporting flag must both be set. The whitelist is
            // not consulted for session events.
            if (mPinpointConfig.isSessionReportingEnabled() && mPinpointConfig.isReportingEnabled()) {
                if (!mPinpointManagerOptional.isPresent()) {
                    DLog.logf("PinpointManager is null, ignoring request to report report pause session event to Pinpoint for activity %s", mActivityName);
                } else {
                    DLog.logf("Reporting pause session event to Pinpoint for activity %s", mActivityName);
                    // The session is paused, then queued events are submitted through the same
                    // manager.
                    mPinpointManagerOptional.get().getSessionClient().pauseSession();
                    mPinpointManagerOptional.get().getAnalyticsClient().submitEvents();
                    // Counted as a submission under the PauseSession name, even though no custom
                    // event is created.
                    Profiler.reportCounterWithNameParameters(PinpointMetrics.SUBMIT_EVENT, ImmutableList.of(PinpointCustomEvent.PauseSession));
                }
            } else {
                DLog.logf("Ignoring request to report pause event to Pinpoint");
            }
        }
    }

    /**
     * Resumes the Pinpoint session and submits pending events.
     */
    private class SessionResumeEventReporter implements Runnable {
        /**
         * Mirrors SessionPauseEventReporter but resumes the session instead.
         */
        private String mActivityName;

        SessionResumeEventReporter(String activityName) {
            mActivityName = checkNotNull(activityName, "activityName");
        }

        @Override
        public void run() {
            // Blocks until initialization, like the pause reporter, before reading the manager
            // snapshot.
            getInstance().waitOnInitializationUninterruptibly();
            // Uses the same two flags as the pause reporter to decide whether anything is sent.
            if (mPinpointConfig.isSessionReportingEnabled() && mPinpointConfig.isReportingEnabled()) {
                if (!mPinpointManagerOptional.isPresent()) {
                    DLog.logf("PinpointManager is null, ignoring request to report resume session event to Pinpoint for activity %s", mActivityName);
                } else {
                    DLog.logf("Reporting resume session event to Pinpoint for activity %s", mActivityName);
                    // The session is resumed before pending events are submitted.
                    mPinpointManagerOptional.get().getSessionClient().resumeSession();
                    mPinpointManagerOptional.get().getAnalyticsClient().submitEvents();
                    // Counted under the ResumeSession name.
                    Profiler.reportCounterWithNameParameters(PinpointMetrics.SUBMIT_EVENT, ImmutableList.of(PinpointCustomEvent.ResumeSession));
                }
            } else {
                DLog.logf("Ignoring request to report pause event to Pinpoint");
            }
        }
    }
}
