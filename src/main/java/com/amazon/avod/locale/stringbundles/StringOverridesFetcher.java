/*
 * Supplies per-locale string overrides, taking server responses from a StringBundleCache and
 * falling back to other sources when a locale has none. initialize must run first: it creates the
 * cache, and getStringOverrides and syncStringOverrides check the initialization latch before
 * using it. Every lookup goes through fetchStringBundleResponse, which prefers a cached response
 * and contacts the server only when the device is online. getStringOverrides tries a response for
 * the requested locale, then one for the locales already downloaded at runtime, and finally
 * returns an empty implementation. getSupportedLocales is callable before initialization; under a
 * lock it memoizes the intersection of the server-supported locales and the locales that have
 * strings.
 */
package com.amazon.avod.locale.stringbundles;

import android.content.Context;

import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.locale.StringOverrides;
import com.amazon.avod.locale.internal.LocaleResolutionUtils;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.amazon.avod.locale.internal.SystemLocaleTracker;
import com.amazon.avod.locale.metrics.StringOverrideApplyResult;
import com.amazon.avod.metrics.pmet.LocalizationMetrics;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Fetches string overrides from the string bundle cache or the server.
 */
public class StringOverridesFetcher {
    /**
     * Started and completed by initialize; the methods that touch mContext or mStringBundleCache
     * check it first.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Both of these are assigned only in initialize, and stay null until it runs.
     */
    private Context mContext;
    private StringBundleCache mStringBundleCache;

    /**
     * Guards the three memoized sets below, so that concurrent getSupportedLocales calls never see
     * them half-updated.
     */
    private Object mSupportedLocalesLock = new Object();
    private ImmutableSet<Locale> mSupportedLocales = null;
    /**
     * The inputs that produced mSupportedLocales, kept so that a later call can tell whether
     * anything has changed.
     */
    private ImmutableSet<Locale> mCachedServerSpecifiedSupportedLocales = null;
    private ImmutableSet<Locale> mCachedLocalesWithStrings = null;

    private final LocalizationConfig mLocalizationConfig;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final SystemLocaleTracker mSystemLocaleTracker;

    /**
     * Production constructor, wiring in the shared singleton collaborators; tests use the
     * injecting constructor below.
     */
    public StringOverridesFetcher() {
        this(LocalizationConfig.getInstance(), NetworkConnectionManager.getInstance(), SystemLocaleTracker.getInstance());
    }

    @VisibleForTesting
    StringOverridesFetcher(@Nonnull final LocalizationConfig localizationConfig,
                           @Nonnull final NetworkConnectionManager networkConnectionManager,
                           @Nonnull final SystemLocaleTracker systemLocaleTracker) {
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mSystemLocaleTracker = Preconditions.checkNotNull(systemLocaleTracker, "systemLocaleTracker");
    }

    @Nonnull
    private Optional<StringBundleResponse> fetchStringBundleResponse(@Nonnull final ImmutableSet<Locale> locales) {
        // Flags calls made on the main thread, because this lookup can reach the cache store and
        // the server.
        Preconditions2.checkNotMainThreadWeakly();

        // Prefer a cached response; only go to the server when nothing is cached and we are online.
        final String stringSetId = mLocalizationConfig.getStringSetId();

        final Optional<StringBundleResponse> response;

        try {
            // Cache entries are keyed by both the string set ID and the exact locale set
            // requested.
            final StringBundleResponse cachedResponse = mStringBundleCache.getCachedResponse(stringSetId, locales);
            if (cachedResponse != null) {
                response = Optional.of(cachedResponse);
            } else {
                if (mNetworkConnectionManager.hasDataConnection()) {
                    // Reached only on a cache miss while online; a failure here surfaces as
                    // DataLoadException and is handled below.
                    response = Optional.of(mStringBundleCache.getResponse(stringSetId, locales));
                } else {
                    DLog.logf("Unable to load string overrides. Not cached and offline");
                    response = Optional.absent();
                }
            }
        } catch (DataLoadException e) {
            DLog.logf("Unable to load string overrides. Failed to fetch from source");
            // A load failure is reported the same way as being offline: an absent result, never an
            // exception.
            return Optional.absent();
        }
        return response;
    }

    /**
     * Returns the locales to download that are neither available at compile time nor already have
     * downloaded strings.
     */
    private ImmutableSet<Locale> getLocalesNotDownloaded() {
        // Example: if the download set is {A,B,C}, A was available at compile time and B already
        // has runtime strings, the result is {C}.
        final ImmutableSet<Locale> localesToDownload = getLocalesToDownload();
        return Sets.difference(
                ImmutableSet.copyOf(
                        Sets.difference(localesToDownload,
                                LocalizationConfig.COMPILE_TIME_SUPPORTED_LOCALES)
                ),
                mLocalizationConfig.getNewLocalesWithStrings()
        ).immutableCopy();
    }

    /**
     * Every locale the server supports plus every compile-time locale, whether or not its strings
     * exist locally.
     */
    private ImmutableSet<Locale> getLocalesToDownload() {
        return ImmutableSet.copyOf(Sets.union(
                mLocalizationConfig.getSupportedLocales(),
                LocalizationConfig.COMPILE_TIME_SUPPORTED_LOCALES
        ));
    }

    /**
     * Example: if supported is {A,B} and localesWithStrings is {B,C}, A is logged as lacking
     * strings and {B} is returned.
     */
    private ImmutableSet<Locale> recomputeSupportedLocaleSet(@Nonnull final ImmutableSet<Locale> localesWithStrings,
                                                             @Nonnull final ImmutableSet<Locale> supportedLocales) {
        final ImmutableSet<Locale> localesWithoutStrings = ImmutableSet.copyOf(
                Sets.difference(supportedLocales, localesWithStrings)
        );

        if (!localesWithoutStrings.isEmpty()) {
            DLog.logf("The following locales are not supported because strings are unavailable: %s",
                    localesWithoutStrings);
        }
        final ImmutableSet<Locale> supportedLocalesWithStrings = ImmutableSet.copyOf(
                Sets.intersection(supportedLocales, localesWithStrings)
        );
        DLog.logf("The following locales are supported and have strings available: %s", supportedLocalesWithStrings);

        return supportedLocalesWithStrings;
    }

    /**
     * Syncs strings for locales beyond the compile-time set. The fetch runs only when at least one
     * of them has never been downloaded, but it then requests all of these new locales, not just
     * the missing ones.
     */
    public void attemptStringSyncForNewLanguages() {
        final ImmutableSet<Locale> localesToSync = getLocalesToDownload();

        final ImmutableSet<Locale> newLocales = ImmutableSet.copyOf(
                Sets.difference(localesToSync, LocalizationConfig.COMPILE_TIME_SUPPORTED_LOCALES));

        final Sets.SetView<Locale> unsyncedLocales
                = Sets.difference(newLocales, mLocalizationConfig.getNewLocalesWithStrings());

        if (!unsyncedLocales.isEmpty()) {
            // We have never downloaded some or all of the strings for the locales we need, attempt to get them now.
            final Optional<StringBundleResponse> optionalResponse = fetchStringBundleResponse(newLocales);
            if (optionalResponse.isPresent()) {

                final ImmutableSet.Builder<Locale> localesWithStringsAvailable = ImmutableSet.builder();
                final ImmutableSet.Builder<Locale> localesWithoutStringsAvailable = ImmutableSet.builder();
                // A locale counts as having strings only when its map in the response is
                // non-empty; a locale that came back with an empty map is logged as unavailable.
                for (final Locale potentialLocale : optionalResponse.get().getStringOverrides().keySet()) {
                    if (optionalResponse.get().getStringOverrides().containsKey(potentialLocale)
                            && !optionalResponse.get().getStringOverrides().get(potentialLocale).isEmpty()) {
                        localesWithStringsAvailable.add(potentialLocale);
                    } else {
                        localesWithoutStringsAvailable.add(potentialLocale);
                    }
                }

                DLog.logf("Strings for new languages were downloaded at runtime: %s. "
                        + "New languages for which no strings could be downloaded at runtime: %s",
                        localesWithStringsAvailable.build(), localesWithoutStringsAvailable.build());
                // Only locales that came back with strings are recorded, so locales left out of
                // this set are requested again on the next attempt.
                mLocalizationConfig.updateNewLocalesWithStrings(localesWithStringsAvailable.build());
            }
        }
    }

    /**
     * Syncs when the device locale has a closest match among the locales not yet downloaded, or
     * has no closest match among any downloadable locale.
     */
    public void checkForNewLanguagesDuringInitialization() {
        final Locale locale = mSystemLocaleTracker.getDeviceOSLocale();
        if (LocaleResolutionUtils.findClosestMatch(locale, getLocalesNotDownloaded()).isPresent()
                || !LocaleResolutionUtils.findClosestMatch(locale, getLocalesToDownload()).isPresent()) {
            attemptStringSyncForNewLanguages();
        }
    }

    @Nonnull
    public StringOverrides getStringOverrides(@Nonnull final Locale locale) {
        // Throws unless initialize has completed, because the branches below use mContext and
        // mStringBundleCache.
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(locale, "locale");

        StringOverrides stringOverrides = null;

        // For testing with hard-coded string overrides, return the TestHardCodedStringOverrides object.
        if (mLocalizationConfig.shouldUseHardCodedStringOverrides()) {
            // A test setting replaces every lookup with fixed test strings and skips the cache and
            // server entirely.
            stringOverrides = new TestHardCodedStringOverrides(mContext);
        } else {
            // The primary attempt asks only for the requested locale.
            final Optional<StringBundleResponse> optionalResponse = fetchStringBundleResponse(ImmutableSet.of(locale));
            // With the flag set, a request for LEGACY_ENGLISH_UK is fetched under its own key but
            // looked up under GLOBAL_ENGLISH in the response; every other locale is used
            // unchanged.
            final Locale googleLocale = mLocalizationConfig.shouldUseGlobalEnglishFromLMS()
                    && Objects.equal(locale, LocalizationConfig.LEGACY_ENGLISH_UK)
                    ? LocalizationConfig.GLOBAL_ENGLISH
                    : locale;

            // Used only for logging and to pick which failure counter to bump when no strings are
            // found.
            final boolean localeStringsAvailableAtCompileTime
                    = LocalizationConfig.COMPILE_TIME_SUPPORTED_LOCALES.contains(locale);
            // Check to see if strings are available in the response for this locale
            final boolean localeStringsAvailable = optionalResponse.isPresent()
                    && optionalResponse.get().getStringOverrides().containsKey(googleLocale)
                    && !optionalResponse.get().getStringOverrides().get(googleLocale).isEmpty();

            final boolean appendStringIds = mLocalizationConfig.shouldAppendStringIds();
            DLog.logf("Fetching string overrides for locale %s (%s) which: strings %s available at compile time, "
                            + "updated strings %s downloaded at runtime", locale, googleLocale,
                            localeStringsAvailableAtCompileTime ? "were" : "were not",
                            localeStringsAvailable ? "were" : "were not");

            // Primary success: the strings for the mapped locale come straight from the response
            // for the requested locale.
            if (localeStringsAvailable) {
                Profiler.reportCounterWithNameParameters(LocalizationMetrics.STRING_OVERRIDES_APPLY,
                        ImmutableList.of(StringOverrideApplyResult.SuccessPrimary));
                stringOverrides = new ServiceVendedStringOverrides(mContext,
                        optionalResponse.get().getStringOverrides().get(googleLocale), googleLocale, appendStringIds);
            } else {
                // We did not have a primary response for the given requested locale. Before falling back,
                // we'll try and get any fallbacks which may apply for the locale
                final Optional<StringBundleResponse> fallbackResponse
                        = fetchStringBundleResponse(mLocalizationConfig.getNewLocalesWithStrings());

                final boolean fallbackLocaleStringsAvailable
                        = fallbackResponse.isPresent()
                        && fallbackResponse.get().getStringOverrides().containsKey(googleLocale)
                        && !fallbackResponse.get().getStringOverrides().get(googleLocale).isEmpty();

                DLog.logf("Fetching fallback string overrides for locale %s (%s) which: strings %s available at"
                        + " compile time, updated strings %s downloaded at runtime", locale, googleLocale,
                        localeStringsAvailableAtCompileTime ? "were" : "were not",
                        fallbackLocaleStringsAvailable ? "were" : "were not");

                if (fallbackLocaleStringsAvailable) {
                    Profiler.reportCounterWithNameParameters(LocalizationMetrics.STRING_OVERRIDES_APPLY,
                            ImmutableList.of(StringOverrideApplyResult.SuccessFallback));
                    stringOverrides = new ServiceVendedStringOverrides(mContext,
                            fallbackResponse.get().getStringOverrides().get(googleLocale),
                            googleLocale, appendStringIds);
                } else {
                    // With no downloaded strings, a locale that is also missing from the
                    // compile-time set raises a weak failure and a per-locale counter. A
                    // compile-time locale only records that no response arrived.
                    if (!localeStringsAvailableAtCompileTime) {
                        // Switching to a language that has neither compile time nor downloaded strings is
                        // unexpected.
                        Preconditions2.failWeakly("Attempting to switch to a language for which we have no strings: %s (%s)",
                                locale, googleLocale);
                        Profiler.incrementCounter("Localization:StringOverrides:UnexpectedError:SwitchToUnsupportedLocale:"
                                + IETFUtils.toAmazonLocaleString(locale));
                    } else {
                        Profiler.incrementCounter("Localization:StringOverrides:UnexpectedError:NoResponse");
                    }
                    Profiler.reportCounterWithNameParameters(LocalizationMetrics.STRING_OVERRIDES_APPLY,
                            ImmutableList.of(StringOverrideApplyResult.Failure));
                    // The empty implementation lets callers such as StringInjectingResources fall
                    // back to packaged resources.
                    stringOverrides = new NoStringOverrides();
                }
            }
        }

        return stringOverrides;
    }

    /**
     * Callable before initialize, because it reads only LocalizationConfig and never touches
     * mContext or the cache.
     */
    @Nonnull
    @SafeBeforeInitialization
    public ImmutableSet<Locale> getSupportedLocales() {
        // We are trying to avoid re-computing supported locales every time we need them.
        synchronized (mSupportedLocalesLock) {
            final ImmutableSet<Locale> serverSideSupportedLocales = mLocalizationConfig.getSupportedLocales();
            final ImmutableSet<Locale> localesWithStrings = mLocalizationConfig.getLocalesWithStrings();

            // Objects.equal compares the sets by content, so the set is rebuilt on the first call
            // and afterwards only when either input set actually differs.
            final boolean localeSetWasModified =
                    mSupportedLocales == null
                    || !Objects.equal(serverSideSupportedLocales, mCachedServerSpecifiedSupportedLocales)
                    || !Objects.equal(localesWithStrings, mCachedLocalesWithStrings);

            if (localeSetWasModified) {
                mCachedServerSpecifiedSupportedLocales = serverSideSupportedLocales;
                mCachedLocalesWithStrings = localesWithStrings;

                // We only want to recompute supported locales if the parameters seem to have changed.  The actual
                // logic is delegated to the recomputeSupportedLocaleSet method.
                mSupportedLocales = recomputeSupportedLocaleSet(localesWithStrings, serverSideSupportedLocales);
            }

            // This method must return immutable object, otherwise it would be possible for caller to modify it
            return mSupportedLocales;
        }
    }

    /**
     * Synchronously initializes this instance and creates the string bundle cache.
     */
    public void initialize(@Nonnull final Context applicationContext) {
        // Starts the latch with a 120-second limit before any setup work begins.
        mInitializationLatch.start(120, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);

        mContext = Preconditions.checkNotNull(applicationContext, "context");

        final TraceKey cacheSetupTrace =  Profiler.beginTrace(Profiler.TraceLevel.INFO,
                "StringOverridesFetcher:CreateCache");
        // The cache is built synchronously on the calling thread and timed under its own trace.
        mStringBundleCache = new StringBundleCache(applicationContext);
        Profiler.endTrace(cacheSetupTrace);

        // Completed only after the cache exists, so any caller that passes checkInitialized sees a
        // non-null mStringBundleCache.
        mInitializationLatch.complete();
    }

    /**
     * Optionally forces a server refresh, then, when online, loads the response for the locale,
     * counts success or failure, and syncs new languages. When offline, only the forced refresh
     * request is made.
     */
    public void syncStringOverrides(@Nonnull final Locale locale, final boolean forceRefresh) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(locale, "locale");

        final String stringSetId = mLocalizationConfig.getStringSetId();

        // The forced refresh is requested regardless of connectivity, before the online check
        // below.
        if (forceRefresh) {
            mStringBundleCache.forceRefreshFromServer(stringSetId, ImmutableSet.of(locale));
        }

        if (mNetworkConnectionManager.hasDataConnection()) {
            try {
                mStringBundleCache.getResponse(stringSetId, ImmutableSet.of(locale));
                Profiler.incrementCounter("Localization:StringOverrides:Sync:Success");
            } catch (DataLoadException e) {
                Profiler.incrementCounter("Localization:StringOverrides:Sync:Failure");
            }
            // Runs even when the primary load failed, so the sync for new languages is not blocked
            // by that failure.
            attemptStringSyncForNewLanguages();
        }
    }
}
