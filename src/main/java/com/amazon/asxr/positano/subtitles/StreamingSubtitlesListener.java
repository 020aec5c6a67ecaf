package com.amazon.asxr.positano.subtitles;

import com.amazon.asxr.positano.PositanoSubtitlesListener;
import com.amazon.avod.playback.subtitles.SubtitlesListener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Listener of subtitle events that decodes the subtitle data as a UTF-8 string and forwards it
 * to a {@link PositanoSubtitlesListener}.
 */
public class StreamingSubtitlesListener implements SubtitlesListener {
    private final PositanoSubtitlesListener positanoSubtitlesListener;

    private StreamingSubtitlesListener(@Nonnull final PositanoSubtitlesListener positanoSubtitlesListener) {
        this.positanoSubtitlesListener = positanoSubtitlesListener;
    }

    /**
     * Create a new instance of {@link StreamingSubtitlesListener}.
     *
     * @param positanoSubtitlesListener the listener the decoded subtitles are forwarded to.
     * @return a new instance of {@link StreamingSubtitlesListener}
     */
    public static StreamingSubtitlesListener create (@Nonnull final PositanoSubtitlesListener positanoSubtitlesListener) {
        return new StreamingSubtitlesListener(positanoSubtitlesListener);
    }

    @Override
    public void onRenderSubtitles(final ByteBuffer data,
                                  final long startTimeMillis,
                                  final long endTimeMillis,
                                  final long avSyncOffsetMillis,
                                  final String streamLanguage) {
        final String subtitlesString = StandardCharsets.UTF_8.decode(data).toString();
        positanoSubtitlesListener.onRenderSubtitles(subtitlesString,
                startTimeMillis,
                endTimeMillis,
                streamLanguage);
    }
}
