/*
 * Keeps one service response per instance in memory, optionally backed by a disk file, and on each
 * get decides whether to return the cached value, fetch from the network, or both. The choice
 * depends on a staleness tracker's freshness and update policy. Callers enter through get or warm,
 * which reach fetch; under mCacheLock, getFutureResponse either wraps the cached value or asks
 * getFutureResponseWhenStale to submit a task on a one-thread executor, and concurrent callers
 * with a compatible policy share that pending future. A network result replaces the memory copy
 * and tracker inside FetchAndPersistTask, while the parse callback writes the raw bytes to disk
 * and stamps the file with the tracker's update time, which refreshStalenessTracker reads back
 * when the tracker is later rebuilt from disk.
 */
package com.amazon.avod.cache;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.RequestPriorityComparator;
import com.amazon.avod.metrics.pmet.PageCacheMetrics;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.CacheExtras;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.PageMarker;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.CallbackParser;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Request must be a PrioritizedRequest so a stored request can be recreated at the priority of
 * whichever caller sets up a new fetch.
 */
@ThreadSafe
public class ServiceResponseCache<Request extends PrioritizedRequest, Response> {
    /**
     * A null callback, named so the get overloads read clearly; getFutureResponse registers a
     * callback only when it is non-null.
     */
    private final RefreshCallback<Response> NO_REFRESH_CALLBACK = null;

    // This lock ensures that writes to MemoryCachedResponse always happen in a thread-safe manner.
    // Additionally, replacing the request with a reprioritized one is synchronized on this as well.
    protected final Object mCacheLock = new Object();
    /**
     * Set by compareAndSet before a StaleWhileRefresh task is submitted and cleared in
     * FetchAndPersistTask's finally block, so at most one such background refresh is queued per
     * pass. Any finishing FetchAndPersistTask clears it, whatever its policy.
     */
    private final AtomicBoolean mIsFetchInProgress = new AtomicBoolean(false);
    /**
     * Callbacks of callers who got stale data under StaleWhileRefresh. They are drained and
     * invoked after a successful refresh, or dropped on failure. Set semantics store an equal
     * callback only once.
     */
    private final Set<RefreshCallback<Response>> mRefreshCallbacks = Sets.newConcurrentHashSet();

    private final CacheExpiryTriggerer mCacheRefreshTriggerer;
    private final DiskCache mDiskCache;
    /**
     * Absent until a response is first seen. It is built lazily by isFresh for memory or disk
     * data, and rebuilt after every network fetch.
     */
    protected Optional<CacheStalenessTracker> mStalenessTracker = Optional.absent();
    private final String mCacheName;
    /**
     * Replaced by a reprioritized copy inside getFutureResponseWhenStale, which runs under
     * mCacheLock.
     */
    private Request mRequest;
    private final NetworkRetriever<Request, Response> mNetworkRetriever;
    private final CacheStalenessTracker.Factory<Request, Response> mStalenessTrackerFactory;
    private final Optional<PageMarker> mPageCacheMarker;
    /**
     * Filled either by a disk read in getFromCacheIfPossible or by a network result in
     * FetchAndPersistTask.
     */
    private Optional<Response> mMemoryCachedResponse = Optional.absent();
    private final Optional<DiskRetriever<Response>> mDiskRetriever;
    private final ExecutorService mExecutor;
    /**
     * Derived from the cache name by makeCacheFileName; DiskCache resolves it to the actual file.
     */
    private final String mCacheFileName;
    private final String mCacheLogText;
    /**
     * Together with the next field, this describes the fetch that callers currently share. Both
     * are set together in getFutureResponse and cleared together by clearPendingFetchFuture.
     */
    private Optional<CacheUpdatePolicy> mPendingCacheUpdatePolicy = Optional.absent();
    private Optional<Future<Response>> mPendingCacheFetchFuture = Optional.absent();
    /**
     * True after a successful disk read or save. It lets getFromCacheIfPossible skip the
     * File.exists check and read the file directly.
     */
    private boolean mIsResponseDiskCached = false;
    private final CachePersistence mCachePersistence;

    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Present only when a disk retriever is configured; passed to the network retriever so parsed
     * bytes can be saved to disk.
     */
    private final Optional<CallbackParser.Callback<Response>> mParseCallback;

    /**
     * This constructor is for testing purposes only, and allows other classes to directly specify
     * dependencies such as the {@code cacheRefreshTriggerer}, {@code diskCache}, and
     * {@code networkConnectionManager}.
     * For all other use cases, the publicly accessible constructor should be used.
     */
    @VisibleForTesting
    ServiceResponseCache(@Nonnull final CacheExpiryTriggerer cacheRefreshTriggerer,
                         @Nonnull final DiskCache diskCache,
                         @Nonnull final String cacheName,
                         @Nonnull final Request request,
                         @Nonnull final NetworkRetriever<Request, Response> networkRetriever,
                         @Nonnull final CacheStalenessTracker.Factory<Request, Response> stalenessTrackerFactory,
                         @Nonnull final String cacheLogText,
                         @Nonnull final Optional<PageMarker> pageCacheMarker,
                         @Nonnull final Optional<DiskRetriever<Response>> diskRetriever,
                         @Nonnull final ExecutorService executor,
                         @Nonnull final String cacheFileName,
                         @Nonnull final NetworkConnectionManager networkConnectionManager,
                         @Nonnull final CachePersistence cachePersistence) {

        mCacheRefreshTriggerer = Preconditions.checkNotNull(cacheRefreshTriggerer, "cacheRefreshTriggerer");
        mDiskCache = Preconditions.checkNotNull(diskCache, "diskCache");
        mCacheName = Preconditions.checkNotNull(cacheName, "cacheName");
        mRequest = Preconditions.checkNotNull(request, "request");
        mNetworkRetriever = Preconditions.checkNotNull(networkRetriever, "networkRetriever");
        mStalenessTrackerFactory = Preconditions.checkNotNull(stalenessTrackerFactory, "stalenessTrackerFactory");
        mPageCacheMarker = Preconditions.checkNotNull(pageCacheMarker, "pageCacheMarker");
        mDiskRetriever = Preconditions.checkNotNull(diskRetriever, "diskRetriever");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mCacheFileName = Preconditions.checkNotNull(cacheFileName, "cacheFileName");
        mCacheLogText = Preconditions.checkNotNull(cacheLogText, "cacheLogText");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mCachePersistence = Preconditions.checkNotNull(cachePersistence, "cachePersistence");
        // Must stay after the mDiskRetriever assignment, because getDiskParseCallbackIfAvailable
        // reads that field.
        mParseCallback = getDiskParseCallbackIfAvailable();
    }

    /**
     * @param cacheLogText      One-line text describing the cache, to aid in physical profiling.
     *                          Eg: "CustomerFeatures - Cache"
     */
    public ServiceResponseCache(@Nonnull final String cacheName,
                                @Nonnull final Request request,
                                @Nonnull final NetworkRetriever<Request, Response> networkRetriever,
                                @Nonnull final CacheStalenessTracker.Factory<Request, Response> stalenessTrackerFactory,
                                @Nonnull final Optional<DiskRetriever<Response>> diskRetriever,
                                @Nonnull final String cacheLogText,
                                @Nonnull final Optional<PageMarker> pageCacheMarker) {
        // Delegates with the shared default disk cache.
        this(cacheName,
                request,
                networkRetriever,
                stalenessTrackerFactory,
                diskRetriever,
                cacheLogText,
                pageCacheMarker,
                CacheComponent.getInstance().getDefaultDiskCache());
    }

    /**
     * @param cacheLogText      One-line text describing the cache, to aid in physical profiling.
     *                          Eg: "CustomerFeatures - Cache"
     * @param diskCache         The DiskCache to write our cached data to
     */
    public ServiceResponseCache(@Nonnull final String cacheName,
                                @Nonnull final Request request,
                                @Nonnull final NetworkRetriever<Request, Response> networkRetriever,
                                @Nonnull final CacheStalenessTracker.Factory<Request, Response> stalenessTrackerFactory,
                                @Nonnull final Optional<DiskRetriever<Response>> diskRetriever,
                                @Nonnull final String cacheLogText,
                                @Nonnull final Optional<PageMarker> pageCacheMarker,
                                @Nonnull final DiskCache diskCache) {

        // Pulls the refresh triggerer, network manager and persistence from shared singletons. It
        // builds a dedicated executor sized to one thread whose core thread may expire, so fetch,
        // refresh and disk-save tasks of this cache queue behind one another.
        this(
                CacheComponent.getInstance().getRefreshTriggerer(),
                diskCache,
                cacheName,
                request,
                networkRetriever,
                stalenessTrackerFactory,
                cacheLogText,
                pageCacheMarker,
                diskRetriever,
                ExecutorBuilder
                     .newBuilder("ServerDrivenCache", cacheLogText)
                     .allowCoreThreadExpiry()
                     .withFixedThreadPoolSize(1)
                     .build(),
                makeCacheFileName(cacheName),
                NetworkConnectionManager.getInstance(),
                CacheComponent.getInstance().getPersistence());
    }

    /**
     * Callers hold mCacheLock so that the policy and the future are cleared as a pair.
     */
    private void clearPendingFetchFuture() {
        mPendingCacheUpdatePolicy = Optional.absent();
        mPendingCacheFetchFuture = Optional.absent();
    }

    /**
     * Gets a future under the lock, then waits for it outside the lock so other callers can join
     * the same pending fetch. It returns the fresh cached value, stale data, or a network result
     * depending on the policy, and reports every failure as a DataLoadException.
     */
    private Response fetch(@Nonnull final RequestPriority requestPriority,
                           @Nullable final RefreshCallback<Response> refreshCallback) throws DataLoadException {
        final Future<Response> futureResponse;
        final PrioritizedRequest currentRequest;
        synchronized (mCacheLock) {
            futureResponse = getFutureResponse(requestPriority, refreshCallback);
            currentRequest = mRequest;

            // A new future recreates mRequest at the caller's priority. So a CRITICAL caller that
            // still sees a BACKGROUND request while a fetch is pending has joined an earlier
            // background fetch, such as one started by warm, and this is logged as a partial hit.
            if (mPageCacheMarker.isPresent() &&
                    requestPriority.equals(RequestPriority.CRITICAL) &&
                    mPendingCacheFetchFuture.isPresent() &&
                    currentRequest.getRequestPriority().equals(RequestPriority.BACKGROUND)) {
                Profiler.trigger(mPageCacheMarker.get(), CacheExtras.PARTIAL_HIT);
            }
        }

        final Response response;

        try {
            // Blocks until the shared task finishes. Failures arrive here as ExecutionException or
            // InterruptedException.
            response = futureResponse.get();
        } catch (final Exception e) {
            // A failed fetch made at a lower priority is retried at the requested priority
            final boolean isHigherPriorityThanRequest =
                    new RequestPriorityComparator().compare(requestPriority, currentRequest.getRequestPriority()) > 0;
            // Suppose warm's BACKGROUND fetch fails while a caller waits at a priority the
            // comparator ranks higher. That caller drops the failed future and recurses. The
            // recursion creates a new future with mRequest recreated at its own priority, so the
            // retry compares equal and normally throws rather than retrying again.
            if (isHigherPriorityThanRequest) {
                synchronized (mCacheLock) {
                    // The identity check prevents discarding a newer future that another thread
                    // set up after this one failed.
                    if (mPendingCacheFetchFuture.isPresent() && mPendingCacheFetchFuture.get() == futureResponse) {
                        clearPendingFetchFuture();
                    }
                }
                return fetch(requestPriority, refreshCallback);
            } else {
                // Wrap it so it meets the cache contract, which is to always throw DataLoadExceptions
                throw new DataLoadException(e);
            }
        } finally {
            // Runs on success, failure and after a retry alike, so the next call re-evaluates
            // freshness instead of reusing a finished future.
            synchronized (mCacheLock) {
                clearPendingFetchFuture();
            }
        }

        return response;
    }

    /**
     * Evaluated once at construction; without a disk retriever, nothing is persisted after a
     * network parse.
     */
    private Optional<CallbackParser.Callback<Response>> getDiskParseCallbackIfAvailable() {
        return isDiskCacheAvailable() ? Optional.<CallbackParser.Callback<Response>>of(new PersistToDiskOnParse())
                                      : Optional.<CallbackParser.Callback<Response>>absent();
    }

    /**
     * Must be called holding mCacheLock. It may read disk, build the staleness tracker and replace
     * mRequest.
     */
    @Nonnull
    private Future<Response> getFutureResponse(@Nonnull final RequestPriority requestPriority,
                                               @Nullable final RefreshCallback<Response> refreshCallback)
                                               throws UnknownCacheUpdatePolicyException {
        // This must occur inside the cache lock so that the MemoryCachedResponse doesn't change
        // with either a Network retrieval or disk parse in a different thread
        final Response responseFromCacheIfPossible = getFromCacheIfPossible();
        final boolean hasResponseFromCache = responseFromCacheIfPossible != null;

        final Future<Response> futureResponse;

        // When a response exists, isFresh has already built mStalenessTracker, which is why the
        // policy lookup below can call get() without a presence check.
        if (isFresh(responseFromCacheIfPossible)) {
            reportFetchFromCacheFresh(requestPriority);
            futureResponse = Futures.immediateFuture(responseFromCacheIfPossible);
        } else {
            // If nothing is cached, there is no stale data to fall back on, so the caller must
            // wait for the network.
            final CacheUpdatePolicy cacheUpdatePolicy = hasResponseFromCache ?
                    mStalenessTracker.get().getStalenessUpdatePolicy() : CacheUpdatePolicy.NeverStale;
            // Early instance of prefetch hit. If a background request is presently fetching, and
            // it's the same cache update policy as the incoming request, do not set up another
            // request--instead, just wait for the current one to complete.
            if (!mPendingCacheFetchFuture.isPresent() || !mPendingCacheUpdatePolicy.isPresent() ||
                    CacheUpdatePolicy.determineCachePolicyToUse(
                            mPendingCacheUpdatePolicy.get(), cacheUpdatePolicy) != mPendingCacheUpdatePolicy.get()) {
                // A new fetch is created when none is pending or when determineCachePolicyToUse,
                // given the pending and the new policy, picks something other than the pending
                // one; otherwise this caller reuses the pending future.
                mPendingCacheFetchFuture = Optional.of(
                        getFutureResponseWhenStale(requestPriority, responseFromCacheIfPossible, cacheUpdatePolicy));
                mPendingCacheUpdatePolicy = Optional.of(cacheUpdatePolicy);
            }

            // Only the StaleWhileRefresh task invokes callbacks, so a callback is kept only when
            // the shared fetch uses that policy.
            if (mPendingCacheUpdatePolicy.get() == CacheUpdatePolicy.StaleWhileRefresh &&
                    refreshCallback != null) {
                mRefreshCallbacks.add(refreshCallback);
            }

            DLog.devf("%s Cache Update with policy %s", mCacheLogText, cacheUpdatePolicy);
            // Under StaleWhileRefresh this is an already-completed future holding the stale value,
            // so joiners also return without waiting.
            futureResponse = mPendingCacheFetchFuture.get();
        }
        return futureResponse;
    }

    @Nonnull
    @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE",
            justification="We ignore the result of the StaleWhileRefresh callable as we return " +
                          "the stale data")
    private Future<Response> getFutureResponseWhenStale(@Nonnull final RequestPriority requestPriority,
                                                        @Nullable final Response responseFromCacheIfPossible,
                                                        @Nonnull final CacheUpdatePolicy cacheUpdatePolicy)
            throws UnknownCacheUpdatePolicyException {
        final Future<Response> futureResponse;

        // Runs under mCacheLock via getFutureResponse, so the swap of mRequest is serialized with
        // other fetch setups.
        if (mRequest.getRequestPriority() != requestPriority) {
            mRequest = (Request) mRequest.recreateWithPriority(requestPriority);
        }

        // The task captures the request as it is now; later reprioritizations do not affect an
        // already submitted task.
        final Callable<Response> fetchAndPersistTask = new FetchAndPersistTask(mRequest);

        if (cacheUpdatePolicy == CacheUpdatePolicy.StaleWhileRefresh) {
            // If a refresh is already queued or running, no second one is submitted; the caller
            // still gets stale data at once.
            if (mIsFetchInProgress.compareAndSet(false, true)) {
                mExecutor.submit(new StaleWhileRefreshFetchAndPersistTask(fetchAndPersistTask));
            }

            reportFetchFromCacheStale(requestPriority, cacheUpdatePolicy);

            // The submitted task's future is ignored; the caller gets the stale value, and fresh
            // data reaches callers through mRefreshCallbacks.
            futureResponse = Futures.immediateFuture(responseFromCacheIfPossible);
        } else if (cacheUpdatePolicy == CacheUpdatePolicy.StaleIfError) {
            // We've verified that a cached response exists in this case
            futureResponse = mExecutor.submit(new StaleIfErrorFetchAndPersistTask(
                    fetchAndPersistTask, responseFromCacheIfPossible, requestPriority));
        } else if (cacheUpdatePolicy == CacheUpdatePolicy.NeverStale) {
            // Used both for the NeverStale policy and whenever nothing is cached, so the caller
            // blocks on the network task.
            reportFetchFromNetwork(requestPriority);

            futureResponse = mExecutor.submit(fetchAndPersistTask);
        } else {
            // Extends DataLoadException, so it passes through fetch's throws clause unchanged.
            throw new UnknownCacheUpdatePolicyException("Unknown cache update policy " + cacheUpdatePolicy);
        }
        return futureResponse;
    }

    private boolean isDiskCacheAvailable() {
        return mDiskRetriever.isPresent();
    }

    /**
     * Null means nothing is cached, which is never fresh. The first non-null response builds the
     * tracker as if the data came from disk.
     */
    private boolean isFresh(@Nullable final Response response) {
        if (response == null) {
            return false;
        }

        if (!mStalenessTracker.isPresent()) {
            // With a disk cache, the update time is taken from the file's last-modified time.
            // File.lastModified returns 0 for a missing file, which makes the data look as old as
            // possible.
            refreshStalenessTracker(response, true);
        }

        return mStalenessTracker.get().isFresh();
    }

    /**
     * Hashes the UTF-8 name with SHA-256 and prints it as an unsigned hex number, so leading zero
     * digits are dropped. A digest starting with byte 0x0A yields 63 characters starting with "a".
     * If the algorithm or encoding is missing, the raw cache name is used.
     */
    public static String makeCacheFileName(@Nonnull final String cacheName) {
        String cacheFileName = cacheName;
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            cacheFileName = new BigInteger(1, messageDigest.digest(cacheName.getBytes("UTF-8"))).toString(16);
        } catch (final NoSuchAlgorithmException e) {
            DLog.exceptionf(e, "failed to find SHA-256 hashing algorithm");
        } catch (final UnsupportedEncodingException e) {
            DLog.exceptionf(e, "failed to find UTF-8 encoding");
        }

        return cacheFileName;
    }

    /**
     * This method sets up a new mStalenessTracker, used to track the time since the cache refresher
     * was last updated. If this is being invoked due to an update of the cache data, then this
     * should also reset the clock to 0 since the last server update.
     *
     * @param fromDisk represents the source of the data that is being refreshed. If false, then
     *         this is a new server update, so we want to reset the cache refresher trigger time to 0.
     */
    private void refreshStalenessTracker(@Nonnull final Response response, final boolean fromDisk) {
        /**
         * If we updated the cache data directly from disk retrieval, set the last update Millis
         * from the last modified date of the cache file. Otherwise, set our last update Millis
         * to be now.
         */
        final long updateMillis = (fromDisk && isDiskCacheAvailable()) ?
                mDiskCache.getCacheFile(mCacheFileName).lastModified() : System.currentTimeMillis();

        // We wrap the mCacheName in a CacheStalenessTracker.
        // This tracker is primarily used to track the last update of the cache (mCacheName).
        final CacheStalenessTracker stalenessTracker =
                mStalenessTrackerFactory.create(
                        CacheStalenessTracker
                                .builder(mCacheName, mCacheLogText, updateMillis),
                        this.mRequest,
                        response);

        // Registers the expiry policy for this cache and its child caches each time a tracker is
        // built. This happens before state is restored from persistence.
        mCachePersistence.setExpiryPolicy(mCacheName, mCacheLogText,
                                          stalenessTracker.getChildCaches(),
                                          stalenessTracker.getExpiryPolicy());

        // If the cache data was read from disk, restore the tracker's state from persistence.
        if (fromDisk) {
            // Disk data may be older than its persisted state, so the tracker reloads that state
            // instead of treating the data as just fetched.
            stalenessTracker.updateFromPersistence();
        }

        // Every rebuild registers the new tracker with the triggerer, including rebuilds after
        // each network fetch.
        mCacheRefreshTriggerer.registerTracker(stalenessTracker);

        // Published last, so the tracker is only visible once it is fully configured and
        // registered.
        mStalenessTracker = Optional.of(stalenessTracker);
    }

    /**
     * Metrics are emitted only for CRITICAL requests on caches that have a page marker; the same
     * gate applies to the two reporters below.
     */
    private void reportFetchFromCacheFresh(@Nonnull final RequestPriority requestPriority) {
        if (requestPriority.equals(RequestPriority.CRITICAL) && mPageCacheMarker.isPresent()) {
            Profiler.trigger(mPageCacheMarker.get(), CacheExtras.CACHE_HIT);
            Profiler.reportCounterWithNameParameters(PageCacheMetrics.FETCH_CACHE_FRESH,
                                                     ImmutableList.of(mPageCacheMarker.get()));
        }
    }

    private void reportFetchFromCacheStale(@Nonnull final RequestPriority requestPriority,
                                           @Nonnull final CacheUpdatePolicy cacheUpdatePolicy) {
        if (requestPriority.equals(RequestPriority.CRITICAL) && mPageCacheMarker.isPresent()) {
            Profiler.trigger(mPageCacheMarker.get(), CacheExtras.CACHE_HIT);
            // How long past its TTL the served data is, when the tracker can tell.
            final Optional<Long> timeSinceTTLExpiryMillis = mStalenessTracker.isPresent() ? mStalenessTracker.get().getTimeSinceTTLExpiryMillis()
                                                                                          : Optional.<Long>absent();
            Profiler.reportCounterWithParameters(
                    PageCacheMetrics.FETCH_CACHE_STALE,
                    ImmutableList.of(mPageCacheMarker.get()),
                    MetricValueTemplates.combineIndividualParameters(null, cacheUpdatePolicy));

            // The staleness-age timer is recorded only when that age is known; the stale counter
            // above is always reported.
            if (timeSinceTTLExpiryMillis.isPresent()) {
                final ValidatedCounterMetric validatedCounterMetric =
                        PageCacheMetrics.FETCH_CACHE_STALENESS_AGE.format(ImmutableList.of(mPageCacheMarker.get()),
                                                                          MetricValueTemplates.combineIndividualParameters(null, cacheUpdatePolicy));
                Profiler.reportTimerMetric(new DurationMetric(validatedCounterMetric.getName(),
                                                              validatedCounterMetric.getTypeList(),
                                                              timeSinceTTLExpiryMillis.get()));
            }
        }
    }

    private void reportFetchFromNetwork(@Nonnull final RequestPriority requestPriority) {
        if (requestPriority.equals(RequestPriority.CRITICAL) && mPageCacheMarker.isPresent()) {
            Profiler.trigger(mPageCacheMarker.get(), CacheExtras.CACHE_MISS);
            Profiler.reportCounterWithNameParameters(PageCacheMetrics.FETCH_NETWORK,
                                                     ImmutableList.of(mPageCacheMarker.get()));
        }
    }

    /**
     * Defaults to CRITICAL, which blocks the caller and counts toward page-cache metrics.
     */
    @Nonnull
    public Response get() throws DataLoadException {
        return get(RequestPriority.CRITICAL);
    }

    @Nonnull
    public Response get(@Nullable final RefreshCallback<Response> refreshCallback) throws DataLoadException {
        return get(RequestPriority.CRITICAL, refreshCallback);
    }

    @Nonnull
    public Response get(@Nonnull final RequestPriority requestPriority) throws DataLoadException {
        // Passes the null NO_REFRESH_CALLBACK, so callers of this overload are not told about
        // background refreshes.
        return fetch(requestPriority, NO_REFRESH_CALLBACK);
    }

    @Nonnull
    public Response get(@Nonnull final RequestPriority requestPriority,
                        @Nullable final RefreshCallback<Response> refreshCallback) throws DataLoadException {
        return fetch(requestPriority, refreshCallback);
    }

    @Nonnull
    public String getCacheLogText() {
        return mCacheLogText;
    }

    @Nonnull
    public String getCacheName() {
        return mCacheName;
    }

    /**
     * Checks memory first, then the disk file. A successful disk read is kept in memory so later
     * calls skip the disk. Any disk read error is logged and reported as a null miss. Inside this
     * class it is called holding mCacheLock.
     */
    @Nullable
    public Response getFromCacheIfPossible() {
        Response response = mMemoryCachedResponse.orNull();
        if (response != null) {
            DLog.devf("%s Memory cache hit", mCacheLogText);
        } else if (!isDiskCacheAvailable()) {
            DLog.devf("%s Cache miss (no disk cache configured)", mCacheLogText);
        } else {
            final File diskCacheFile = mDiskCache.getCacheFile(mCacheFileName);

            // A missing file means a miss unless a save or read has already succeeded, in which
            // case the read is attempted directly.
            if (!mIsResponseDiskCached && !diskCacheFile.exists()) {
                DLog.devf("%s Cache miss (memory + disk unavailable)", mCacheLogText);
            } else {
                try {
                    // On failure, mMemoryCachedResponse and mIsResponseDiskCached are left
                    // unchanged.
                    response = mDiskRetriever.get().get(diskCacheFile);
                    mMemoryCachedResponse = Optional.of(response);
                    mIsResponseDiskCached = true;
                    DLog.devf("%s Disk cache hit", mCacheLogText);
                } catch (final Exception e) {
                    response = null;
                    DLog.exceptionf(e, "failed to fetch from disk cache (%s); will treat as cache miss", mCacheLogText);
                }
            }
        }
        return response;
    }

    /**
     * Checks the memory cache for a valid response.
     * This does not incur disk lookup costs and will only return data that is already in memory.
     * @return a valid Response if available else Optional.absent()
     */
    @Nonnull
    public Optional<Response> getFromMemoryCache() {
        // Reads only memory and never builds a tracker, so data loaded from disk stays hidden here
        // until a tracker exists. Stale data is returned unless the policy is NeverStale.
        final Optional<Response> responseData;
        // Ensure that the memory cache has data and a valid stalenesstracker
        final boolean memoryCacheHasData = (mMemoryCachedResponse.orNull() != null
                && mStalenessTracker.isPresent());
        // Is the data in the cache fresh
        final boolean isDataFresh = (memoryCacheHasData
                && mStalenessTracker.get().isFresh());
        // Only return data if it is fresh or the policy allows serving stale data
        if (memoryCacheHasData
                && (isDataFresh || mStalenessTracker.get().getStalenessUpdatePolicy() != CacheUpdatePolicy.NeverStale))  {
            responseData = Optional.of(mMemoryCachedResponse.get());
            DLog.devf("%s Memory cache hit", mCacheLogText);
        } else {
            responseData = Optional.absent();
        }
        return responseData;
    }

    @Nonnull
    public Request getRequest() {
        return mRequest;
    }

    @Nonnull
    public long getServerUpdateMillis() throws IllegalStateException {
        // Only available once a tracker exists, which happens after a get, isFresh or warm has
        // seen data.
        synchronized (mCacheLock) {
            if (!mStalenessTracker.isPresent()) {
                throw new IllegalStateException("StalenessTracker is not set. Cache must be empty. " +
                        "Make sure the cache is non-empty by calling .get() prior to calling .getTag().");
            }

            return mStalenessTracker.get().getLastUpdateMillis();
        }
    }

    @Nullable
    public CacheStalenessTracker getStalenessTracker() {
        return mStalenessTracker.orNull();
    }

    @Nonnull
    public String getTag() throws IllegalStateException {
        synchronized (mCacheLock) {
            if (!mStalenessTracker.isPresent()) {
                throw new IllegalStateException("StalenessTracker is not set. Cache must be empty. " +
                        "Make sure the cache is non-empty by calling .get() prior to calling .getTag().");
            }

            // Returns the tracker's last update time as a decimal string, for example 12345
            // becomes "12345".
            return String.valueOf(mStalenessTracker.get().getLastUpdateMillis());
        }
    }

    /**
     * It may read the disk file and build the tracker as a side effect, like a get.
     */
    public boolean isFresh() {
        synchronized (mCacheLock) {
            return isFresh(getFromCacheIfPossible());
        }
    }

    public void warm() {
        warm(null);
    }

    /**
     * Fetches at BACKGROUND priority on a new thread named, for example, "Home:Warm" for cache
     * "Home". Failures are only logged, and warmupTask runs only after a successful fetch.
     */
    public void warm(@Nullable final WarmupTask<Response> warmupTask) {
        new ProfiledThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Response response = ServiceResponseCache.this.fetch(RequestPriority.BACKGROUND, NO_REFRESH_CALLBACK);
                    if (warmupTask != null) {
                        warmupTask.onWarmup(response);
                    }
                } catch (final DataLoadException e) {
                    DLog.exceptionf(e, "unable to warm cache (%s)", mCacheLogText);
                }
            }
        }, String.format("%s:%s", mCacheName, "Warm")).start();
    }

    /**
     * Fetches the network response for the request it was created with and installs it as the new
     * cached value.
     */
    private class FetchAndPersistTask implements Callable<Response> {

        private final Request mRequest;

        public FetchAndPersistTask(final Request request) {
            mRequest = request;
        }

        @Nullable
        @Override
        public Response call() throws Exception {
            Response response = null;
            try {
                // Fails fast with OfflineException before waiting on initialization or touching
                // the network.
                if (!mNetworkConnectionManager.hasDataConnection()) {
                    throw new OfflineException("Unable to update cache while device is offline.");
                }

                // Blocks until shared client components are ready; interruptions do not end the
                // wait.
                ServiceClientSharedComponents.getInstance().waitForInitializationUninterruptibly();

                // The parse callback, when present, receives the raw bytes so PersistToDiskOnParse
                // can save them.
                response = mNetworkRetriever.get(mRequest, mParseCallback);

                // Marking fresh, rebuilding the tracker and swapping the memory copy happen under
                // one lock, so readers never see new data with an old tracker.
                synchronized (mCacheLock) {
                    mCachePersistence.setFresh(mCacheName, mCacheLogText);
                    refreshStalenessTracker(response, false);

                    mMemoryCachedResponse = Optional.of(response);
                }
            } catch (final Exception e) {
                DLog.exceptionf(e, "failed to update cache (%s) to new data", mCacheLogText);
                // Rethrown so the future fails; fetch then retries or wraps the error, and
                // StaleIfError falls back to cached data.
                throw e;
            } finally {
                // Cleared on every outcome, otherwise StaleWhileRefresh could never submit another
                // refresh.
                mIsFetchInProgress.set(false);
            }

            return response;
        }

    }

    /**
     * Being a DataLoadException, it reaches callers of get unchanged inside the wrapping that
     * fetch applies.
     */
    public static class OfflineException extends DataLoadException {
        public OfflineException(final String message) {
            super(message);
        }
    }

    /**
     * A parse callback that persists the parsed data to the disk cache.
     *
     * Saving runs asynchronously on the cache executor once parsing has occurred.
     */
    private class PersistToDiskOnParse implements CallbackParser.Callback<Response>, Runnable {
        /**
         * Hold the latest parse result between onParse and run.
         */
        private Response mResponse;
        private byte[] mResponseAsBytes;

        @Override
        public void onParse(final byte[] responseAsBytes, final Response response) {
            mResponseAsBytes = responseAsBytes;
            mResponse = response;

            // If onParse is called from a fetch already running on this one-thread executor, run
            // waits until that fetch finishes, by which time the tracker has been rebuilt.
            mExecutor.submit(this);
        }

        @Override
        public void run() {
            // The tracker's update time is needed to stamp the file below.
            Preconditions.checkState(mStalenessTracker.isPresent());

            // Tells saveToDisk whether the data will later be read back by a
            // SerializedModelDiskRetriever.
            final boolean usesSerializedModel = mDiskRetriever.isPresent() &&
                    mDiskRetriever.get() instanceof SerializedModelDiskRetriever;
            // Uses the outer cache's current mRequest for the metric prefix. A failed save leaves
            // the flag false, so later reads check that the file exists.
            mIsResponseDiskCached = mDiskCache.saveToDisk(
                            mCacheFileName,
                            mResponseAsBytes,
                            mResponse,
                            mRequest.getMetricPrefix(),
                            usesSerializedModel);

            // Stamping the file with the server update time lets a later tracker built from disk
            // compute the data's true age, not the time it was written.
            if (mIsResponseDiskCached) {
                final boolean didCacheSetFileLastModifiedTimestampSucceed =
                        mDiskCache.getCacheFile(mCacheFileName).setLastModified(mStalenessTracker.get().getLastUpdateMillis());
                if (!didCacheSetFileLastModifiedTimestampSucceed) {
                    DLog.warnf("Failed to set last modified date on cache %s", mCacheLogText);
                }
            }
        }
    }

    /**
     * Called on the executor thread with fresh data after a StaleWhileRefresh refresh succeeds.
     */
    public interface RefreshCallback<Response> {
        void onRefresh(@Nonnull final Response response);
    }

    /**
     * This class is used to enable stale-if-error cache update policy
     * It will perform a fetch & persist and use the cached response
     * if the fetch & persist task fails.
     * Note: The cache response is guaranteed to be non-null in StaleIfError cache update policy case
     */
    private class StaleIfErrorFetchAndPersistTask implements Callable<Response> {

        /**
         * The task that actually fetches and stores the response.
         */
        private final Callable<Response> mFetchAndPersistTask;
        private final Response mCachedResponse;
        private final RequestPriority mRequestPriority;

        public StaleIfErrorFetchAndPersistTask(@Nonnull final Callable<Response> fetchAndPersistTask,
                                               @Nonnull final Response cachedResponse,
                                               final RequestPriority requestPriority) {
            mFetchAndPersistTask = fetchAndPersistTask;
            mCachedResponse = cachedResponse;
            mRequestPriority = requestPriority;
        }

        @Nullable
        @Override
        public Response call() throws Exception {
            final Response response;
            try {
                response = mFetchAndPersistTask.call();
                // A network fetch is counted only once it has succeeded.
                reportFetchFromNetwork(mRequestPriority);
            } catch (final Exception e) {
                // Revert to CachedResponse in case we see a failure
                reportFetchFromCacheStale(mRequestPriority, CacheUpdatePolicy.StaleIfError);
                // Any failure, including OfflineException, is hidden from the caller, who gets the
                // previously cached data.
                return mCachedResponse;
            }
            return response;
        }
    }

    /**
     * This class is used to enable stale-while-refresh cache update policy
     * It will perform a fetch & persist and if needed pass in the fresh response
     * to the saved refresh callbacks.
     */
    private class StaleWhileRefreshFetchAndPersistTask implements Callable<Response> {

        /**
         * The wrapped task that fetches and stores the response.
         */
        private final Callable<Response> mFetchAndPersistTask;

        StaleWhileRefreshFetchAndPersistTask(@Nonnull final Callable<Response> fetchAndPersistTask) {
            mFetchAndPersistTask = fetchAndPersistTask;
        }

        @Nullable
        @Override
        public Response call() throws Exception {
            final Response response;
            try {
                response = mFetchAndPersistTask.call();
            } catch (final Exception e) {
                // Callers waiting for this refresh will not be notified; the exception goes to a
                // future that nothing reads.
                mRefreshCallbacks.clear();
                DLog.warnf("Failed to refresh cache (%s); showing stale data (StaleWhileRefresh): %s", mCacheLogText, e.getMessage());
                throw e;
            }

            final Set<RefreshCallback<Response>> refreshCallbacks;
            // Copy then clear, so each callback fires for one refresh only. The callbacks run
            // outside this lock.
            synchronized (mRefreshCallbacks) {
                refreshCallbacks = ImmutableSet.copyOf(mRefreshCallbacks);
                mRefreshCallbacks.clear();
            }

            // Callbacks are only invoked with a non-null response.
            if (response != null) {
                for (final RefreshCallback<Response> refreshCallback : refreshCallbacks) {
                    refreshCallback.onRefresh(response);
                }
            }

            return response;
        }
    }

    /**
     * Receives the response that warm fetched, on the warm thread.
     */
    public interface WarmupTask<Response> {
        void onWarmup(@Nonnull final Response response);
    }

    /**
     * Thrown by getFutureResponseWhenStale for a policy it has no branch for.
     */
    public static class UnknownCacheUpdatePolicyException extends DataLoadException {
        public UnknownCacheUpdatePolicyException(final String message) {
            super(message);
        }
    }
}
