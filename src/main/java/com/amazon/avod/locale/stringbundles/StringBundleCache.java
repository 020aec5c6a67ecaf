/*
 * Caches string bundle responses per pair of string set id and language set, building one
 * ServiceResponseCache lazily for each distinct request key and keeping it in a map guarded by a
 * mutex. Each cache is wired with a shared disk cache, a JSON-backed disk retriever and a network
 * retriever that waits for shared service client setup, then sends a remote transform request
 * naming the string set and the comma-joined locales. Staleness comes from the response's time to
 * live, floored at sixty minutes, with stale-while-refresh updates and a force-sync trigger. When
 * the localization config asks for it, the legacy UK English locale is swapped for global English
 * before the key is built, so both requests share one cache.
 */
package com.amazon.avod.locale.stringbundles;

import android.content.Context;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.cache.CacheStalenessTracker;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.cache.DiskCache;
import com.amazon.avod.cache.DiskRetriever;
import com.amazon.avod.cache.JsonDiskRetriever;
import com.amazon.avod.cache.NetworkRetriever;
import com.amazon.avod.cache.PrioritizedRequest;
import com.amazon.avod.cache.SerializedModelDiskRetriever;
import com.amazon.avod.cache.ServiceResponseCache;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.core.remotetransform.RemoteTransformRequestFactory;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.json.ServiceResponseParser;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.CallbackParser;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Cache for getting stringSet on startup.
 */
public class StringBundleCache {

    /**
     * The cache key.
     */
    public static final class StringBundleRequest extends PrioritizedRequest {

        /**
         * The only priority a request ever carries: the constructor always passes this value, so
         * every key in the cache map has the same priority.
         */
        private static final RequestPriority REQUEST_PRIORITY = RequestPriority.CRITICAL;
        private final String mStringSetId;
        /**
         * Set equality ignores order, so requests for {de_DE, en_US} and {en_US, de_DE} are equal
         * keys and reach the same cache.
         */
        private final ImmutableSet<Locale> mLanguages;

        /**
         * Basic Constructor.
         *
         * @param stringSetId
         * @param languages
         */
        public StringBundleRequest(@Nonnull final String stringSetId, @Nonnull final ImmutableSet<Locale> languages) {
            super(REQUEST_PRIORITY);
            mStringSetId = Preconditions.checkNotNull(stringSetId, "stringSetId");
            mLanguages = Preconditions.checkNotNull(languages, "languages");
        }

        /**
         * Equality and hashCode cover only the string set id and languages, never the priority,
         * which keeps lookups in the cache map consistent with each other.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof StringBundleRequest)) {
                return false;
            } else {
                final StringBundleRequest that = (StringBundleRequest) obj;
                return Objects.equal(mStringSetId, that.mStringSetId)
                        && Objects.equal(mLanguages, that.mLanguages);
            }
        }

        /**
         * The cache name is the string set id, while the metric prefix below is the shared
         * CACHE_NAME, so metrics from all string sets are grouped together.
         */
        @Override
        public String getCacheName() {
            return mStringSetId;
        }

        @Nonnull
        public ImmutableSet<Locale> getLanguages() {
            return mLanguages;
        }

        @Override
        public String getMetricPrefix() {
            return CACHE_NAME;
        }

        @Nonnull
        public String getStringSetId() {
            return mStringSetId;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mStringSetId, mLanguages);
        }

        @Override
        @Nonnull
        public PrioritizedRequest recreateWithPriority(@Nonnull final RequestPriority priority) {
            // After flagging the unsupported priority, the copy is still built through the
            // constructor, which always uses REQUEST_PRIORITY, so the requested priority has no
            // effect on the returned request.
            Preconditions2.failWeakly("String bundle cache only supports a single request priority "
                    + "(%s) to support edge-cache integration: cannot queue request with priority %s",
                    REQUEST_PRIORITY, priority);
            return new StringBundleRequest(mStringSetId, mLanguages);
        }
    }

    /**
     * Reused as the metric prefix, the disk cache directory under the app files directory, the
     * prefix of each cache file name and the cache name given to each ServiceResponseCache.
     */
    private static final String CACHE_NAME = "StringBundles";

    /**
     * A cache parser to parse our StringSet request.
     */
    private static class StringBundleResponseParser extends ServiceResponseParser<StringBundleResponse> {

        /**
         * Basic Constructor.
         */
        public StringBundleResponseParser() {
            super(new StringBundleResponse.Parser());
        }

        @Override
        @Nonnull
        public String getSaveFilename(@Nonnull final Request<StringBundleResponse> request) {
            // Every request gets this same save file name, whatever its string set id or
            // languages.
            return "StringBundle";
        }
    }

    /**
     * Simple factory that returns a CacheStalenessTracker for StringsetCache
     */
    private static class StringBundleStalenessTrackerFactory implements CacheStalenessTracker.Factory<StringBundleRequest, StringBundleResponse> {

        /**
         * Minimum time that the string bundle will be considered valid for.
         */
        private static final long MIN_EXPIRY_TIME_MILLIS = TimeUnit.MINUTES.toMillis(60);

        @Override
        public CacheStalenessTracker create(@Nonnull final CacheStalenessTracker.Builder builder, @Nonnull final StringBundleRequest request,
                                            @Nonnull final StringBundleResponse response) {
            // Seconds become milliseconds and are floored at one hour: a TTL of 300 s gives 300000
            // ms, below 3600000, so 3600000 is used; 7200 s gives 7200000 ms, which is kept.
            final long expiry = TimeUnit.SECONDS.toMillis(response.getTimeToLiveSeconds());
            return builder.withTTL(Math.max(expiry, MIN_EXPIRY_TIME_MILLIS), CacheUpdatePolicy.StaleWhileRefresh)
                    .withTrigger(TriggerableExpiryEvent.FORCE_SYNC, CacheUpdatePolicy.StaleWhileRefresh)
                    .build();
        }
    }

    /**
     * An edge cache friendly way to get localization data on startup.
     */
    private static class StringBundleStartupNetworkRetriever extends NetworkRetriever<StringBundleRequest, StringBundleResponse> {

        private static final String JS_TRANSFORM_NAME = "/string-bundles/v1.js";

        @Override
        public StringBundleResponse get(@Nonnull final StringBundleRequest request, @Nonnull final Optional<CallbackParser.Callback<StringBundleResponse>> callback) throws BoltException, RequestBuildException {
            // The ServiceClient call below needs the shared components ready, so this blocks first
            // without reacting to interrupts.
            ServiceClientSharedComponents.getInstance().waitForInitializationUninterruptibly();

            // The languages value holds each locale converted to its Amazon locale string, nulls
            // dropped, joined with commas in the set's iteration order; unlike the cache file
            // name, it is not sorted.
            final ImmutableMap<String, String> parameters = ImmutableMap.of("languages", createLanguageString(request.mLanguages),
                    "stringSetId", request.mStringSetId);

            final RequestPriority requestPriority = request.getRequestPriority();
            final CallbackParser<StringBundleResponse> inCallbackParser = CallbackParser.forParser(new StringBundleResponseParser(), callback);
            final Request<StringBundleResponse> outRequest = new RemoteTransformRequestFactory<StringBundleResponse>(Optional.of(JS_TRANSFORM_NAME), true).createRequest(parameters,
                    requestPriority, inCallbackParser);
            final Response<StringBundleResponse> outResponse = ServiceClient.getInstance().executeSync(outRequest);

            // A failed response rethrows its stored exception instead of returning a value, so
            // callers see a BoltException rather than null.
            if (outResponse.hasException()) {
                throw outResponse.getException();
            } else {
                return outResponse.getValue();
            }
        }

        /**
         * Transforms a {@link Locale} into an Amazon locale represented as a {@link String}.
         */
        private static class LocaleToNullableString implements Function<Locale, String> {
            /**
             * The conversion result may be null; createLanguageString filters those out before
             * joining.
             */
            @Override
            public String apply(final Locale input) {
                return IETFUtils.toAmazonLocaleString(input);
            }
        }

        private String createLanguageString(final ImmutableSet<Locale> languages) {
            // An empty set, or one whose locales all convert to null, gives an empty languages
            // parameter.
            return Joiner.on(",").join(
                    FluentIterable.from(languages).transform(new LocaleToNullableString()).filter(Predicates.notNull())
            );
        }
    }

    /**
     * mMutex guards mCaches; entries are only added, in getCache, and this class never removes
     * them.
     */
    private final Object mMutex = new Object();
    @GuardedBy("mMutex")
    private Map<StringBundleRequest, ServiceResponseCache<StringBundleRequest, StringBundleResponse>> mCaches =
            new HashMap<StringBundleRequest, ServiceResponseCache<StringBundleRequest, StringBundleResponse>>();

    private final NetworkRetriever<StringBundleRequest, StringBundleResponse> mNetworkRetriever;
    private final DiskRetriever<StringBundleResponse> mDiskRetriever;
    private final CacheStalenessTracker.Factory<StringBundleRequest, StringBundleResponse> mStalenessTrackerFactory;
    /**
     * One disk cache directory is shared by the disk retriever and by every ServiceResponseCache
     * this class creates.
     */
    private final DiskCache mDiskCache;
    private final LocalizationConfig mLocalizationConfig;

    /**
     * Constructs an instance of a StringSet cache. There should only be one of these for the
     * lifetime of a process. It's up to the caller to ensure this.
     *
     * @param context Used to access the cache directory.
     */
    public StringBundleCache(@Nonnull final Context context) {
        // Each construction step is wrapped in its own profiler trace so startup cost can be
        // attributed step by step.
        Preconditions.checkNotNull(context, "context");
        TraceKey traceKey;
        traceKey = Profiler.beginTrace(TraceLevel.INFO, "StringBundleCache:NetworkRetriever");
        mNetworkRetriever = new StringBundleStartupNetworkRetriever();
        Profiler.endTrace(traceKey);
        traceKey = Profiler.beginTrace(TraceLevel.INFO, "StringBundleCache:DiskCache");
        mDiskCache = new DiskCache(new File(context.getFilesDir(), CACHE_NAME));
        Profiler.endTrace(traceKey);
        traceKey = Profiler.beginTrace(TraceLevel.INFO, "StringBundleCache:Parser");
        // This parser is separate from the one inside StringBundleResponseParser; it is used only
        // for reading saved responses from disk.
        final StringBundleResponse.Parser stringBundleResponseParser = new StringBundleResponse.Parser();
        Profiler.endTrace(traceKey);
        traceKey = Profiler.beginTrace(TraceLevel.INFO, "StringBundleCache:DiskRetriever");
        mDiskRetriever = new SerializedModelDiskRetriever<StringBundleResponse>(
                JsonDiskRetriever.forParser(stringBundleResponseParser),
                mDiskCache
        );
        Profiler.endTrace(traceKey);
        traceKey = Profiler.beginTrace(TraceLevel.INFO, "StringBundleCache:StalenessTracker");
        mStalenessTrackerFactory = new StringBundleStalenessTrackerFactory();
        Profiler.endTrace(traceKey);
        // The config is consulted on every getCache call, so its global English setting applies to
        // each lookup made after it changes.
        mLocalizationConfig = LocalizationConfig.getInstance();
    }

    /**
     * Create a new StringBundle cache for a specific Bundle request. Note that the actual caching happens via the
     * ServiceResponseCache wrapper.
     */
    @Nonnull
    private ServiceResponseCache<StringBundleRequest, StringBundleResponse> createCache(@Nonnull final StringBundleRequest request) {
        // Locales are sorted before building the name, so the same language set yields the same
        // file name whatever its iteration order.
        final List<Locale> sortedCollection = new ArrayList<Locale>(request.getLanguages());
        Collections.sort(sortedCollection, new IETFUtils.LocaleComparator());

        // The name source is the id followed directly by each Amazon locale string, with no
        // separator; the id cannot be null here because the request constructor rejects it.
        final StringBuilder builder = new StringBuilder().append(Strings.nullToEmpty(request.getStringSetId()));
        for (final Locale locale : sortedCollection) {
            builder.append(IETFUtils.toAmazonLocaleString(locale));
        }
        // The final name is "StringBundles-" plus whatever makeCacheFileName derives from that
        // combined string.
        final String cacheFileName = CACHE_NAME + "-" + ServiceResponseCache.makeCacheFileName(builder.toString());

        return new ServiceResponseCache<StringBundleRequest, StringBundleResponse>(cacheFileName,
                request, mNetworkRetriever, mStalenessTrackerFactory, Optional.of(mDiskRetriever),
                CACHE_NAME, Optional.absent(), mDiskCache);
    }

    /**
     * Fetches the relevant Cache for the given parameters, creating it, if necessary.
     */
    @Nonnull
    private ServiceResponseCache<StringBundleRequest, StringBundleResponse> getCache(@Nonnull final String stringSetId,
                                                                                     @Nonnull final ImmutableSet<Locale> languages) {

        // The language mapping, key lookup and insert all run under the lock, so two threads
        // asking for the same key cannot each create a cache.
        synchronized (mMutex) {
            final ImmutableSet<Locale> adjustedLanguages = mLocalizationConfig.shouldUseGlobalEnglishFromLMS()
                    ? mapSetsWithLegacyGlobalEnglish(languages) : languages;

            final StringBundleRequest request = new StringBundleRequest(stringSetId, adjustedLanguages);
            // Keys use the adjusted languages, so with the global English setting on, a request
            // naming legacy UK English and one naming global English share a cache.
            if (!mCaches.containsKey(request)) {
                mCaches.put(request, createCache(request));
            }
            return mCaches.get(request);
        }
    }

    /**
     * If the legacy English (UK) locale is in the passed in set, replace it with global English.
     *
     * @param languages Set of languages:
     * @return Same set but with legacy English swapped out
     */
    private ImmutableSet<Locale> mapSetsWithLegacyGlobalEnglish(final ImmutableSet<Locale> languages) {
        // Example: {LEGACY_ENGLISH_UK, de_DE} becomes {GLOBAL_ENGLISH, de_DE}; a set holding both
        // legacy and global English collapses to a single entry, so the result can be smaller than
        // the input.
        final Set<Locale> adjustedLanguages = Sets.newHashSet();
        for (final Locale locale : languages) {
            if (Objects.equal(locale, LocalizationConfig.LEGACY_ENGLISH_UK)) {
                adjustedLanguages.add(LocalizationConfig.GLOBAL_ENGLISH);
            } else {
                adjustedLanguages.add(locale);
            }
        }

        return ImmutableSet.copyOf(adjustedLanguages);
    }

    /**
     * Force an refresh a StringBundle cache for the given parameters from the server. This is safe to call regardless of
     * whether the StringBundle has or has not been retrieved already within this process.
     */
    void forceRefreshFromServer(@Nonnull final String stringSetId, @Nonnull final ImmutableSet<Locale> languages) {
        final ServiceResponseCache<StringBundleRequest, StringBundleResponse> cache = getCache(stringSetId, languages);
        // The tracker may be null, for instance before the cache has one; in that case nothing is
        // triggered and the call returns quietly.
        final CacheStalenessTracker tracker = cache.getStalenessTracker();

        //The cache may not have a staleness tracker yet; only trigger an early refresh when there is one.
        if (tracker != null) {
            // The FORCE_SYNC trigger matches the one the staleness factory registers with
            // stale-while-refresh, so existing data stays readable while the refresh runs.
            tracker.triggerRefreshEvent(TriggerableExpiryEvent.FORCE_SYNC);
        }
    }

    /**
     * Return the StringBundle response from our cache if available without any server calls. This method may return null if
     * the initialization task has no data to offer for the given parameters.
     */
    @Nullable
    public StringBundleResponse getCachedResponse(@Nonnull final String stringSetId, @Nonnull final ImmutableSet<Locale> languages) throws DataLoadException {
        // Uses the same key mapping as getResponse, so a cached result here comes from the same
        // cache a network fetch would fill.
        return getCache(stringSetId, languages).getFromCacheIfPossible();
    }


    /**
     * Get a StringBundle for the given parameters. Note: this can be expensive be careful about how/where it's called.
     */
    @Nonnull
    public StringBundleResponse getResponse(@Nonnull final String stringSetId, @Nonnull final ImmutableSet<Locale> languages) throws DataLoadException {
        // Unlike getCachedResponse, this goes through the cache's full get path, which may call
        // the network retriever and block on service client setup.
        return getCache(stringSetId, languages).get();
    }

}
