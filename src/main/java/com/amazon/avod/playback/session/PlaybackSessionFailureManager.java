/*
 * Decides whether a media exception reported by a playback session should trigger recovery, and
 * performs that recovery. notifyMediaException asks the policy whether to handle the error, then
 * records it, then asks whether to act, always in that order. Acting means logging a warning,
 * reporting an information metric, and asking the renderer scheme controller to change the
 * scheme's status; the whole video cache is cleared when that call returns true. The public
 * constructor takes its policy from PlaybackSessionFailureManagerPolicy.getInstance(), so every
 * manager built that way consults whatever object that method returns.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Orchestrate player failure management across the playback stack.
 *
 * Leverages a policy ({@link PlaybackSessionFailureManagerPolicy}) to determine
 * which action to take when players report errors, if any.
 */
public class PlaybackSessionFailureManager {

    private final RendererSchemeController mRendererSchemeController;
    private final PlaybackSessionFailureManagerPolicy mPolicy;
    private final VideoPresentationEventReporter mVideoPresentationEventReporter;
    private final VideoCacheManager mCacheManager;

    public PlaybackSessionFailureManager(
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final VideoPresentationEventReporter videoPresentationEventReporter,
            @Nonnull final VideoCacheManager cacheManager) {
        this(rendererSchemeController, PlaybackSessionFailureManagerPolicy.getInstance(),
                videoPresentationEventReporter, cacheManager);
    }

    /**
     *
     * @param rendererSchemeController Necessary to notify of exceptions
     * @param policy                   Necessary to define failure policy
     * @param videoPresentationEventReporter To report QOS metrics
     * @param cacheManager             Necessary for access to the cache
     */
    @VisibleForTesting
    PlaybackSessionFailureManager(
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final PlaybackSessionFailureManagerPolicy policy,
            @Nonnull final VideoPresentationEventReporter videoPresentationEventReporter,
            @Nonnull final VideoCacheManager cacheManager) {
        // This constructor lets a test supply its own policy; each argument is null-checked, and
        // the NullPointerException names the missing one.
        this.mRendererSchemeController = Preconditions.checkNotNull(
                rendererSchemeController, "rendererSchemeController");
        this.mPolicy = Preconditions.checkNotNull(policy, "policy");
        this.mVideoPresentationEventReporter = Preconditions.checkNotNull(
                videoPresentationEventReporter, "videoPresentationEventReporter");
        this.mCacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager");
    }

    /**
     *
     * @param terminationCause   The failure cause
     * @param rendererSchemeType The renderer scheme type
     */
    public void notifyMediaException(
            @Nonnull final MediaException terminationCause,
            @Nonnull final RendererSchemeType rendererSchemeType) {

        // Null arguments throw before the policy is consulted, so a rejected call leaves policy
        // state untouched.
        Preconditions.checkNotNull(terminationCause, "terminationCause");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");

        // Errors the policy does not handle return here without being recorded.
        final boolean handle = mPolicy.shouldHandle(terminationCause);
        if (!handle) {
            return;
        }
        // Recorded before the recovery question, so the current exception already counts when
        // shouldExecuteRecoveryAction decides.
        mPolicy.reportException();

        final boolean executeAction = mPolicy.shouldExecuteRecoveryAction();
        if (!executeAction) {
            return;
        }

        // The same text, including the policy note, goes to the warning log and to the metric
        // below.
        final String reason = String.format("PlaybackSessionFailureManager executing recovery action on error: %s, policy: %s",
              terminationCause, mPolicy.getPolicyNote());
        DLog.warnf(reason);

        // A missing playback reporter only skips the metric; recovery still continues below.
        final PlaybackEventReporter playbackEventReporter = mVideoPresentationEventReporter.getPlaybackReporter();
        if (null != playbackEventReporter) {
            playbackEventReporter.reportMetric(QOSEventName.Information.toString(), "PlaybackStackFailureRecoveryTriggered", null, reason, null);
        }

        // The true flag is passed along with the cause and scheme type; the cache is cleared only
        // when the controller returns true.
        if (mRendererSchemeController.changeRendererSchemeStatus(
                terminationCause, rendererSchemeType, true)) {
            DLog.errorf("PlaybackSessionFailureManager clearing ALL whisper cache data following %s renderer scheme failure!", rendererSchemeType);
            // Clears the whole cache, not just data for this session or scheme.
            mCacheManager.clearCache();
        }
    }
}
