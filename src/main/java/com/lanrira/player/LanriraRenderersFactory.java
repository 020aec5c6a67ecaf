/*
 * Builds the player's renderers, replacing the default video renderers with a single
 * LanriraMediaCodecVideoRenderer and building the audio sink with a processor chain chosen from
 * the stream's spatial channel count. The renderer and audio processor built are kept in public
 * fields so callers can reach the concrete objects after the player is built. The two listeners
 * and audioData come only from the four-argument constructor, and buildAudioProcessors reads
 * audioData, so that constructor must be used with a non-null AudioData whenever an audio sink is
 * built.
 */
package com.lanrira.player;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.ext.gvr.GvrAudioProcessor;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

@SuppressWarnings("FieldMayBeFinal")
public class LanriraRenderersFactory extends DefaultRenderersFactory {
    private static final String TAG = "Unity";
    private LanriraMediaCodecVideoRenderer.EventListener pixEventListener = null;
    private LanriraRenderersFactory.EventListener pixRenderersEventListener = null;
    private AudioData audioData = null;
    /**
     * Replaced with a new instance each time buildVideoRenderers runs.
     */
    public LanriraMediaCodecVideoRenderer videoRenderer = null;
    /**
     * Stays null unless the last call to buildAudioProcessors saw exactly 4 spatial channels.
     */
    public GvrAudioProcessor audioProcessor = null;

    public interface EventListener {
        /**
         * Called right after audioProcessor is assigned, so the handler can read the new processor
         * from the factory.
         */
        void onBuiltAudioProcessor();
    }

    public LanriraRenderersFactory(Context context) {
        super(context);
    }

    public LanriraRenderersFactory(Context context, @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode) {
        super(context, extensionRendererMode);
    }

    public LanriraRenderersFactory(Context context, @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode, long allowedVideoJoiningTimeMs) {
        super(context, extensionRendererMode, allowedVideoJoiningTimeMs);
    }

    public LanriraRenderersFactory(
            Context context,
            LanriraMediaCodecVideoRenderer.EventListener pixEventListener,
            LanriraRenderersFactory.EventListener pixRenderersEventListener,
            AudioData audioData) {
        super(context);
        this.pixEventListener = pixEventListener;
        this.pixRenderersEventListener = pixRenderersEventListener;
        this.audioData = audioData;
    }

    /**
     * Overrides the default list instead of adding to it, so out ends up holding only this one
     * video renderer and extensionRendererMode is never consulted for video.
     */
    @Override
    protected  void buildVideoRenderers(
            Context context,
            @ExtensionRendererMode int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector,
            boolean enableDecoderFallback,
            Handler eventHandler,
            VideoRendererEventListener eventListener,
            long allowedVideoJoiningTimeMs,
            ArrayList<Renderer> out)  {

        // DIRT! - Instead of adding an event listener, we get a reference to the concrete player type.
        videoRenderer = new LanriraMediaCodecVideoRenderer(
                context,
                mediaCodecSelector,
                allowedVideoJoiningTimeMs,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                50,
                pixEventListener);
        out.add(videoRenderer);
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        return new DefaultAudioSink(AudioCapabilities.getCapabilities(context), buildAudioProcessors());
    }

    /**
     * Returns an empty array for any channel count other than 4, including 0, so the sink then
     * runs with no extra processors; each call with 4 channels builds a fresh GvrAudioProcessor.
     */
    public AudioProcessor[] buildAudioProcessors() {
        AudioProcessor[] result = {};
        new StringBuilder("# spatial channels ").append(audioData.getSpatialChannels());

        if (audioData.getSpatialChannels() == 4) {
            audioProcessor = new GvrAudioProcessor();
            if (pixRenderersEventListener != null)
                pixRenderersEventListener.onBuiltAudioProcessor();
            result = new AudioProcessor[]{audioProcessor};
        }
        return result;
    }

}
