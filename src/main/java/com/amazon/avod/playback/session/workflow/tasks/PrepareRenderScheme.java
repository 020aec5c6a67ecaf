/*
 * Task that stores one renderer scheme type in the session context, where licensing reads it. It
 * first takes the download's recorded type, or the controller's resolution of the type named in
 * the video specification. The playback config's TNF force flags may then replace that choice, and
 * the result is logged. Its getFirstContentUrl helper is shared with PrepareDRMScheme, so both
 * tasks judge TNF and DASH from the same URL.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.userdownload.UserDownload;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Chooses the renderer scheme of the session: the one a download was made with, else the one the video
 * specification asks for as the renderer scheme controller resolves it; TNF content may be forced onto OMX or
 * MediaCodec with MediaDrm by configuration.
 */
public class PrepareRenderScheme extends SimpleTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;

    public PrepareRenderScheme(@Nonnull EventBus eventBus,
                               @Nonnull ExceptionCallback exceptionCallback,
                               @Nonnull PlaybackSessionResources playbackSessionResources,
                               @Nonnull PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        // Throws NullPointerException when no video specification is set yet.
        final VideoSpecification spec = checkNotNull(mPlaybackSessionContext.getVideoSpec(), "videoSpec");
        final UserDownload download = mPlaybackSessionContext.getDownload();

        RendererSchemeType rendererSchemeType;
        // A download without a recorded renderer type is resolved like streaming, from the spec's
        // scheme string.
        if (download != null && download.getRendererSchemeType().isPresent()) {
            // A download plays with the renderer it was licensed for.
            rendererSchemeType = download.getRendererSchemeType().get();
        } else {
            // An empty result from fromSchemeString becomes null, which the controller receives
            // unchanged.
            final RendererSchemeType requested =
                    RendererSchemeType.fromSchemeString(spec.getRendererSchemeTypeString()).orNull();
            rendererSchemeType = mPlaybackSessionResources.getRendererSchemeController()
                    .getRendererScheme(requested, null)
                    .getSchemeType();
        }

        final ContentUrl contentUrl = getFirstContentUrl(mPlaybackSessionContext.getAudioVideoUrls());
        // With no URLs, or with content that is not TNF, the chosen type stays as it is whatever
        // the flags say.
        if (contentUrl != null && contentUrl.isTnf()) {
            // If both force flags are set, OMX wins.
            final PlaybackConfig config = mPlaybackSessionResources.getPlaybackConfig();
            // Example: with both flags true this task picks OMXIL, while PrepareDRMScheme still
            // moves the DRM to Widevine because one of its flags is set.
            if (config.shouldForceOmxForTnf()) {
                rendererSchemeType = RendererSchemeType.OMXIL;
            } else if (config.shouldForceMediaCodecMediaDrmForTnf()) {
                rendererSchemeType = RendererSchemeType.MEDIACODEC_MEDIADRM;
            }
        }

        DLog.logf("PrepareRenderScheme - using %s", rendererSchemeType);
        mPlaybackSessionContext.setRendererSchemeType(rendererSchemeType);
    }

    @Nullable
    static ContentUrl getFirstContentUrl(@Nullable final AudioVideoUrls audioVideoUrls) {
        // Null for null URLs or an empty list, otherwise element 0. URLs after the first never
        // affect the TNF or DASH decisions.
        return (audioVideoUrls == null || audioVideoUrls.getContentUrls().isEmpty())
                ? null
                : audioVideoUrls.getContentUrls().get(0);
    }
}
