/*
 * Builds the JSON event data for Insights logs and turns stored event data back into uploadable
 * events. createLogEventData puts the log type, tag, timestamp and caller's map into a body, adds
 * user, state and application blocks gathered from injected singletons, and wraps the JSON string
 * in a BaseEventData of type INSIGHTS. createEvent later maps stored data to InsightsLogEvent for
 * single INSIGHTS entries or to InsightsBatchedLogEvent for INSIGHTS_BATCH entries, attaching
 * device query parameters. initialize must set the Context before log event data is built, and the
 * latch enforces that order.
 */
package com.amazon.avod.insights;

import static com.amazon.avod.insights.DataKeys.*;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.locale.internal.SystemLocaleTracker;
import com.amazon.avod.purchase.AssociateTagManager;
import com.amazon.avod.purchase.AssociateTagRequestSource;
import com.amazon.avod.sessionmetrics.CustomerSessionManager;
import com.amazon.avod.util.AppVersionHelper;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.JSONUtils;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the {@link EventData} objects used for Insights and the event objects used to
 * upload those events to the server.  You must call initialize(Context) before creating
 * log event data.
 */
public class InsightsEventFactory implements EventModelFactory {
    /**
     * Session id passed to every BaseEventData built by createLogEventData.
     */
    private static final String NO_SESSION_ID = "";

    /**
     * Null until initialize runs; addSharedFieldsToBody reads it for the package name and
     * installer package.
     */
    private Context mContext;
    /** Guards the methods that need the context set by initialize(). */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final InsightsConfig mConfig;
    private final Identity mIdentity;
    private final DeviceProperties mDeviceProperties;
    private final VersionProperties mVersionProperties;
    private final ConfigurationCache mConfigurationCache;
    private final TerritoryConfig mTerritoryConfig;
    private final Localization mLocalization;
    private final SystemLocaleTracker mSystemLocaleTracker;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final CustomerSessionManager mSessionManager;
    private final ActiveActivities mActiveActivities;
    private final AssociateTagManager mAssociateTagManager;

    /**
     * Production constructor; wires in each dependency's singleton instance.
     */
    InsightsEventFactory() {
        this(InsightsConfig.getInstance(),
                Identity.getInstance(),
                DeviceProperties.getInstance(),
                VersionProperties.getInstance(),
                ConfigurationCache.getInstance(),
                TerritoryConfig.getInstance(),
                Localization.getInstance(),
                SystemLocaleTracker.getInstance(),
                NetworkConnectionManager.getInstance(),
                CustomerSessionManager.getInstance(),
                ActiveActivities.getInstance(),
                AssociateTagManager.getInstance());
    }

    @VisibleForTesting
    InsightsEventFactory(@Nonnull final InsightsConfig config,
                         @Nonnull final Identity identity,
                         @Nonnull final DeviceProperties deviceProperties,
                         @Nonnull final VersionProperties versionProperties,
                         @Nonnull final ConfigurationCache configurationCache,
                         @Nonnull final TerritoryConfig territoryConfig,
                         @Nonnull final Localization localization,
                         @Nonnull final SystemLocaleTracker systemLocaleTracker,
                         @Nonnull final NetworkConnectionManager networkConnectionManager,
                         @Nonnull final CustomerSessionManager sessionManager,
                         @Nonnull final ActiveActivities activeActivities,
                         @Nonnull final AssociateTagManager associateTagManager) {
        // Every dependency is null-checked here, so a missing one fails at construction rather
        // than while an event is being built.
        mConfig = Preconditions.checkNotNull(config, "config");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mVersionProperties = Preconditions.checkNotNull(versionProperties, "versionProperties");
        mConfigurationCache = Preconditions.checkNotNull(configurationCache, "configurationCache");
        mTerritoryConfig = Preconditions.checkNotNull(territoryConfig, "territoryConfig");
        mLocalization = Preconditions.checkNotNull(localization, "localization");
        mSystemLocaleTracker = Preconditions.checkNotNull(systemLocaleTracker, "systemLocalTracker");
        mNetworkConnectionManager = Preconditions.checkNotNull(
                networkConnectionManager, "networkConnectionManager");
        mSessionManager = Preconditions.checkNotNull(sessionManager, "sessionManager");
        mActiveActivities = Preconditions.checkNotNull(activeActivities, "activeActivities");
        mAssociateTagManager = Preconditions.checkNotNull(associateTagManager, "associateTagManager");
    }

    /**
     * Adds the userData, appState and appMetadata maps to the given builder and returns that same
     * builder. It reads mContext, so callers must already have passed the initialization check.
     */
    @Nonnull
    private ImmutableMap.Builder<String, Object> addSharedFieldsToBody(
            @Nonnull final ImmutableMap.Builder<String, Object> eventBody) {

        final HouseholdInfo householdInfo = mIdentity.getHouseholdInfo();
        final User user = householdInfo.getCurrentUser().orNull();

        final ImmutableMap.Builder<String, Object> userBuilder = ImmutableMap.builder();
        // ImmutableMap.Builder rejects null values, so optional fields go through putIfPresent,
        // and an absent value leaves its key out of the block.
        putIfPresent(userBuilder, VTR, householdInfo.getVideoCountryOfRecordString());
        putIfPresent(userBuilder, CURRENT_COUNTRY, householdInfo.getCurrentCountryString());
        putIfPresent(userBuilder, AV_MARKETPLACE, householdInfo.getAvMarketplace());
        putIfPresent(userBuilder, PFM, householdInfo.getUsers().getExternalPreferredMarketplace());

        // With a current user the block gets the account id and role name; without one,
        // DIRECTED_ID is the marker UNAUTHENTICATED and no USER_ROLE key is written.
        if (user != null) {
            userBuilder.put(DIRECTED_ID, user.getAccountId())
                    .put(USER_ROLE, user.getRole().name());
        } else {
            userBuilder.put(DIRECTED_ID, "UNAUTHENTICATED");
        }

        eventBody.put(DataKeys.USER_BLOCK, userBuilder.build());

        final DetailedNetworkInfo networkInfo = mNetworkConnectionManager.getNetworkInfo();
        // The last resumed activity may be null, in which case both the activity name and the
        // referrer are omitted.
        final Activity currentActivity = mActiveActivities.getLastResumedActivity();
        final Optional<String> currentActivityName = currentActivity != null
                ? Optional.of(currentActivity.getLocalClassName()) : Optional.<String>absent();
        // Activity.getReferrer exists only from API 22 (LOLLIPOP_MR1), so the SDK check must come
        // first; the referrer is also omitted when getReferrer returns null.
        final Optional<String> referrer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                && currentActivity != null && currentActivity.getReferrer() != null
                ? Optional.of(currentActivity.getReferrer().toString()) : Optional.<String>absent();

        final ImmutableMap.Builder<String, Object> stateBuilder = ImmutableMap.builder();
        // Enums are stored by their constant names; OS_LOCALES and WEBLABS hold nested values, the
        // latter a map of weblab name to treatment.
        stateBuilder.put(DataKeys.ORIENTATION, mConfigurationCache.getOrientationEnum().name())
                .put(NETWORK_TYPE, networkInfo.getNetworkType().name())
                .put(NETWORK_CLASS, networkInfo.getMobileNetworkClass().getShortName())
                .put(NETWORK_STATE, networkInfo.getNetworkState().name())
                .put(LOCALIZATION_TYPE, mLocalization.getLocalizationType().name())
                .put(APPLICATION_LOCALE, mLocalization.getCurrentApplicationLocale())
                .put(OS_LOCALES, mSystemLocaleTracker.getDeviceOSLocaleList())
                .put(WEBLABS, getActiveWeblabs());
        putIfPresent(stateBuilder, CUSTOMER_SESSION_ID,
                mSessionManager.getCurrentSessionUuid());
        putIfPresent(stateBuilder, CURRENT_ACTIVITY, currentActivityName);
        putIfPresent(stateBuilder, ACTIVITY_REFERRER, referrer);
        eventBody.put(DataKeys.STATE_BLOCK, stateBuilder.build());

        // IS_PRELOAD is true only when the associate tag manager returns a tag for the INSIGHTS
        // source.
        final boolean isPreload = mAssociateTagManager
                .getAssociateTag(AssociateTagRequestSource.INSIGHTS).isPresent();
        // May be null; fromNullable below turns that into an absent value, so the installer key is
        // then left out.
        final String installerPackage = AppVersionHelper.getInstallerPackageName(mContext);

        final ImmutableMap.Builder<String, Object> applicationBuilder = ImmutableMap.builder();
        // Needs mContext, which is why createLogEventData checks the initialization latch first.
        applicationBuilder.put(PACKAGE_NAME, mContext.getPackageName())
                .put(VERSION_NAME, mDeviceProperties.getATVClientVersion())
                .put(MAJOR_VERSION, mVersionProperties.getVersionNumber())
                .put(AFFINITY_URL, mTerritoryConfig.getAffinityUrl())
                .put(INSTALLATION_SOURCE, mVersionProperties.get().name())
                .put(IS_PRELOAD, isPreload);
        putIfPresent(applicationBuilder, INSTALLER_PACKAGE, Optional.fromNullable(installerPackage));
        eventBody.put(DataKeys.APPLICATION_BLOCK, applicationBuilder.build());

        return eventBody;
    }

    @Nonnull
    private Map<String, String> getActiveWeblabs() {
        // Only weblabs with an override in use are reported.
        final ImmutableMap.Builder<String, String> resultsBuilder = ImmutableMap.builder();

        // Map keys are weblab names from getName; the builder refuses duplicate keys, so two
        // entries with the same name would make build() throw.
        for (final Map.Entry<String, MobileWeblab> labEntry :
                ActiveWeblabs.getClientSdkWeblabs().entrySet()) {
            final MobileWeblab weblab = labEntry.getValue();
            if (weblab.isOverrideEnabledAndInUse()) {
                resultsBuilder.put(weblab.getName(),
                        weblab.getCurrentTreatment().getValue());
            }
        }

        return resultsBuilder.build();
    }

    /**
     * Device identity and screen widths as strings for the batch upload URL, e.g. a landscape
     * width of 640 dp becomes "640". It does not touch mContext, which lets createEvent call it
     * before initialize.
     */
    @Nonnull
    private Map<String,String> getQueryParams() {
        return ImmutableMap.<String, String>builder()
                .put(DEVICE_ID, mDeviceProperties.getDeviceId())
                .put(DEVICE_TYPE_ID, mDeviceProperties.getDeviceTypeId())
                .put(DEVICE_NAME, mDeviceProperties.getDevice().name())
                .put(DEVICE_MODEL, mDeviceProperties.getModel())
                .put(DEVICE_MANUFACTURER, mDeviceProperties.getManufacturer())
                .put(DEVICE_OS_VERSION, mDeviceProperties.getOSVersion())
                .put(LANDSCAPE_WIDTH_DP,
                        String.valueOf(mConfigurationCache.getLandscapeScreenWidthDp()))
                .put(PORTRAIT_WIDTH_DP,
                        String.valueOf(mConfigurationCache.getPortraitScreenWidthDp()))
                .build();
    }

    /**
     * Puts the value only when the Optional holds one; an absent Optional adds nothing, so the key
     * is missing rather than mapped to null.
     */
    static void putIfPresent(@Nonnull final ImmutableMap.Builder<String, Object> builder,
                             @Nonnull final String key, @Nonnull final Optional<?> object) {
        if (object.isPresent()) {
            builder.put(key, object.get());
        }
    }

    /**
     * Chooses the event class by stored type: INSIGHTS_BATCH always yields a batched upload event,
     * while INSIGHTS also needs a name that InsightsEventType.fromString recognizes. Anything else
     * is logged as a warning and gives null. No step reads mContext, so this may run before
     * initialize.
     */
    @Override
    @Nullable
    @SafeBeforeInitialization
    public Event createEvent(@Nonnull final EventData data) {
        final Event event;

        if (data.getType() == EventType.INSIGHTS_BATCH) {
            event = new InsightsBatchedLogEvent(data, getQueryParams());
        } else if (InsightsEventType.fromString(data.getName()) != null &&
                data.getType() == EventType.INSIGHTS) {
            event = new InsightsLogEvent(data);
        } else {
            DLog.warnf("InsightsEventFactory ignoring unknown event: %s - %s", data.getType(),
                    data.getName());
            event = null;
        }

        return event;
    }

    /** Creates a valid log-type Insights event.
     *  @param logType The log type, e.g. com.amazon.avod.insights.InsightsEventType.ERROR, etc.
     *  @param loggingTag The TAG used for the logger; reported as the event subtype.
     *  @param eventMap A map of extra data that is unique to the event. It is stored under the
     *                  block id of the log type.
     *  @param eventTimeMillis System.currentTimeMillis() for the time of the event.
     *  @return EventData for the Insights event.
     */
    public EventData createLogEventData(@Nonnull final InsightsEventType logType,
                                        @Nonnull final String loggingTag,
                                        @Nonnull final Map<String, Object> eventMap,
                                        @Nonnegative final long eventTimeMillis) {
        // Fails when initialize has not completed, before any argument checks, since the shared
        // blocks need mContext.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(logType, "logType");
        Preconditions.checkNotNull(loggingTag, "tag");
        Preconditions.checkNotNull(eventMap, "eventInfo");
        Preconditions2.checkNonNegative(eventTimeMillis, "creationTime");

        // Keys must be distinct here: if the log type's block id equals eventType, eventSubtype,
        // eventTimestamp, userData, appState or appMetadata, build() below throws
        // IllegalArgumentException.
        final ImmutableMap.Builder<String, Object> eventBuilder = ImmutableMap.<String, Object>builder()
                .put(EVENT_TYPE, logType.getName())
                .put(EVENT_SUBTYPE, loggingTag)
                .put(logType.getBlockId(), eventMap)
                .put(EVENT_TIMESTAMP, eventTimeMillis);
        // The builder is filled in place, so the returned reference is not needed.
        addSharedFieldsToBody(eventBuilder);

        // The whole map is serialized to one JSON string; the log type name serves as the event
        // name, which createEvent later checks with fromString.
        return new BaseEventData(EventType.INSIGHTS, logType.getName(), NO_SESSION_ID, EventPriority.Medium,
                loggingTag, JSONUtils.getMapAsJsonString(eventBuilder.build()));
    }

    /**
     * The context is assigned between start and complete, so checkInitialized passes only once
     * mContext is set; start is given a 5-second limit.
     */
    public void initialize (@Nonnull final Context context) {
        mInitializationLatch.start(5, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        mInitializationLatch.complete();
    }

}
