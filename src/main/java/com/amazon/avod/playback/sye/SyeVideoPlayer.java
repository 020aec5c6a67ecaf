/*
 * Adapts a Sye player client to the app's VideoPlayer contract for live channels. prepareAsync
 * asks the CDN selector for a CDN, then starts either from the requested UTC time or from live,
 * and reports fixed metadata taken from config. Position getters read the timeline holder, and
 * seeks go through seekToUTC, which clamps the target and records it in that holder. View setup in
 * setRenderingSettings and view cleanup in terminatePlayback both run on the main looper through
 * one handler. They share the views through the view holder and the layout listener field.
 * Termination stops and tears down the player, terminates the reporters and blanks a cookie for
 * each CDN URL.
 */
package com.amazon.avod.playback.sye;

import android.app.Activity;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RelativeLayout;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.sye.listeners.SyeTimelineHolder;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SyeConfig;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.exception.SyeException;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

class SyeVideoPlayer extends VideoPlayerBase implements VideoPlayer {
    private final Activity mActivity;
    private final ISyePlayer mSyePlayer;
    private final SyeTimelineHolder mTimelineHolder;
    private final AloysiusReporterHolder mReportersHolder;
    private final SyeCdnSelector mSyeCdnSelector;
    private final SyeConfig mConfig;
    private final SyeViewHolder mViewHolder;
    private final PlaybackExperienceController mPlaybackExperienceController;
    /**
     * Bound to the activity's main looper, so every view change posted through it runs on the UI
     * thread, in the order it was posted.
     */
    private final Handler mUIHandler;

    /**
     * Set only when setRenderingSettings' posted task runs. terminatePlayback reads it back so
     * that it can remove the same listener from the parent.
     */
    private MatchParentOnLayoutChange mLayoutChangeListener = null;

    public SyeVideoPlayer(
        @Nonnull final PlaybackListenerProxy eventProxy,
        @Nonnull final Activity activity,
        @Nonnull final ISyePlayer syePlayer,
        @Nonnull final SyeTimelineHolder timelineHolder,
        @Nonnull final SyeViewHolder viewHolder,
        @Nonnull final PlaybackExperienceController syeController,
        @Nonnull final AloysiusReporterHolder reportersHolder,
        @Nonnull final SyeCdnSelector cdnSelector,
        @Nonnull final SyeConfig config)
    {
        super(eventProxy);
        mActivity = checkNotNull(activity, "activity");
        mSyePlayer = checkNotNull(syePlayer, "syePlayer");
        mTimelineHolder = checkNotNull(timelineHolder, "timelineHolder");
        mReportersHolder = checkNotNull(reportersHolder, "reportersHolder");
        mSyeCdnSelector = checkNotNull(cdnSelector, "syeCdnSelector");
        mConfig = checkNotNull(config, "config");
        mViewHolder = checkNotNull(viewHolder, "viewHolder");
        mPlaybackExperienceController = checkNotNull(syeController, "syeController");

        // Built once in the constructor, so the player must be created on a thread that can safely
        // call into the activity.
        mUIHandler = new Handler(mActivity.getMainLooper());
    }

    @Override
    public int getBufferPercentage() {
        // No buffer fill level is reported. getBufferPosition reports the current position.
        return 0;
    }

    @Override
    public long getBufferPosition() {
        return getCurrentPosition();
    }

    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        return mTimelineHolder.getCurrentPosUtcMillis();
    }

    @Override
    public long getCurrentPosition() {
        // getCurrentPosition, getCurrentPositionUTC and getCurrentEncodeTimeUTCMillis all return
        // the same UTC wall-clock millis from the timeline holder, not an offset from the start of
        // the content.
        return mTimelineHolder.getCurrentPosUtcMillis();
    }

    @Override
    public long getCurrentPositionUTC() {
        return mTimelineHolder.getCurrentPosUtcMillis();
    }

    @Override
    public long getDuration() {
        // A fixed, very large value takes the place of a content length, since the stream is a
        // live channel.
        return Integer.MAX_VALUE;
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return mPlaybackExperienceController;
    }

    @Nonnull
    @Override
    public PlayerStatistics getPlayerStatistics() {
        return PlayerStatistics.EMPTY_PLAYER_STATS;
    }

    @Override
    public void notifyUserLaunchedPlayback() {}

    @Override
    public void pause() {
        // Pause is done by stopping the Sye player. start later calls playResume to continue.
        mSyePlayer.stop();
    }

    @Override
    public void prepareAsync(VideoSpecification videoSpec, File compiledCdmFile) throws MediaException {
        DLog.logf("prepare sye player for spec %s", videoSpec);
        SyeCdn cdn = mSyeCdnSelector.getCdn();
        // The start time is treated as a UTC epoch millis value and compared with the CDN's start
        // time and the device clock.
        long position = videoSpec.getStartTime().getTotalMilliseconds();
        long startUtcMs = cdn.getStartUtcMillis();
        long currentUtcMs = System.currentTimeMillis();
        // The playable window is the shorter of the CDN's content duration and its DVR duration.
        long duration = Math.min(cdn.getDurationMillis(), cdn.getDvrDurationMillis());
        // Plays from the UTC position only if it is after the CDN start, older than the live range
        // and still inside the window. Otherwise it plays from live. Example: now 1,000,000, live
        // range 10,000, window 200,000, start 0. A position of 900,000 passes all three checks. A
        // position of 995,000 fails the second check and plays live.
        if (startUtcMs < position
                && currentUtcMs - mConfig.getLiveRangeMillis() > position
                && currentUtcMs - position < duration) {
            mSyePlayer.playFromUtcTime(cdn.getChannelId(), position);
        } else {
            mSyePlayer.playFromLive(cdn.getChannelId());
        }
        // Metadata comes from config (max width and height, default frame rate), not from the
        // stream, and it is sent right after playback is requested.
        getEventProxy().onContentMetadataAvailable(new VideoResolution[] { new VideoResolution(mConfig.getMaxContentWidth(), mConfig.getMaxContentHeight()) },
                                                   mConfig.getDefaultFrameRate());
    }

    @Override
    public void seekTo(final long pos) {
        // Only the UTC-based seeks are supported.
        throw new UnsupportedOperationException("sye player doesn't support seek");
    }

    @Override
    public void seekToUTC(final long pos) {
        SyeCdn cdn = mSyeCdnSelector.getCdn();
        // A DVR duration of -1 throws IllegalArgumentException before the player is touched.
        checkArgument(cdn.getDvrDurationMillis() != -1, "Seek duration must be set");
        // Clamps the target up to the oldest reachable point: the live position minus the DVR
        // duration plus the seek padding. Example: live 1,000,000, DVR 300,000, padding 5,000
        // gives a floor of 705,000, so a request for 600,000 becomes 705,000.
        long trickplayPosUtcMs = Math.max(pos, mTimelineHolder.getLivePosUtcMillis()
                    - cdn.getDvrDurationMillis() + mConfig.getSeekPaddingMillis());
        // Targets inside the live range snap to live. With live 1,000,000 and a live range of
        // 10,000, any target at or above 990,000 plays from live, and the seeking position is
        // recorded as the live position.
        if (trickplayPosUtcMs >= mTimelineHolder.getLivePosUtcMillis() - mConfig.getLiveRangeMillis()) {
            mSyePlayer.playFromLive(cdn.getChannelId());
            mTimelineHolder.setSeekingPosUtcMillis(mTimelineHolder.getLivePosUtcMillis());
        } else {
            mSyePlayer.playFromUtcTime(cdn.getChannelId(), trickplayPosUtcMs);
            mTimelineHolder.setSeekingPosUtcMillis(trickplayPosUtcMs);
        }
    }

    @Override
    public void seekToUTCEncodeTime(long pos) {
        // Encode time and UTC time are the same clock here.
        seekToUTC(pos);
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings renderingSettings) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout parent = renderingSettings.getParentView();
                if (parent == null) {
                    // Settings of a bare surface (attach mode) have no parent for the views, and the Sye
                    // player draws only into views.
                    DLog.warnf("No parent view for the sye player's views; its video is not shown");
                    return;
                }
                SurfaceView surfaceView = new SurfaceView(mActivity);
                // One LayoutParams instance, match parent and centred, is shared by the video view
                // and the subtitle view, so the two overlay each other exactly.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                           RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                parent.addView(surfaceView, layoutParams);
                mSyePlayer.attach(surfaceView);

                SyeClosedCaptionView subtitleView = new SyeClosedCaptionView(mActivity);
                parent.addView(subtitleView, layoutParams);
                // The subtitle view is tied to the surface view, and it is added after it so that
                // it draws on top.
                subtitleView.setVideoClientView(surfaceView);
                mSyePlayer.attach(subtitleView);

                // Keeps both views at match parent whenever the parent's bounds change.
                mLayoutChangeListener = new MatchParentOnLayoutChange(surfaceView, subtitleView);
                parent.addOnLayoutChangeListener(mLayoutChangeListener);

                // The view holder is how terminatePlayback finds these views again to remove them.
                mViewHolder.setVideoView(surfaceView);
                mViewHolder.setSubtitleView(subtitleView);
                mViewHolder.setParent(parent);
            }
        });
    }

    @Override
    public void start() {
        // playResume is skipped while the player is Playing or Loading, so repeated start calls do
        // not restart playback.
        if (mSyePlayer.getPlayerState() != SyePlayerState.Playing &&
                mSyePlayer.getPlayerState() != SyePlayerState.Loading) {
            mSyePlayer.playResume();
        }
    }

    @Override
    protected void terminatePlayback(
            final boolean fireReleasedOrComplete,
            @Nullable final MediaException mediaException) {
        mSyePlayer.stop();
        try {
            // A teardown failure is only logged, so the remaining cleanup (views, reporters,
            // cookies) still runs.
            mSyePlayer.teardown();
        } catch (SyeException e) {
            DLog.logf("failed to teardown sye player: %s", e.getMessage());
        }
        // Posted to the main looper after any view task from setRenderingSettings, so it runs once
        // that task has. Skipped when nothing has been added to a parent.
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout parent = mViewHolder.getParent();
                SurfaceView videoView = mViewHolder.getVideoView();
                if (videoView == null || parent == null) {
                    return;
                }
                SyeClosedCaptionView subtitleView = mViewHolder.getSubtitleView();
                parent.removeView(videoView);
                parent.removeView(subtitleView);
                parent.removeOnLayoutChangeListener(mLayoutChangeListener);
                parent.invalidate();

                // Releases the surface only if the holder and its surface exist. The views have
                // already been detached from the parent.
                if (videoView.getHolder() != null && videoView.getHolder().getSurface() != null) {
                    mViewHolder.getVideoView().getHolder().getSurface().release();
                }
            }
        });
        // Reporters are terminated right away on the calling thread, before the posted view
        // cleanup has necessarily run.
        mReportersHolder.getMediaEventReporters().terminate();

        List<SyeCdn> cdns = mSyeCdnSelector.getAllCdns();
        CookieManager cookieManager = CookieManager.getInstance();
        // Sets an empty cookie value for the URL of each known CDN, not just the one in use.
        for (SyeCdn cdn : cdns) {
            cookieManager.setCookie(cdn.getUrl(), "");
        }
    }

    /**
     * Reapplies centred match-parent layout params to both views on any change in the parent's
     * bounds. Layout passes with unchanged bounds are ignored, which avoids requesting a new
     * layout each time.
     */
    private static final class MatchParentOnLayoutChange implements View.OnLayoutChangeListener {
        private final View mVideoView;
        private final View mSubtitleView;

        private MatchParentOnLayoutChange(View videoView, View subtitleView) {
            mVideoView = videoView;
            mSubtitleView = subtitleView;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            if (left != oldLeft || right != oldRight ||
                    top != oldTop || bottom != oldBottom) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                mVideoView.setLayoutParams(layoutParams);
                mSubtitleView.setLayoutParams(layoutParams);
            }
        }
    }
}
