/*
 * Declares what callers of one content session can do: start and end it, attach a listener, read
 * URLs, sizes, times, audio formats and languages, and set quality, resolution and playback
 * limits. Several reads may return null, and a few calls throw checked exceptions that callers
 * must handle.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A session of streaming or downloading one title's content: it acquires the manifest, selects
 * the streams and downloads their fragments between begin() and end(), and tells about it on its
 * event bus.
 */
public interface ContentSession {
    void setListener(ContentSessionEventListener listener);

    /**
     * Throws the checked MediaException, so any caller of begin must catch it or declare it.
     */
    void begin() throws MediaException;

    void end(boolean interrupt);

    /**
     * Nullable, so callers check the result before using the URLs; the same holds for the last
     * fatal error below.
     */
    @Nullable
    AudioVideoUrls getAudioVideoUrls();

    @Nullable
    ContentException getLastFatalError();

    boolean isActive();

    ContentManagementEventBus getEventDispatcher();

    ContentSessionContext getContext();

    @Nullable
    ManifestCapturerInterface getManifestCapturer();

    void setWANStreamingStatus(boolean isOnWAN);

    long getTotalNeededSizeInBytes();

    long getRemainingNeededSizeInBytes();

    String getAuditPingUrl(@Nonnull String adAgencyId);

    boolean secondaryDownloadsAllowed();

    /**
     * Both key id getters return raw bytes and may return null.
     */
    @Nullable
    byte[] getAudioDefaultKeyId();

    @Nullable
    byte[] getVideoDefaultKeyId();

    void setMediaQuality(MediaQuality mediaQuality);

    void setMaxResolution(VideoResolution.ResolutionBand maxResolution);

    void setPlaybackPerformanceReport(PlaybackPerformanceReport playbackPerformanceReport);

    String getEncodedEncryptionHeader() throws ContentException;

    boolean shouldSwitchAudioAdaptationSet();

    PlaybackSessionProtocol getProtocol();

    /**
     * Both window bounds throw the checked ContentException and are named in milliseconds, while
     * the positions below are named in nanoseconds; mixing the two is off by a factor of a
     * million.
     */
    long getTimeWindowStartMillis() throws ContentException;

    long getTimeWindowEndMillis() throws ContentException;

    long getDownloadedTimeAfterPositionInNanos(long positionNanos);

    TimeSpan getLastAvailableTime();

    ReadyToWatch getReadyToWatch();

    void notifyPlayerBindStateChange(@Nonnull PlayerBindState playerBindState);

    boolean verifyAudioCachedContent(long audioOffset);

    @Nullable
    ContentUrlSelector getContentUrlSelector();

    /**
     * Throws MediaException like begin, so callers handle it the same way.
     */
    void refreshManifest() throws MediaException;

    @Nullable
    String getConsumptionId();

    /**
     * Declared non-null, unlike getCurrentAudioLanguage further down, whose result callers must
     * check for null.
     */
    @Nonnull
    AudioFormat getCurrentAudioFormat();

    @Nonnull
    ImmutableSet<AudioFormat> getAudioFormatSet();

    @Nonnull
    ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList();

    void setPlaybackRestrictedToBufferedContent(boolean isRestrictedToBufferedContent);

    boolean isFullyDownloadedFromNanos(long positionNanos);

    @Nonnull
    Set<String> getAvailableAudioLanguages();

    @Nullable
    String getCurrentAudioLanguage();

    /**
     * Nullable as well, so callers must allow for a session that returns no time shift policy.
     */
    @Nullable
    TimeShiftPolicy getTimeShiftPolicy();

    boolean isRestarting();

    boolean isEncryptedContent();
}
