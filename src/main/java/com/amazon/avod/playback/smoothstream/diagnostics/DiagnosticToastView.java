package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;
import android.widget.Toast;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shows the latest diagnostics (bitrates, buffering count, dropped frames) as a short toast each time the
 * collector has new data; a new toast replaces the one still showing.
 */
class DiagnosticToastView implements DiagnosticUpdateListener {
    private final Context mContext;
    @Nullable
    private Toast mToast;

    DiagnosticToastView(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    public void diagnosticDataUpdated(@Nonnull final DiagnosticDataCollector dataCollector) {
        final String text = String.format(Locale.US, "Video: %d kbps, Audio: %d kbps, Buffering: %d, Dropped: %d",
                dataCollector.getLastVideoBitrate() / 1000,
                dataCollector.getLastAudioBitrate() / 1000,
                dataCollector.getBufferingCount(),
                dataCollector.getTotalRendererDroppedCount());
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
