/*
 * Fetches the ad plan for a streamed playback session and stores it on the session's ad-enabled
 * playback manager, while making sure the workflow task completes at most once. execute skips the
 * fetch for downloads, live streams and, when configured, child users. Otherwise it syncs the ad
 * URI proxy, arms a timeout timer, builds the plan from the video spec and any required cached
 * player resources, and reports timing or failure metrics. The timer callback, executeAbort and
 * execute all end in notifyTaskCompletedIfNecessary. That method uses mTaskCompleteLock and
 * mIsTaskComplete so the timer is stopped and success is notified a single time, whichever path
 * gets there first.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackTimer;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.service.cache.PlayerResourcesCache;
import com.amazon.avod.media.service.cache.PlayerResourcesCacheRequest;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.SimpleCounterMetric;
import com.amazon.avod.playback.perf.TraceKey;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.pmet.PMETEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import java.util.TimerTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Fetches the ad plan for the ad enabled playback workflow.
 */
public class PrepareAdPlan extends AsyncResponseBasedTask
{
    /**
     * Name of the counter metric emitted when building the plan throws; it is paired with the
     * simple class name of the root exception.
     */
    private static final String AD_PLAN_RETRIEVAL_FAILED_COUNTER_NAME = "AdPlanRetrievalFailed";

    /**
     * Guards mIsTaskComplete, which is read and written both by the timeout callback and by
     * execute or executeAbort.
     */
    private final Object mTaskCompleteLock = new Object();

    // setting this to true ensures that we don't report timeouts if the task is cancelled/terminated
    // externally.
    private boolean mIsTaskComplete = false;

    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;
    private final AdEnabledPlaybackTimer mAdEnabledPlaybackTimer;
    private final Ticker mTicker;
    private final PMETEventReporter mPMETEventReporter;
    private final PlayerResourcesCache mPlayerResourcesCache;
    @Nonnull
    private final AndroidIdentity mIdentity;
    @Nonnull
    private final AdsConfig mAdsConfig;

    /**
     * Production wiring: the timer uses AdsConfig's ad clip prepare timeout, and the other
     * collaborators come from their shared singletons.
     */
    public PrepareAdPlan(@Nonnull final EventBus eventBus,
            @Nonnull final ExceptionCallback exceptionCallback,
            @Nonnull final PlaybackSessionResources playbackSessionResources,
            @Nonnull final PlaybackSessionContext playbackSessionContext) {
        this(eventBus, exceptionCallback, playbackSessionResources, playbackSessionContext,
                        new AdEnabledPlaybackTimer(AdsConfig.getInstance().getAdClipPrepareTimeout()),
                        Tickers.androidTicker(), new PMETEventReporter(),
                        PlayerResourcesCache.getInstance(), MediaSystemSharedDependencies.getInstance().getIdentity(),
                        AdsConfig.getInstance());
    }

    /**
     * Injectable constructor; every dependency is null-checked, so a missing collaborator fails at
     * construction rather than during execute.
     */
    @VisibleForTesting
    PrepareAdPlan(@Nonnull final EventBus eventBus,
                  @Nonnull final ExceptionCallback exceptionCallback,
                  @Nonnull final PlaybackSessionResources playbackSessionResources,
                  @Nonnull final PlaybackSessionContext playbackSessionContext,
                  @Nonnull final AdEnabledPlaybackTimer adEnabledPlaybackTimer,
                  @Nonnull final Ticker ticker,
                  @Nonnull final PMETEventReporter reporter,
                  @Nonnull final PlayerResourcesCache playerResourcesCache,
                  @Nonnull final AndroidIdentity identity,
                  @Nonnull final AdsConfig adsConfig) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
        mAdEnabledPlaybackTimer = checkNotNull(adEnabledPlaybackTimer, "adEnabledPlaybackTimer");
        mTicker = checkNotNull(ticker, "ticker");
        mPMETEventReporter = checkNotNull(reporter, "pmetEventReporter");
        mPlayerResourcesCache = checkNotNull(playerResourcesCache, "playerResourcesCache");
        mIdentity = checkNotNull(identity, "identity");
        mAdsConfig = checkNotNull(adsConfig, "adsConfig");
    }

    /**
     * A second or later call finds the flag already set and does nothing, so competing completion
     * paths cannot notify success twice.
     */
    private void notifyTaskCompletedIfNecessary() {
        // Stops the timer and reports success only once.
        synchronized (mTaskCompleteLock) {
            if (!mIsTaskComplete) {
                mAdEnabledPlaybackTimer.stop();
                mIsTaskComplete = true;
                notifyTaskSuccess();
            }
        }
    }

    @Override
    protected void execute() throws MediaException {

        // Downloaded content needs no ad plan, so the task completes at once, before any trace or
        // timer is started.
        if (mPlaybackSessionContext.getDownload() != null) {
            notifyTaskCompletedIfNecessary();
        } else {
            DLog.logf("Preparing ad plan...");

            TraceKey adPlanRetrievalTrace =
                    Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s:AdPlanRetrieval", this
                            .getClass().getSimpleName());

            // Called before the timer starts, so its duration does not count against the ad
            // prepare timeout.
            mPlaybackSessionResources.getAdUriProxy().sync();

            // If the timer fires first, reportTimeoutError reports the timeout and completes the
            // task. If execute finishes first, the timer is stopped and the completion flag makes
            // a late firing a no-op.
            mAdEnabledPlaybackTimer.start(new TimerTask() {
                @Override
                public void run() {
                    reportTimeoutError();
                }

            });

            VideoSpecification videoSpec = mPlaybackSessionContext.getVideoSpec();
            final PlaybackEventReporter reporter =
                    mPlaybackSessionResources.getEventReporter().getPlaybackReporter();
            String offerType = mPlaybackSessionContext.getVideoOptions().getOfferType();
            // All three conditions must hold. Short-circuiting means get() is only reached when a
            // current user is present.
            final boolean isChild = (mAdsConfig.shouldSuppressCuepointsForChildRole() &&
                    mIdentity.getHouseholdInfo().getCurrentUser().isPresent() &&
                    mIdentity.getHouseholdInfo().getCurrentUser().get().isChild());
            // Do not trigger any cue point metadata for LIVE playback.
            if (videoSpec.isLiveStream() || isChild) {
                // No plan is fetched for these cases; completion stops the timer that was just
                // started.
                notifyTaskCompletedIfNecessary();
            } else {
                try {
                    final PlayerResourcesCacheRequest  playerResourcesCacheRequest =
                            new PlayerResourcesCacheRequest(videoSpec.getTitleId(), VideoMaterialTypeUtils.fromPlayersContentType(videoSpec.getContentType()),
                                    videoSpec.getPlaybackToken());
                    // The cache lookup is keyed by title id, material type derived from the
                    // content type, and playback token.
                    final Optional<PlaybackResources> resources = mPlayerResourcesCache.getResourcesIfPresent(playerResourcesCacheRequest);
                    // When the GetResources state is enabled for this client id, the cached
                    // resources are required. Guava's Optional.get() on an absent value throws
                    // IllegalStateException, which the catch below treats as a plan failure. When
                    // the state is disabled, the factory receives null.
                    final PlaybackResources optionalResources = mPlaybackSessionResources.getPlaybackConfig().getPlaybackGetResourcesStateEnabled(
                            mPlaybackSessionContext.getVideoOptions().getClientId()) ? resources.get() : null;
                    // Driven by the injected ticker, and started after the cache lookup, so the
                    // reported AdPlanDownloaded time covers only newAdPlan.
                    Stopwatch adPlanTimer = Stopwatch.createStarted(mTicker);
                    AdPlan adPlan =
                            mPlaybackSessionResources.getAdPlanFactory()
                                    .newAdPlan(videoSpec.getTitleId(), offerType, reporter,
                                            videoSpec.getDuration(), videoSpec.isTrailer(),
                                            getConsumptionId(), optionalResources, mPlaybackSessionContext.getRendererSchemeType());
                    DLog.logf("Successfully acquired ad plan.");
                    reporter.reportMetric("AdEvent", "AdPlanDownloaded",
                            new TimeSpan(adPlanTimer.stop()), offerType, null);
                    // Publishes the plan to the ad-enabled playback manager's context; this runs
                    // only when newAdPlan returned without throwing.
                    mPlaybackSessionContext.getAdEnabledPlaybackManager().getContext().updatePlan(adPlan);
                } catch (MediaException | IllegalStateException me) {
                    String message = String.format("Error acquiring ad plan: %s", me.getMessage());
                    DLog.errorf(message);
                    reporter.reportError("AdPlanError", message, null);

                    // Use the cause of the exception when there is one
                    Throwable rootException = (me.getCause() != null) ? me.getCause() : me;
                    // For example, a MediaException wrapping an IOException is counted with the
                    // dimensions "Counter" and "IOException".
                    mPMETEventReporter.reportCounterMetric(new SimpleCounterMetric(AD_PLAN_RETRIEVAL_FAILED_COUNTER_NAME,
                            ImmutableList.of("Counter", rootException.getClass().getSimpleName())));
                }

                // Reached after both a stored plan and a caught failure.
                notifyTaskCompletedIfNecessary();
            }
            Profiler.endTrace(adPlanRetrievalTrace);
        }
    }

    /**
     * An abort also marks the task complete and reports success, which suppresses any later
     * timeout report.
     */
    @Override
    public void executeAbort() {
        notifyTaskCompletedIfNecessary();
    }

    /** Gets the consumption id of the content session, may be null. */
    @Nullable
    protected String getConsumptionId() {
        // Returns null when the context has no content session yet; the ad plan factory then
        // receives a null consumption id.
        ContentSession contentSession = mPlaybackSessionContext.getContentSession();
        return (contentSession != null) ? contentSession.getConsumptionId() : null;
    }

    /**
     * Runs from the timer's task. The early return covers a task already completed by execute or
     * executeAbort. The closing notifyTaskCompletedIfNecessary re-checks the flag under the lock.
     */
    @VisibleForTesting
    void reportTimeoutError() {
        synchronized (mTaskCompleteLock) {
            if (mIsTaskComplete) {
                // this means that we'd already completed this task, and wouldn't want to report
                // a timeout error.
                return;
            }
        }

        // The message includes the configured timeout value taken from the timer.
        String message = String.format("Timed out download ad plan after %s",
                mAdEnabledPlaybackTimer.getTimeout());
        DLog.errorf(message);
        mPlaybackSessionResources.getEventReporter().getPlaybackReporter()
                .reportError("AdPlanError", message, null);
        notifyTaskCompletedIfNecessary();
    }
}
