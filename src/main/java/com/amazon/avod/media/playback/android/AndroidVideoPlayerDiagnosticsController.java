/*
 * Builds a one-line summary of the current video specification (resolution, bitrate in kbps, MIME
 * type, and whether its URL is local) and hands it to the base controller's display method. The
 * injected constructor creates its own TextView from the shared application context, while the
 * test constructor takes one directly. Nothing is shown while the string is already enabled, or
 * until both an anchor view and a specification have been set.
 */
package com.amazon.avod.media.playback.android;

import android.widget.TextView;

import com.amazon.avod.media.diagnostics.BaseDiagnosticsController;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.util.UrlUtils;
import com.google.common.annotations.VisibleForTesting;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;

public class AndroidVideoPlayerDiagnosticsController extends BaseDiagnosticsController {

    @VisibleForTesting
    public AndroidVideoPlayerDiagnosticsController(TextView diagnosticsTextView) {
        super(diagnosticsTextView);
    }

    @Inject
    public AndroidVideoPlayerDiagnosticsController(final MediaSystemSharedContext sharedContext) {
        // The text view is built on the application context held by the shared context, not on an
        // activity.
        this(new TextView(sharedContext.getAppContext()));
    }

    @Override
    public void showDiagnosticInfoString() {
        // The specification is dereferenced several times below, so this guard must run before any
        // of those calls.
        if (mDiagnosticInfoStringEnabled || mAnchorView == null || mSpecification == null) {
            return;
        }

        // Check if the video is local or not.
        boolean isLocal;
        // A URL that cannot be parsed is reported as not cached instead of aborting the display.
        try {
            isLocal = UrlUtils.isLocal(new URL(mSpecification.getUrl()));
        } catch (final MalformedURLException e) {
            isLocal = false;
        }

        // Show diagnostic info string
        final StringBuilder infoString = new StringBuilder();

        // Example: a 1280x720 stream at 3000 kbps of type video/mp4 with a remote URL yields
        // "Resolution: 1280x720, Bitrate: 3000 kbps, Mime Type: video/mp4, Cached: false".
        final String result = String.format("Resolution: %dx%d, Bitrate: %d kbps, " +
                "Mime Type: %s, Cached: %s",
                mSpecification.getAttributes().getResolution().getWidth(),
                mSpecification.getAttributes().getResolution().getHeight(),
                mSpecification.getAttributes().getBitrate().getKiloBitsPerSecond(),
                mSpecification.getMimeType(),
                isLocal
        );
        infoString.append(result);

        // Display info string
        showDiagnosticInfoString(infoString.toString());
    }
}
