/*
 * Keeps the state of the diagnostic overlays for one controller: which overlays are on, the
 * graph's bandwidth scale and compact-view flag, and a TextView for the info string. The text view
 * is attached to the anchor view taken from the rendering settings. Showing, hiding and removing
 * the info string do nothing until setRenderingSettings supplies that anchor. The graph, toast and
 * no-argument info string methods only record flags or have empty bodies.
 */
package com.amazon.avod.media.diagnostics;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;

public class BaseDiagnosticsController implements DiagnosticsController {
    protected ViewGroup mAnchorView;
    protected boolean mDiagnosticInfoStringEnabled;
    protected final TextView mDiagnosticText;
    protected boolean mDiagnosticGraphIsVisible;
    protected BandwidthScale mBandwidthScale;
    protected boolean mIsCompactViewEnabled;
    protected boolean mDiagnosticCdnGraphEnabled;
    protected VideoSpecification mSpecification;

    protected BaseDiagnosticsController(final TextView diagnosticsText) {
        this.mDiagnosticText = diagnosticsText;
    }

    @Override
    public boolean isEnabled() {
        // Always true, so the overlay toggler never skips this controller on its enabled check.
        return true;
    }

    @Override
    public boolean diagnosticCdnGraphVisible() {
        return mDiagnosticCdnGraphEnabled;
    }

    @Override
    public boolean diagnosticInfoStringVisible() {
        return mDiagnosticInfoStringEnabled;
    }

    @Override
    public void dispose() {
        // Does nothing when no anchor has been set; otherwise the text view is detached from it.
        if (null != mAnchorView && null != mDiagnosticText) {
            mAnchorView.removeView(mDiagnosticText);
        }
    }

    @Override
    public BandwidthScale getBandwidthScale() {
        // Null until showDiagnosticGraph is called; the overlay toggler treats null as "no graph
        // to move".
        return mBandwidthScale;
    }

    @Override
    public void hideDiagnosticCdnGraph() {
        this.mDiagnosticCdnGraphEnabled = false;
    }

    @Override
    public void hideDiagnosticGraph() {}

    @Override
    public void hideDiagnosticInfoString() {
        // Acts only while the string is shown and an anchor exists; the view is set to GONE but
        // stays a child of the anchor.
        if (mDiagnosticInfoStringEnabled && null != mAnchorView) {
            mDiagnosticText.setVisibility(View.GONE);
            mDiagnosticInfoStringEnabled = false;
        }
    }

    @Override
    public void hideDiagnosticToast() {}

    @Override
    public boolean isCompactViewEnabled() {
        return this.mIsCompactViewEnabled;
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings renderingSettings) {
        // Replaces the anchor used by later show, hide and dispose calls.
        this.mAnchorView = renderingSettings.getParentView();
    }

    public void setVideoSpecification(final VideoSpecification spec) {
        this.mSpecification = spec;
    }

    @Override
    public void showDiagnosticCdnGraph() {
        this.mDiagnosticCdnGraphEnabled = true;
    }

    @Override
    public void showDiagnosticGraph(final BandwidthScale bandwidthScale, final boolean isCompactViewEnabled) {
        // Only records the scale and compact-view flag; nothing is drawn here.
        this.mBandwidthScale = bandwidthScale;
        this.mIsCompactViewEnabled = isCompactViewEnabled;
    }

    @Override
    public void showDiagnosticInfoString()  {}

    public void showDiagnosticInfoString(final String infoString) {
        // Skipped when the string is already visible, no anchor is set, or infoString is null, so
        // a second call while visible leaves the old text in place.
        if (!mDiagnosticInfoStringEnabled && null != mAnchorView && null != infoString) {
            // The index check keeps the text view from being added to the anchor twice after a
            // hide and show.
            if (mAnchorView.indexOfChild(mDiagnosticText) == -1) {
                mAnchorView.addView(mDiagnosticText);
            }
            mDiagnosticText.setText(infoString);
            mDiagnosticText.invalidate();
            mDiagnosticText.setVisibility(View.VISIBLE);
            mDiagnosticInfoStringEnabled = true;
        }
    }

    @Override
    public void showDiagnosticToast() {}

}
