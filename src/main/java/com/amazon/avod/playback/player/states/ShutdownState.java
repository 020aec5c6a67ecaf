/*
 * Tears down playback when entered with a ShutdownAction, doing all its work in onEnter since
 * onExecute and onExit are empty. It first posts a stop event and reports any renderer debug info,
 * then stops and disposes the session protocol. After that it disposes the renderer and shuts down
 * the decryption context, timing both with the profiler.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.drm.DecryptionContext;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ShutdownAction;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Playback state that stops playback and releases the renderer and decryption resources.
 */
public class ShutdownState extends PlaybackEngineState {
    /**
     * Keys that pair each profiler start call with its stop call.
     */
    private static class ProfilerTags {
        public static final String DISPOSE_RENDERER = "VideoRenderer.dispose";
        public static final String SHUTDOWN_CONTEXT = "DecryptionContext.shutdown";
    }

    public ShutdownState(@Nonnull final PlaybackStateDependencies playbackStateDependencies,
            @Nonnull final PlaybackStateContext playbackStateContext) {
        super(playbackStateDependencies, playbackStateContext, Tickers.androidTicker());
    }

    /**
     * An empty debug string reports nothing; otherwise the same text goes to the playback event
     * reporter as an Information metric and to the event transport as a discrete diagnostic event.
     */
    private void reportRendererDebugInfo() {
        String rendererDebugInfo = getRenderer().getRendererDebugInfo();
        if (rendererDebugInfo.length() > 0) {
            mPlaybackStateContext.getContentSession().getContext().getPlaybackEventReporter()
                    .reportMetric(
                            QoSMetric.Information.toString(),
                            "RendererDebugInformation",
                            TimeSpan.ZERO,
                            rendererDebugInfo,
                            null);
            mPlaybackStateDependencies.getEventTransport().postEvent(
                new AloysiusDiagnosticEvent("RendererDebugInformation", rendererDebugInfo, AloysiusDiagnosticsState.Discrete));
        }
    }

    @Nonnull
    @Override
    public PlaybackState getState() {
        return PlaybackState.Shutdown;
    }

    @Override
    public void onEnter(@Nonnull final Action incomingAction) throws PlaybackException {
        // The cast below depends on this check, since only a ShutdownAction says whether reusable
        // renderer components are kept.
        Preconditions.checkState(incomingAction instanceof ShutdownAction, "Only a ShutdownAction should be used to "
                + "enter the ShutdownState.");

        final ShutdownAction action = (ShutdownAction) incomingAction;

        long currentTimeMillis = getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND;
        DLog.logf("Entering shutdown state current time (ms): %d",currentTimeMillis);

        // The stop event and renderer debug info are taken before the protocol and renderer are
        // disposed further down.
        postEvent(new PlaybackStopEvent(new TimeSpan(getPlaybackTimeInNanoseconds())));
        reportRendererDebugInfo();

        final PlaybackSessionProtocol playbackSessionProtocol = getPlaybackSessionProtocol();
        // The protocol may be null; when present it is stopped before it is disposed.
        if (playbackSessionProtocol != null) {
            playbackSessionProtocol.stop();
            playbackSessionProtocol.dispose();
        }

        final MediaProfiler profiler = getProfiler();
        // The finally block shuts down the decryption context even if renderer disposal throws,
        // though the renderer timing is then never stopped.
        try {
            profiler.start(ProfilerTags.DISPOSE_RENDERER);
            getRenderer().dispose(action.shouldRetainReusableComponents());
            profiler.stop(ProfilerTags.DISPOSE_RENDERER);
        } finally {
            final DecryptionContext decryptionContext = mPlaybackStateContext.getDecryptionContext();

            // A missing decryption context is skipped, along with its profiler timing.
            if (decryptionContext != null) {
                profiler.start(ProfilerTags.SHUTDOWN_CONTEXT);
                decryptionContext.shutdown();
                profiler.stop(ProfilerTags.SHUTDOWN_CONTEXT);
            }
        }
    }

    @Override
    public void onExecute() {
    }

    @Override
    public void onExit() {
    }
}
