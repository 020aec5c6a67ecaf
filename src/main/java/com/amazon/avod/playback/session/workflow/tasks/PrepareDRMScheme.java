/*
 * Task that stores one DRM scheme in the session context, where PrepareLicense later reads it. The
 * base choice comes from the context's download or from the renderer scheme controller. Two
 * overrides keyed on the first content URL then run in a fixed order; that URL comes from
 * PrepareRenderScheme's helper. The video specification must already be in the context. Without
 * audio/video URLs, a Widevine choice cannot stand.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.util.DLog;
import com.amazon.avod.userdownload.UserDownload;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Chooses the DRM scheme of the session: the one a download was licensed with, else the current scheme of the
 * requested renderer scheme's DRM framework. TNF content may be moved to Widevine by configuration, and
 * Widevine falls back to PlayReady for content that is not DASH.
 */
public class PrepareDRMScheme extends SimpleTask {
    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;

    public PrepareDRMScheme(@Nonnull EventBus eventBus,
                            @Nonnull ExceptionCallback exceptionCallback,
                            @Nonnull PlaybackSessionResources playbackSessionResources,
                            @Nonnull PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        // A missing video specification throws NullPointerException before anything is stored.
        final VideoSpecification spec = checkNotNull(mPlaybackSessionContext.getVideoSpec(), "videoSpec");
        final UserDownload download = mPlaybackSessionContext.getDownload();

        DrmScheme drmScheme;
        // A download with no recorded DRM scheme falls through to the requested renderer scheme,
        // like streaming.
        if (download != null && download.getDrmScheme().isPresent()) {
            // A download plays with the DRM its license was acquired for.
            drmScheme = download.getDrmScheme().get();
        } else {
            // A scheme string that yields no type becomes null, which is passed to the controller
            // as is.
            final RendererSchemeType requested =
                    RendererSchemeType.fromSchemeString(spec.getRendererSchemeTypeString()).orNull();
            drmScheme = mPlaybackSessionResources.getRendererSchemeController()
                    .getRendererScheme(requested, null)
                    .getDrmFramework()
                    .getCurrentDrmScheme();
        }

        final ContentUrl contentUrl = PrepareRenderScheme.getFirstContentUrl(mPlaybackSessionContext.getAudioVideoUrls());
        final PlaybackConfig config = mPlaybackSessionResources.getPlaybackConfig();
        // Either config flag moves TNF content to Widevine. The MediaCodec-MediaDrm flag also
        // forces that renderer in PrepareRenderScheme, unless that task's OMX flag is set.
        if (contentUrl != null && contentUrl.isTnf()
                && (config.shouldUseWidevineForTnf() || config.shouldForceMediaCodecMediaDrmForTnf())) {
            DLog.warnf("Falling back to use Widevine DrmScheme for TNF!");
            drmScheme = DrmScheme.WIDEVINE;
        }
        // Runs after the TNF override, so it can undo it. TNF content with the Widevine flag and a
        // non-DASH first URL ends on PlayReady. So does any Widevine choice when there are no URLs
        // at all.
        if (drmScheme == DrmScheme.WIDEVINE && (contentUrl == null || !ContentUrl.isDashUrl(contentUrl))) {
            DLog.warnf("Cannot use Widevine DrmScheme without DASH, reverting to PlayReady!");
            drmScheme = DrmScheme.PLAYREADY;
        }

        mPlaybackSessionContext.setDrmScheme(drmScheme);
    }
}
