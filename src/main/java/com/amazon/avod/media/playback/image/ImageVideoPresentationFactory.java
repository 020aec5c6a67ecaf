/*
 * Builds playback presentations for JPEG and PNG images. The constructor registers the two MIME
 * types with the base class, and newVideoPresentation asks newPlayer for an image player, which is
 * obtained only when the specification's MIME type is supported. A supported specification gets a
 * diagnostics controller bound to it, and its player is wrapped in a view-filling player inside a
 * single-player presentation. An unsupported specification yields null.
 */
package com.amazon.avod.media.playback.image;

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

/**
 * Creates {@link VideoPresentation}s for JPEG and PNG images, backed by an {@link ImageVideoPlayer}.
 */
public class ImageVideoPresentationFactory extends VideoPresentationFactoryBase {
    /**
     * These providers are called once per newVideoPresentation call, so each presentation asks for
     * its own player, diagnostics controller and event reporter instead of reusing a stored one.
     */
    private final Provider<ImageVideoPlayer> mPlayerProvider;
    private final Provider<ImageVideoPlayerDiagnosticsController> mDiagControllerProvider;
    private final Provider<VideoPresentationEventReporter> mPresentationReporterProvider;
    private final Context mContext;

    @Inject
    public ImageVideoPresentationFactory(final Provider<ImageVideoPlayer> playerProvider,
            final Provider<VideoPresentationEventReporter> presentationReporterProvider,
            final Provider<ImageVideoPlayerDiagnosticsController> diagControllerProvider,
            final Context context) {
        // These two strings are the whole list that supportsMimeType checks in newPlayer. A
        // specification with any other MIME type, such as image/gif, gets no player.
        super(Lists.newArrayList(
                "image/jpeg",
                "image/png"
        ));
        mPlayerProvider = playerProvider;
        mDiagControllerProvider = diagControllerProvider;
        mPresentationReporterProvider = presentationReporterProvider;
        mContext = context;
    }

    ImageVideoPlayer newPlayer(final VideoSpecification videoSpecification) {
        // Returning null rather than throwing lets newVideoPresentation report an unsupported
        // specification by returning a null presentation without creating anything.
        return supportsMimeType(videoSpecification.getMimeType()) ? mPlayerProvider.get() : null;
    }

    @Override
    public VideoPresentation newVideoPresentation(final VideoSpecification videoSpecification,
            final File baseDirectory,
            final VideoOptions videoOptions) {
        final ImageVideoPlayer player = newPlayer(videoSpecification);

        VideoPresentation presentation = null;

        if (player != null) {
            final ImageVideoPlayerDiagnosticsController diagController = mDiagControllerProvider.get();
            // The controller receives the specification before the presentation is built, so it
            // already holds it when passed to the presentation below.
            diagController.setVideoSpecification(videoSpecification);

            presentation =
                    new SinglePlayerVideoPresentation(
                            videoSpecification,
                            new ViewFillingVideoPlayer(player, mContext),
                            mPresentationReporterProvider.get(),
                            diagController,
                            newLifecycleEventHandler(),
                            videoOptions.getUserWatchSessionId(),
                            baseDirectory,
                            new VerificationLogger());
        }

        return presentation;
    }
}
