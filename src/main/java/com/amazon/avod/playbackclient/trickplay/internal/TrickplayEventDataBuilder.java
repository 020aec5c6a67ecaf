/*
 * Builds one comma-separated report string describing how a trick-play plugin load ended. It reads
 * the load status and the optional index from the response, and sums up the index manifest as an
 * image count and image size. It picks a reason from the error type or the cancellation reason,
 * depending on the status. It formats these together and appends the BIF file size in kilobytes
 * only when that size is known.
 */
package com.amazon.avod.playbackclient.trickplay.internal;

import android.annotation.TargetApi;

import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.playbackclient.trickplay.TrickplayIndex;
import com.amazon.avod.playbackclient.trickplay.download.TrickplayManifest;
import com.amazon.avod.playbackclient.trickplay.download.TrickplayPlugin;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * Utility class responsible for creating reporting data for Trick-Play plugin.
 */
public class TrickplayEventDataBuilder {

    private static final String MANIFEST_UNAVAILABLE_NOTE = "[Not available]";
    private static final String MANIFEST_FORMAT = "[%s %sx%s images available]";

    private static final String REASON_NOT_APPLICABLE_NOTE = "[No further info]";

    private static final String NOTE_FORMAT = "Availability=%s,Status=%s,Source=%s,Reason=%s,Manifest=%s";
    private static final String BIF_FORMAT = ",BifFileSize=%s";

    public static final String TRICKPLAY_EVENT_NAME = "TrickPlay";

    /**
     * Creates reporting data for the Trick-Play feature event reporting.
     *
     * @param response The non-null response.
     * @return The non-null report string.
     */
    @TargetApi(9)
    public String createNote(@Nonnull final TrickplayPlugin.TrickplayLoadingResponse response) {
        final String reason;
        // Stays "[Not available]" when the response carries no trick-play index.
        String manifest = MANIFEST_UNAVAILABLE_NOTE;

        final PluginLoadStatus loadStatus = response.getLoadingStatus();
        final Optional<TrickplayIndex> index = response.getTrickplayIndex();
        if (index.isPresent()) {
            final TrickplayManifest indexManifest = index.get().getRawManifest();
            // For example, a manifest mapping 120 timecodes to 320x180 images gives "[120 320x180
            // images available]".
            manifest = String.format(
                    MANIFEST_FORMAT,
                    indexManifest.getTimecodeToFilepathMap().size(),
                    indexManifest.getImageWidth(),
                    indexManifest.getImageHeight());
        }

        // Only the ERRORED and CANCELLED statuses supply a reason. String.valueOf turns a null
        // error type or cancellation reason into "null" instead of throwing.
        if (loadStatus.getStatus() == PluginLoadStatus.Status.ERRORED) {
            reason = String.valueOf(loadStatus.getErrorType());
        } else if (loadStatus.getStatus() == PluginLoadStatus.Status.CANCELLED) {
            reason = String.valueOf(loadStatus.getCancellationReason());
        } else {
            reason = REASON_NOT_APPLICABLE_NOTE;
        }

        // A StringBuilder is used so the optional BIF suffix can be appended after the fixed
        // fields.
        final StringBuilder notes = new StringBuilder(String.format(
                NOTE_FORMAT,
                loadStatus.getAvailability(),
                loadStatus.getStatus(),
                loadStatus.getSource(),
                reason,
                manifest));

        // -1 marks an unknown BIF file size
        if (response.getBifFileSize() != -1L) {
            final long originalSizeInBytes = response.getBifFileSize();
            // The kilobyte value is cast to long, so the suffix always prints a whole number.
            final long previewBIFSize = (long) DataUnit.BYTES.toKiloBytes(originalSizeInBytes);
            notes.append(String.format(BIF_FORMAT, previewBIFSize));
        }

        return notes.toString();
    }
}
