/*
 * Manages one video SurfaceView inside a RelativeLayout supplied by the caller. Creating,
 * removing, resizing, fitting and positioning the view are all posted to the UI handler and run
 * under a shared mutex, so these methods can be called off the UI thread. createAsync must come
 * first: it records the listener and the parent that the create runnable uses. The surface
 * callback then forwards creation and destruction of the holder to that listener. destroy flags
 * the surface as gone at once, so getSurfaceView returns null before the posted removal has run.
 */
package com.amazon.avod.media.playback.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

/**
 * Simple wrapper that ensures only one surface is used and add/remove/create/destroy
 * are handled on the UI thread.
 * */
public class AndroidVideoSurface {
    /**
     * These flags let the view lay out as if the status and navigation bars were hidden, without
     * actually hiding them. The immersive set also hides both bars, keeps the layout stable, and
     * uses sticky immersive mode.
     */
    public static final int FULLSCREEN_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    public static final int IMMERSIVE_MODE_UI_FLAGS = FULLSCREEN_UI_FLAGS
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private final Handler mUIHandler;
    /**
     * Guards the surface view, the parent layout and the flags that caller threads and the UI
     * thread both use.
     */
    private final Object mMutex = new Object();
    /**
     * Set by createAsync and read by the surface callback. That callback is registered only by the
     * create runnable, so the field is set before the callback can fire.
     */
    private CreationListener mCreationListener;
    private final Provider<FixedDimensionSurfaceView> mSurfaceViewProvider;
    private FixedDimensionSurfaceView mFixedDimensionSurfaceView;
    private boolean mIsMediaOverlay;
    private final boolean mIsPlaybackSurfaceParentLayoutBlack;
    private final int mSurfaceViewSystemUIFlags;
    /**
     * True after setVideoRegion has replaced the centred layout params, so that setDimensions
     * knows to restore them.
     */
    private boolean mCustomLayoutParamsApplied = false;
    private RelativeLayout mRelativeLayout;
    /**
     * Never reset once true, so getSurfaceView keeps returning null after destroy.
     */
    private boolean mDestroyCalled = false;

    public interface CreationListener {
        void onCreated(final SurfaceHolder holder);

        void onDestroyed(final SurfaceHolder holder);
    }

    public AndroidVideoSurface(@Nonnull final Context context) {
        this(Handlers.getUIHandler(),
        new SurfaceViewProvider(context),
        PlaybackConfig.getInstance().isPlaybackBackgroundBlack(),
        PlaybackConfig.getInstance().isImmersiveModeEnabled());
    }

    @VisibleForTesting
    AndroidVideoSurface(@Nonnull final Handler uiHandler,
            @Nonnull final Provider<FixedDimensionSurfaceView> surfaceViewProvider,
            final boolean isPlaybackSurfaceParentLayoutBlack,
            final boolean isImmersiveModeEnabled) {
        mUIHandler = uiHandler;
        mSurfaceViewProvider = surfaceViewProvider;
        mIsPlaybackSurfaceParentLayoutBlack = isPlaybackSurfaceParentLayoutBlack;

        /* If immersive mode is enabled in config, we go full immersive,
         * otherwise it's partially immersive */
        if (isImmersiveModeEnabled) {
            mSurfaceViewSystemUIFlags = IMMERSIVE_MODE_UI_FLAGS;
        } else {
            mSurfaceViewSystemUIFlags = FULLSCREEN_UI_FLAGS;
        }
    }

    /**
     * The arguments are stored before the post so the runnable sees them. A null listener or
     * parent throws here, on the caller's thread, rather than later on the UI thread.
     */
    public void createAsync(final RelativeLayout parentRelativeLayout, final CreationListener creationListener, final boolean isMediaOverlay) {
        mCreationListener = Preconditions.checkNotNull(creationListener, "creationListener");
        mRelativeLayout = Preconditions.checkNotNull(parentRelativeLayout, "parentRelativeLayout");
        mIsMediaOverlay = isMediaOverlay;
        // The same runnable instance is posted on each call, and each run adds another view from
        // the provider.
        mUIHandler.post(mCreateSurfaceRunnable);
    }

    @VisibleForTesting
    final Runnable mCreateSurfaceRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mMutex) {
                DLog.logf("AndroidVideoSurface create");

                // Center the surface view in the parent layout
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                // The default provider builds a new view on each get.
                final FixedDimensionSurfaceView surfaceView = mSurfaceViewProvider.get();
                // A media overlay places this surface above a regular SurfaceView's surface while
                // keeping it under the window.
                if (mIsMediaOverlay) {
                    surfaceView.setZOrderMediaOverlay(true);
                }
                // The callback is registered before the view is added to the layout, so
                // surfaceCreated is delivered once the view attaches.
                surfaceView.getHolder().addCallback(mSurfaceCallback);
                // Index 0 places the surface behind any siblings already in the parent.
                mRelativeLayout.addView(surfaceView, 0, layoutParams);
                if (mIsPlaybackSurfaceParentLayoutBlack) {
                    mRelativeLayout.setBackgroundColor(Color.BLACK);
                }
                surfaceView.setSystemUiVisibility(mSurfaceViewSystemUIFlags);

                setSurfaceView(surfaceView);
            }
        }
    };

    public void destroy() {
        synchronized (mMutex) {
            mDestroyCalled = true;
        }
        // The flag is set synchronously so readers see the destroy at once, while the removal
        // waits for the UI thread.
        mUIHandler.post(mDestroyRunnable);
    }

    @VisibleForTesting
    final Runnable mDestroyRunnable = new Runnable() {
        @Override
        public void run() {
            DLog.logf("AndroidVideoSurface destroy");
            synchronized (mMutex) {
                // Both null checks cover a destroy that runs before any create has set the view
                // and parent.
                if (mRelativeLayout != null && mFixedDimensionSurfaceView != null) {
                    mRelativeLayout.removeView(mFixedDimensionSurfaceView);
                    mRelativeLayout.invalidate();
                }

                mRelativeLayout = null;
                // The holder's surface is released only after the view has left the layout.
                if (mFixedDimensionSurfaceView != null && mFixedDimensionSurfaceView.getHolder() != null && mFixedDimensionSurfaceView.getHolder().getSurface() != null) {
                    mFixedDimensionSurfaceView.getHolder().getSurface().release();
                }
                setSurfaceView(null);
            }
        }
    };

    @Nullable
    public SurfaceView getSurfaceView() {
        synchronized (mMutex) {
            if (mDestroyCalled) {
                return null;
            }

            return mFixedDimensionSurfaceView;
        }
    }

    /**
     * Switches the view to fixed-size measuring, which also turns fit-to-screen off. If a video
     * region was applied, the centred wrap-content params are restored first. Calls made before
     * the view exists, or after destroy, are dropped.
     */
    public void setDimensions(final int width, final int height) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mMutex) {
                    if (mFixedDimensionSurfaceView != null && mFixedDimensionSurfaceView.getHolder() != null) {
                        DLog.logf("AndroidVideoSurface setDimensions width=%d height=%d", width, height);
                        if (mCustomLayoutParamsApplied) {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                            mFixedDimensionSurfaceView.setLayoutParams(layoutParams);
                            mCustomLayoutParamsApplied = false;
                        }
                        mFixedDimensionSurfaceView.setFixedDimensions(width, height);
                    }
                }
            }
        });
    }

    /**
     * Fit-to-screen takes precedence in measuring until the next setDimensions or setVideoRegion
     * clears it through setFixedDimensions.
     */
    public void setFitToScreen(final boolean fitToScreen) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mMutex) {
                    if (mFixedDimensionSurfaceView != null && mFixedDimensionSurfaceView.getHolder() != null) {
                        mFixedDimensionSurfaceView.setFitToScreen(fitToScreen);
                    }
                }
            }
        });
    }

    @VisibleForTesting
    protected void setSurfaceView(final FixedDimensionSurfaceView surfaceView) {
        mFixedDimensionSurfaceView = surfaceView;
    }

    /**
     * Example: a 640x360 region at top 100 and left 50 gets margins of 100 and 50 pixels. Its
     * fixed dimensions make onMeasure report 640x360, and the aspect ratio used for fit-to-screen
     * becomes about 1.78.
     */
    public void setVideoRegion(final VideoRegion region) {
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mMutex) {
                    if (mFixedDimensionSurfaceView != null && mFixedDimensionSurfaceView.getHolder() != null) {
                        // Set custom layout parameters and height/width
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                region.getWidth(), region.getHeight());
                        layoutParams.topMargin = region.getFromTop();
                        layoutParams.leftMargin = region.getFromLeft();
                        mFixedDimensionSurfaceView.setLayoutParams(layoutParams);
                        mFixedDimensionSurfaceView.setFixedDimensions(region.getWidth(), region.getHeight());
                        mCustomLayoutParamsApplied = true;
                        DLog.logf("AndroidVideoSurface setVideoRegion %s", region);
                    }
                }
            }
        });
    }

    @VisibleForTesting
    static class FixedDimensionSurfaceView extends SurfaceView {
        // Largest relative difference between video and view aspect ratio that is left unadjusted
        private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;

        /**
         * Stays zero until positive fixed dimensions are set, and while it is zero fit-to-screen
         * falls back to default measuring.
         */
        private float mVideoAspectRatio = 0.0f;
        /**
         * -1 means unset; while either fixed size is negative, measuring uses the default path.
         */
        private int mFixedWidth = -1;
        private int mFixedHeight = -1;
        private boolean mFitToScreen;

        public FixedDimensionSurfaceView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (mFitToScreen) {
                if (mVideoAspectRatio <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The sizes offered by the parent in this pass are used as the available area.
                // If either is 0, this falls back to default measuring.
                final int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
                final int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

                if (viewWidth <= 0 || viewHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                final float viewAspectRatio = (float)viewWidth / viewHeight;
                // A video whose aspect ratio differs from its view's would be stretched,
                // so the view is shrunk to the video's aspect ratio.
                final float deformationFraction = (mVideoAspectRatio / viewAspectRatio) - 1.0f;
                // Within one percent, the view takes the parent's offered size unchanged.
                if (Math.abs(deformationFraction) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                int measureWidth;
                int measureHeight;
                if (deformationFraction > 0.0f) {
                    measureWidth = viewWidth;
                    measureHeight = (int) (measureWidth / mVideoAspectRatio);
                } else {
                    measureHeight = viewHeight;
                    measureWidth = (int) (measureHeight * mVideoAspectRatio);
                }

                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
            } else if (mFixedWidth >= 0 && mFixedHeight >= 0) {
                // Fixed sizes are reported exactly as given, without consulting the parent's
                // measure specs.
                setMeasuredDimension(mFixedWidth, mFixedHeight);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        public void setFitToScreen(final boolean fitToScreen) {
            mFitToScreen = fitToScreen;
            requestLayout();
        }

        public void setFixedDimensions(final int width, final int height) {
            mFixedWidth = width;
            mFixedHeight = height;
            mFitToScreen = false; // turning off fit-to-screen to prevent both boolean flags to be true

            // Zero or negative sizes keep the previous aspect ratio.
            if (width > 0 && height > 0) {
                mVideoAspectRatio = (float)width / height;
            }

            requestLayout();
        }
    }

    /**
     * Creates a new surface view for the given context on each request.
     */
    private static final class SurfaceViewProvider implements Provider<FixedDimensionSurfaceView> {
        private final Context mContext;

        public SurfaceViewProvider(Context context) {
            mContext = context;
        }

        @Override
        public FixedDimensionSurfaceView get() {
            return new FixedDimensionSurfaceView(mContext);
        }
    }

    @VisibleForTesting
    final SurfaceHolder.Callback mSurfaceCallback =
            new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(
                        final SurfaceHolder holder, final int format, final int width, final int height) {
                    DLog.logf("AndroidVideoSurface size changed: width=%d height=%d", width, height);
                }

                @Override
                public void surfaceCreated(final SurfaceHolder holder) {
                    synchronized (mMutex) {
                        DLog.logf("AndroidVideoSurface surface created %s", holder);
                        // The listener runs while the mutex is held here, whereas surfaceDestroyed
                        // calls it without the lock.
                        mCreationListener.onCreated(holder);
                    }
                }

                @Override
                public void surfaceDestroyed(final SurfaceHolder holder) {
                    DLog.logf("AndroidVideoSurface surface destroyed %s", holder);
                    mCreationListener.onDestroyed(holder);
                }
            };
}
