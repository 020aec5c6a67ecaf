/*
 * Listens on the playback event transport for bitrate change events and republishes each one as an
 * audio or video quality change event. initialize must run before any event arrives, because it
 * stores the session context that the handlers read and then registers this object with the
 * transport. For each event the handler finds the quality level matching the new bitrate at the
 * stream's consumption head. For video it also checks the matched resolution against the available
 * resolutions and may report a metric before posting. Events for other sample types are dropped.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.event.AudioQualityChangeEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.BitrateChangeEvent;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Translates internal playback events into external ones.
 */
public class SmoothStreamingBitrateChangeAdapter {
    private final PlaybackEventTransport mEventTransport;
    private final @Nonnull VideoPresentationEventReporter mPlaybackEventReporter;
    private final @Nonnull SmoothStreamingPlaybackConfig mConfig;
    /**
     * Null until initialize runs, and both handlers dereference it without a check.
     */
    private ContentSessionContext mContext;

    public SmoothStreamingBitrateChangeAdapter(final PlaybackEventTransport eventTransport,
                                               @Nonnull final VideoPresentationEventReporter playbackEventReporter,
                                               @Nonnull final SmoothStreamingPlaybackConfig config) {
        mEventTransport = eventTransport;
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    private void handleAudioBitrateChange(@Nonnull final BitrateChangeEvent event) {
        final StreamIndex audioStreamIndex = mContext.getStreamSelections().getAudioStream();
        // Asks the currently selected audio stream for its level at the new bitrate, positioned at
        // that stream's consumption head, and casts the result to an audio level.
        final AudioQualityLevel qualityLevelAtHead =
                (AudioQualityLevel) audioStreamIndex.getQualityLevelLessThanEqual(
                        mContext.getState().getConsumptionHead(audioStreamIndex.getIndex()),
                        event.getNewBitrate());

        // The posted bitrate is the matched level's bitrate, not the raw value carried by the
        // event.
        mEventTransport.postEvent(new AudioQualityChangeEvent(
                event.getEventTimeStamp(),
                qualityLevelAtHead.getBitrate(),
                qualityLevelAtHead.getAudioFormat()));
    }

    private void handleVideoBitrateChange(@Nonnull final BitrateChangeEvent event) {
        final StreamIndex videoStreamIndex = mContext.getStreamSelections().getVideoStream();
        final VideoQualityLevel qualityLevelAtHead =
                (VideoQualityLevel) videoStreamIndex.getQualityLevelLessThanEqual(
                        mContext.getState().getConsumptionHead(videoStreamIndex.getIndex()),
                        event.getNewBitrate());

        // The resolution is built from the matched level's maximum width and height.
        final VideoResolution bitrateMatchedResolution = new VideoResolution(
                qualityLevelAtHead.getMaxWidth(), qualityLevelAtHead.getMaxHeight());

        final VideoResolution[] availableResolutions;
        // For downloads the list holds only the matched resolution, so the containment check below
        // always passes and no anomaly is reported.
        if (mContext.isDownload()) {
            availableResolutions = new VideoResolution[]{bitrateMatchedResolution};
        } else {
            availableResolutions = mContext.getAvailableResolutions();
        }

        // If we switch to a new resolution that not in list, we should report this as anomaly
        if (!Arrays.asList(availableResolutions).contains(bitrateMatchedResolution) &&
                mConfig.shouldReportInvalidResolutionSwitch()) {
            // Builds a message such as "Current:A Available:A B ", with a trailing space after
            // each available resolution.
            final StringBuilder logMessageBuilder = new StringBuilder();
            logMessageBuilder.append(String.format("Current:%s Available:", bitrateMatchedResolution));
            for (final VideoResolution resolution : availableResolutions) {
                logMessageBuilder.append(String.format("%s ", resolution));
            }
            final String logMessage = logMessageBuilder.toString();

            // The reporter can return null, in which case the metric is skipped but the quality
            // event is still posted.
            if (mPlaybackEventReporter.getPlaybackReporter() != null) {
                mPlaybackEventReporter.getPlaybackReporter().reportMetric(
                        QOSEventName.Information.toString(), "InvalidCurrentResolution", null, logMessage, null);
            }
        }

        // Posted whether or not an anomaly was reported.
        mEventTransport.postEvent(new VideoQualityChangeEvent(
                event.getEventTimeStamp(),
                qualityLevelAtHead.getBitrate(),
                bitrateMatchedResolution,
                availableResolutions
        ));
    }

    @Subscribe
    public void handleBitrateChange(@Nonnull final BitrateChangeEvent event) {
        // Routes by sample type, and any type other than video or audio is ignored.
        if (event.getSampleType() == SampleType.VIDEO_SAMPLE) {
            handleVideoBitrateChange(event);
        } else if (event.getSampleType() == SampleType.AUDIO_SAMPLE) {
            handleAudioBitrateChange(event);
        }
    }

    /**
     * The context is stored before registering so that no event can be handled while it is still
     * null.
     */
    public void initialize(final ContentSessionContext context) {
        mContext = context;
        mEventTransport.registerEventBusHandler(this);
    }
}
