/*
 * Animates a video region from its current value toward a target and reports each intermediate
 * region to one listener. setTarget runs the change directly on the main looper and otherwise
 * posts it to the injected UI handler. Each new target replaces the running ValueAnimator, whose
 * updates call onAnimationUpdate to interpolate between mCurrentRegion and mTargetRegion under
 * mSyncObject. setInitialRegion must be called before the first setTarget, or mCurrentRegion is
 * null when updates arrive.
 */
package com.amazon.avod.playback.renderer;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;

import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

public class VideoRegionInterpolator implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Guards both regions and the animator, which performSetTarget writes and the animation
     * callbacks read.
     */
    private final Object mSyncObject = new Object();

    private final int mAnimationTimeMilliseconds;

    private ValueAnimator mAnimator;
    private VideoRegionChangeListener mListener;

    private VideoRegion mCurrentRegion;
    private VideoRegion mTargetRegion;
    private final Handler mUiHandler;

    public interface VideoRegionChangeListener {
        void onVideoRegionChanged(@Nonnull final VideoRegion region);
    }

    public VideoRegionInterpolator() {
        this(PlaybackConfig.INSTANCE, Handlers.getUIHandler());
    }

    @VisibleForTesting
    VideoRegionInterpolator(final PlaybackConfig config, final Handler uiHandler) {
        // Length of an animated change, read once from config and truncated to int milliseconds.
        mAnimationTimeMilliseconds = (int) config.getVideoRegionInterpolationTime().getTotalMilliseconds();
        mUiHandler = uiHandler;
    }

    public void setInitialRegion(final VideoRegion videoRegion) {
        synchronized(mSyncObject) {
            mCurrentRegion = videoRegion;
            mTargetRegion = videoRegion;
        }
    }

    public void setListener(final VideoRegionChangeListener listener) {
        mListener = listener;
    }

    public void setTarget(final VideoRegion targetRegion, final boolean animated) {
        // A non-animated change still goes through a ValueAnimator, just with a duration of zero.
        final long time = animated ? mAnimationTimeMilliseconds : 0l;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            performSetTarget(targetRegion, time);
        } else {
            final long animationTime = time;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    performSetTarget(targetRegion, animationTime);
                }
            });
        }
    }

    private void performSetTarget(final VideoRegion targetRegion, final long animationTime) {
        synchronized (mSyncObject) {
            // The previous target becomes the new start point, even if the previous animation had
            // not reached it yet.
            mCurrentRegion = mTargetRegion;
            mTargetRegion = targetRegion;

            // Does our animation exist and do we need to cancel it?
            float currentFraction = 0;
            // Example: with a 1000 ms duration and the old animator at fraction 0.3,
            // currentFraction becomes 0.7, so the new animator runs from 0.7 to 1 over 300 ms.
            // With no earlier animator, it runs from 0 to 1 over the full time.
            if (mAnimator != null) {
                // Reverse the fraction so we are at the same fraction as the
                // old value animator
                currentFraction = 1 - mAnimator.getAnimatedFraction();
                mAnimator.cancel();
                mAnimator.removeAllListeners();
            }

            //Set up a new animation
            final int duration = (int) (animationTime * (1 - currentFraction));
            mAnimator = ValueAnimator.ofFloat(currentFraction, 1);
            mAnimator.setDuration(duration);
            mAnimator.addUpdateListener(this);
            mAnimator.start();
        }
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        final VideoRegion region;
        synchronized (mSyncObject) {
            //Generate a region based on the current % of the animation
            float value = (Float) animation.getAnimatedValue();
            // After a retarget, value starts at currentFraction rather than 0, so the first region
            // reported lies partway toward the new target.
            region = mCurrentRegion.interpolate(mTargetRegion, value);
        }
        //If we have a listener, inform them of the change
        final VideoRegionChangeListener listener = mListener;
        // The listener is copied into a local first, so the null check and the call use the same
        // listener even if setListener runs meanwhile.
        if (listener != null) {
            DLog.logf("AnimationVideoRegion: %s percent to %s", animation.getAnimatedFraction(), region);
            listener.onVideoRegionChanged(region);
        }
    }
}
