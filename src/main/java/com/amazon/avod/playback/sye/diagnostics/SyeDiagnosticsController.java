package com.amazon.avod.playback.sye.diagnostics;

import android.content.Context;
import android.widget.TextView;

import com.amazon.avod.media.diagnostics.BaseDiagnosticsController;
import com.amazon.avod.playback.sye.resources.SyeCdn;
import com.amazon.avod.playback.sye.resources.SyeCdnSelector;
import com.amazon.avod.playback.sye.statistics.StatisticsListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Diagnostics overlay of a Sye playback: the info string shows the CDN in use and the player's
 * latest statistics, and follows each new report while it is shown.
 */
public class SyeDiagnosticsController extends BaseDiagnosticsController implements StatisticsListener {
    private final SyeCdnSelector mSyeCdnSelector;
    private volatile String mLatestStatistics;

    public SyeDiagnosticsController(@Nonnull final Context context, @Nonnull final SyeCdnSelector syeCdnSelector) {
        this(new TextView(Preconditions.checkNotNull(context, "context")), syeCdnSelector);
    }

    @VisibleForTesting
    SyeDiagnosticsController(@Nonnull final TextView diagnosticsText, @Nonnull final SyeCdnSelector syeCdnSelector) {
        super(diagnosticsText);
        mSyeCdnSelector = Preconditions.checkNotNull(syeCdnSelector, "syeCdnSelector");
    }

    @Override
    public void onStatisticsAvailable(final String statistics) {
        mLatestStatistics = statistics;
        // Reports come on the statistics executor; the shown text is changed on the view's thread.
        if (mDiagnosticInfoStringEnabled) {
            final String infoString = buildInfoString();
            mDiagnosticText.post(new Runnable() {
                @Override
                public void run() {
                    mDiagnosticText.setText(infoString);
                }
            });
        }
    }

    @Override
    public void showDiagnosticInfoString() {
        if (mDiagnosticInfoStringEnabled || mAnchorView == null) {
            return;
        }
        showDiagnosticInfoString(buildInfoString());
    }

    /**
     * For example "CDN: cdnA (https://sye.example/), Statistics: {...}"; before the first report
     * the statistics read "none yet".
     */
    @Nonnull
    private String buildInfoString() {
        final SyeCdn cdn = mSyeCdnSelector.getCdn();
        final String statistics = mLatestStatistics;
        return String.format("CDN: %s (%s), Statistics: %s", cdn.getCdnName(), cdn.getUrl(),
                statistics == null ? "none yet" : statistics);
    }
}
