package com.amazon.asxr.positano.live;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.avod.liveschedule.ChannelScheduleModel;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.prs.ClientResourcesAndParams;
import com.amazon.avod.prs.GetPlaybackResources;
import com.amazon.avod.prs.GetPlaybackResourcesFactory;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.amazon.bolthttp.BoltException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Logic responsible for periodically requesting a fresh schedule model from PRS
 *
 * To start refreshing, first instantiate this class and then call {@link #startRefresh(ScheduleRefreshListener, String, Optional, ContentType)},
 * which will begin refreshing at a {@link #REFRESH_PERIOD_MILLIS} interval
 */
public class StreamRefresher {
    private static final String METRIC_NAME = "LiveStream:Refresh";
    /**
     * A single worker thread runs the refresh task.
     */
    private static final int THREAD_POOL_SIZE = 1;
    /**
     * One refresh per hour (3600000 ms); the first refresh also waits this long after
     * startRefresh.
     */
    private static final long REFRESH_PERIOD_MILLIS = TimeUnit.MINUTES.toMillis(60L);

    private ScheduledExecutorService mScheduledExecutorService;
    private final ScheduledExecutorBuilder mScheduledExecutorBuilder;
    private final GetPlaybackResources mGetPlaybackResources;
    private ScheduledFuture<?> mCurrentExecution;

    /**
     * Uses the non-caching GetPlaybackResources instance and a one-thread executor.
     */
    public StreamRefresher() {
        this (GetPlaybackResourcesFactory.createNonCachingInstance(),
                ScheduledExecutorBuilder.newBuilder(StreamRefresher.class.getName())
                        .withFixedThreadPoolSize(THREAD_POOL_SIZE));
    }

    @VisibleForTesting
    /* package */ StreamRefresher(@Nonnull final GetPlaybackResources getPlaybackResources,
                                  @Nonnull final ScheduledExecutorBuilder scheduledExecutorBuilder) {
        mGetPlaybackResources = Preconditions.checkNotNull(getPlaybackResources, "getPlaybackResources");
        mScheduledExecutorBuilder = Preconditions.checkNotNull(scheduledExecutorBuilder, "scheduledExecutorBuilder");
    }

    /**
     * Begin sending PRS requests to refresh the schedule model at a discrete interval
     *
     * @param refreshListener A listener to be called whenever a new schedule model is received
     * @param titleId A unique identifier for the channel schedule we are requesting an update for
     * @param initialChannelModel The current schedule model for the channel
     * @param contentType The content type of the channel
     */
    public void startRefresh(@Nonnull final ScheduleRefreshListener refreshListener,
                             @Nonnull final String titleId,
                             @Nonnull final Optional<ChannelScheduleModel> initialChannelModel,
                             @Nonnull final ContentType contentType) {
        Preconditions.checkNotNull(refreshListener, "refreshListener");
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(initialChannelModel, "initialChannelModel");
        Preconditions.checkNotNull(contentType, "contentType");

        Preconditions.checkArgument(ContentType.isLive(contentType), "contentType must be a live contentType");
        // Only one refresh may be active; call stopRefresh before starting again. All checks run
        // before the listener is called, so a rejected call has no side effects.
        Preconditions.checkState(mCurrentExecution == null, "Cannot schedule multiple refreshes of live stream");

        // Provide the initial model if it exists, otherwise just put an empty model
        // to indicate we've started and nothing has died
        refreshListener.onNewSchedule(initialChannelModel.isPresent() ? initialChannelModel.get() :
                ChannelScheduleModel.newEmptyChannelModel(titleId));

        final RefreshRunnable refreshRunnable = new RefreshRunnable(mGetPlaybackResources, titleId, refreshListener, contentType);
        // A new executor is built on every start because stopRefresh shuts the previous one down
        // and a shut-down executor cannot be reused.
        mScheduledExecutorService = mScheduledExecutorBuilder.build();
        // The initial delay equals the period, so the first PRS request happens an hour after
        // start. If run() ever throws, later runs are suppressed, which is why RefreshRunnable
        // logs failures and returns.
        mCurrentExecution = mScheduledExecutorService.scheduleAtFixedRate(refreshRunnable,
                REFRESH_PERIOD_MILLIS, REFRESH_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Will stop attempting to refresh the schedule model from PRS
     */
    public void stopRefresh() {
        // Can be called repeatedly or before startRefresh, since each field is checked and then
        // cleared.
        if (mCurrentExecution != null) {
            // cancel(false) lets a refresh already in progress finish, so the listener may still
            // receive one more schedule after this call.
            mCurrentExecution.cancel(false);
            mCurrentExecution = null;
        }

        if (mScheduledExecutorService != null) {
            // shutdown() does not interrupt a running task either.
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
        }
    }

    /**
     * Interface to call into whenever a new ChannelScheduleModel is needed
     */
    public interface ScheduleRefreshListener {
        void onNewSchedule(@Nonnull ChannelScheduleModel channelScheduleModel);
    }

    /**
     * Class responsible for being triggered at regular intervals in order to initiate a request to update the channel schedule
     */
    private static class RefreshRunnable implements Runnable {
        private final GetPlaybackResources mGetPlaybackResources;
        private final ScheduleRefreshListener mScheduleRefreshListener;
        private final String mTitleId;
        private final ContentType mContentType;

        public RefreshRunnable(@Nonnull final GetPlaybackResources getPlaybackResources,
                               @Nonnull final String titleId,
                               @Nonnull final ScheduleRefreshListener scheduleRefreshListener,
                               @Nonnull final ContentType contentType) {
            mGetPlaybackResources = Preconditions.checkNotNull(getPlaybackResources, "getPlaybackResources");
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
            mScheduleRefreshListener = Preconditions.checkNotNull(scheduleRefreshListener, "scheduleRefreshListener");
            mContentType = Preconditions.checkNotNull(contentType, "contentType");
        }

        /**
         * Broadcast the new channel schedule to the interested listeners
         *
         * @param channelScheduleModel The new channel schedule model
         */
        private void broadcastNewSchedule(@Nonnull final ChannelScheduleModel channelScheduleModel) {
            mScheduleRefreshListener.onNewSchedule(channelScheduleModel);
        }

        @Override
        public void run() {
            // No PRS request is made for External content.
            if (mContentType.equals(ContentType.External)) {
                // Update listeners with an empty model to indicate that we refreshed and the thread has not stalled
                broadcastNewSchedule(ChannelScheduleModel.newEmptyChannelModel(mTitleId));
            } else {
                // Requests LiveStreaming resources in PLAYBACK mode; the desired resource set
                // comes from the same params object.
                final ClientResourcesAndParams clientResourcesAndParams =
                        ClientResourcesAndParams.newInstance(VideoMaterialType.LiveStreaming, XRayPlaybackMode.PLAYBACK);
                PlaybackResourcesWrapper playbackResourcesWrapper;
                try {
                    playbackResourcesWrapper = mGetPlaybackResources.get(mTitleId, VideoMaterialType.LiveStreaming,
                            ConsumptionType.Streaming, ResourceUsage.ImmediateConsumption, clientResourcesAndParams.getDesiredResourcesSet(),
                            clientResourcesAndParams, null);
                } catch (final BoltException boltException) {
                    // A transport failure skips only this cycle; returning instead of throwing
                    // keeps the periodic task scheduled for the next period.
                    DLog.exceptionf(boltException, "Error refreshing schedule for %s", mTitleId);
                    return;
                }

                final Optional<PRSException> refreshError = playbackResourcesWrapper.getError();
                if (refreshError.isPresent()) {
                    // The listener is not called, so it keeps its previous schedule until a later
                    // refresh succeeds.
                    DLog.errorf("Error returned from PRS, %s", refreshError.get());
                } else {
                    final PlaybackResources playbackResources = playbackResourcesWrapper.getPlaybackResources().get();
                    final Optional<ChannelScheduleModel> optChannelSchedule = playbackResources.getChannelSchedule();
                    if (!optChannelSchedule.isPresent()) {
                        // Logged only; listeners are not notified this cycle.
                        DLog.errorf("No schedule model for %s", mTitleId);
                    } else {
                        broadcastNewSchedule(optChannelSchedule.get());
                    }
                }
            }
        }
    }
}
