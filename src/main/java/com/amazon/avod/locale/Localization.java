package com.amazon.avod.locale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.locale.error.LocalizationErrorCode;
import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.locale.internal.ContextLocaleHelper;
import com.amazon.avod.locale.internal.InAppLocalization;
import com.amazon.avod.locale.internal.LanguageChangedDialogCoordinator;
import com.amazon.avod.locale.internal.LocaleInfo;
import com.amazon.avod.locale.internal.LocaleResolutionUtils;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.amazon.avod.locale.internal.LocalizationVersion;
import com.amazon.avod.locale.internal.MarketplaceBasedLocalization;
import com.amazon.avod.locale.internal.OSBasedLocalization;
import com.amazon.avod.locale.internal.SetDevicePreferredLanguageServiceClient;
import com.amazon.avod.locale.internal.SystemLocaleTracker;
import com.amazon.avod.locale.stringbundles.NoStringOverrides;
import com.amazon.avod.locale.stringbundles.StringOverridesFetcher;
import com.amazon.avod.pinpoint.metrics.PinpointEventFactory;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.bolthttp.BoltException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * The central class for handling the application language. After {@link #initialize} is called on this class, the
 * application locale will be updated so that the application context and active activities resolve resources against
 * the selected application {@link Locale}, which is also set as {@link Locale#getDefault()}. This class provides three
 * different variants of automatically changing application locale, which pass control to the
 * {@link LocalizationVersion} created by the current {@link Type}. The in-app variant also allows the user to choose
 * the application locale through {@link #switchUserLocale}.
 *
 * If anyone chooses to cache the {@link Locale} object that is returned from this class, they will need to listen
 * for application locale changes and revoke the cached locale object. Otherwise, in-app language selection may
 * quietly fail to work.
 */
public class Localization implements AndroidLocalization {
    private ActiveActivities mActiveActivities;

    /**
     * Fetches the {@link StringOverrides} and the set of supported locales.
     */
    private final StringOverridesFetcher mStringOverridesFetcher;

    /**
     * Needs to be saved in order to register context listeners in {@link #initialize}.
     */
    private Application mApplication;

    /**
     * Keeps track of the current locale that the application should use.
     */
    private volatile Locale mCurrentApplicationLocale;

    /**
     * Coordinates showing dialog that displays when the language changes.
     */
    private LanguageChangedDialogCoordinator mLanguageChangedDialogCoordinator;

    /**
     * Keeps track of the current string overrides that should be used for the current application locale.
     */
    private volatile StringOverrides mStringOverrides;

    /**
     * Volatile because it is written under mLocaleChangeLock on background threads and read from
     * any thread.
     */
    private volatile Type mLocalizationType;

    /**
     * Replaced whenever updateLocalizationTypeIfRequired runs, even if the type did not change.
     * Apart from the first assignment in initialize, it is reassigned only while mLocaleChangeLock
     * is held.
     */
    LocalizationVersion mLocalizationVersion;

    private final Identity mIdentity;
    private final LocalizationConfig mLocalizationConfig;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final IdentityChangeListener mIdentityChangeListener = new LocalizationIdentityChangeListener();
    /**
     * The latch name comes from the runtime class, so a plain instance gets
     * "Localization:Primary".
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(
            String.format("%s:Primary", this.getClass().getSimpleName()));
    private final InitializationLatch mSecondaryInitializationLatch = new InitializationLatch(
            String.format("%s:Secondary", this.getClass().getSimpleName()));
    /**
     * Bound to the main looper whatever thread builds the singleton, so posted work always runs on
     * the UI thread.
     */
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());
    private final SystemLocaleTracker mSystemLocaleTracker;
    private final TerritoryConfig mTerritoryConfig;

    /**
     * Serializes locale changes. Only to be taken on background threads.
     */
    final ProfiledLock mLocaleChangeLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.BACKGROUND_THREAD_ONLY);

    /**
     * Whether WebView still needs its one-time initialization on the main thread.
     */
    private boolean mRequiresWebviewInitialization = true;

    /**
     * Used by the singleton holder; it pulls every collaborator from its own singleton.
     */
    private Localization() {
        this(NetworkConnectionManager.getInstance(),
             Identity.getInstance(),
             LocalizationConfig.getInstance(),
             SystemLocaleTracker.getInstance(),
             TerritoryConfig.getInstance(),
             new StringOverridesFetcher());
    }

    @VisibleForTesting
    public Localization(final @Nonnull NetworkConnectionManager networkConnectionManager,
                        final @Nonnull Identity identity,
                        final @Nonnull LocalizationConfig localizationConfig,
                        final @Nonnull SystemLocaleTracker systemLocaleTracker,
                        final @Nonnull TerritoryConfig territoryConfig,
                        final @Nonnull StringOverridesFetcher stringOverridesFetcher) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
        mSystemLocaleTracker = Preconditions.checkNotNull(systemLocaleTracker, "systemLocaleTracker");
        // Until the secondary initialization loads real overrides, readers of
        // getCurrentApplicationLocaleStringOverrides get this empty variant, never null.
        mStringOverrides = new NoStringOverrides();
        mTerritoryConfig = Preconditions.checkNotNull(territoryConfig, "territoryConfig");
        mStringOverridesFetcher = Preconditions.checkNotNull(stringOverridesFetcher, "stringOverridesFetcher");
    }

    @Nonnull
    public static Localization getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Calls getters that check the primary latch, so this is only valid after initialize has
     * completed it.
     */
    private void logLocalizationState(@Nonnull final String entrypoint) {
        Preconditions.checkNotNull(entrypoint, "entryPoint");

        DLog.logf("Localization type at %s: %s. Application locale: %s. OS locale: %s. Marketplace locale: %s. Magellan V2 locale: %s",
              entrypoint,
              mLocalizationVersion.getClass().getSimpleName(),
              getCurrentApplicationLocale(),
              getDeviceOSLocale(),
              mLocalizationConfig.getLastSeenPreferredLanguage(),
              mLocalizationConfig.getLastSeenUxLocale());
    }

    /**
     * Applies a newly determined {@link LocaleInfo}: reports the locale to LDS where required, updates the default
     * locale, and if the locale changed, refreshes the string overrides, clears cookies, expires cached content,
     * updates the locale of the application and its active activities, and starts a sync in the new locale.
     * Must be called on a background thread while holding {@link #mLocaleChangeLock}.
     */
    final void processLocaleChange(final @Nonnull LocaleInfo localeInfo) {
        // Required because this method blocks at the latch below until the UI thread runs the
        // activity update. Called on the main thread, that wait could never finish.
        Preconditions2.checkNotMainThread();
        DeviceProperties deviceProperties = DeviceProperties.getInstance();
        // DeviceProperties must be initialized before isPositanoClient is read further down.
        deviceProperties.waitOnInitialized();
        // Callers take the lock themselves, so the check-then-change sequence here cannot
        // interleave with another resolution.
        mLocaleChangeLock.checkLocked("ProcessLocaleChange");

        final Locale newLocale = localeInfo.getLocale();
        final Locale oldLocale = getCurrentApplicationLocale();

        // The marketplace based localization type does not report to LDS.
        final boolean isNotMarketplaceBasedType = (mLocalizationType != Type.MARKETPLACE_BASED);

        // Without a data connection no report is attempted, and the locale change still goes
        // ahead.
        if (mNetworkConnectionManager.hasDataConnection()) {
            // Report the current locale to LDS if it differs from the last reported one.
            if (isNotMarketplaceBasedType && !Objects.equal(newLocale, mLocalizationConfig.getLastReportedLanguageToLDS().orNull())) {
                final SetDevicePreferredLanguageServiceClient.PreferenceType type =
                        localeInfo.getLocaleResolutionReason().getPreferenceType();
                try {
                    new SetDevicePreferredLanguageServiceClient().setLanguage(type, newLocale);
                } catch (final BoltException e) {
                    // Each reporting failure is only logged. The locale change continues
                    // regardless.
                    DLog.exceptionf(e, "Failed to report %s locale with %s type to LDS", newLocale, type);
                } catch (final RequestBuildException e) {
                    DLog.exceptionf(e, "Failed to report %s locale with %s type to LDS", newLocale, type);
                } catch (final SetDevicePreferredLanguageServiceClient.SetDevicePreferredLanguageError setDevicePreferredLanguageError) {
                    DLog.exceptionf(setDevicePreferredLanguageError, "Failed to report %s locale with %s type to LDS", newLocale, type);
                }
            }
        }

        // This runs even when the application locale is unchanged, so a default changed elsewhere
        // is put back.
        if (!newLocale.equals(Locale.getDefault())) {
            Locale.setDefault(newLocale);
        }

        // Recorded on every call, including the unchanged path. initialize later resolves against
        // this set on the next start.
        mLocalizationConfig.setLastResolvedSupportedLocaleSet(localeInfo.getSupportedLocales());

        // If the locale did not change, only inform the dialog coordinator
        if (newLocale.equals(oldLocale)) {
            // The coordinator hears about every resolution, not only actual changes.
            mLanguageChangedDialogCoordinator.onLocaleResolution(newLocale, oldLocale, localeInfo.getLocaleResolutionReason(), mLocalizationType);
            DLog.logf("Locale did not change (%s) no action required. Application locale: %s, OS locale: %s",
                      localeInfo,
                      mLocalizationConfig.getUserPreferredLocale(),
                      mSystemLocaleTracker.getDeviceOSLocale());
            return;
        }

        DLog.logf("Locale change, application switching from %s to %s due to LocaleResolutionReason %s. " +
                      "User preference: %s, OS locale: %s, marketplace locale: %s",
                oldLocale, newLocale, localeInfo.getLocaleResolutionReason(),
                mLocalizationConfig.getUserPreferredLocale(),
                mSystemLocaleTracker.getDeviceOSLocale(), mLocalizationConfig.getLastSeenPreferredLanguage());

        // Update the string overrides for the new application locale
        mStringOverrides = mStringOverridesFetcher.getStringOverrides(newLocale);

        // Switch the application locale, clear cookies and expire cached locale-specific content
        mCurrentApplicationLocale = newLocale;
        CookieManager.getInstance().removeAllCookie();
        CacheComponent.getInstance().getRefreshTriggerer().trigger(TriggerableExpiryEvent.LANGUAGE_CHANGE);
        // Update the application context before the activities are updated or recreated.
        ContextLocaleHelper.updateContextLocale(mApplication, newLocale);

        // Update the locale for currently loaded activities and wait until that is done on the UI thread.
        if (!deviceProperties.isPositanoClient()) {
            // One count, because exactly one runnable is posted and it counts down once after all
            // activities are handled.
            final CountDownLatch latch = new CountDownLatch(1);
            mUiThreadHandler.post(
                    new UpdateActivityLocalesOnUI(mActiveActivities, newLocale, latch));

            // Blocks until every non-finishing activity has been updated or asked to recreate, so
            // the sync below starts after the UI has switched.
            Uninterruptibles.awaitUninterruptibly(latch);
        }

        // Start a sync to pull in information in the new locale
        RequestSyncServiceLauncher.newLauncher(mApplication)
                .withExpeditedFlag()
                .withManualFlag()
                .withTrigger(SyncTrigger.LANGUAGE_CHANGE)
                .launch();

        // At this point mCurrentApplicationLocale equals newLocale.
        mLanguageChangedDialogCoordinator.onLocaleResolution(mCurrentApplicationLocale, oldLocale, localeInfo.getLocaleResolutionReason(), mLocalizationType);
        // Record the current locale in the configuration
        mLocalizationConfig.setLastDisplayedLocale(mCurrentApplicationLocale);

        // Report the locale switch event
        PinpointEventFactory
                .getInstance()
                .reportLocaleChangeEvent(
                        oldLocale.toString(),
                        newLocale.toString(),
                        localeInfo.getLocaleResolutionReason().toString(),
                        getLocalizationType().toString());

        DLog.logf("Successfully switched locale from %s to %s: ", oldLocale, newLocale);
    }

    /**
     * Replaces the singleton with a newly constructed instance. This method is not thread-safe and does not terminate
     * any currently running locale change.
     */
    @OnlyForTesting
    public static void resetInstance() {
        // The new instance is uninitialized; callers must call initialize again before using
        // getters that check the latch.
        SingletonHolder.sInstance = new Localization();
    }

    /**
     * Sets the current singleton instance to be the given instance.
     * @param localization The instance of the locale class that should be used as the application's locale
     */
    @OnlyForTesting
    public static void setInstance(@Nonnull final Localization localization) {
        SingletonHolder.sInstance = Preconditions.checkNotNull(localization, "localization");
    }

    /**
     * Reads the localization type from the configuration, records it as the last displayed type and creates the
     * matching {@link LocalizationVersion}.
     */
    private void updateLocalizationTypeIfRequired() {
        // After initialize this is never null, because initialize sets the type before any caller
        // can reach this method.
        final Type previousType = mLocalizationType;
        // The configured type replaces whatever type initialize started with from the last
        // displayed value.
        mLocalizationType = mLocalizationConfig.getLocalizationType();
        // Update the recorded localization type in the configuration so that the last-seen type is always up-to-date.
        mLocalizationConfig.setLastDisplayedLocalizationType(mLocalizationType);

        // Log a change only when there was a different previous type
        if (previousType != null && previousType != mLocalizationType) {
            DLog.logf("Localization.Type changed from %s to %s",
                    previousType,
                    mLocalizationType);
        } else {
            DLog.logf("Localization.Type set to %s", mLocalizationType);
        }

        // A fresh version object is created every time, so any state held by the previous one is
        // dropped.
        mLocalizationVersion = mLocalizationType.newLocalizationVersion();
    }

    @Override
    @Nonnull
    public Locale getCurrentApplicationLocale() {
        // Valid only after initialize has completed the primary latch.
        mInitializationLatch.checkInitialized();
        return mCurrentApplicationLocale;
    }

    /**
     * Works before initialization because mStringOverrides is set in the constructor.
     */
    @SafeBeforeInitialization
    public @Nonnull StringOverrides getCurrentApplicationLocaleStringOverrides() {
        return mStringOverrides;
    }

    /**
     * @return The {@link Locale} of the operating system this device is running on.
     */
    @Override
    @Nonnull
    public Locale getDeviceOSLocale() {
        mInitializationLatch.checkInitialized();
        return mSystemLocaleTracker.getDeviceOSLocale();
    }

    @Nonnull
    public Optional<Locale> getLanguageChangeDialogLocale() {
        mInitializationLatch.checkInitialized();
        return mLanguageChangedDialogCoordinator.getLanguageChangeDialogLocale();
    }

    @Nonnull
    public String getLanguageDisplayName(final @Nonnull Locale locale) {
        Preconditions.checkNotNull(locale, "locale");
        // A custom display name always takes precedence over the IETF-derived one.
        if (LocalizationConfig.LOCALES_WITH_CUSTOM_DISPLAY_NAMES.containsKey(locale)) {
            return LocalizationConfig.LOCALES_WITH_CUSTOM_DISPLAY_NAMES.get(locale);
        } else {
            return IETFUtils.getLanguageDisplayName(locale);
        }
    }

    /**
     * Returns the currently set localization type.
     */
    @Nonnull
    public Type getLocalizationType() {
        mInitializationLatch.checkInitialized();
        return this.mLocalizationType;
    }

    /**
     * Given a locale, returns the string overrides that should be applied for it.
     */
    @Nonnull
    public StringOverrides getStringOverrides(final @Nonnull Locale locale) {
        Preconditions.checkNotNull(locale, "locale");
        return mStringOverridesFetcher.getStringOverrides(locale);
    }

    /**
     * @return an immutable set of all supported locales.
     */
    @Nonnull
    @Override
    public ImmutableSet<Locale> getSupportedLocales() {
        mInitializationLatch.checkInitialized();
        return mStringOverridesFetcher.getSupportedLocales();
    }

    @Override
    public void initialize(final @Nonnull Application application,
                           final @Nonnull ActiveActivities activeActivities,
                           final @Nonnull LocaleListProvider localeListProvider) {
        // The public variant initializes the config first. The overload below expects an already
        // initialized config.
        mLocalizationConfig.initialize();
        initialize(application, activeActivities, localeListProvider, mLocalizationConfig);
    }

    @VisibleForTesting
    public void initialize(final @Nonnull Application application,
                           final @Nonnull ActiveActivities activeActivities,
                           final @Nonnull LocaleListProvider localeListProvider,
                           final @Nonnull LocalizationConfig localizationConfig) {
        // Must run on the main thread because it registers callbacks and updates the application
        // context synchronously.
        Preconditions2.checkMainThread();
        // Check parameters
        mApplication = Preconditions.checkNotNull(application, "application");
        mActiveActivities = Preconditions.checkNotNull(activeActivities, "activeActivities");

        mInitializationLatch.start(30, TimeUnit.SECONDS);
        // Start with the last displayed localization type, defaulting to marketplace based
        mInitializationLatch.updateProgress("DetermineType");
        // On first run there is no stored type, so marketplace based is used until the secondary
        // task reads the configured type.
        mLocalizationType = localizationConfig.getLastDisplayedLocalizationType().or(Type.MARKETPLACE_BASED);
        mLocalizationVersion = mLocalizationType.newLocalizationVersion();

        mInitializationLatch.updateProgress("InitializeSystemLocaleTracker");
        mSystemLocaleTracker.initialize(mApplication, localeListProvider);

        // Register the global context callbacks for OS locale changes
        mInitializationLatch.updateProgress("RegisterCallbacks");
        mApplication.registerComponentCallbacks(new DeviceLocaleChangeCallback());
        // Register activity lifecycle callbacks to monitor activities in use.
        mApplication.registerActivityLifecycleCallbacks(mActiveActivities);

        mInitializationLatch.updateProgress("ResolveLocale");

        final Optional<Locale> lastDisplayedLocale = localizationConfig.getLastDisplayedLocale();
        // Use the last displayed locale, or resolve one against the last resolved supported locales.
        mCurrentApplicationLocale = lastDisplayedLocale.or(mLocalizationVersion.resolveApplicationLocale(
                localizationConfig.getLastResolvedSupportedLocaleSet()).getLocale());

        // Check if this is the first time a locale is displayed
        mInitializationLatch.updateProgress("CheckFTUE");
        // Only the first run records a locale here. Later runs leave the stored value for
        // processLocaleChange to update.
        final boolean isFirstDisplayedLocale = !lastDisplayedLocale.isPresent();
        if (isFirstDisplayedLocale) {
            // Record the first displayed locale
            localizationConfig.setLastDisplayedLocale(mCurrentApplicationLocale);
        }
        // Must exist before the secondary task starts, since processLocaleChange calls into the
        // coordinator on every path.
        mLanguageChangedDialogCoordinator = new LanguageChangedDialogCoordinator(localizationConfig);

        // Apply the application locale if it differs from the default
        mInitializationLatch.updateProgress("UpdateLocale");
        // At startup only the default locale and the application context are set. Open activities
        // are handled later by processLocaleChange.
        if (!mCurrentApplicationLocale.equals(Locale.getDefault())) {
            Locale.setDefault(mCurrentApplicationLocale);
            ContextLocaleHelper
                    .updateContextLocale(mApplication, mCurrentApplicationLocale);
        }

        // A single thread that may expire once idle. It only ever runs one task.
        final ExecutorService secondaryInitializationService =
                ExecutorBuilder
                        .newBuilderFor(this, "SecondaryInitialization")
                        .withFixedThreadPoolSize(1)
                        .allowCoreThreadExpiry()
                        .build();
        secondaryInitializationService.execute(new SecondaryLocalizationInitializationTask());
        // shutdown lets the already submitted task run to completion and then lets the thread end;
        // no further tasks are accepted.
        secondaryInitializationService.shutdown();

        // The primary latch completes here while the secondary task may still be running. Getters
        // become usable, but overrides may still be the empty default.
        mInitializationLatch.complete();
        // Registered after the primary latch completes. Its handlers wait for full initialization
        // before resolving.
        mIdentity.getIdentityChangeBroadcaster().addListener(mIdentityChangeListener);

        logLocalizationState("Initialization");
    }

    public boolean isInAppLanguageSelectorAvailable() {
        mInitializationLatch.checkInitialized();
        return mLocalizationType == Type.IN_APP;
    }

    public boolean isLocaleSelectionByUserRequired() {
        mInitializationLatch.checkInitialized();

        // Resolves without holding mLocaleChangeLock and changes nothing; it only asks the current
        // version for its view.
        final LocaleInfo localeInfo = mLocalizationVersion.resolveApplicationLocale(getSupportedLocales());
        final boolean isLocaleSelectionByUserUser = mLocalizationVersion.isLocaleSelectionByUserRequired(localeInfo);

        DLog.logf("Locale Information determined by localization type %s: %s . Is locale selection by user required?: %s ",
                mLocalizationType,
                localeInfo,
                isLocaleSelectionByUserUser);

        return isLocaleSelectionByUserUser;
    }

    /**
     * Marks the language change dialog as shown.
     */
    public void languageChangedDialogShown() {
        mInitializationLatch.checkInitialized();
        mLanguageChangedDialogCoordinator.markDialogAsShown();
    }

    /**
     * Switches the application locale to the provided locale. Must be called on a background thread; the switch is
     * performed on the calling thread.
     *
     * @param locale The locale the user would like to use. This parameter must not be {@code null}.
     * @return The {@link LocalizationErrorCode} for the error encountered during the switch, or an empty optional.
     */
    public Optional<LocalizationErrorCode> switchUserLocale(final @Nonnull Locale locale) throws UnsupportedLocalizationTypeException {
        mInitializationLatch.checkInitialized();
        Preconditions2.checkNotMainThread();
        Preconditions.checkNotNull(locale, "locale");
        // Taken before reading supported locales, so resolution and switching see one consistent
        // state against concurrent device or identity updates.
        ProfiledLock.Key key = mLocaleChangeLock.lock("SwitchLocale");
        try {
            final ImmutableSet<Locale> supportedLocales = getSupportedLocales();

            // Early exit on unsupported locale
            if (!supportedLocales.contains(locale)) {
                DLog.errorf("Unable to switch locale to %s: target locale is unsupported. Supported locales: %s", locale,
                        supportedLocales);
                // Unsupported locales are rejected before the localization version is consulted,
                // and nothing is stored.
                return Optional.of(LocalizationErrorCode.UNSUPPORTED_LOCALE);
            }

            // Select a new locale
            final LocaleInfo localeInfo = mLocalizationVersion.reportNewLocale(locale, supportedLocales);

            // A version-level error is returned as is, without storing a preference or switching.
            if (localeInfo.getErrorCode().isPresent()) {
                return localeInfo.getErrorCode();
            }

            // Save the locale into the config and perform the locale switch
            mLocalizationConfig.setUserPreferredLocale(localeInfo.getLocale());
            processLocaleChange(localeInfo);

            DLog.logf("Locale switch successful, requested %s and received %s with LocaleResolutionReason: %s",
                    locale, localeInfo.getLocale(), localeInfo.getLocaleResolutionReason());
        } finally {
            mLocaleChangeLock.unlock(key);
        }

        return Optional.absent();
    }

    /**
     * Synchronously syncs the string overrides for the current application locale and applies them as the current
     * application locale string overrides. Must be called on a background thread.
     * @param forceSync passed to the fetcher to force the sync.
     */
    public void syncStringOverridesIfNecessary(final boolean forceSync) {
        mInitializationLatch.checkInitialized();
        Preconditions2.checkNotMainThread();

        // Runs without mLocaleChangeLock.
        mStringOverridesFetcher.syncStringOverrides(mCurrentApplicationLocale, forceSync);
        mStringOverrides = mStringOverridesFetcher.getStringOverrides(mCurrentApplicationLocale);
    }

    /**
     * Once, on the main thread, creates and destroys a {@link WebView} on API 24 and above.
     */
    public void tryInitializeForWebview() {
        Preconditions2.checkMainThread();
        // The flag needs no synchronization because checkMainThread confines every access to the
        // main thread.
        if (mRequiresWebviewInitialization) {
            // Below API 24 nothing is created, but the flag is still cleared, so the check is not
            // repeated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final WebView webview = new WebView(mApplication);
                webview.destroy();
            }
            mRequiresWebviewInitialization = false;
        }
    }

    /**
     * Waits for both the primary and the secondary initialization to complete.
     */
    public void waitOnFullInitialization() {
        // The primary latch is waited on first because the secondary latch is only started from
        // within the task.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        mSecondaryInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Describes the different versions of localizing UI language.
     */
    public enum Type {
        /**
         * In-app localization allows the user to select the language of the application.
         */
        IN_APP() {
            // Each call returns a new instance; callers keep the one they got.
            @Nonnull
            @Override
            public LocalizationVersion newLocalizationVersion() {
                return new InAppLocalization();
            }
        },

        /**
         * OS-based localization follows the locale set on the device.
         */
        OS_BASED() {
            @Nonnull
            @Override
            public LocalizationVersion newLocalizationVersion() {
                return new OSBasedLocalization();
            }
        },

        /**
         * Marketplace-based localization follows the marketplace locale.
         */
        MARKETPLACE_BASED() {
            @Nonnull
            @Override
            public LocalizationVersion newLocalizationVersion() {
                return new MarketplaceBasedLocalization();
            }
        };

        /**
         * Constructs a new localization version of this enum type.
         */
        @Nonnull
        @VisibleForTesting
        public abstract LocalizationVersion newLocalizationVersion();
    }

    /**
     * Started from {@link #initialize}; runs on its own thread, loads the string overrides and resolves the
     * application locale against the current territory configuration.
     */
    private class SecondaryLocalizationInitializationTask implements Runnable {
        @Override
        public void run() {
            // The secondary latch gets a 120-second limit, versus 30 seconds for the primary.
            mSecondaryInitializationLatch.start(120, TimeUnit.SECONDS);
            // Load the string overrides for the current application locale
            CacheComponent.getInstance().waitOnInitialized();
            // The fetcher is initialized only after the cache component, since it is used right
            // after CacheComponent has been waited on.
            mStringOverridesFetcher.initialize(mApplication);
            // A single read of the volatile field, so the overrides are fetched for one consistent
            // locale.
            final Locale currentApplicationLocale = mCurrentApplicationLocale;
            mStringOverrides = mStringOverridesFetcher.getStringOverrides(currentApplicationLocale);

            // Identity must be initialized before territory-derived values are read and recorded
            // below.
            mIdentity.waitOnInitializationUninterruptibly();
            // If the resolved supported locale set has changed, check for new languages.
            if (!mLocalizationConfig.getLastResolvedSupportedLocaleSet().equals(mLocalizationConfig.getSupportedLocales())) {
                mStringOverridesFetcher.checkForNewLanguagesDuringInitialization();
            }
            // Record the territory config locales and resolve the application locale against them
            mLocalizationConfig.setLastSeenUxLocale(
                    LocaleResolutionUtils.toOptionalLocale(mTerritoryConfig.getUxLocale()));
            mLocalizationConfig.setLastSeenPreferredLanguage(
                    LocaleResolutionUtils.toOptionalLocale(mTerritoryConfig.getPreferredLanguage()));

            // processLocaleChange checks that this lock is held.
            final ProfiledLock.Key key = mLocaleChangeLock.lock("Initialization:ResolveAgainstPrior");
            try {
                // This is where the type moves from the last displayed value to the configured
                // one.
                updateLocalizationTypeIfRequired();
                final LocaleInfo localeInfo =
                        mLocalizationVersion.resolveApplicationLocale(getSupportedLocales());
                processLocaleChange(localeInfo);
                logLocalizationState("Secondary Initialization");
            } finally {
                mLocaleChangeLock.unlock(key);
            }
            // Threads in waitOnFullInitialization are released only after the first full
            // resolution has been processed.
            mSecondaryInitializationLatch.complete();
        }
    }

    /**
     * Registered on the Application in initialize. The framework delivers these callbacks on the
     * main thread.
     */
    class DeviceLocaleChangeCallback implements ComponentCallbacks {
        private DeviceLocaleChangeCallback() {}

        @Override
        public void onConfigurationChanged(final Configuration newConfig) {
            // Track the new OS locale every time this callback runs.
            final Locale newOSLocale = newConfig.locale;
            // The OS locale is recorded immediately on the main thread. Resolution is deferred to
            // a worker.
            mSystemLocaleTracker.setDeviceOSLocale(newOSLocale);

            // Resolve the application locale on a separate thread, since locale changes must not run on the main thread.
            ProfiledThread.startFor(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Any configuration change, not only a locale change, triggers a
                            // resolution. processLocaleChange returns early when the locale is the
                            // same.
                            waitOnFullInitialization();
                            final ProfiledLock.Key key = mLocaleChangeLock.lock("UpdateDeviceLocaleIfNecessary");
                            try {
                                final LocaleInfo localeInfo =
                                        mLocalizationVersion.resolveApplicationLocale(getSupportedLocales());
                                processLocaleChange(localeInfo);
                            } finally {
                                mLocaleChangeLock.unlock(key);
                            }
                        }
                    },
                    "UpdateDeviceLocaleIfNecessary");
        }

        @Override
        public void onLowMemory() { }
    }

    /**
     * The singleton keeps the Application and ActiveActivities after initialize.
     */
    @SuppressLint("StaticFieldLeak")
    private static final class SingletonHolder {
        /**
         * Volatile so an instance swapped in by setInstance or resetInstance is seen by other
         * threads. The holder defers construction to the first getInstance call.
         */
        private static volatile Localization sInstance = new Localization();
    }

    private static class UpdateActivityLocalesOnUI implements Runnable {
        private final ActiveActivities mActiveActivities;
        private final Locale mLocale;
        private final CountDownLatch mLatch;

        UpdateActivityLocalesOnUI(final @Nonnull ActiveActivities activeActivities,
                                  final @Nonnull Locale locale,
                                  final @Nonnull CountDownLatch latch) {
            mActiveActivities = Preconditions.checkNotNull(activeActivities, "activeActivities");
            mLocale = Preconditions.checkNotNull(locale, "locale");
            mLatch = Preconditions.checkNotNull(latch, "latch");
        }

        @Override
        public void run() {
            for (final Activity activity : mActiveActivities.getActiveActivities()) {

                // Don't update the locale on anything that is finishing.
                if (activity.isFinishing()) {
                    continue;
                }

                // Update locale for the current activity before notifying or recreating it
                ContextLocaleHelper.updateContextLocale(activity, mLocale);

                if (activity instanceof LocaleHandlingActivity) {
                    // The activity handles locale changes itself
                    ((LocaleHandlingActivity) activity).onLocaleChanged();
                } else {
                    // Otherwise recreate the activity so it picks up the new locale.
                    activity.recreate();
                }
            }

            // Tell the waiting thread the activity locales have been updated
            mLatch.countDown();
        }
    }

    private class LocalizationIdentityChangeListener extends IdentityChangeListener {

        @Override
        public void onNewUserAcquired(@Nonnull final HouseholdInfo householdInfo) {
            updateLocalizationForIdentityChange("IdentityChange:onNewUserAcquired");
        }

        @Override
        public void onUserInvalidated(@Nonnull final String dmid) {
            updateLocalizationForIdentityChange("IdentityChange:onUserInvalidated");
        }

        @Override
        public void onVideoCountryOfRecordChanged(@Nonnull final Optional<String> previousVideoCountryOfRecord,
                                                  @Nonnull final HouseholdInfo householdInfo) {
            updateLocalizationForIdentityChange("IdentityChange:onVideoCountryOfRecordChanged");
        }

        /**
         * Must be called off the main thread, because it blocks on full initialization and takes a
         * background-only lock.
         */
        void updateLocalizationForIdentityChange(@Nonnull final String reason) {
            waitOnFullInitialization();
            final ProfiledLock.Key key = mLocaleChangeLock.lock(reason);
            try {
                // The territory values are refreshed before the type is read and the locale
                // resolved, so the resolution sees the new identity's values.
                mLocalizationConfig.setLastSeenUxLocale(
                        LocaleResolutionUtils.toOptionalLocale(mTerritoryConfig.getUxLocale()));
                mLocalizationConfig.setLastSeenPreferredLanguage(
                        LocaleResolutionUtils.toOptionalLocale(mTerritoryConfig.getPreferredLanguage()));

                updateLocalizationTypeIfRequired();
                final LocaleInfo localeInfo =
                        mLocalizationVersion.resolveApplicationLocale(getSupportedLocales());
                processLocaleChange(localeInfo);
                logLocalizationState(reason);
            } finally {
                mLocaleChangeLock.unlock(key);
            }
        }
    }
}
