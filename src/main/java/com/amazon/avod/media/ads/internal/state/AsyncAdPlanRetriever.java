/*
 * Fetches an ad plan for the current title on a background executor and hands exactly one outcome
 * per path to the listener: the built plan, or EmptyAdPlan when ads are skipped or retrieval
 * fails. prepareAdPlan syncs the URI proxy, arms the AdEnabledPlaybackTimer with the timeout task,
 * then queues acquireManifest on the executor. acquireManifest stops the timer on every path that
 * ends normally, so a retrieval that finishes in time cancels the pending timeout report. If the
 * timer fires first, reportTimeoutError runs on the timer's thread, reports an error and releases
 * an empty plan.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.SimpleCounterMetric;
import com.amazon.avod.playback.perf.TraceKey;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.pmet.PMETEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;

import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Works with an AdPlanFactory to contact the backend and prepare a Manifest.
 */
@Deprecated
public class AsyncAdPlanRetriever {
    
    /**
     * Counter name reported to PMET once for each MediaException caught in acquireManifest, with
     * the failing cause's simple class name as a dimension.
     */
    static final String AD_PLAN_RETRIEVAL_FAILED_COUNTER_NAME = "AdPlanRetrievalFailed";

    private final AdPlaybackStateMachineContext mContext;
    private final AdPlanFactory mPlanFactory;
    private final ExecutorService mExecutor;
    /**
     * Shared between prepareAdPlan, which starts it, and acquireManifest, which stops it; a
     * timeout equal to TimeSpan.MAX_VALUE means it is never started and no timeout is reported.
     */
    private final AdEnabledPlaybackTimer mTimer;
    private final String mOfferType;
    private final AsyncAdPlanRetrieverListener mListener;
    private final Ticker mTicker;
    private final PMETEventReporter mPMETEventReporter;
    @Nonnull
    private final AdEventTransport mAdEventTransport;
    @Nonnull private final AndroidIdentity mIdentity;
    @Nonnull private final AdsConfig mAdsConfig;
    
    /**
     * Created once so the same Runnable instance is handed to the executor on each prepareAdPlan
     * call.
     */
    private final Runnable mAcquireRunnable = this::acquireManifest;
    /**
     * A single TimerTask instance, and a TimerTask can be scheduled only once, so a second
     * prepareAdPlan with a finite timeout would make Timer.schedule throw IllegalStateException.
     */
    private final TimerTask mTimeoutTask = new TimerTask() {
        @Override
        public void run() {
            reportTimeoutError();
        }
    };

    public AsyncAdPlanRetriever(@Nonnull final AdPlaybackStateMachineContext context,
                                @Nonnull final AdPlanFactory planFactory,
                                @Nonnull final ExecutorService executor,
                                @Nonnull final AdEnabledPlaybackTimer timer,
                                @Nonnull final String offerType,
                                @Nonnull final AsyncAdPlanRetrieverListener listener,
                                @Nonnull final AdEventTransport adEventTransport) {
        // Production constructor: fills in the Android ticker, a new PMET reporter and the
        // process-wide identity and ads config.
        this(context,
                planFactory,
                executor,
                timer,
                offerType,
                listener,
                Tickers.androidTicker(),
                new PMETEventReporter(),
                adEventTransport,
                MediaSystemSharedDependencies.getInstance().getIdentity(),
                AdsConfig.getInstance());
    }

    /**
     * Lets tests inject a fake ticker, reporter, identity and config so the plan download time and
     * the child-profile check can be controlled.
     */
    @VisibleForTesting
    AsyncAdPlanRetriever(@Nonnull final AdPlaybackStateMachineContext context,
                         @Nonnull final AdPlanFactory planFactory,
                         @Nonnull final ExecutorService executor,
                         @Nonnull final AdEnabledPlaybackTimer timer,
                         @Nonnull final String offerType,
                         @Nonnull final AsyncAdPlanRetrieverListener listener,
                         @Nonnull final Ticker ticker,
                         @Nonnull final PMETEventReporter pmetEventReporter,
                         @Nonnull final AdEventTransport adEventTransport,
                         @Nonnull final AndroidIdentity identity,
                         @Nonnull final AdsConfig adsConfig) {
        // Every dependency is checked here, so later code can dereference the fields without null
        // checks.
        mContext = Preconditions.checkNotNull(context, "context");
        mPlanFactory = Preconditions.checkNotNull(planFactory, "planFactory");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mTimer = Preconditions.checkNotNull(timer, "timer");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mListener = Preconditions.checkNotNull(listener, "listener");
        mTicker = Preconditions.checkNotNull(ticker, "ticker");
        mPMETEventReporter = Preconditions.checkNotNull(pmetEventReporter, "pmetEventReporter");
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
    }

    /*
     * method to be run in a thread
     */
    @VisibleForTesting
    void acquireManifest() {
        // Trace is ended on both exit paths: before the early return and after the try/catch.
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s:AdPlanRetrieval", AsyncAdPlanRetriever.class.getSimpleName());

        final VideoSpecification videoSpec = mContext.getVideoSpecification();
        final PlaybackEventReporter eventReporter = mContext.getPrimaryEventReporter();

        // True for any live stream, or when the config suppresses cuepoints for children and the
        // household's current user is present and is a child; an absent current user never
        // suppresses ads.
        final boolean shouldReleaseEmptyAdPlan;
        // We do not want to query for ads if:
        // 1. This is a live event, OR
        // 2a. Ad cuepoints are disabled for child profiles and
        // 2b. Profile is a child profile
        shouldReleaseEmptyAdPlan = videoSpec.isLiveStream() ||
                (mAdsConfig.shouldSuppressCuepointsForChildRole() &&
                        mIdentity.getHouseholdInfo().getCurrentUser().isPresent() &&
                        mIdentity.getHouseholdInfo().getCurrentUser().get().isChild());

        // Skips the backend call entirely; the listener still gets a plan so playback can
        // continue.
        if (shouldReleaseEmptyAdPlan) {
            mListener.notifyRetrievalComplete(EmptyAdPlan.INSTANCE);
            // The early return skips the shared stop below, so the timeout must be cancelled here
            // too.
            mTimer.stop();

            // Needed for the same reason: the return bypasses the endTrace at the end of the
            // method.
            Profiler.endTrace(traceKey);
            return;
        }

        try {
            // Measures only the factory call; with a test ticker the elapsed time is fully
            // predictable.
            final Stopwatch watch = Stopwatch.createStarted(mTicker);

            // May block for the network round trip, which is why this method runs on the executor
            // rather than the caller's thread.
            final AdPlan plan = mPlanFactory.newAdPlan(
                    videoSpec.getTitleId(),
                    mOfferType,
                    eventReporter,
                    videoSpec.getDuration(),
                    videoSpec.isTrailer(),
                    getConsumptionId(),
                    null,
                    mContext.getPlaybackSessionContext().getRendererSchemeType());

            //
            // We got through the entire ad planning process without error.
            //
            DLog.logf("Successfully acquired ad plan.");
            // The stopped watch gives the download time, for example 850 ms becomes a TimeSpan of
            // 850 ms reported under AdEvent/AdPlanDownloaded for this offer type.
            eventReporter.reportMetric(
                    "AdEvent",
                    "AdPlanDownloaded",
                    new TimeSpan(watch.stop()),
                    mOfferType,
                    null);

            mListener.notifyRetrievalComplete(plan);
        } catch (final MediaException mediaException) {
            final String message = String.format("Error acquiring ad plan: %s", mediaException.getMessage());
            DLog.errorf(message);
            eventReporter.reportError("AdPlanError", message, null);
            // log counter metric
            Throwable cause = (mediaException.getCause() == null) ? mediaException : mediaException.getCause();
            // Uses the wrapped cause's class when there is one, so a MediaException wrapping an
            // IOException is counted as "IOException"; with no cause the MediaException's own
            // class name is used.
            mPMETEventReporter.reportCounterMetric(new SimpleCounterMetric(
                    AD_PLAN_RETRIEVAL_FAILED_COUNTER_NAME,
                    ImmutableList.of("Counter", cause.getClass().getSimpleName())));
            // Posted with TimeSpan.ZERO and the original exception, marking the failure as
            // retriable; playback itself falls back to an empty ad plan next.
            mAdEventTransport.postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, mediaException));
            //
            // On error, fall back to normal playback with an empty ad plan.
            //
            mListener.notifyRetrievalComplete(EmptyAdPlan.INSTANCE);
        }

        //
        // Cancel the timeout task.
        //
        mTimer.stop();
        // Reached after success or a caught MediaException; the timer was already stopped just
        // above so no timeout report follows a finished retrieval.
        Profiler.endTrace(traceKey);
    }

    @Nullable
    protected String getConsumptionId() {
        // Stays null when there is no content session or the session throws IllegalStateException,
        // so the factory must accept a null consumption id.
        String consumptionId = null;
        ContentSession contentSession = mContext.getPlaybackSessionContext().getContentSession();
        if (contentSession != null) {
            try {
                consumptionId = contentSession.getConsumptionId();
            } catch (IllegalStateException illEx) {
                // no consumption id available for this session; continue without it
                DLog.warnf("cannot get consumption id for Aloysius reporting : %s", illEx.getLocalizedMessage());
            }
        }
        // Also used by newAdPlan's argument list above; being protected, subclasses may supply it
        // differently.
        return consumptionId;
    }

    /**
     * Downloads the AdPlan data structure, if it is not yet available, in
     * a separate thread.
     */
    public void prepareAdPlan() {
        // Must be called before the executor runs acquireManifest, since that method reads the
        // context's video specification and session.
        DLog.logf("Preparing ad plan...");

        // Synced before the timer starts, so the time this call takes does not count against the
        // ad plan timeout.
        mContext.getUriProxy().sync();

        // Schedule a task to execute on timeout
        mTimer.start(mTimeoutTask);

        // Call acquireManifest() on the executor
        mExecutor.execute(mAcquireRunnable);
    }

    /**
     * timer has timed out; report and error to the player
     */
    @VisibleForTesting
    void reportTimeoutError() {
        // acquireManifest has not yet finished or even canceled after timeout
        final String message = String.format("Timed out download ad plan after %s", mTimer.getTimeout());
        // Message includes the configured timeout, e.g. "Timed out download ad plan after"
        // followed by the TimeSpan's text.
        DLog.errorf(message);
        // report error back to player
        mContext.getPrimaryEventReporter().reportError("AdPlanError", message, null);
        // Releases an empty plan so playback is not held waiting for the still-running retrieval.
        mListener.notifyRetrievalComplete(EmptyAdPlan.INSTANCE);
        // Wraps the timeout as a network ContentException so the event takes the same
        // retriable-error form as a failed download.
        mAdEventTransport.postEvent(new RetriablePlaybackErrorEvent(TimeSpan.ZERO, new ContentException(ContentException.ContentError.NETWORK_ERROR, "Timeout downloading Ad Plan")));
    }
    
    /**
     * Listener to receive communication from {@link AsyncAdPlanRetriever}.
     */
    public interface AsyncAdPlanRetrieverListener {
        /**
         * Called by AsyncAdPlanRetriever when the retriever has a new AdPlan available.
         * 
         * @param adPlan
         *            A non-{@code null} AdPlan.
         */
        void notifyRetrievalComplete(@Nonnull final AdPlan adPlan);
    }
}
