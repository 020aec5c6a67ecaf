/*
 * Creates video presentations for MP4 content played by the Android player. newVideoPresentation
 * first checks the specification's MIME type and returns null when it is not supported. Otherwise
 * it takes a player and a diagnostics controller from their providers and tells the controller
 * which specification to describe. It then wraps the player in a view-filling player and assembles
 * a single-player presentation from these parts, a reporter, a lifecycle handler from the base
 * class, the session id from the options, and the cache directory.
 */
package com.amazon.avod.media.playback.android;

import android.content.Context;

import com.amazon.avod.media.playback.SinglePlayerVideoPresentation;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactoryBase;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.ViewFillingVideoPlayer;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.qahooks.VerificationLogger;
import com.google.common.collect.Lists;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Provider;

public class AndroidVideoPresentationFactory extends VideoPresentationFactoryBase {

    private final Provider<AndroidVideoPlayer> mPlayerProvider;
    private final Provider<VideoPresentationEventReporter> mPresentationReporterProvider;
    private final Provider<AndroidVideoPlayerDiagnosticsController> mDiagControllerProvider;
    private final Context mContext;

    @Inject
    public AndroidVideoPresentationFactory(final Provider<AndroidVideoPlayer> playerProvider,
            final Provider<VideoPresentationEventReporter> presentationReporterProvider,
            final Provider<AndroidVideoPlayerDiagnosticsController> diagControllerProvider,
            final Context context) {
        // video/mp4 is the only MIME type this factory registers with the base class.
        super(Lists.newArrayList("video/mp4"));
        mPlayerProvider = playerProvider;
        mPresentationReporterProvider = presentationReporterProvider;
        mDiagControllerProvider = diagControllerProvider;
        mContext = context;
    }

    private AndroidVideoPlayer newPlayer(final VideoSpecification specification) {
        // Returning null here lets newVideoPresentation report an unsupported type without asking
        // the provider for a player.
        if (!supportsMimeType(specification.getMimeType())) {
            return null;
        }

        return mPlayerProvider.get();
    }

    @Override
    public VideoPresentation newVideoPresentation(final VideoSpecification specification, final File cacheDir, final VideoOptions videoOptions) {
        final AndroidVideoPlayer androidPlayer = newPlayer(specification);
        if (androidPlayer == null) {
            return null;
        }

        final AndroidVideoPlayerDiagnosticsController diagnosticsController = mDiagControllerProvider.get();
        // The specification must be set now, because the controller's showDiagnosticInfoString
        // returns without output while it is null.
        diagnosticsController.setVideoSpecification(specification);
        ViewFillingVideoPlayer player = new ViewFillingVideoPlayer(androidPlayer, mContext);
        return new SinglePlayerVideoPresentation(specification, player, mPresentationReporterProvider.get(),
                diagnosticsController, newLifecycleEventHandler(), videoOptions.getUserWatchSessionId(), cacheDir, new VerificationLogger());
    }
}
