package com.amazon.avod.playback;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Controls over the viewing experience of a running playback beyond play and pause: audio and subtitle tracks, quality, zoom, live window and failover.
 */
public interface PlaybackExperienceController {
    void changeAudio(@Nullable String audioTrackId, @Nullable AudioFormat audioFormat, @Nullable String newLanguage, boolean isAudioDescriptionEnabled);

    void changeAudioLanguage(@Nonnull String audioLanguage);

    void changeMaxResolution(@Nonnull VideoResolution.ResolutionBand maxResolution);

    void changeMediaQuality(@Nonnull MediaQuality quality);

    long convertMediaTimeToUTCMillis(long mediaTimeMillis);

    void deregisterSubtitleListener(@Nonnull SubtitlesListener listener);

    PlaybackMediaEventReporters getAloysiusReporter();

    ImmutableSet<AudioFormat> getAudioFormatSet() throws IllegalPlayerStateException;

    Optional<String> getAudioTrackId();

    ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException;

    Set<String> getAvailableAudioLanguages();

    Set<String> getAvailableSubtitleLanguageCodes();

    AudioFormat getCurrentAudioFormat() throws IllegalPlayerStateException;

    Optional<String> getCurrentAudioLanguage();

    Optional<String> getLanguage();

    Optional<LiveEventInfo> getLiveEventInfo();

    long getLiveTimeWindowEndMillis();

    long getLiveTimeWindowStartMillis();

    TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException;

    VideoConfig getVideoConfig() throws IllegalPlayerStateException;

    VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException;

    VideoRegion getVideoRegion();

    PlaybackZoomLevel getZoomLevel();

    boolean isStreamingSubtitlesSupported();

    void manuallyTriggerFailover(@Nonnull FailoverType failoverType);

    void onSubtitlesCallbackComplete();

    void registerSubtitleListener(@Nonnull SubtitlesListener listener);

    void restart(@Nonnull PlaybackRestartEvent event);

    void restrictLiveWindowMillis(long milliseconds);

    void scaleVolume(float volumeScalingFactor);

    void setFailoverZigZagSpeed(int speed);

    void setHdrStatus(boolean isHdrEnabled);

    void setRestrictPlaybackToBufferedContent(boolean enableRestriction);

    void setVideoPlayerInBackground(boolean moveToBackground);

    void setVideoRegion(@Nonnull VideoRegionRules videoRegionRules) throws IllegalPlayerStateException;

    void setWANStreamingStatus(boolean isWAN);

    void setZoomLevel(@Nonnull PlaybackZoomLevel zoomLevel);

    void startSubtitleDownload(String requestedSubtitleLanguage);

    void stopSubtitleDownload();
}
