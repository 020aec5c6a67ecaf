/*
 * Turns requests to pre-cache titles into InitialCacheItems and hands them to a
 * ReactiveCacheInvoker together with a PrepareType and a source string. The prepare type comes
 * from per-entry-point config, or is fixed at PLAYER_STACK for preparePlayer. The source string,
 * built by SourceBuilder, combines REACTIVE, the entry point name and an optional sub entry point.
 * Every path goes through the private prepareList, which checks the network, drops live items or
 * forces CONTENT_CACHE for them depending on config, and calls the invoker inside a profiler
 * trace. destroy schedules a delayed task on an executor; that task asks the shared WhisperCache
 * to destroy unused player stacks and clear its live cache.
 */
package com.amazon.asxr.positano.reactivecache;

import android.content.Context;

import com.amazon.asxr.positano.whispercache.InitialCacheItem;
import com.amazon.asxr.positano.whispercache.PrepareType;
import com.amazon.asxr.positano.whispercache.WhisperCache;
import com.amazon.asxr.positano.whispercache.WhisperCacheConfig;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.connectivity.NetworkState;
import com.amazon.avod.connectivity.NetworkType;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.identity.User;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.settings.StreamingConnectionSetting;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

public class ReactiveCache {
    /**
     * Receives the final prepare call with the filtered items, the chosen prepare type and the
     * source string. With the default constructors it wraps the same WhisperCache instance held in
     * mWhisperCache.
     */
    private final ReactiveCacheInvoker mReactiveCacheInvoker;
    private final ReactiveCacheConfig mReactiveCacheConfig;
    private final WhisperCache mWhisperCache;
    private final ReactiveCacheNetworkHelper mNetworkHelper;
    private final ScheduledExecutorService mExecutor;
    /**
     * Read from the config once, in the constructor, so every destroy() call uses the value in
     * effect when this object was built.
     */
    private final int mReactiveCacheDestroyDelayMillis;

    /**
     * Builds a new WhisperCache from the context, which the other constructor then shares between
     * the invoker and the destroy task.
     */
    public ReactiveCache(final Context context) {
        this(new WhisperCache(context));
    }

    @VisibleForTesting
    ReactiveCache(
            @Nonnull final ReactiveCacheInvoker reactiveCacheInvoker,
            @Nonnull final ReactiveCacheConfig reactiveCacheConfig,
            @Nonnull final WhisperCache whisperCache,
            @Nonnull final ReactiveCacheNetworkHelper networkHelper,
            @Nonnull final ScheduledExecutorService executor) {
        this.mReactiveCacheInvoker = Preconditions.checkNotNull(reactiveCacheInvoker, "reactiveCacheInvoker");
        this.mReactiveCacheConfig = Preconditions.checkNotNull(reactiveCacheConfig, "reactiveCacheConfig");
        this.mWhisperCache = Preconditions.checkNotNull(whisperCache, "whisperCache");
        this.mNetworkHelper = Preconditions.checkNotNull(networkHelper, "networkHelper");
        this.mExecutor = Preconditions.checkNotNull(executor, "executor");
        this.mReactiveCacheDestroyDelayMillis = this.mReactiveCacheConfig.getReactiveCacheDestroyDelayInMillis();
    }

    /**
     * Default wiring: a single WhisperCache instance is passed both to the invoker and to this
     * object. The executor is built with a fixed pool size of one and core-thread expiry after 30
     * seconds.
     */
    ReactiveCache(@Nonnull final WhisperCache whisperCache) {
        this(
                new ReactiveCacheInvoker(whisperCache),
                ReactiveCacheConfig.getInstance(),
                whisperCache,
                new ReactiveCacheNetworkHelper(),
                ScheduledExecutorBuilder.newBuilder(ReactiveCache.class.getSimpleName())
                        .withFixedThreadPoolSize(1)
                        .allowCoreThreadExpiry(30, TimeUnit.SECONDS)
                        .build());
    }

    private void prepareList(
            @Nonnull final ImmutableList<InitialCacheItem> cacheItems,
            @Nonnull final ReactiveCacheEntryPoint reactiveCacheEntryPoint,
            @Nonnull final Optional<String> subEntryPoint) {
        // An absent type means the config turns reactive preparation off for this entry point, so
        // no source is built and nothing reaches the invoker.
        final Optional<PrepareType> prepareType = this.mReactiveCacheConfig.getPrepareType(reactiveCacheEntryPoint);
        if (!prepareType.isPresent()) {
            DLog.logf("PrepareType for %s is set to None which means there should be no preparation.",
                    reactiveCacheEntryPoint);
            return;
        }

        // If the entry point's getName() gives X and the sub entry point is s, the source becomes
        // REACTIVE_X_s; without a sub entry point it is REACTIVE_X.
        final SourceBuilder sourceBuilder = SourceBuilder.newSourceBuilder(reactiveCacheEntryPoint);
        if (subEntryPoint.isPresent()) {
            sourceBuilder.setSubEntryPoint(subEntryPoint.get());
        }

        prepareList(cacheItems, sourceBuilder.build(), prepareType.get());
    }

    private void prepareList(
            @Nonnull final ImmutableList<InitialCacheItem> cacheItems,
            @Nonnull final String source,
            @Nonnull final PrepareType prepareType) {
        // Core path shared by every public method. It runs in this order: network gate, empty-list
        // check, live filtering, prepare-type adjustment, and then the invoker call.
        checkNotNull(cacheItems, "cacheItems");
        checkNotNull(source, "source");
        checkNotNull(prepareType, "prepareType");

        // Checked first, so on an unsuitable network nothing else happens, not even the empty-list
        // warning.
        if (!this.mNetworkHelper.isNetworkStateSuitable()) {
            return;
        }

        // This check sees the list before live items are removed, so a list made only of live
        // items passes here even if filtering later leaves it empty.
        if (cacheItems.isEmpty()) {
            DLog.warnf("Must supply an asin list in order for us to attempt to cache.");
            return;
        }

        // Removes any input that should not be attempted (for example live channels)
        final ImmutableList<InitialCacheItem> sanitizedCacheItems = removeInvalidCacheItems(cacheItems);

        // Bumps the prepare type to CONTENT_CACHE in the presence of live channels.
        final PrepareType sanitizedPrepareType = sanitizePrepareType(prepareType, sanitizedCacheItems);

        final TraceKey trace =
                Profiler.beginTrace(Profiler.TraceLevel.INFO, "ReactiveCache:PrepareAsinList");
        // endTrace sits in finally, so the trace is closed even if the invoker throws.
        try {
            this.mReactiveCacheInvoker.prepare(sanitizedPrepareType, source, sanitizedCacheItems);
        } finally {
            Profiler.endTrace(trace);
        }
    }

    // If reactive caching for live is disabled, then we must remove live channels
    // from the cache item list. This will equivalently skip preparation for live channels entirely.
    private ImmutableList<InitialCacheItem> removeInvalidCacheItems(
            @Nonnull final ImmutableList<InitialCacheItem> cacheItems) {
        checkNotNull(cacheItems, "cacheItems");
        ImmutableList<InitialCacheItem> audibleItems = cacheItems;

        // Filtering happens only while live reactive caching is disabled: items [A non-live, B
        // live] become [A]. When it is enabled, the input list is returned unchanged and
        // sanitizePrepareType handles the live items instead.
        if (!this.mReactiveCacheConfig.isReactiveCacheForLiveEnabled()) {
            final ImmutableList.Builder<InitialCacheItem> cacheItemBuilder = ImmutableList.builder();
            for (final InitialCacheItem cacheItem : cacheItems) {
                if (!UrlType.isLive(cacheItem.getUrlType())) {
                    cacheItemBuilder.add(cacheItem);
                }
            }
            audibleItems = cacheItemBuilder.build();
        }
        return audibleItems;
    }

    // When reactive caching for live is enabled, we 'sanitize' cache item preparations
    // by bumping the prepare type to CONTENT_CACHE for lists of items
    // containing a live channel.
    @Nonnull
    private PrepareType sanitizePrepareType(
            @Nonnull final PrepareType prepareType,
            @Nonnull final ImmutableList<InitialCacheItem> cacheItems) {
        checkNotNull(prepareType, "prepareType");
        checkNotNull(cacheItems, "cacheItems");
        // With live caching enabled, one live item switches the whole list to CONTENT_CACHE,
        // whatever type was configured or requested, including PLAYER_STACK from preparePlayer.
        // With it disabled, live items were already removed, so the given type is kept.
        if (this.mReactiveCacheConfig.isReactiveCacheForLiveEnabled()) {
            for (final InitialCacheItem cacheItem : cacheItems) {
                if (UrlType.isLive(cacheItem.getUrlType())) {
                    return PrepareType.CONTENT_CACHE;
                }
            }
        }
        return prepareType;
    }

    // Schedules a DestroyTask after the configured destroy delay
    public void destroy(@Nonnull final ReactiveCacheEntryPoint reactiveCacheEntryPoint) {
        // Returns at once; the task runs on mExecutor after the delay, and each call schedules its
        // own task. The entry point is used only in the task's log message.
        this.mExecutor.schedule(new DestroyTask(reactiveCacheEntryPoint), this.mReactiveCacheDestroyDelayMillis, TimeUnit.MILLISECONDS);
    }

    // Prepares a single title with the prepare type configured for the entry point
    public void prepare(
            @Nonnull final String titleId,
            @Nonnull final UrlType urlType,
            @Nonnull final Optional<Long> timecode,
            @Nonnull final ReactiveCacheEntryPoint entryPoint,
            @Nonnull final Optional<String> subEntryPoint,
            @Nonnull final Optional<User> optionalUser,
            @Nonnull final Optional<ProfileModel> profile) {
        // Every argument is null-checked before the user is examined, so a null Optional throws
        // while an absent user only logs a warning and returns. The single cache item carries the
        // caller's timecode and profile unchanged.
        checkNotNull(titleId, "titleId");
        checkNotNull(urlType, "urlType");
        checkNotNull(timecode, "timecode");
        checkNotNull(entryPoint, "entryPoint");
        checkNotNull(subEntryPoint, "subEntryPoint");
        checkNotNull(optionalUser, "optionalUser");
        checkNotNull(profile, "optionalProfile");

        final User user = optionalUser.orNull();
        if (user == null) {
            DLog.warnf("Must supply a user to whispercache");
            return;
        }

        final ImmutableList<InitialCacheItem> cacheItems =
                ImmutableList.of(new InitialCacheItem(titleId, urlType, timecode, user, profile));

        prepareList(cacheItems, entryPoint, subEntryPoint);
    }

    // Prepares a set of titles with the prepare type configured for the entry point
    public void prepareList(
            @Nonnull final ImmutableSet<String> titleIds,
            @Nonnull final UrlType urlType,
            @Nonnull final Optional<Long> timecode,
            @Nonnull final ReactiveCacheEntryPoint reactiveCacheEntryPoint,
            @Nonnull final Optional<String> subEntryPoint,
            @Nonnull final Optional<User> optionalUser,
            @Nonnull final Optional<ProfileModel> optionalProfile) {
        // Builds one cache item per title id, all sharing the URL type, timecode, user and
        // profile; the set rules out duplicate ids. An empty set produces an empty list, which the
        // core prepareList rejects only after its network check.
        checkNotNull(titleIds, "titleIds");
        checkNotNull(urlType, "urlType");
        checkNotNull(timecode, "timecode");
        checkNotNull(reactiveCacheEntryPoint, "entryPoint");
        checkNotNull(subEntryPoint, "subEntryPoint");
        checkNotNull(optionalUser, "optionalUser");
        checkNotNull(optionalProfile, "optionalProfile");

        if (!optionalUser.isPresent()) {
            DLog.warnf("Must supply a user to whispercache");
            return;
        }

        final ImmutableList.Builder<InitialCacheItem> cacheItemBuilder = ImmutableList.builder();
        for (final String titleId : titleIds) {
            cacheItemBuilder.add(new InitialCacheItem(titleId, urlType, timecode, optionalUser.get(), optionalProfile));
        }
        final ImmutableList<InitialCacheItem> cacheItems = cacheItemBuilder.build();

        prepareList(cacheItems, reactiveCacheEntryPoint, subEntryPoint);
    }

    // Prepares a player stack (PrepareType.PLAYER_STACK) for a single title
    public void preparePlayer(@Nonnull final String firstTitleId,
                              @Nonnull final UrlType urlType,
                              @Nonnull final Optional<User> optionalUser,
                              @Nonnull final Optional<ProfileModel> optionalProfile,
                              @Nonnull final ReactiveCacheEntryPoint reactiveCacheEntryPoint) {
        // Bypasses the configured prepare type and always requests PLAYER_STACK, with no sub entry
        // point and no timecode. An absent user skips the call without logging.
        // sanitizePrepareType can still change the type to CONTENT_CACHE for a live title.
        checkNotNull(firstTitleId, "titleId");
        checkNotNull(urlType, "urlType");
        checkNotNull(optionalUser, "optionalUser");
        checkNotNull(optionalProfile, "optionalProfile");
        checkNotNull(reactiveCacheEntryPoint, "entryPoint");

        if (optionalUser.isPresent()) {
            final InitialCacheItem cacheItem = new InitialCacheItem(firstTitleId, urlType, Optional.<Long>absent(), optionalUser.get(), optionalProfile);
            final String source = SourceBuilder.newSourceBuilder(reactiveCacheEntryPoint).build();
            prepareList(ImmutableList.of(cacheItem), source, PrepareType.PLAYER_STACK);
        }
    }

    // Destroys unused player stacks and clears the live cache
    @VisibleForTesting
    class DestroyTask implements Runnable {
        /**
         * Used only in the log line written by run().
         */
        private final ReactiveCacheEntryPoint mEntryPoint;

        private DestroyTask(final ReactiveCacheEntryPoint entryPoint) {
            this.mEntryPoint = checkNotNull(entryPoint, "entryPoint");
        }

        @Override
        public void run() {
            // Runs on the executor thread once the delay has passed: unused player stacks are
            // destroyed first, and the live cache is cleared after that.
            final TraceKey trace =
                    Profiler.beginTrace(Profiler.TraceLevel.INFO, "ReactiveCache:destroy");
            DLog.logf("Sending request to destroy unused player stacks for %s entry point.", this.mEntryPoint);
            mWhisperCache.destroyUnusedPlayerStacks();
            mWhisperCache.clearLiveCache(false);
            Profiler.endTrace(trace);
        }
    }

    /**
     * Gate consulted by the core prepareList on every preparation; it fetches fresh network info
     * from the connection manager on each call.
     */
    @VisibleForTesting
    static class ReactiveCacheNetworkHelper {
        private final NetworkConnectionManager mDataConnection;
        private final PlaybackConfig mPlaybackConfig;
        private final WhisperCacheConfig mWhisperCacheConfig;
        private final ReactiveCacheConfig mReactiveCacheConfig;

        ReactiveCacheNetworkHelper() {
            this(NetworkConnectionManager.getInstance(),
                    PlaybackConfig.getInstance(),
                    WhisperCacheConfig.getInstance(),
                    ReactiveCacheConfig.getInstance());
        }

        @VisibleForTesting
        ReactiveCacheNetworkHelper(
                @Nonnull final NetworkConnectionManager dataConnection,
                @Nonnull final PlaybackConfig playbackConfig,
                @Nonnull final WhisperCacheConfig whisperCacheConfig,
                @Nonnull final ReactiveCacheConfig reactiveCacheConfig) {
            mDataConnection = checkNotNull(dataConnection, "dataConnection");
            mPlaybackConfig = checkNotNull(playbackConfig, "playbackConfig");
            mWhisperCacheConfig = checkNotNull(whisperCacheConfig, "whisperCacheConfig");
            mReactiveCacheConfig = checkNotNull(reactiveCacheConfig, "reactiveCacheConfig");
        }

        /**
         * Applies these gates in order, logging and returning false at the first failure: the
         * network state must be FULL_ACCESS; the network type must not be NO_CONNECTION; WAN
         * passes only if the WhisperCache config allows WAN caching; the user must have a
         * streaming quality for this network type; and the reactive cache config must allow
         * caching at that quality. True is returned only when every gate passes.
         */
        boolean isNetworkStateSuitable() {
            final DetailedNetworkInfo networkInfo = this.mDataConnection.getNetworkInfo();

            if (networkInfo.getNetworkState() != NetworkState.FULL_ACCESS) {
                DLog.logf("Reactive Whispercache is disabled based on %s network state: %s required",
                        networkInfo.getNetworkState(), NetworkState.FULL_ACCESS);
                return false;
            }

            final NetworkType networkType = networkInfo.getNetworkType();
            if (networkType == NetworkType.NO_CONNECTION) {
                DLog.logf("Reactive Whispercache is disabled based on network type: %s", networkInfo.getNetworkType());
                return false;
            } else if (networkType == NetworkType.WAN && !this.mWhisperCacheConfig.shouldWhisperCacheOnWAN()) {
                DLog.logf("Reactive Whispercache is disabled based on network type: %s (WAN disabled for device type)",
                        networkInfo.getNetworkType());
                return false;
            }

            // Absent means the user has no streaming quality chosen for this network type, which
            // counts as caching disabled.
            final Optional<StreamingConnectionSetting> optionalUserSelectedQuality = this.mPlaybackConfig.getStreamingQualityForNetwork(networkType);
            if (!optionalUserSelectedQuality.isPresent()) {
                DLog.logf("Reactive Whispercache is disabled based on network type: %s (WAN disabled by user)",
                        networkInfo.getNetworkType());
                return false;
            }

            StreamingConnectionSetting connectionSetting = optionalUserSelectedQuality.get();

            // Check whether the user selected streaming quality for this network allows caching.
            if (!this.mReactiveCacheConfig.shouldCacheForConnection(connectionSetting)) {
                DLog.logf("Reactive Whispercache is disabled based on network quality: %s (user" +
                                " selected quality: %s)",
                        networkType, connectionSetting);
                return false;
            }
            DLog.devf("Reactive Whispercache is enabled based on network quality: %s (user" +
                            " selected quality: %s)",
                    networkType, connectionSetting);
            return true;
        }
    }

    /**
     * Produces the source tag passed to the invoker: REACTIVE, then the entry point name, then an
     * optional sub entry point, joined by DELIMITER.
     */
    @VisibleForTesting
    static class SourceBuilder {
        private static final String DELIMITER = "_";
        private static final String REACTIVE = "REACTIVE";

        private final ReactiveCacheEntryPoint mEntryPoint;

        private String mSubEntryPoint;

        private SourceBuilder(@Nonnull final ReactiveCacheEntryPoint entryPoint) {
            this.mEntryPoint = checkNotNull(entryPoint, "entryPoint");
        }

        public static SourceBuilder newSourceBuilder(@Nonnull final ReactiveCacheEntryPoint entryPoint) {
            return new SourceBuilder(entryPoint);
        }

        @Nonnull
        public String build() {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(REACTIVE).append(DELIMITER).append(this.mEntryPoint.getName());
            // Null unless setSubEntryPoint was called, in which case the tag has only two parts.
            if (this.mSubEntryPoint != null) {
                stringBuilder.append(DELIMITER).append(this.mSubEntryPoint);
            }
            return stringBuilder.toString();
        }

        /**
         * Null is refused, so once a sub entry point is set it can be replaced but not removed.
         */
        public SourceBuilder setSubEntryPoint(@Nonnull final String subEntryPoint) {
            this.mSubEntryPoint = checkNotNull(subEntryPoint, "subEntryPoint must not be null");
            return this;
        }
    }

}
