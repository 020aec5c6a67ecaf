/*
 * Extends the codec video renderer so that, after the base class handles an output buffer that is
 * not decode-only, the tile id of the buffer's format is compared with the last one seen, and a
 * change is passed to the listener with that frame's presentation time. Calls go through the event
 * handler's thread when one is given, otherwise straight to the listener on the rendering thread.
 * The remembered tile is cleared when the renderer is disabled, so the first handled frame after
 * re-enabling is reported again.
 */
package com.lanrira.player;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.nio.ByteBuffer;

import androidx.annotation.Nullable;

/**
 * A video renderer that also tells which tile of a tiled (OPF) stream is on screen from when: each
 * time the output switches to a frame of another tile, the listener hears the tile id and the
 * presentation time of that first frame.
 */
@SuppressWarnings("WeakerAccess")
public class LanriraMediaCodecVideoRenderer extends MediaCodecVideoRenderer {

    /**
     * Told of tile changes in the rendered output.
     */
    public interface EventListener {
        void onScheduledTileAtTime(String tileId, long presentationTimeUs);
    }

    @Nullable private final Handler eventHandler;
    @Nullable private final EventListener pixEventListener;
    /**
     * Null until a frame is handled, so the first frame is reported even when its tile id is the
     * empty string of a format without tiles.
     */
    @Nullable private String lastScheduledTileId = null;

    public LanriraMediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector,
            long allowedJoiningTimeMs, boolean enableDecoderFallback, @Nullable Handler eventHandler,
            @Nullable VideoRendererEventListener eventListener, int maxDroppedFramesToNotify,
            @Nullable EventListener pixEventListener) {
        super(context, mediaCodecSelector, allowedJoiningTimeMs, enableDecoderFallback, eventHandler, eventListener,
                maxDroppedFramesToNotify);
        this.eventHandler = eventHandler;
        this.pixEventListener = pixEventListener;
    }

    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, @Nullable MediaCodecAdapter codec,
            @Nullable ByteBuffer buffer, int bufferIndex, int bufferFlags, int sampleCount,
            long bufferPresentationTimeUs, boolean isDecodeOnlyBuffer, boolean isLastBuffer, Format format)
            throws ExoPlaybackException {
        final boolean processed = super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex,
                bufferFlags, sampleCount, bufferPresentationTimeUs, isDecodeOnlyBuffer, isLastBuffer, format);
        // A false result means the buffer was not handled yet and will be offered again, so its
        // tile is checked only once; decode-only buffers are never shown and are skipped.
        if (processed && !isDecodeOnlyBuffer) {
            final String tileId = OPFHelper.getTileId(format);
            // Quality groups don't count: frames of "1080p_3" then "720p_3" both give tile "3" and
            // raise no event.
            if (!tileId.equals(lastScheduledTileId)) {
                lastScheduledTileId = tileId;
                notifyScheduledTile(tileId, bufferPresentationTimeUs);
            }
        }
        return processed;
    }

    @Override
    protected void onDisabled() {
        lastScheduledTileId = null;
        super.onDisabled();
    }

    private void notifyScheduledTile(final String tileId, final long presentationTimeUs) {
        if (pixEventListener == null) {
            return;
        }
        // Without a handler the listener runs on the renderer's own thread and should return
        // quickly.
        if (eventHandler == null) {
            pixEventListener.onScheduledTileAtTime(tileId, presentationTimeUs);
        } else {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    pixEventListener.onScheduledTileAtTime(tileId, presentationTimeUs);
                }
            });
        }
    }
}
