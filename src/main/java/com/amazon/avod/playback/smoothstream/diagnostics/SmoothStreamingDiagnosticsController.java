/*
 * Creates, attaches and detaches the playback diagnostic overlays: a text line, a bandwidth graph,
 * a CDN graph and a toast. Each show method builds its view when it is absent, adds it to the
 * inherited anchor view and registers it with the shared DiagnosticDataCollector, so the view
 * redraws on each data update. The hide methods undo some or all of those steps. The view-based
 * overlays appear only once an anchor is set, because their show methods do nothing while it is
 * null; the toast needs no anchor. Visibility flags and the bandwidth scale are inherited from
 * BaseDiagnosticsController.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.amazon.avod.media.diagnostics.BaseDiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Control different diagnostics components to diagnose the quality of service
 * provided by Smooth Streaming playback.
 */
public class SmoothStreamingDiagnosticsController extends BaseDiagnosticsController {
    private final Context mContext;
    private final DiagnosticDataCollector mDataCollector;
    private final DeviceConfiguration mDeviceConfig;

    private CdnGraphView mCdnGraphView;
    private SmoothStreamDiagnosticTextView mSmoothStreamingDiagnosticText;
    private GraphSurfaceView mGraphView;
    private DiagnosticToastView mDiagnosticToastView;

    public SmoothStreamingDiagnosticsController(@Nonnull Context context,
                                                @Nonnull DeviceConfiguration config,
                                                @Nonnull DiagnosticDataCollector dataCollector) {
        // The public constructor gives the base class a plain new TextView on the same context.
        this(context, config, dataCollector, new TextView(context));
    }

    @VisibleForTesting
    SmoothStreamingDiagnosticsController(@Nonnull Context context,
                                         @Nonnull DeviceConfiguration config,
                                         @Nonnull DiagnosticDataCollector dataCollector,
                                         @Nonnull TextView textView) {
        super(Preconditions.checkNotNull(textView, "textView"));
        mContext = Preconditions.checkNotNull(context, "context");
        mDeviceConfig = Preconditions.checkNotNull(config, "deviceConfig");
        mDataCollector = Preconditions.checkNotNull(dataCollector, "dataCollector");
    }

    @Override
    public void dispose() {
        // Base cleanup runs first; then each overlay view that exists is removed from the anchor,
        // if one is set.
        super.dispose();

        if (mAnchorView != null) {
            if (mGraphView != null) {
                mAnchorView.removeView(mGraphView);
            }
            if (mSmoothStreamingDiagnosticText != null) {
                mAnchorView.removeView(mSmoothStreamingDiagnosticText);
            }
            if (mCdnGraphView != null) {
                mAnchorView.removeView(mCdnGraphView);
            }
        }
    }

    @Override
    public void hideDiagnosticCdnGraph() {
       // Dropping the reference means the next show builds, adds and registers a new view, so the
       // hidden one is unregistered and detached from the anchor.
       if (mCdnGraphView != null) {
           mCdnGraphView.setVisibility(View.GONE);
           mDataCollector.unregisterDiagnosticUpdateListener(mCdnGraphView);
           if (mAnchorView != null) {
               mAnchorView.removeView(mCdnGraphView);
           }
           mCdnGraphView = null;
           mDiagnosticCdnGraphEnabled = false;
       }
    }

    @Override
    public void hideDiagnosticGraph() {
        // In this class the flag is set true only right after mGraphView is assigned, so the view
        // is non-null here.
        if (mDiagnosticGraphIsVisible) {
            mGraphView.setVisibility(View.GONE);
            mDiagnosticGraphIsVisible = false;
            mDataCollector.unregisterDiagnosticUpdateListener(mGraphView);
            if (mAnchorView != null) {
                mAnchorView.removeView(mGraphView);
            }
            mGraphView = null;
        }
        // The scale is cleared even when the graph was not visible, so a later show must pass a
        // new one.
        mBandwidthScale = null;
    }

    @Override
    public void hideDiagnosticInfoString() {
        // This only hides the view. It stays attached and registered, so its text keeps updating,
        // and showDiagnosticInfoString can make it visible again without rebuilding it.
        if (mDiagnosticInfoStringEnabled && mAnchorView != null) {
            mSmoothStreamingDiagnosticText.setVisibility(View.GONE);
            mDiagnosticInfoStringEnabled = false;
        }
    }

    @Override
    public void hideDiagnosticToast() {
        if (mDiagnosticToastView != null) {
            // The toast view is never added to the anchor, so unregistering it and dropping the
            // reference is the whole teardown.
            mDataCollector.unregisterDiagnosticUpdateListener(mDiagnosticToastView);
            mDiagnosticToastView = null;
        }
    }

    @Override
    public void showDiagnosticCdnGraph() {
        // A non-null mCdnGraphView means the graph is already shown, so repeated calls do nothing.
        if (mAnchorView != null && mCdnGraphView == null) {
            mCdnGraphView = new CdnGraphView(mContext);
            // The graph is sized from the device's screen dimensions.
            mCdnGraphView.init(mDeviceConfig.getScreenWidth(), mDeviceConfig.getScreenHeight());
            mAnchorView.addView(mCdnGraphView);
            mDataCollector.registerDiagnosticUpdateListener(mCdnGraphView);
            mCdnGraphView.setVisibility(View.VISIBLE);
            mDiagnosticCdnGraphEnabled = true;
        }
    }

    @Override
    public void showDiagnosticGraph(final DiagnosticsController.BandwidthScale bandwidthScale, final boolean isDolbyVision) {
        if (mAnchorView != null) {
            // When the graph is already visible, only the scale below is updated.
            if (!this.mDiagnosticGraphIsVisible) {
                if (this.mGraphView == null) {
                    this.mGraphView = new GraphSurfaceView(this.mContext);
                    this.mGraphView.init(this.mDeviceConfig.getScreenWidth(), this.mDeviceConfig.getScreenHeight(), isDolbyVision);
                    this.mAnchorView.addView(this.mGraphView);
                    // The graph is added after these views, which places it on top; bringing the
                    // text and the CDN graph forward keeps them drawn above it.
                    if (this.mSmoothStreamingDiagnosticText != null) {
                        this.mSmoothStreamingDiagnosticText.bringToFront();
                        this.mAnchorView.invalidate();
                    }
                    if (this.mCdnGraphView != null) {
                        this.mCdnGraphView.bringToFront();
                        this.mAnchorView.invalidate();
                    }
                    this.mDataCollector.registerDiagnosticUpdateListener(this.mGraphView);
                }

                this.mGraphView.setVisibility(View.VISIBLE);
                this.mDiagnosticGraphIsVisible = true;
            }

            // The scale is applied on every call that has an anchor, so calling again while the
            // graph is visible rescales the axis.
            this.mBandwidthScale = bandwidthScale;
            this.mGraphView.setAxisScaleForBandWidth(this.mBandwidthScale);
        }
    }

    @Override
    public void showDiagnosticInfoString() {
        if (!this.mDiagnosticInfoStringEnabled && this.mAnchorView != null) {
            // The text view is created, attached and registered once, then reused across hide and
            // show.
            if (this.mSmoothStreamingDiagnosticText == null) {
                this.mSmoothStreamingDiagnosticText = new SmoothStreamDiagnosticTextView(this.mContext);
                this.mAnchorView.addView(this.mSmoothStreamingDiagnosticText);
                this.mDataCollector.registerDiagnosticUpdateListener(this.mSmoothStreamingDiagnosticText);
            }
            this.mSmoothStreamingDiagnosticText.setVisibility(View.VISIBLE);
            this.mDiagnosticInfoStringEnabled = true;
        }
    }

    @Override
    public void showDiagnosticToast() {
        // Repeated calls keep the existing toast view instead of registering a second one.
        if (this.mDiagnosticToastView == null) {
            this.mDiagnosticToastView = new DiagnosticToastView(this.mContext);
            this.mDataCollector.registerDiagnosticUpdateListener(this.mDiagnosticToastView);
        }
    }
}
