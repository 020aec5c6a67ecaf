/*
 * Rejects a manifest that lacks an audio stream or a video stream, or whose audio or video streams
 * return a null or empty array from getSortedQualityLevels(0). Streams that are neither audio nor
 * video are skipped. The first failed check throws ManifestValidationException, and on success the
 * same manifest object is returned unchanged.
 */
package com.amazon.avod.content.smoothstream.manifest.validation;

import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import java.util.List;

class ManifestStructureValidator implements ManifestValidator {

    @Override
    public Manifest validate(final Manifest manifest) throws ManifestValidationException {
        final List<StreamIndex> streams = manifest.getStreams();
        // An empty stream list fails before the loop runs.
        if (streams.size() <= 0) {
            throw new ManifestValidationException("There is no stream inside the manifest");
        }
        boolean hasVideoQuality = false;
        boolean hasAudioQuality = false;
        for (final StreamIndex stream : streams) {
            // Audio is tested first, so a stream that reports both audio and video counts only as
            // audio.
            if (stream.isAudio()) {
                hasAudioQuality = true;
            } else if (stream.isVideo()) {
                hasVideoQuality = true;
            } else {
                // Such a stream is not checked for quality levels and does not count toward either
                // flag.
                continue;
            }
            final QualityLevel[] levels = stream.getSortedQualityLevels(0);
            if (levels == null) {
                throw new ManifestValidationException("stream.getSortedQualityLevels returns null");
            }
            if (levels.length <= 0) {
                throw new ManifestValidationException(String.format(
                        "There is no quality level in stream %s",
                        stream.getIndex()));
            }
        }
        // Audio is checked before video, so a manifest with neither type reports the missing audio
        // stream.
        if (!hasAudioQuality) {
            throw new ManifestValidationException("There is no audio stream");
        }
        if (!hasVideoQuality) {
            throw new ManifestValidationException("There is no video stream");
        }
        return manifest;
    }

}
