/*
 * Switches the playback context to offline playback when it carries a UserDownload; without one
 * the task does nothing. It sets the data source, content session type and delivery type for a
 * download, and rebuilds the video spec from the download's audio format, quality, audio track ids
 * and a fixed mime type. It then supplies audio and video URLs. These are built from the
 * download's stored URL and session id when both are present, and are otherwise requested from the
 * content URL policy manager. Finally it copies the offline key id when the download has one.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;

import java.util.Collections;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Configures the PlaybackSessionContext for playing back a download, if the context has one.
 */
public class PrepareDownloadResources extends SimpleTask {

    private final PlaybackSessionResources mPlaybackSessionResources;
    private final PlaybackSessionContext mPlaybackSessionContext;

    public PrepareDownloadResources(@Nonnull final EventBus eventBus,
            @Nonnull final ExceptionCallback exceptionCallback,
            @Nonnull final PlaybackSessionResources playbackSessionResources,
            @Nonnull final PlaybackSessionContext playbackSessionContext) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionResources = checkNotNull(playbackSessionResources, "playbackSessionResources");
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
    }

    @Override
    protected void execute() throws MediaException {
        UserDownload userDownload = mPlaybackSessionContext.getDownload();
        if (userDownload != null) {
            // These three settings are made before the URL request below, which reads the content
            // session type back as PROGRESSIVE_PLAYBACK.
            mPlaybackSessionContext.setDataSource(PlaybackDataSource.DOWNLOADED);
            mPlaybackSessionContext.setContentSessionType(ContentSessionType.PROGRESSIVE_PLAYBACK);
            mPlaybackSessionContext.setDeliveryType(DeliveryType.DOWNLOAD);

            // Update the lower-level representation of the download.
            VideoSpecification contextVideoInfo = checkNotNull(mPlaybackSessionContext.getVideoSpec(), "contextVideoSpec");
            // The context must already hold a video spec; checkNotNull above throws with
            // contextVideoSpec otherwise. Fields not set here are copied from the existing spec.
            VideoSpecification.Builder videoSpecToUse = VideoSpecification.newBuilder(contextVideoInfo)
                .setAudioFormat(userDownload.getAudioFormat())
                .setMediaQuality(userDownload.getDownloadQuality())
                .setMimeType("video/aiv-asin")
                .setAudioTrackIds(userDownload.getAudioTrackIds());
            VideoSpecification videoSpec = videoSpecToUse.build();
            // The updated spec is both stored on the context and passed to the fresh-URL request
            // below.
            mPlaybackSessionContext.setVideoSpec(videoSpec);

            Optional<String> downloadUrl = userDownload.getUrl();
            Optional<String> downloadSessionId = userDownload.getSessionId();

            final AudioVideoUrls audioVideoUrls;
            ImmutableList<AudioTrackMetadata> audioTrackMetadataList =
                    userDownload.getAudioTrackMetadataList();
            // Both values are needed; a URL without a session id, or a session id without a URL,
            // falls through to a fresh request.
            if (downloadUrl.isPresent() && downloadSessionId.isPresent()) {
                // A single ContentUrl built from the stored values, plus the download's audio
                // track metadata. The remaining arguments are null or an empty map.
                audioVideoUrls = new AudioVideoUrls(
                        ImmutableList.of(new ContentUrl(downloadUrl.get(), downloadSessionId.get())),
                        audioTrackMetadataList, null,
                        Collections.<String, String>emptyMap(), null, null);
            } else {
                DLog.logf("PrepareDownloadResources - requesting fresh audioVideoUrls as they are not currently available.");
                SmoothStreamingVideoPresentationEventReporter eventReporter =
                        mPlaybackSessionResources.getEventReporter();
                // The renderer scheme comes from the download and is passed as null when absent.
                audioVideoUrls =
                        mPlaybackSessionResources.getContentUrlPolicyManager()
                                .getAudioVideoUrls(videoSpec,
                                        mPlaybackSessionContext.getContentSessionType(),
                                        eventReporter.getUserWatchSessionId(),
                                        eventReporter.getPlaybackReporter(),
                                        userDownload.getRendererSchemeType().orNull());
            }

            mPlaybackSessionContext.setAudioVideoUrls(audioVideoUrls);

            // The event reporter is marked as DOWNLOAD as well as the context, so reported events
            // carry the same delivery type.
            mPlaybackSessionResources.getEventReporter().setDeliveryType(DeliveryType.DOWNLOAD);
            Optional<String> offlineKeyId = userDownload.getOfflineKeyId();

            // An absent key id leaves the context's existing offline key id untouched.
            if (offlineKeyId.isPresent()) {
                mPlaybackSessionContext.setOfflineKeyId(offlineKeyId.get());
            }

        }
    }
}
