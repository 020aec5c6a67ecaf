/*
 * Wraps a delegate player so that playback can fill a parent view. When the rendering settings
 * carry no surface, it places its own RelativeLayout, sized MATCH_PARENT, at index 0 of the given
 * parent view and hands the delegate settings built on that layout. start() puts a black
 * background view inside the layout before delegating, and terminate() delegates first and then
 * detaches the layout. Every view change is posted to the UI handler, so it runs after the
 * surrounding call has already reached the delegate. setRenderingSettings must be called before
 * start.
 */
package com.amazon.avod.media.playback;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.Handlers;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The parent of this video always fills the width and height of the surface on which it is rendered.
 */
public class ViewFillingVideoPlayer extends VideoPlayerProxy {

    private final Handler mUiHandler;
    private final RelativeLayout mRelativeLayout;
    private final View mBackgroundView;
    private final VideoPlayer mDelegate;

    /**
     * Set by setRenderingSettings. start fails if it is still null, and terminate reads it to
     * decide whether the layout was added.
     */
    private VideoRenderingSettings mRenderingSettings;

    @VisibleForTesting
    ViewFillingVideoPlayer(final VideoPlayer delegate,
                           final RelativeLayout relativeLayout,
                           final View backgroundView,
                           final Handler uiHandler) {
        mDelegate = delegate;
        mRelativeLayout = relativeLayout;
        mBackgroundView = backgroundView;
        mUiHandler = uiHandler;
    }

    /**
     * Builds a fresh layout and background view from the context and uses the shared UI handler.
     */
    public ViewFillingVideoPlayer(final VideoPlayerBase videoPlayerBase,
                                  final Context context) {
        this(videoPlayerBase,
             new RelativeLayout(context),
             new View(context),
             Handlers.getUIHandler());
    }

    @Override
    protected VideoPlayer getDelegate() {
        return mDelegate;
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        mRenderingSettings = Preconditions.checkNotNull(videoRenderingSettings, "settings");
        // With no surface, video goes into mRelativeLayout. Index 0 places the layout first among
        // the parent's children, so it is drawn behind them.
        if (mRenderingSettings.getSurface() == null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    mRenderingSettings.getParentView().addView(mRelativeLayout, 0, layoutParams);
                }
            });
            // The delegate gets the layout-backed settings at once, before the posted addView
            // runs, because post only queues the Runnable.
            super.setRenderingSettings(new VideoRenderingSettings(mRelativeLayout));
        } else {
            super.setRenderingSettings(mRenderingSettings);
        }
    }

    /**
     * Starts playback on a black background. Rendering settings must be set first.
     */
    @Override
    public void start() {
        Preconditions.checkNotNull(mRenderingSettings, "setRenderingSettings must be called before starting playback.");

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                mBackgroundView.setBackgroundColor(Color.argb(255, 0, 0, 0));
                // Repeated start calls would otherwise add the same view twice, and Android throws
                // for a view that already has a parent.
                if (mBackgroundView.getParent() == null) {
                    mRelativeLayout.addView(mBackgroundView, 0, layoutParams);
                }
            }
        });

        super.start();
    }

    @Override
    public void terminate(final boolean forceSynchronousRelease, @Nullable final MediaException mediaException) {
        super.terminate(forceSynchronousRelease, mediaException);

        // The layout is added only when there is no surface, so it is removed only in that case,
        // and only after the delegate has terminated.
        if (mRenderingSettings != null && mRenderingSettings.getSurface() == null) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRenderingSettings.getParentView().removeView(mRelativeLayout);
                }
            });
        }
    }

}
