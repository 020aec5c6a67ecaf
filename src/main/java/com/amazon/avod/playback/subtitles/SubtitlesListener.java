package com.amazon.avod.playback.subtitles;

import java.nio.ByteBuffer;

/**
 * Told by the {@link SubtitlesEngine} when a subtitle fragment is due to be shown.
 */
public interface SubtitlesListener {
    /**
     * @param subtitle the subtitle fragment's bytes
     * @param startTimeMillis its presentation time stamp
     * @param endTimeMillis when it stops being shown
     * @param avSyncOffsetMillis offset between the presentation time stamp and the system clock when the audio
     *                           sink plays the matching frame
     * @param streamLanguage the language of the subtitle stream
     */
    void onRenderSubtitles(ByteBuffer subtitle, long startTimeMillis, long endTimeMillis, long avSyncOffsetMillis,
                           String streamLanguage);
}
