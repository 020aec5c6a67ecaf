/*
 * Decides, when an activity calls showLaunchScreensIfNeeded, whether to show sunset, welcome or
 * push launch screens, and hands the chosen type to a LaunchScreensInitiator. initialize must run
 * first: it sets the initiator and the ArcusConfigCache that fetchData and warmData read, and the
 * show path checks the latch before using them. warmData warms the cache and stores in
 * LaunchScreensConfig whether any screen type applies; that persisted flag gates the next show
 * call, which loads the model from the cache once and then keeps it in memory. After a screen is
 * shown, the config is updated with the sunset display time, the welcome-shown flag, or whether
 * checking should continue.
 */
package com.amazon.avod.launchscreens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.cache.ServiceResponseCache;
import com.amazon.avod.config.ArcusConfigCache;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.inappupdate.GooglePlayInAppUpdateConfig;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.IntentUtils;
import com.amazon.avod.util.json.JsonContractException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchScreensHandler {

    /**
     * showLaunchScreensIfNeeded calls checkInitialized on this before it touches the fields that
     * initialize sets, and waitOnInitializationUninterruptibly lets other callers block until
     * initialize completes.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    final LaunchScreensConfig mLaunchScreensConfig;
    private final LaunchScreensParser mLaunchScreensParser;

    /**
     * Null until initialize runs; fetchData and warmData both dereference it, so they need
     * initialize to have run first.
     */
    private ArcusConfigCache mArcusConfigCache;
    private LaunchScreensInitiator mLaunchScreensInitiator;
    /**
     * Filled lazily by fetchData, or directly by setLaunchScreensModel, and then reused for the
     * life of this instance.
     */
    private LaunchScreensModel mLaunchScreensModel;

    private LaunchScreensHandler() {
        this(LaunchScreensConfig.getInstance(), new LaunchScreensParser());
    }

    @VisibleForTesting
    LaunchScreensHandler(@Nonnull final LaunchScreensConfig launchScreensConfig,
                         @Nonnull final LaunchScreensParser launchScreensParser) {
        mLaunchScreensConfig = Preconditions.checkNotNull(launchScreensConfig, "launchScreensConfig");
        mLaunchScreensParser = Preconditions.checkNotNull(launchScreensParser, "launchScreensParser");
    }

    /**
     * Returns true only when a model is available: the feature is enabled, and the model is either
     * already held in memory or present in the ArcusConfigCache. Once loaded, the model is never
     * fetched again, so later cache contents are not seen by this instance. Parse and load
     * failures are logged and give false.
     */
    private boolean fetchData() {
        // Nothing to fetch if the feature is disabled
        if (!mLaunchScreensConfig.isLaunchScreensFeatureEnabled()) {
            return false;
        }

        if (mLaunchScreensModel != null) {
            // already fetched data
            return true;
        }

        TraceKey endDataFetchTrace = null;
        final Optional<LaunchScreensModel> launchScreensData =
                Optional.absent();
        try {
            // The finally block ends this trace on every way out of the try, including both
            // returns.
            endDataFetchTrace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "LaunchScreensHandler:fetchData");

            final Optional<LaunchScreensModel> launchScreensModelFromCache = mArcusConfigCache.get();
            if (launchScreensModelFromCache.isPresent()) {
                mLaunchScreensModel = launchScreensModelFromCache.get();
            }

            return launchScreensModelFromCache.isPresent();
        } catch (final JSONException | JsonContractException exception) {
            DLog.warnf("Failed to parse launch screens data due to JSON issues. Data: %s %s", launchScreensData, exception.getMessage());
        } catch (final DataLoadException exception) {
            DLog.warnf("DataLoadException when attempting to get Arcus response from cache: %s", exception.getMessage());
            return false;
        } finally {
            Profiler.endTrace(endDataFetchTrace);
        }
        // Reached only after a JSON parse failure, which is logged rather than rethrown.
        return false;
    }

    public static LaunchScreensHandler getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Checks if push screens should be shown: there are push screens and a current user is present.
     */
    final boolean hasPushScreen(@Nonnull final HouseholdInfo household,
                                @Nonnull final LaunchScreensModel launchScreensModel) {
        return launchScreensModel.hasScreens(LaunchScreensModel.LaunchScreenType.PUSH) &&
                household.getCurrentUser().isPresent();
    }

    /**
     * Checks Data if sunset screens should be displayed
     * and if they aren't handled by an app update
     */
    final boolean hasSunsetScreen(@Nonnull final LaunchScreensModel launchScreensModel) {
        final boolean haveSunsetScreens = launchScreensModel.hasScreens(LaunchScreensModel.LaunchScreenType.SUNSET);
        final boolean blockCustomer = launchScreensModel.shouldBlockCustomer();
        final int nonBlockingSunsetScreensTtlHours = launchScreensModel.getNonBlockingSunsetScreensTtlHours();

        // Show only if in-app update is disabled, sunset screens exist, and either the customer should be blocked
        // or the non-blocking screen TTL has elapsed.
        return !GooglePlayInAppUpdateConfig.getInstance().getIsInAppUpdateEnabled() && haveSunsetScreens &&
                (blockCustomer || shouldShowNonBlockingSunsetScreens(nonBlockingSunsetScreensTtlHours));
    }

    /**
     * Checks Data if welcome screens should be displayed: there are welcome screens and either no current user
     * is present or the welcome screens were not yet displayed.
     */
    final boolean hasWelcomeScreen(@Nonnull final HouseholdInfo household,
                                   @Nonnull final LaunchScreensModel launchScreensModel) {
        return launchScreensModel.hasScreens(LaunchScreensModel.LaunchScreenType.WELCOME) &&
                (!household.getCurrentUser().isPresent() || !mLaunchScreensConfig.hasDisplayedWelcomeScreens());
    }

    @OnlyForTesting
    public static void resetInstance() {
        // Swaps in a fresh handler that is not yet initialized and uses the shared config
        // singleton.
        SingletonHolder.sInstance = new LaunchScreensHandler();
    }

    @OnlyForTesting
    public static void setInstance(@Nonnull final LaunchScreensHandler fireTvLaunchScreensHandler) {
        Preconditions.checkNotNull(fireTvLaunchScreensHandler, "launchScreensHandler");
        SingletonHolder.sInstance = fireTvLaunchScreensHandler;
    }

    /**
     * If the nonBlockingSunsetScreens TTL has elapsed, then show non-blocking sunset screens
     */
    private boolean shouldShowNonBlockingSunsetScreens(final int nonBlockingSunsetScreenTtlHours) {
        // Compared in whole seconds, and the TTL must have strictly passed. For example, last
        // shown at 1,000,000 s with a 24 h TTL (86,400 s): screens show again only once now is
        // past 1,086,400. With the stored default of 0, this is true for any current clock.
        return mLaunchScreensConfig.getSunsetScreensLastDisplayedSeconds() +
                TimeUnit.HOURS.toSeconds(nonBlockingSunsetScreenTtlHours) <
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Initialize all the supporting elements for launch screens to run
     */
    public void initialize(@Nonnull final Context context,
                           @Nonnull final LaunchScreensInitiator launchScreensInitiator) {
        // The latch is started, with a 30-second limit, before any field is set. complete() runs
        // only after both the initiator and the cache exist, so if either null check throws, it is
        // never reached.
        mInitializationLatch.start(30L, TimeUnit.SECONDS);
        Preconditions.checkNotNull(context, "context");

        mLaunchScreensInitiator = Preconditions.checkNotNull(launchScreensInitiator);
        // Each call makes a new cache bound to the given context and replaces any earlier one.
        mArcusConfigCache = new ArcusConfigCache(context);

        mInitializationLatch.complete();
    }

    /**
     * Used for tests to set the launchScreensModel to test the behavior.
     */
    @OnlyForTesting
    public void setLaunchScreensModel(@Nonnull final JSONObject launchScreenDataJson)
            throws JSONException, JsonContractException {
        Preconditions.checkNotNull(launchScreenDataJson, "jsonObject");
        // Replaces any model that fetchData loaded. fetchData then returns true without reading
        // the cache, as long as the feature is enabled.
        mLaunchScreensModel = mLaunchScreensParser.parseLaunchScreensData(launchScreenDataJson);
    }

    /**
     * Determines and presents whichever launch screen (sunset, welcome or push) should be currently shown
     * to the user. Returns true if a launch screen was shown.
     */
    public boolean showLaunchScreensIfNeeded(@Nonnull final Activity activity,
            @Nonnull final HouseholdInfo household, final boolean forceShow) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(activity, "activity");
        Preconditions.checkNotNull(household, "household");

        // Requires both the persisted shouldCheck flag (set by warmData or by earlier shows) and a
        // loaded model. When the flag is false, fetchData is not called at all, so the model loads
        // only on the first checked launch.
        if (mLaunchScreensConfig.shouldCheckLaunchScreens() && fetchData()) {
            final boolean haveSunsetScreens =
                    mLaunchScreensModel.hasScreens(LaunchScreensModel.LaunchScreenType.SUNSET);

            final boolean blockCustomer = mLaunchScreensModel.shouldBlockCustomer();

            // return early if there are no blocking sunset screens and showing is not forced
            if (!forceShow && (!haveSunsetScreens || !blockCustomer)) {
               // Without forceShow, only a model with blocking sunset screens gets past this
               // point. Welcome or push screens are then reached here only when in-app update is
               // enabled and so makes hasSunsetScreen false.
               return false;
            }

            final Intent activityIntent = activity.getIntent();

            final Optional<Intent> splashScreenIntent;
            // Only a deep-link launch intent is passed on to the initiator; any other intent
            // becomes absent.
            if (IntentUtils.isDeepLinkIntent(activityIntent)) {
                splashScreenIntent = Optional.of(activityIntent);
            } else {
                splashScreenIntent = Optional.absent();
            }

            // Priority is sunset, then welcome, then push, and at most one type is shown per call.
            if (hasSunsetScreen(mLaunchScreensModel)) {
                mLaunchScreensInitiator.showLaunchScreens(activity, mLaunchScreensModel,
                        LaunchScreensModel.LaunchScreenType.SUNSET, splashScreenIntent);
                // Records now as the last sunset display, which restarts the TTL that
                // shouldShowNonBlockingSunsetScreens compares against. shouldCheck is left
                // unchanged, so sunset checks go on at later launches.
                mLaunchScreensConfig.updateSunsetScreensLastDisplayedSeconds();
                return true;
            } else if (hasWelcomeScreen(household, mLaunchScreensModel)) {
                mLaunchScreensInitiator.showLaunchScreens(activity, mLaunchScreensModel,
                        LaunchScreensModel.LaunchScreenType.WELCOME, splashScreenIntent);
                // Once set, hasWelcomeScreen stays false for a household that has a current user;
                // only a household with no current user sees welcome screens again.
                mLaunchScreensConfig.setHasDisplayedWelcomeScreens();

                // Keep checking only if push screens are still to be shown
                mLaunchScreensConfig.setShouldCheckLaunchScreens(hasPushScreen(household, mLaunchScreensModel));

                return true;
            } else if (hasPushScreen(household, mLaunchScreensModel)) {
                mLaunchScreensInitiator.showLaunchScreens(activity, mLaunchScreensModel,
                        LaunchScreensModel.LaunchScreenType.PUSH, splashScreenIntent);
                // Checking stops until warmData computes the flag again.
                mLaunchScreensConfig.setShouldCheckLaunchScreens(false);

                return true;
            }
        }

        return false;
    }

    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Warms the launch screens data and sets whether or not we should check for launch screens when a user
     * opens the app again.
     */
    public void warmData() {
        final TraceKey endWarmSequence = Profiler.beginTrace(Profiler.TraceLevel.INFO, "LaunchScreensHandler:WarmData");

        // Waits for Identity so that the warmup callback can read household info.
        Identity.getInstance().waitOnInitializationUninterruptibly();

        try {
            // The callback gets the warmed model and recomputes shouldCheck from all three screen
            // checks. It does not set mLaunchScreensModel, so fetchData still reads the cache on
            // the next checked launch.
            mArcusConfigCache.warm(new ServiceResponseCache.WarmupTask<LaunchScreensModel>() {
                @Override
                public void onWarmup(@Nonnull final LaunchScreensModel launchScreensModel) {
                    final HouseholdInfo household = Identity.getInstance().getHouseholdInfo();
                    mLaunchScreensConfig.setShouldCheckLaunchScreens(
                            hasWelcomeScreen(household, launchScreensModel)
                                    || hasPushScreen(household, launchScreensModel)
                                    || hasSunsetScreen(launchScreensModel));
                }
            });
        } catch (final DataLoadException exception) {
            // Load and JSON failures are logged and not rethrown, so warmData itself never fails
            // for these.
            DLog.warnf("DataLoadException when attempting to warm Arcus response from cache: %s", exception.getMessage());
        } catch (JsonContractException | JSONException exception) {
            DLog.warnf("JSON exception when attempting to warm Arcus response from cache: %s", exception.getMessage());
        }

        Profiler.endTrace(endWarmSequence);
    }

    // Thread-safe lazy initializer
    private static class SingletonHolder {
        /**
         * Built when SingletonHolder is first used. The field is volatile so that swaps made by
         * resetInstance and setInstance are seen by other threads.
         */
        private static volatile LaunchScreensHandler sInstance = new LaunchScreensHandler();
    }
}
