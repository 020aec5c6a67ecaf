/*
 * Builds a one-line diagnostic summary for image playback from the current specification's
 * resolution, MIME type and whether its URL is local, then hands it to the base class to display.
 * It returns early while the summary is already enabled or when no anchor view or specification is
 * set.
 */
package com.amazon.avod.media.playback.image;

import android.content.Context;
import android.widget.TextView;

import com.amazon.avod.media.diagnostics.BaseDiagnosticsController;
import com.amazon.avod.media.framework.util.UrlUtils;
import com.google.common.annotations.VisibleForTesting;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * Diagnostics controller for {@link ImageVideoPlayer}.
 */
public class ImageVideoPlayerDiagnosticsController extends BaseDiagnosticsController {

    /**
     * Creates a new instance of {@link ImageVideoPlayerDiagnosticsController}.
     *
     * @param context the context for this diagnostics controller
     */
    @Inject
    public ImageVideoPlayerDiagnosticsController(@Nonnull final Context context) {
        // The diagnostics text is shown in a new TextView built on the given context.
        this(new TextView(context));
    }

    @VisibleForTesting
    ImageVideoPlayerDiagnosticsController(@Nonnull final TextView textView) {
        super(textView);
    }

    @Override
    public void showDiagnosticInfoString() {
        // Returns early while the summary is already enabled, or when there is no anchor view or
        // specification to show.
        if (mDiagnosticInfoStringEnabled || (mAnchorView == null) || (mSpecification == null)) {
            return;
        }

        boolean isOfflineFile;
        try {
            // A malformed URL is treated as not local, so Cached shows false.
            isOfflineFile = UrlUtils.isLocal(new URL(mSpecification.getUrl()));
        } catch (MalformedURLException e) {
            isOfflineFile = false;
        }

        // Cached is formatted with %s, so the boolean prints as true or false.
        final String stats = String.format("Resolution: %dx%d,  "
                        + "MimeType: %s, "
                        + "Cached: %s",
                mSpecification.getAttributes().getResolution().getWidth(),
                mSpecification.getAttributes().getResolution().getHeight(),
                mSpecification.getMimeType(),
                isOfflineFile
        );

        showDiagnosticInfoString(stats);
    }
}
