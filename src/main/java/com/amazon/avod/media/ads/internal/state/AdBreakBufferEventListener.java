package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;

import java.util.TimerTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encapsulates working with buffer observations for a given ad clip while it is being played.
 */
public class AdBreakBufferEventListener implements PlaybackSessionBufferEventListener {
    private final AdPlaybackStateMachineContext mContext;
    private final AdsConfig mAdsConfig;
    private final AdPlaybackStateMachine mStateMachine;
    private final Object mMutex = new Object();

    /** A timeout may fire after it has been canceled if one of the listener's methods
     * are run at just the right moments. This mIsActive flag allows us to record that
     * this listener is no longer in scope for an ad so such a "ghost" timeout can be
     * avoided. */
    private boolean mIsActive = false;

    private AdEnabledPlaybackTimer mTimer;

    /**
     * Construct a new AdBufferEvent which can be observed to report information pertinent
     * to automated ad play recovery / retry.
     */
    public AdBreakBufferEventListener(@Nonnull final AdPlaybackStateMachineContext context,
                                      @Nonnull final AdsConfig adsConfig,
                                      @Nonnull final AdPlaybackStateMachine stateMachine) {
        mContext = context;
        mAdsConfig = adsConfig;
        mStateMachine = stateMachine;
    }

    /**
     * Remaining buffering budget for the break: break duration times the buffer factor, minus time
     * already spent buffering and the playback time elapsed in the break, capped at the per-clip
     * buffering timeout. For example, a 30 s break with factor 0.5 gives 15 s. With a 10 s first
     * clip done, the current clip at 2 s and 1 s buffered so far, that leaves 15 - (1 + 12) = 2 s,
     * unless the clip timeout is lower.
     */
    private TimeSpan calculateTimeout() {
        final AdClip currentAdClip = mContext.getCurrentAdClip();
        final AdBreak currentAdBreak = mContext.getCurrentAdBreak();
        final AdBreakBufferContext bufferContext = mContext.getAdBreakBufferContext();

        final TimeSpan adBreakDuration = TimeSpan.fromSeconds(
                currentAdBreak.getDuration().getTotalSeconds()
                * mAdsConfig.getAdBreakBufferMillisFactor());

        /*
         * modeled off the logic from the timer, all in TimeSpan units to make it
         * easier on us without losing precission.
         */
        TimeSpan millisToCurrentAdClip = TimeSpan.ZERO;
        // Clips before the current one count their full duration, and the current one counts its
        // player position. Matching is by identity. If the current clip is not in the break, the
        // sum is the whole break duration.
        for (final AdClip clip : currentAdBreak.getClips()) {
            if (clip == currentAdClip) {
                millisToCurrentAdClip = TimeSpan.add(millisToCurrentAdClip,
                        TimeSpan.fromMilliseconds(
                                currentAdClip.getPlayer().getCurrentPosition()));
                break;
            } else {
                millisToCurrentAdClip = TimeSpan.add(millisToCurrentAdClip, clip.getDuration());
            }
        }

        return TimeSpan.min(TimeSpan.difference(adBreakDuration,
                TimeSpan.add(bufferContext.getBufferStopwatchTime(), millisToCurrentAdClip)),
                mAdsConfig.getAdClipBufferingTimeout());
    }

    private void stopTimers() {
        synchronized (mMutex) {
            final AdBreakBufferContext bufferContext = mContext.getAdBreakBufferContext();

            bufferContext.stopBufferStopwatch();
            if (mTimer != null) {
                mTimer.stop();
                mTimer = null;
            }
        }
    }

    @Override
    public void onBufferEnd(final PlaybackBufferEventType bufferEventType,
                            final PlaybackEventContext playbackEventContext) {
        // Buffer events are ignored outside the onStartingClip/onEndingClip window.
        if (mIsActive) {
            stopTimers();
        }
    }

    @Override
    public void onBufferProgress(final float percentComplete) {
        // we don't do anything with this information for ads
    }

    @Override
    public void onBufferStart(final PlaybackBufferEventType bufferEventType,
                              final PlaybackEventContext playbackEventContext,
                              @Nullable final String message) {
        if (mIsActive) {
            final AdBreakBufferContext bufferContext = mContext.getAdBreakBufferContext();

            // we don't count the first buffer at start up of the break as we don't know how
            // expensive, performance wise, the buffer is for a given device. If it's too
            // long, it may cause a timeout and a retry.
            if (bufferEventType != PlaybackBufferEventType.INITIAL_LOADING) {
                bufferContext.incrementCurrentBreakBuffersCount();
            }

            // Once the count passes the threshold the clip fails at once, and no timer is started
            // for this buffer.
            if (bufferContext.getCurrentBreakBuffersCount()
                    > mAdsConfig.getAdBreakNumBuffersThreshold()) {

                final String errorMessage = String.format("Ad buffer count of %d exceeds allowed %d",
                        bufferContext.getCurrentBreakBuffersCount(),
                        mAdsConfig.getAdBreakNumBuffersThreshold());
                mStateMachine.doTrigger(new ClipErrorTrigger(
                        mContext.getCurrentAdClip(),
                        AdError.EXCESSIVE_BUFFERING,
                        errorMessage));
            } else {
                synchronized (mMutex) {
                    if (!mIsActive) {
                        return;
                    }
                    bufferContext.startBufferStopwatch();

                    // The previous timer is stopped so that at most one timeout is pending per
                    // listener.
                    if (mTimer != null) {
                        mTimer.stop();
                    }
                    mTimer = new AdEnabledPlaybackTimer(calculateTimeout());
                    mTimer.start(new TimerTask() {
                        @Override
                        public void run() {
                            // The active flag is checked under the same mutex as onEndingClip. A
                            // timer that fires after the clip has ended then does nothing.
                            synchronized (mMutex) {
                                if (mIsActive) {
                                    final String errorMessage =
                                            String.format("Ad buffering exceeded allowed factor of %s",
                                                    mAdsConfig.getAdBreakBufferMillisFactor());
                                    mStateMachine.doTrigger(new ClipErrorTrigger(
                                            mContext.getCurrentAdClip(),
                                            AdError.EXCESSIVE_BUFFERING,
                                            errorMessage));
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public void onEndingClip() {
        // stopTimers takes the same mutex again, which works because Java monitors are reentrant.
        synchronized (mMutex) {
            mIsActive = false;
            stopTimers();
        }
    }

    public void onStartingClip() {
        // This must be called before buffer events for the clip are counted or timed.
        mIsActive = true;
    }
}
