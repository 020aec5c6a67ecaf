package com.amazon.avod.media.ads.internal;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.platform.Handlers;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Plays simple transitions.
 */
public class AdTransitioner {

    private final Handler mUiHandler;

    private final View mTransitionView;

    private final ExecutorService mExecutor;

    private final Animation mTransitionOutAnimation;
    private final Animation mTransitionInAnimation;

    private ViewGroup mParentViewGroup;

    /**
     * Create an AdTransitioner.  Note to client: Create exactly one instance of this class for
     * every video player which will be using it.
     *
     * @param context context to use for animation creation
     * @param executor executor service to queue work on.
     */
    public AdTransitioner(final Context context, final ExecutorService executor) {
        // The in animation fades the black overlay from opaque to clear. The out animation fades
        // it from clear to opaque.
        this(Handlers.getUIHandler(),
                new View(context),
                executor,
                createAlphaAnimation(1f, 0f, new AccelerateInterpolator()),
                createAlphaAnimation(0f, 1f, new DecelerateInterpolator()));
    }

    @VisibleForTesting
    AdTransitioner(final Handler uiHandler, final View transitionView,
            final ExecutorService executor, final Animation transitionInAnimation,
            final Animation transitionOutAnimation) {

        mUiHandler = uiHandler;
        mTransitionView = transitionView;
        mExecutor = executor;

        mTransitionOutAnimation = transitionOutAnimation;
        mTransitionInAnimation = transitionInAnimation;
    }

    private static AlphaAnimation createAlphaAnimation(final float from, final float to, Interpolator interpolator) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setInterpolator(interpolator);
        animation.setFillEnabled(true);
        // This causes the animation to stop at the end value, so you don't need to clear it.
        animation.setFillAfter(true);
        return animation;
    }

    @Nonnull
    public ExecutorService getExecutor() {
        return mExecutor;
    }

    /**
     * Initializes this instance with the provided parent view.  May only be called once.
     *
     * @param parentViewGroup The ViewGroup in which this animation will be drawn.  Must be
     * non-null.
     */
    public void initialize(final ViewGroup parentViewGroup) {
        // A second call throws IllegalStateException. terminate clears the parent, which allows
        // initializing again.
        Preconditions.checkState(mParentViewGroup == null, "Initialize may only be called once.");

        mParentViewGroup = Preconditions.checkNotNull(parentViewGroup);
        //Initialize and format our view with the appropriate settings.
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                // Views may only be touched on the UI thread, so setup is posted. The overlay
                // starts GONE, black and filling the parent. It is inserted at index 0, beneath
                // any children the group already holds.
                mTransitionView.setVisibility(View.GONE);
                mTransitionView.setBackgroundColor(Color.rgb(0, 0, 0));
                final RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT);
                parentViewGroup.addView(mTransitionView, 0, layoutParams);

            }
        });
    }

    /**
     * Must be called prior to state machine's termination. The UI handler must be active at the
     * time this instance's state machine is terminated.
     */
    public void terminate() {
        // Reset the parent view group to null because it may become stale past this point (eg. if
        // the activity is recreated).
        final ViewGroup parentViewGroup = mParentViewGroup;
        // The group is copied to a local before the field is cleared, so the posted removal still
        // targets it. Removal happens later, on the UI thread. If the instance was never
        // initialized, nothing is posted.
        mParentViewGroup = null;

        if (parentViewGroup != null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    parentViewGroup.removeView(mTransitionView);
                }
            });
        }
    }

    private void startTransition(final Animation animation,
            final TimeSpan timespan, final Runnable runnable, final boolean hide) {

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each Animation object is reused, so its listener and duration are reset on every
                // start.
                animation.setAnimationListener(new TransitionAnimationListener(runnable, hide));
                animation.setDuration(timespan.getTotalMilliseconds());

                // A GONE view is not drawn, so the animation would not play. INVISIBLE lets it
                // draw, and onAnimationStart then makes it VISIBLE.
                if (mTransitionView.getVisibility() == View.GONE) {
                    mTransitionView.setVisibility(View.INVISIBLE);
                }

                mTransitionView.startAnimation(animation);
            }
        });
    }

    /**
     * Fades the overlay up to black and leaves it showing. Fill-after holds the end alpha.
     */
    public void transitionOut(final TimeSpan timespan, final Runnable runnable) {
        startTransition(mTransitionOutAnimation, timespan, runnable, false /* Hide */);
    }

    /**
     * Fades the overlay away and sets it GONE when the animation ends.
     */
    public void transitionIn(final TimeSpan timespan, final Runnable runnable) {
        startTransition(mTransitionInAnimation, timespan, runnable, true /* Hide */);
    }

    /**
     * Helper for handling transition animation completion callbacks.
     */
    @VisibleForTesting
    class TransitionAnimationListener implements Animation.AnimationListener {

        /**
         * The command that is submitted to mExecutor when the animation completes.
         */
        private final Runnable mCompletionCallback;
        private final boolean mHideTransitionView;

        public TransitionAnimationListener(final Runnable completionCallback) {
            this(completionCallback, false /* Don't hide*/);
        }

        public TransitionAnimationListener(
                final Runnable completionCallback,
                final boolean hideTransitionView) {
            mCompletionCallback = completionCallback;
            mHideTransitionView = hideTransitionView;
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            if (mHideTransitionView) {
                mTransitionView.setVisibility(View.GONE);
            }

            // The callback runs on mExecutor, not the UI thread. A null callback is allowed and
            // skipped.
            if (mCompletionCallback != null) {
                mExecutor.submit(mCompletionCallback);
            }
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
            // Unexpected.
        }

        @Override
        public void onAnimationStart(final Animation animation) {
            mTransitionView.setVisibility(View.VISIBLE);
        }
    }
}
