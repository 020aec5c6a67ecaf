package com.amazon.avod.media.contentcache.internal;

import android.content.Context;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.contentcache.db.DBCachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.CachedContentPersistence.PriorityOrder;
import com.amazon.avod.media.contentcache.internal.admittance.AdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.AdmittancePolicyResult;
import com.amazon.avod.media.contentcache.internal.admittance.BackgroundCacheRequestAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.BooleanAndAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.DiskSpaceMonitoringAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.ForegroundApplicationAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.LiveCacheAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.admittance.RecordCountingAdmittancePolicy;
import com.amazon.avod.media.contentcache.internal.executor.DownloadExecutor;
import com.amazon.avod.media.contentcache.internal.executor.DownloadQueue;
import com.amazon.avod.media.contentcache.internal.queueing.DefaultQueueingPolicy;
import com.amazon.avod.media.contentcache.internal.queueing.QueueingPolicy;
import com.amazon.avod.media.contentcache.internal.retry.AttemptBasedRetryPolicy;
import com.amazon.avod.media.contentcache.internal.retry.RetryPolicy;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.PlaybackExtras;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.perf.config.PlaybackPerfConfig;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class manages the "caching" of title data for use by the playback system. The data about
 * what titles exist in the cache and what state they are in is stored in a database.
 */
@Singleton
public class PrioritizingVideoCacheManager implements VideoCacheManager, DownloadQueue {
    private static final String DOWNLOAD_EXECUTOR_NAME = "AIV.Player.VideoCacheManager_DownloadExecutor";
    private static final String CACHE_EXPIRY_EXECUTOR_NAME = "AIV.Player.VideoCacheManager_CacheExpiryExecutor";

    // A read write lock lets multiple readers run at the same time while excluding writers.
    private final ReentrantReadWriteLock mLock;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final AtomicBoolean mCacheDelayedTaskSet = new AtomicBoolean(false);

    private TraceKey mWriteLockTraceKey = null;
    private final ThreadLocal<TraceKey> mReadLockTraceKeys = new ThreadLocal<>();

    private final CachedContentPersistence mPersistence;
    private final QueueingPolicy mQueueingPolicy;
    private final AdmittancePolicy mAdmittancePolicy;
    private final RetryPolicy mRetryPolicy;
    private final CacheConfig mConfig;
    private final JitterCacheConfig mJitterCacheConfig;
    private final ContentStore mContentStore;
    private final DownloadExecutor mDownloadExecutor;
    private final StandaloneEventReporter mStandaloneEventReporter;
    private final ScheduledExecutorService mExecutor;
    private final boolean mIsRecordExpiryValidationEnabled;
    private final PlaybackNativeLibrariesLoader mLibrariesLoader;
    private final Random mRandom;
    private final Stopwatch mStopwatch;
    private final LiveCache mLiveCache;

    /**
     * Constructs a new VideoCacheManager instance.
     *
     * @param context Application context through which to access the database.
     */
    @Inject
    public PrioritizingVideoCacheManager(@Nonnull final BaseDrmSystem drmSystem,
                                         @Nonnull final Context context,
                                         @Nonnull final ContentSessionFactory contentSessionFactory,
                                         @Nonnull final FileSystem fileSystem,
                                         @Nonnull final ContentStore contentStore,
                                         @Nonnull final QoSEventManagerFactory qoSEventManagerFactory,
                                         @Nonnull final ContentUrlFetcher contentUrlFetcher,
                                         @Nonnull final QosEventReporterFactory qosEventReporterFactory,
                                         @Nonnull final PlaybackNativeLibrariesLoader librariesLoader,
                                         @Nonnull final RendererSchemeController rendererSchemeController,
                                         @Nonnull final ClientCacheConfig clientCacheConfig) {

        this(contentStore,
             fileSystem,
             drmSystem,
             contentSessionFactory,
             qoSEventManagerFactory,
             contentUrlFetcher,
             rendererSchemeController,
             CacheConfig.INSTANCE,
             JitterCacheConfig.INSTANCE,
             new DBCachedContentPersistence(context),
             context,
             qosEventReporterFactory.newStandaloneEventReporter(String.format(
                 "CacheEviction%s",
                 UUID.randomUUID().toString())),
             librariesLoader,
             LiveCache.getInstance(),
             clientCacheConfig);
    }

    private PrioritizingVideoCacheManager(@Nonnull final ContentStore private_contentStore,
                                          @Nonnull final FileSystem fileSystem,
                                          @Nonnull final BaseDrmSystem drmSystem,
                                          @Nonnull final ContentSessionFactory private_contentSessionFactory,
                                          @Nonnull final QoSEventManagerFactory qoSEventManagerFactory,
                                          @Nonnull final ContentUrlFetcher contentUrlFetcher,
                                          @Nonnull final RendererSchemeController rendererSchemeController,
                                          @Nonnull final CacheConfig cacheConfig,
                                          @Nonnull final JitterCacheConfig jitterCacheConfig,
                                          @Nonnull final CachedContentPersistence persistence,
                                          @Nonnull final Context context,
                                          @Nonnull final StandaloneEventReporter standaloneEventReporter,
                                          @Nonnull final PlaybackNativeLibrariesLoader librariesLoader,
                                          @Nonnull final LiveCache liveCache,
                                          @Nonnull final ClientCacheConfig clientCacheConfig) {
        this(new DownloadExecutor(drmSystem, private_contentStore, private_contentSessionFactory,
                                  DOWNLOAD_EXECUTOR_NAME, qoSEventManagerFactory,
                                  contentUrlFetcher, rendererSchemeController, liveCache),
             persistence, cacheConfig, jitterCacheConfig, private_contentStore, new DefaultQueueingPolicy(cacheConfig),
             new BooleanAndAdmittancePolicy(ImmutableList.of(
                 new ForegroundApplicationAdmittancePolicy(context),
                 new RecordCountingAdmittancePolicy(cacheConfig, persistence),
                 new DiskSpaceMonitoringAdmittancePolicy(
                         cacheConfig, persistence, fileSystem, clientCacheConfig),
                 new BackgroundCacheRequestAdmittancePolicy(jitterCacheConfig),
                 new LiveCacheAdmittancePolicy(liveCache))),
             new AttemptBasedRetryPolicy(cacheConfig),
             ScheduledExecutorBuilder.newBuilder(CACHE_EXPIRY_EXECUTOR_NAME)
                                     .withFixedThreadPoolSize(1)
                                     .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                                     .build(),
             standaloneEventReporter,
             librariesLoader,
             new Random(),
             Tickers.androidTicker(),
             liveCache);
    }

    @VisibleForTesting
    PrioritizingVideoCacheManager(@Nonnull final DownloadExecutor downloadExecutor,
                                  @Nonnull final CachedContentPersistence persistence,
                                  @Nonnull final CacheConfig cacheConfig,
                                  @Nonnull final JitterCacheConfig jitterCacheConfig,
                                  @Nonnull final ContentStore contentStore,
                                  @Nonnull final QueueingPolicy queueingPolicy,
                                  @Nonnull final AdmittancePolicy admittancePolicy,
                                  @Nonnull final RetryPolicy retryPolicy,
                                  @Nonnull final ScheduledExecutorService scheduledExecutorService,
                                  @Nonnull final StandaloneEventReporter standaloneEventReporter,
                                  @Nonnull final PlaybackNativeLibrariesLoader widevineLoader,
                                  @Nonnull final Random random,
                                  @Nonnull final Ticker ticker,
                                  @Nonnull final LiveCache liveCache) {
        this.mLock = new ReentrantReadWriteLock();
        this.mPersistence = persistence;
        this.mQueueingPolicy = queueingPolicy;
        this.mAdmittancePolicy = admittancePolicy;
        this.mRetryPolicy = retryPolicy;
        this.mConfig = cacheConfig;
        this.mJitterCacheConfig = jitterCacheConfig;
        this.mContentStore = contentStore;
        this.mDownloadExecutor = downloadExecutor;
        // This manager is registered as the DownloadQueue the executor pulls work from through
        // getNextItem. The fields below are assigned after this call.
        this.mDownloadExecutor.start(this);
        this.mStandaloneEventReporter = standaloneEventReporter;
        this.mExecutor = scheduledExecutorService;
        this.mIsRecordExpiryValidationEnabled = mConfig.isRecordExpiryValidationEnabled();
        this.mLibrariesLoader = widevineLoader;
        this.mRandom = random;
        // The stopwatch starts at construction, so an unforced metrics report happens only once
        // the configured interval has passed.
        mStopwatch = Stopwatch.createStarted(ticker);
        // The live cache must be non-null; every live eviction and clear goes through it.
        mLiveCache = Preconditions.checkNotNull(liveCache, "liveCache");
        // Field initializers run before the constructor body, so the runnables already exist here.
        // Each one reschedules itself after every run.
        this.mExecutor.schedule(mVodExpiredRecordCheckRunnable, 0, TimeUnit.MILLISECONDS);
        if (mConfig.isLiveCachePeriodicExpiryCheckEnabled()) {
            this.mExecutor.schedule(mLiveExpiredRecordCheckRunnable, 0, TimeUnit.MILLISECONDS);
        }
    }

    private String formatDate(final Date date) {
        synchronized (mDateFormat) {
            return mDateFormat.format(date);
        }
    }

    /**** LOCK Read/Write Code -- Begin ****/

    /**
     * Acquires read lock, as well as start a profiler trace.
     */
    private void acquireReadLock() {
        mLock.readLock().lock();
        mReadLockTraceKeys.set(Profiler.beginTrace(Profiler.TraceLevel.CRITICAL,
             "PrioritizingVideoCacheManager.readLock"));
    }

    /**
     * Acquires write lock, as well as start a profiler trace.
     */
    private void acquireWriteLock() {
        mLock.writeLock().lock();
        mWriteLockTraceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL,
            "PrioritizingVideoCacheManager.writeLock");
    }

    /**
     * Releases read lock, as well as stop the profiler trace.
     */
    private void releaseReadLock() {
        final TraceKey readLockTraceKey = mReadLockTraceKeys.get();
        if (readLockTraceKey != null) {
            Profiler.endTrace(readLockTraceKey);
            mReadLockTraceKeys.remove();
        }
        mLock.readLock().unlock();
    }

    /**
     * Releases write lock, as well as stop the profiler trace.
     */
    private void releaseWriteLock() {
        if (mWriteLockTraceKey != null) {
            Profiler.endTrace(mWriteLockTraceKey);
            mWriteLockTraceKey = null;
        }
        mLock.writeLock().unlock();
    }

    /**** LOCK Read/Write Code -- End ****/

    /**
     * Helper method that checks to see if there is a downloadable item in the ERRORED queue.
     * If there is, and the policy is OK with that, it requeues that item and gets another item
     * to be downloaded.
     *
     * @return a downloadable item from the ERRORED queue that can be retried, if any.
     */
    private Downloadable findErrored() {
        Downloadable result = null;

        // This method is reached only when no record is QUEUED.
        DLog.logf("PrioritizingVideoCacheManager - Empty queue.");
        // check if there is anything in the error state
        WritableCacheRecord record = this.mPersistence
                .getRecordByState(Downloadable.DownloadableState.ERRORED, PriorityOrder.MAX);
        if (record != null) {
            // if there is an error, check to see if the retry policy wants to retry
            if (this.mRetryPolicy.canRetry(record)) {
                // if the record is okay to retry, requeue it.
                record.incrementAttemptCount();
                record.setState(Downloadable.DownloadableState.QUEUED);
                this.mPersistence.putRecord(record);
            } else {
                // if the record is not okay to retry, make it NOT_DOWNLOADABLE
                // any update to a record that is NOT_DOWNLOADABLE would resurrect it.
                updateItem(record, Downloadable.DownloadableState.NOT_DOWNLOADABLE, null, Optional.<String> absent());
            }

            // try to get another item if we could trigger a retry or abandon
            result = getNextItem();
        }

        return result;
    }

    /**
     * Helper method that looks up a downloadable item in the tombstoned state.
     *
     * @param record
     *            a record that we are trying to ingest into the cache.
     * @return if there's no tombstoned item, return null, otherwise return the tombstoned item.
     */
    private Downloadable findTombstonedRecord(final WritableCacheRecord record) {
        Downloadable result = null;
        // The record argument is not consulted. The lowest-priority tombstoned record is returned
        // in place of the queued one that was denied admission.
        result = this.mPersistence.getRecordByState(Downloadable.DownloadableState.TOMBSTONED, PriorityOrder.MIN);

        return result;
    }

    /**
     * Helper method that checks to see if there is a downloadable item in the COMPLETED queue with
     * lower priority, and if so, set that to tombstoned.
     *
     * @param record a record that we are trying to ingest into the cache.
     * @return the next item to download once a record was tombstoned, otherwise null.
     */
    @Nullable
    private Downloadable findRecordsToEvict(final WritableCacheRecord record) {
        Downloadable result = null;
        WritableCacheRecord toTombstone = null;

        // check if we need to evict anything to accommodate this record
        toTombstone = this.mPersistence.getRecordByState(
                Downloadable.DownloadableState.COMPLETED, PriorityOrder.MIN);
        // if we can replace an item...
        if ((toTombstone != null)
                && (record.getPriority() >= toTombstone.getPriority())) {
            // Tombstone the lowest priority item to be replaced.
            updateItem(toTombstone, Downloadable.DownloadableState.TOMBSTONED, null,
                       Optional.fromNullable(toTombstone.getOfflineKeyId()));
            // The nested call re-enters the write lock, which is reentrant. If the same queued
            // record is denied again, findTombstonedRecord normally returns the record that was
            // just tombstoned, unless a DELETE_IMMEDIATELY record takes precedence.
            result = this.getNextItem();
        }

        return result;
    }

    /**
     * Logs a message like:
     * Updating show_url@480@0 from COMPLETED to TOMBSTONED (tries: 2/5)
     */
    private void logRecordUpdate(final WritableCacheRecord record, final DownloadableState newState) {
        DLog.logf("Updating %s from %s to %s (tries: %d/%d)",
                  record.getSpecification(),
                  record.getDownloadableState(),
                  newState,
                  record.getNumberOfAttempts(),
                  mConfig.getMaxNumberOfTries());
    }

    /**
     * Prepares a CacheRecord so that we can store that in our persistence layer. This method does
     * not modify our persistence layer, it just preps the record so that it can be queued.
     *
     * @param request A CacheRequest that specifies and describes an item to be cached
     * @return A prepared record.
     */
    @Nonnull
    private WritableCacheRecord prepareRecordForRequest(@Nonnull final CacheRequest request) {
        WritableCacheRecord record;
        final VideoSpecification spec = request.getVideoSpecification();

        // Determine which state this record will need to be in should it need to be downloaded.
        DownloadableState endState = this.mQueueingPolicy.canQueue(request) ? DownloadableState.QUEUED
                : DownloadableState.NOT_DOWNLOADABLE;

        // Check if we already have some information about this record.
        if (ContentType.isLive(spec.getContentType())) {
            // Since the start time is flexible for live content, we need to use this query for
            // the database to return all records irrespective of start time.
            final List<WritableCacheRecord> allRecords =
                    mPersistence.getRecordsIgnoringStartTime(spec);
            if (allRecords.isEmpty()) {
                record = null;
            } else {
                // Only the first record is used for a live VideoSpecification.
                record = allRecords.get(0);
            }
        } else {
            record = this.mPersistence.getRecordForSpec(spec);
        }

        // If the record that was found does not have a valid license, we need to download it again
        // Or if the record has not been fully downloaded
        if (record != null) {

            // Live cache records are downloaded again when live content sessions are cached,
            // even if they are already completed.
            final boolean downloadLicense = !record.isLicensable() && request.isEntitledToWatch();
            // Incomplete records are always fetched again. Completed live cache records are
            // fetched again only when caching of live content sessions is enabled.
            final boolean redownloadContent = record.getDownloadableState() != DownloadableState.COMPLETED
                    || (record.getSessionType() == ContentSessionType.LIVE_CACHE
                    && mConfig.shouldCacheLiveContentSessions());
            if (!downloadLicense && !redownloadContent) {
                // No additional work to do: we've got everything we need already.
                endState = DownloadableState.COMPLETED;
            }

            // Set mutable values
            record.setIsLicensable(request.isEntitledToWatch());
            record.setLatestSource(request.getSource());
            record.addSource(request.getSource());
            // An existing record takes the priority and deferrable flag of the latest request,
            // replacing the earlier values.
            record.setPriority(request.getPriority());
            record.setDeferrable(request.isDeferrable());
            // A record that has been flagged for deletion keeps that state.
            if (record.getDownloadableState() != DownloadableState.DELETE_IMMEDIATELY) {
                record.setState(endState);
            }
        } else {
            // We have no record about this spec! Let's add it to the DB.
            final TimeSpan startTime;
            final TimeSpan durationToCache;
            // For live content the start time is set to TimeSpan.MAX_VALUE and the duration
            // to ZERO, so that the Video Spec is unique for the downloaded live content.
            if (spec.isLiveStream()) {
                // Every live record is stored with the same start time and zero duration. A later
                // live request for the same title therefore finds this record rather than creating
                // another.
                startTime = TimeSpan.MAX_VALUE;
                durationToCache = TimeSpan.ZERO;
            } else {
                // Every VOD title is cached from the same start time, so the requested one is not used.
                startTime = null;
                durationToCache = mConfig.getDurationToCache();
            }
            final VideoSpecification.Builder specBuilder =
                    VideoSpecification.newBuilder(spec)
                                      .setDuration(durationToCache);
            // Only live content overrides the start time of the video spec.
            if (startTime != null) {
                specBuilder.setStartTime(startTime);
            }
            // When enabled by the cache config, the configured quality to cache is used
            // instead of the quality requested by the user.
            if (mConfig.useStaticCacheQuality()) {
                specBuilder.setMediaQuality(mConfig.getQualityToCache());
            }
            final VideoSpecification specToUse = specBuilder.build();
            DLog.logf("Creating new cache record for %s", specToUse);
            // The stored spec is specToUse and can differ from the requested spec. Lookups by the
            // requested spec may therefore miss this record.
            record = new WritableCacheRecord(specToUse, request.getUser());
            record.setInitialSource(request.getSource());
            record.addSource(request.getSource());
            record.setIsLicensable(request.isEntitledToWatch());
            record.setLatestSource(request.getSource());
            record.setPriority(request.getPriority());
            record.setState(endState);
            record.setDeferrable(request.isDeferrable());
        }
        return record;
    }

    /**
     * Resolve the record url from a list of records.
     *
     * @param mainRecord The main record in question resolve.
     * @param records List of records that the main record should attempt to resolve itself from.
     * @return If able to resolve, the mainRecord is returned with a populated AV URL.
     */
    private static WritableCacheRecord resolveRecordUrl(@Nonnull final WritableCacheRecord mainRecord,
                                                 @Nonnull final List<WritableCacheRecord> records) {
        // Only a record without URLs is filled in. The first sibling with URLs also supplies its
        // download time, so expiry checks then use that sibling's time.
        if (mainRecord.getAudioVideoUrls() == null) {
            for (final WritableCacheRecord record : records) {
                if (record.getSpecification().equalsIgnoringStartTime(mainRecord.getSpecification())
                        && record.getAudioVideoUrls() != null) {
                    mainRecord.setAudioVideoUrls(record.getAudioVideoUrls());
                    mainRecord.setDownloadTime(record.getDownloadTime());
                    break;
                }
            }
        }
        return mainRecord;
    }

    /**
     * Schedules a deferred task to be executed. It sets a task in a separate executor that will
     * eventually execute refreshCurrentTask. This task will be done only after random number of
     * minutes.
     */
    private void scheduleDeferredExecution() {
        // Only allow a single task to be scheduled at a time.
        if (mCacheDelayedTaskSet.compareAndSet(false, true)) {
            final TimeSpan delay = mJitterCacheConfig.getMaxDelayDurationForBackgroundCacheRequestsInMinutes();
            // Get a randomly generated number between 0 and max total delay duration so that
            // delay duration and request counts are not correlated.
            final int quarantineTimeInMinutes = mRandom.nextInt(delay.getTotalMinutes());

            // Track the timestamp of next execution.
            final TimeSpan nextScheduledExecution = TimeSpan.add(TimeSpan.now(),
                                                                 TimeSpan.fromMinutes(quarantineTimeInMinutes));
            mJitterCacheConfig.setNextScheduledExecution(nextScheduledExecution);
            // Zero-out ongoing background cache request count
            mJitterCacheConfig.setBackgroundCacheRequestCount(0);
            DLog.logf("Deferring this cache request to avoid heavy loading on the server side. "
                              + "Next execution in: %s minutes",
                      quarantineTimeInMinutes);
            mExecutor.schedule(mDelayCacheExecutionRunnable, quarantineTimeInMinutes, TimeUnit.MINUTES);
        }
    }

    @VisibleForTesting
    final Runnable mDelayCacheExecutionRunnable = new Runnable(){
        @Override
        public void run() {
            mDownloadExecutor.refreshCurrentTask();
            // Reset the flag value so that we could schedule this again.
            mCacheDelayedTaskSet.set(false);
        }
    };



    /**
     * Triggers performance logging marker when cache is completed and has reached 100%.
     *
     * @param record The record need to be checked to trigger the logging
     */
    private void triggerPerfLogging(final WritableCacheRecord record) {
        if (PlaybackPerfConfig.getInstance().isPlaybackPerfEnabled()
                && record.getDownloadableState() == DownloadableState.COMPLETED
                && record.getCacheState() == CacheRecord.RecordState.FULLY_CACHED) {
            final String keyText = String.format("ASIN: %s | DownloadableState: %s | CachedState: %s"
                     + " | StartTime: %s", record.getSpecification().getTitleId(),
                    record.getDownloadableState(), record.getCacheState(),
                    record.getSpecification().getStartTime());
            Profiler.trigger(Marker.PLAYBACK_PERF_WRITABLE_CACHE_RECORD_STATE,
                    PlaybackExtras.newPlaybackTTFFExtra(keyText));
        }
    }

    /**
     * Report the key cache properties: number of titles and occupied space in Kilobyte
     * to QOS. This method is called from clearCache and updateItem.
     */
    private void tryReportCacheMetrics(final boolean shouldReport) {
        // updateItem calls this method without holding the cache lock. Synchronizing on the
        // stopwatch keeps the elapsed check and the reset together.
        synchronized (mStopwatch) {
            // Check if we should report metric at this time.
            if (shouldReport
                    || mStopwatch.elapsed(TimeUnit.SECONDS)
                        >= mConfig.getTimeIntervalToReportCacheMetrics().getTotalSeconds()) {
                // Generate metrics to send to QOS, looking like:
                // Number_of_titles : 2, Cache_file_size_in_kB : 1369438
                final String note = String.format("Number_of_titles : %d, Cache_file_size_in_kB : %d%n",
                        mPersistence.getTotalRecords(), mPersistence.getTotalCacheFilesizeKb());

                final MetricsBuilder metric = mStandaloneEventReporter.createMetricsBuilder()
                        .eventSubtype("CacheMetricsReport")
                        .note(note);
                mStandaloneEventReporter.reportMetric(QoSMetric.CacheStatus.getEventName().name(), metric);

                // Reset timer to the zero time point.
                mStopwatch.reset().start();
            }
        }
    }


    @Override
    public void cacheTitle(@Nonnull final CacheRequest originalCacheRequest) {
        final TraceKey breakdownTrace = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL,
            "PrioritizingVideoCacheManager.cacheTitle");
        // Ensure that the CacheRequest is trimmed to a single audio track.
        final CacheRequest cacheRequest = originalCacheRequest.trimToFirstAudioTrack();

        acquireWriteLock();

        try {
            // Prepare a record for this title.
            final WritableCacheRecord record = prepareRecordForRequest(cacheRequest);
            triggerPerfLogging(record);
            // Persist our record to the underlying store.
            mPersistence.putRecord(record);
        } finally {
            releaseWriteLock();
        }
        // The executor is refreshed only after the write lock has been released.
        mDownloadExecutor.refreshCurrentTask();
        Profiler.endTrace(breakdownTrace);
    }

    @Override
    public void cacheTitleList(@Nonnull final ImmutableList<CacheRequest> cacheRequestSet) {
        final TraceKey breakdownTrace = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL,
            "PrioritizingVideoCacheManager.cacheTitleList");
        // Ensure that all the CacheRequests are trimmed to a single audio track.
        final ImmutableList.Builder<CacheRequest> cacheRequestSetBuilder = new ImmutableList.Builder<>();

        for (final CacheRequest request : cacheRequestSet) {
            cacheRequestSetBuilder.add(request.trimToFirstAudioTrack());
        }
        final ImmutableList<CacheRequest> trimmedRequests = cacheRequestSetBuilder.build();

        // next, acquire the lock for the db
        ImmutableList<WritableCacheRecord> changedRecords;
        acquireWriteLock();
        try {

            // Make a quick set to keep track of all the spec that we will need to cache
            final Set<VideoSpecification> specsBeingRequested = Sets.newHashSet();

            // Make a builder so the records are written in one batch
            final ImmutableList.Builder<WritableCacheRecord> recordsToCommit = ImmutableList.builder();

            // Fix the cache list by adding requested records, and removing the difference,
            // making sure that the requested records are prioritized.
            for (final CacheRequest c : trimmedRequests) {
                final WritableCacheRecord record = prepareRecordForRequest(c);
                recordsToCommit.add(record);
                // The prepared record's spec is used, not the request's. For new records it can
                // differ in duration, start time or quality, and it must match the stored spec for
                // the tombstone check below.
                specsBeingRequested.add(record.getSpecification());
            }

            // the records that aren't part of what was just requested get tombstoned
            for (final WritableCacheRecord r : mPersistence.getAllRecords()) {
                // if it's not the same record as was requested, and it's not already in a tombstoned
                // or deleted state, mark it as tombstoned.
                if (!specsBeingRequested.contains(r.getSpecification())
                        && (r.getDownloadableState() != DownloadableState.TOMBSTONED)
                        && (r.getDownloadableState() != DownloadableState.DELETE_IMMEDIATELY)) {
                    logRecordUpdate(r, DownloadableState.TOMBSTONED);
                    r.setState(DownloadableState.TOMBSTONED);
                    recordsToCommit.add(r);
                }
            }

            // Update the changedRecords information
            changedRecords = recordsToCommit.build();

            // commit to the db, but be sure that we add the last priority element last
            if (!changedRecords.isEmpty()) {
                // Records are built in request order, followed by the newly tombstoned ones, and
                // then written reversed. Requests [A, B] plus tombstoned C are written as C, B, A,
                // so the first request is stored last.
                mPersistence.putRecordBatch(changedRecords.reverse());
            }
        } finally {
            releaseWriteLock();
        }
        // If we actually made changes, trigger an update on the executor
        if (!changedRecords.isEmpty()) {
            mDownloadExecutor.refreshCurrentTask();
        }
        Profiler.endTrace(breakdownTrace);
    }

    @VisibleForTesting
    protected void checkForExpiredRecords(@Nonnull final ContentSessionType sessionType) {
        Preconditions.checkNotNull(sessionType, "sessionType");
        // First compute current time and expiry time
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Convert calendar to string for logging
        final String currentTimeStr = formatDate(calendar.getTime());
        // There are different criteria for TTL depending on ContentSessionType
        // We pick the right one depending on ContentSessionType.
        final TimeSpan timeToLive;
        // Every session type other than CONTENT_CACHE uses the live time to live.
        if (sessionType == ContentSessionType.CONTENT_CACHE) {
            timeToLive = mConfig.getTimeToLive();
        } else {
            timeToLive = mConfig.getLiveTimeToLive();
        }
        final long currentTimeInMillis = calendar.getTimeInMillis();
        long timeToLiveInMillis = timeToLive.getTotalMilliseconds();
        // The cutoff is now minus the time to live. With a 24 hour time to live at noon, records
        // downloaded before noon of the previous day are evicted.
        calendar.setTimeInMillis(currentTimeInMillis - timeToLiveInMillis);

        // Find expired records and evict them
        final List<WritableCacheRecord> expiredRecords = mPersistence.getAllRecordsOfTypeDownloadedBefore(calendar.getTime(), sessionType);
        for (final WritableCacheRecord record : expiredRecords) {
            final String note = String.format("Download time: %s, Current time: %s",
                    formatDate(record.getDownloadTime()), currentTimeStr);
            // Eviction matches by spec regardless of start time, so every record sharing the spec
            // is marked. One metric is reported per expired record.
            evict(record.getSpecification(), "CacheEvictionTTLExpire", note);
        }

    }

    @VisibleForTesting
    final Runnable mVodExpiredRecordCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkForExpiredRecords(ContentSessionType.CONTENT_CACHE);
            long expirationCheckFrequencyInMillis
                    = mConfig.getExpirationCheckFrequency().getTotalMilliseconds();
            // Each check is scheduled only after the previous one returns, so runs never overlap.
            mExecutor.schedule(this, expirationCheckFrequencyInMillis, TimeUnit.MILLISECONDS);
        }
    };

    @VisibleForTesting
    final Runnable mLiveExpiredRecordCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkForExpiredRecords(ContentSessionType.LIVE_CACHE);
            long liveExpiryCheckFrequencyInMillis
                    = mConfig.getLiveExpirationCheckFrequency().getTotalMilliseconds();
            mExecutor.schedule(this, liveExpiryCheckFrequencyInMillis, TimeUnit.MILLISECONDS);
        }
    };

    @Override
    public void clearCache() {
        // Report cache metrics every time the cache is cleared.
        tryReportCacheMetrics(true);

        acquireWriteLock();
        try {
            DLog.logf("Evicting all records and content from the cache.");

            for (final WritableCacheRecord record : mPersistence.getAllRecords()) {
                // Removes from persistent storage upon db clear.
                mPersistence.deleteRecord(record);
            }

            mDownloadExecutor.refreshCurrentTask();
            // Only CONTENT_CACHE content is deleted here; live content is cleared through
            // clearLiveCache.
            mContentStore.deleteAllContent(ContentSessionType.CONTENT_CACHE, null);
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void clearLiveCache(final boolean force) {
        mLiveCache.clearCache(force);
    }

    @Override
    public void evict(@Nonnull final VideoSpecification multiSpec,
                      @Nonnull final String subType,
                      final String note) {
        Preconditions.checkNotNull(multiSpec, "multiSpec");
        Preconditions.checkNotNull(subType, "subType");

        // Trimming matches the single-track specs the records are stored under.
        final VideoSpecification remuxedSpec = multiSpec.trimToFirstAudioTrack();
        acquireWriteLock();
        try {
            for (final WritableCacheRecord record
                     : mPersistence.getRecordsIgnoringStartTime(remuxedSpec)) {
                if (record.getSessionType() == ContentSessionType.LIVE_CACHE) {
                    // A live record's running session is taken out of the live cache and ended
                    // before the record is marked.
                    final ContentSession contentSession
                            = mLiveCache.popFromCache(record.getSpecification().getTitleId());
                    if (contentSession != null) {
                        DLog.logf("LiveCache terminating content session as the record is being "
                                       + "evicted %s", record);
                        contentSession.end(true);
                    }
                }
                // The record is only marked here; getNextItem hands it out ahead of any queued
                // download.
                record.setState(DownloadableState.DELETE_IMMEDIATELY);
                mPersistence.putRecord(record);
            }
        } finally {
            releaseWriteLock();
        }
        mDownloadExecutor.refreshCurrentTask();

        // report metrics with subType identifying why the record was removed
        final MetricsBuilder metric = mStandaloneEventReporter.createMetricsBuilder()
            .asin(multiSpec.getTitleId())
            .eventSubtype(subType)
            .note(note);
        mStandaloneEventReporter.reportMetric(QoSMetric.CacheStatus.getEventName().name(), metric);
    }

    @Nonnull
    @Override
    public LiveCache getLiveCache() {
        return mLiveCache;
    }

    @Nullable
    @Override
    public Downloadable getNextItem() {
        acquireWriteLock();
        try {
            // If we have an item in the queue marked for deletion, we should go ahead and execute that
            // deletion as soon as possible.
            WritableCacheRecord record = this.mPersistence.getRecordByState(
                    Downloadable.DownloadableState.DELETE_IMMEDIATELY, PriorityOrder.MAX);
            if (record != null) {
                return record;
            }

            // get the next item to be downloaded by priority
            record = this.mPersistence.getRecordByState(
                    Downloadable.DownloadableState.QUEUED, PriorityOrder.MAX);

            Downloadable result = null;

            // if an item is found
            if (record != null) {
                final AdmittancePolicyResult policyResult = mAdmittancePolicy.canAdmit(record);

                switch (policyResult) {
                    case ALLOWED:
                        // Update RecordUrl if needed.
                        if (record.getAudioVideoUrls() == null) {
                            final List<WritableCacheRecord> allRecords =
                                    mPersistence.getRecordsIgnoringStartTime(record.getSpecification());
                            result = resolveRecordUrl(record, allRecords);
                        } else {
                            result = record;
                        }
                        break;
                    // Both denials share one path. The lowest-priority tombstoned record is
                    // returned if there is one. Otherwise a lower or equal priority completed
                    // record is tombstoned.
                    case DENIED_DISK_FULL:
                    case DENIED_CACHE_FULL:
                        result = findTombstonedRecord(record);

                        if (result == null) {
                            // Find a item with lower priority to evict (tombstone)
                            result = findRecordsToEvict(record);
                        }
                        break;
                    // Deferral returns null and relies on the delayed refresh to ask again later.
                    case DENIED_DEFERRED:
                        scheduleDeferredExecution();
                        break;
                    // Any other result leaves the queued record in place and returns null.
                    default:
                }
            } else {
                // If there are no waiting downloads, we can retry items that are in the errored state
                result = findErrored();
            }

            return result;
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public CacheRecord queryFor(@Nonnull final VideoSpecification multiSpec) {
        final TraceKey queryForBreakdown = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL,
            "PrioritizingVideoCacheManager.queryFor");

        WritableCacheRecord bestRecord = null;

        // Warn if trimToFirst actually trimmed anything.
        if (multiSpec.getAudioTrackIds().size() > 1) {
            DLog.warnf("Trimming %s to one track.", multiSpec);
        }
        final VideoSpecification spec = multiSpec.trimToFirstAudioTrack();

        acquireReadLock();
        try {
            // First, get all records for the spec that are *not* dependent on start times.
            final List<WritableCacheRecord> allRecords =
                    mPersistence.getRecordsIgnoringStartTime(spec);
            final TimeSpan requestedPosition = spec.getStartTime();
            // Select the best result.
            for (final WritableCacheRecord record : allRecords) {
                // The selection rule is this: a record that begins exactly at the position wins at
                // once. Otherwise the last record that covers the position wins, and if none
                // covers it, the first record is used. For example, with [R1 covering, R2
                // covering] R2 is picked; with [R1 not covering, R2 covering, R3 not covering] R2
                // is picked.
                if (record.beginsAtTimestamp(requestedPosition)) {
                    // Found a record that begins at the requested position, always choose it.
                    bestRecord = record;
                    break;
                } else if (record.coversTimestamp(requestedPosition) || (bestRecord == null)) {
                    // Found the current best record so far.
                    bestRecord = record;
                }
            }
            // Update RecordUrl if needed.
            if (bestRecord != null) {
                // Update url to resolve records correctly.
                bestRecord = resolveRecordUrl(bestRecord, allRecords);

                // Validate Expiry for Cached items
                if (mIsRecordExpiryValidationEnabled && validateRecordExpiry(bestRecord)) {
                    bestRecord = null;
                }
            }
        } finally {
            releaseReadLock();
            Profiler.endTrace(queryForBreakdown);
        }

        return bestRecord;
    }

    @Override
    public void setCachingIsEnabled(final boolean isEnabled) {
        acquireWriteLock();
        try {
            // cannot start or stop downloads if we cannot load libs that provide crypto
            final boolean librariesLoaded = mLibrariesLoader.waitForInitialization();
            if (librariesLoaded) {
                mDownloadExecutor.setDownloadIsEnabled(isEnabled);
            }
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void updateItem(@Nonnull final Downloadable item,
                           final DownloadableState newState,
                           @Nullable final ContentSession contentSession,
                           @Nonnull final Optional<String> optionalOfflineKeyId) {
        Preconditions.checkNotNull(item, "item");
        Preconditions.checkNotNull(optionalOfflineKeyId, "optionalOfflineKeyId");
        tryReportCacheMetrics(false);

        acquireWriteLock();
        try {
            final WritableCacheRecord record =
                    this.mPersistence.getRecordForSpec(item.getSpecification());
            if (record == null) {
                return;
            }
            logRecordUpdate(record, newState);

            // DELETED is handled before the tombstone check, so it also applies to tombstoned
            // records.
            if (newState == DownloadableState.DELETED) {
                deleteCacheRecord(record);
                return;
            }
            // Skip record update if the record has applied tombstone flag
            // to avoid conflict issue where a record is handled by evict and update cache content state
            if (record.getDownloadableState() != DownloadableState.TOMBSTONED) {
                if (contentSession != null) {
                    // Set dateCached to now if it wasn't set before
                    if (record.getAudioVideoUrls() == null) {
                        record.setDownloadTime(new Date());
                    }

                    // update metadata from the session
                    record.setAudioVideoUrls(contentSession.getContext().getAudioVideoUrls());

                    final long remainingBytes;
                    // Live cache sessions report no file size.
                    if (contentSession.getContext().getSessionType() == ContentSessionType.LIVE_CACHE) {
                        remainingBytes = 0;
                    } else {
                        // remainingBytes holds the amount already downloaded, total minus
                        // remaining. For example, 1,000,000 - 250,000 = 750,000 bytes.
                        remainingBytes = contentSession.getTotalNeededSizeInBytes()
                                - contentSession.getRemainingNeededSizeInBytes();
                    }
                    final long KB = (long) DataUnit.BYTES.toKiloBytes(remainingBytes);

                    // The end time never falls before the spec's start time.
                    record.setEndTime(
                            TimeSpan.max(
                                    record.getSpecification().getStartTime(),
                                    contentSession.getLastAvailableTime()));
                    record.setFilesizeKb(KB);
                }

                record.setState(newState);
                if (newState == DownloadableState.COMPLETED) {
                    triggerPerfLogging(record);
                }

                // An absent key leaves any stored offline key in place.
                if (optionalOfflineKeyId.isPresent()) {
                    record.setOfflineKeyId(optionalOfflineKeyId.get());
                }

                mPersistence.putRecord(record);
            }
        } finally {
            releaseWriteLock();
        }
    }

    private void deleteCacheRecord(final WritableCacheRecord record) {
        // deleteCacheRecord must run under the write lock held by updateItem.
        Preconditions.checkState(mLock.isWriteLockedByCurrentThread());
        final VideoSpecification videoSpecToDelete = record.getSpecification();
        // Get all records in live/vod cache regardless of startTime
        final List<WritableCacheRecord> allCacheRecordsOfAsset
              = mPersistence.getRecordsIgnoringStartTime(videoSpecToDelete);
        // Records already tombstoned or scheduled for deletion are removed;
        // the others are requeued without any cached content.
        for (final WritableCacheRecord cacheRecord : allCacheRecordsOfAsset) {
            // Every record of the asset is affected, not only the one reported as DELETED.
            if (cacheRecord.getDownloadableState() == DownloadableState.TOMBSTONED
                    || cacheRecord.getDownloadableState() == DownloadableState.DELETE_IMMEDIATELY) {
                mPersistence.deleteRecord(cacheRecord);
            } else {
                // Remaining records are requeued with no cached span: end time at start and size
                // zero.
                cacheRecord.setState(DownloadableState.QUEUED);
                cacheRecord.setEndTime(cacheRecord.getSpecification().getStartTime());
                cacheRecord.setFilesizeKb(0L);
                mPersistence.putRecord(cacheRecord);
            }
        }
    }

    /*
     * Validate the expiration of a record in the db. We do this lazily every time we query the
     * db. If we find an expired item, we evict it asynchronously.
     */
    @VisibleForTesting
    boolean validateRecordExpiry(@Nonnull final WritableCacheRecord record) {
        Preconditions.checkNotNull(record, "record");
        boolean isRecordPulledForEviction = false;
        final Date downloadTime = record.getDownloadTime();
        // A record with no download time is never treated as expired.
        if (downloadTime != null) {
            final TimeSpan timeToLive;
            if (record.getSessionType() == ContentSessionType.LIVE_CACHE) {
                timeToLive = mConfig.getLiveTimeToLive();
            } else {
                timeToLive = mConfig.getTimeToLive();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            final String currentTimeStr =  formatDate(calendar.getTime());
            final long currentTimeInMillis = calendar.getTimeInMillis();
            final long timeToLiveInMillis = timeToLive.getTotalMilliseconds();
            // If expired, evict the record in background thread
            if ((downloadTime.getTime())  < (currentTimeInMillis - timeToLiveInMillis)) {
                isRecordPulledForEviction = true;
                final String note = String.format("Download time: %s, Current time: %s",
                        formatDate(record.getDownloadTime()), currentTimeStr);
                // The eviction runs later on the expiry executor because this method is reached
                // from queryFor while the read lock is held. A ReentrantReadWriteLock cannot
                // upgrade a held read lock to the write lock that evict takes.
                mExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        evict(record.getSpecification(), "CacheEvictionTTLExpire", note);
                    }
                }, 0, TimeUnit.MILLISECONDS);
            }
        }
        // A true result means the record is expired and an eviction has been scheduled.
        return isRecordPulledForEviction;
    }
}
