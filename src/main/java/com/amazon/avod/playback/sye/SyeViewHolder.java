package com.amazon.avod.playback.sye;

import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Holds the surface view that the SyePlayer will then attach to. */
class SyeViewHolder {
    /** The view that the SyePlayer will output it's frame data to. */
    private SurfaceView mView;

    /**
     * Stays null until setSubtitleView is called.
     */
    private SyeClosedCaptionView mSubtitleView;

    /** The parent of the {@link SurfaceView} so that we can relayout the view on the fly. */
    private RelativeLayout mParent;

    /**
     * All three getters return null until the matching setter has run. Callers must check before
     * using the views.
     */
    @Nullable
    public SurfaceView getVideoView() {
        return mView;
    }

    @Nullable
    public SyeClosedCaptionView getSubtitleView() {
        return mSubtitleView;
    }

    @Nullable
    public RelativeLayout getParent() {
        return mParent;
    }

    /**
     * Setters reject null, so once a view is set it can be replaced but never cleared.
     */
    public void setVideoView(@Nonnull final SurfaceView surfaceView) {
        mView = Preconditions.checkNotNull(surfaceView, "view");
    }

    public void setSubtitleView(@Nonnull final SyeClosedCaptionView closedCaptionView) {
        mSubtitleView = Preconditions.checkNotNull(closedCaptionView, "subtitleView");
    }
    
    public void setParent(@Nonnull final RelativeLayout parent) {
        mParent = Preconditions.checkNotNull(parent, "parent");
    }
}
