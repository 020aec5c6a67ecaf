/*
 * Saves each manifest payload as a JSON file on external storage, one file per payload. The
 * directory is built from the configured external storage download path, then the device id, then
 * the consumption id, and the file is named by the payload's millisecond timestamp. upload walks
 * the list in order and writes each payload in turn. A failure on one payload is logged and
 * skipped rather than thrown, so the rest of the list is still written.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.DLog;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Class to saveToDisk {@link PostManifestPayload} to external storage
 */
public class ExternalStorageManifestWriter implements ManifestUploader {

    private void saveToDisk(final PostManifestPayload payload) {
        try {
            final File deviceTitleDir = new File(String.format("%s/%s/%s",
                    ManifestCapturerConfig.INSTANCE.getExternalStorageDownloadPath(),
                    payload.getDeviceId(),
                    payload.getConsumptionId()));

            // Short-circuits, so mkdirs runs only when the directory is missing; if creation
            // fails, nothing is written for this payload.
            if (deviceTitleDir.exists() || deviceTitleDir.mkdirs()) {
                // FileOutputStream truncates, so a second payload with the same device id,
                // consumption id and millisecond overwrites the first one's file.
                final File file = new File(deviceTitleDir.getAbsolutePath(), String.valueOf(payload.getMsSinceEpoch()));
                try (final OutputStreamWriter writer =
                        new OutputStreamWriter(new FileOutputStream(file.getAbsoluteFile()), Charsets.UTF_8)) {
                    writer.write(payload.toJSON());
                }
            } else {
                DLog.errorf("Failed to create directory at: %s", deviceTitleDir.getAbsolutePath());
            }
        } catch (final UnsupportedEncodingException | FileNotFoundException exception) {
            DLog.errorf("Cannot save manifest: %s", exception.getMessage());
        } catch (final IOException exception) {
            DLog.errorf("Cannot save file: %s", exception.getMessage());
        }
    }

    @Override
    public void upload(@Nonnull final List<PostManifestPayload> payloads) {
        // A null list fails here before any file is touched; an empty list writes nothing.
        Preconditions.checkNotNull(payloads, "payloads");
        for (final PostManifestPayload payload : payloads) {
            saveToDisk(payload);
        }
    }
}
