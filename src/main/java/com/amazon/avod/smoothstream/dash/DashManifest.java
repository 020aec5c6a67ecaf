/*
 * Builds a playable view of a DASH manifest held in native memory behind a handle, reading every
 * property through the JNI bridge once in the constructor and caching the results in fields. The
 * constructor first decides between the multi period and single period layouts. It then picks the
 * period with the most streams, creates one stream index per stream slot, and derives the manifest
 * start and end times from the audio and video tracks. The query methods afterwards only scan the
 * cached stream array. release frees the stream indexes and then the native manifest, and zeroes
 * the handle so a second call only logs a warning.
 */
package com.amazon.avod.smoothstream.dash;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link Manifest} implementation for DASH.
 */
public class DashManifest implements Manifest {
    private final boolean mShouldBeMultiPeriod;
    final boolean mIsSegmentTemplateBased;
    /**
     * Native manifest handle; it is not final because release sets it to 0 to mark it as freed.
     */
    private long mManifestHandle;
    private final TimeSpan mMinimumUpdatePeriod;
    private final TimeSpan mDuration;
    private final TimeSpan mManifestEndTime;
    private final TimeSpan mManifestStartTime;
    private final TimeSpan mTimeshiftBufferDuration;
    private final TimeSpan mSuggestedFrontMargin;
    @Nonnull
    private final DashManifestJni mManifestJni;
    /**
     * Filled once in the constructor with one entry per stream slot of the period with the most
     * streams; later methods assume no entry is null.
     */
    private StreamIndex[] mStreams;
    private final boolean mIsDynamic;
    private final boolean mIsPatternTemplateManifest;
    private final boolean mIsEncrypted;
    private final boolean mIsHdr;
    /**
     * Pattern with no fractional seconds and no zone, used only by
     * getAvailabilityStartTimeFromManifest after its time zone is set to UTC.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private final long mAvailabilityStartTimeMillis;
    private final DashProtectionHeader mProtectionHeader;
    private final boolean mShouldValidateMinimalStreamCountPerPeriod;
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;

    public DashManifest(
            @Nonnull final DashManifestJni manifestJni,
            final long manifestHandle,
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig
    ) throws ContentException {
        mManifestHandle = manifestHandle;
        mManifestJni = Preconditions.checkNotNull(manifestJni, "manifestJni");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        // The config must be assigned before isMultiPeriod runs, because isMultiPeriod reads this
        // field for non-dynamic manifests.
        mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "config");

        mShouldValidateMinimalStreamCountPerPeriod = mSmoothStreamingPlaybackConfig.shouldValidateMinimalStreamCountPerPeriod();

        final long manifestTimeScale = mManifestJni.getManifestTimeScale();

        mMinimumUpdatePeriod = new TimeSpan(mManifestJni.getMinimumUpdatePeriod(mManifestHandle),
                manifestTimeScale);
        mIsDynamic = mManifestJni.isDynamic(mManifestHandle);
        mIsPatternTemplateManifest = mManifestJni.isPattermTemplateManifest(mManifestHandle);

        final long mUpdatePeriodToEnableRefreshThreshold = smoothStreamingPlaybackConfig
                .getMinUpdatePeriodToEnableManifestRefreshThresholdMillis();
        final boolean mIsMultiPeriodSupportForLegacyLiveEnabled = smoothStreamingPlaybackConfig
                .getMultiPeriodManifestSupportForLegacyLiveStreamsEnabled();
        final long updatePeriodMillis = mMinimumUpdatePeriod.getTotalMilliseconds();

        // Stream 0 of period 0 decides whether the whole manifest counts as segment template
        // based.
        final long initialHandle =
                mManifestJni.getAvailableStream(mManifestHandle, 0, 0);
        mIsSegmentTemplateBased = mManifestJni.isSegmentTemplateBased(initialHandle);

        // Despite its name this holds a period index; at 0 it makes the next call read period 0's
        // stream count.
        int streamCountInPeriodWithMostStreams = 0;
        final int streamCountInInitialPeriod = mManifestJni.getAvailableStreamCount(mManifestHandle, streamCountInPeriodWithMostStreams);
        // Despite its name this ends up as the largest stream count over all periods, which
        // becomes the length of mStreams.
        int leastNumberOfStreams = streamCountInInitialPeriod;
        final int periodCount = mManifestJni.getPeriodCount(mManifestHandle);

        mShouldBeMultiPeriod = isMultiPeriod(updatePeriodMillis, mIsDynamic, mUpdatePeriodToEnableRefreshThreshold,
                mIsMultiPeriodSupportForLegacyLiveEnabled, mIsSegmentTemplateBased, periodCount);

        // Keeps the first period whose count is strictly greater than the running maximum; for
        // counts 3, 5, 5 it picks period 1 and sizes mStreams to 5. When validation is enabled, a
        // period lacking audio or video makes the loop throw and aborts construction.
        for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {
            final int currentCount = mManifestJni.getAvailableStreamCount(mManifestHandle, periodIndex);
            if (currentCount > leastNumberOfStreams) {
                streamCountInPeriodWithMostStreams = periodIndex;
            }
            leastNumberOfStreams = Math.max(leastNumberOfStreams, currentCount);
            validateMinimalStreamCountPerPeriod(periodIndex, currentCount, mShouldValidateMinimalStreamCountPerPeriod);
        }

        mStreams = new StreamIndex[leastNumberOfStreams];
        long manifestEndTime = Long.MAX_VALUE;
        long manifestStartTime = 0;
        for (int i = 0; i < leastNumberOfStreams; i++) {

            // Stream type is read from slot i of the chosen period, so the same slot index is
            // assumed to hold the same kind of track in every period.
            final long streamIndexHandle = mManifestJni.getAvailableStream(mManifestHandle, streamCountInPeriodWithMostStreams, i);
            final StreamType type = mManifestJni.getStreamIndexType(streamIndexHandle);

            if (mShouldBeMultiPeriod) {
                // Multi period indexes address the stream by slot i across periods; subtitle slots
                // get a separate implementation that takes no dynamic flag.
                mStreams[i] = (type != StreamType.SUBTITLES) ? MultiPeriodStreamIndex
                        .createMultiPeriodDashIndex(mManifestJni, mManifestHandle, i, mIsDynamic, manifestTimeScale, drmScheme)
                        : SubtitlesMultiPeriodStreamIndex
                        .createMultiPeriodDashIndex(mManifestJni, mManifestHandle, i, manifestTimeScale, drmScheme);
            } else {
                // The single period layout always uses period 0's handle with the stream handle
                // from the chosen period.
                final long periodHandle = mManifestJni.getPeriodHandle(mManifestHandle, 0);
                mStreams[i] = DashStreamIndex.createDashIndex(mManifestJni,
                        mManifestHandle, periodHandle, streamIndexHandle, i, mIsDynamic, manifestTimeScale, drmScheme);
            }

            // End times are compared in nanoseconds; if every stream is a subtitle track the end
            // time stays Long.MAX_VALUE.
            long endTime = mStreams[i].getStreamEndTimestampNanos();
            // It is possible that the last chunk in the last period is missing from an audio/video track, so we
            // cannot guarantee that all streams will contain chunks up to the end of the manifest.
            if (mStreams[i].getType() != StreamType.SUBTITLES && endTime < manifestEndTime) {
                manifestEndTime = endTime;
            }

            if (mIsSegmentTemplateBased) {
                // Start times come from chunk 0 of each template in manifest timescale ticks; for
                // manifests that are not segment template based the start stays 0.
                long startTime = mManifestJni.getStreamChunkTimeStampFromSegmentTemplate(streamIndexHandle, 0);
                // It is possible for audio/video track to be missing the initial chunks. The actual initial timestamp
                // is the greatest observed initial timestamp amongst all of the tracks.
                if (mStreams[i].getType() != StreamType.SUBTITLES && startTime > manifestStartTime) {
                    manifestStartTime = startTime;
                }
            }
        }
        /*
         * The lowest end time among the non-subtitle streams is used as manifest end time and the greatest
         * start time among them as manifest start time.
         */
        mManifestEndTime = new TimeSpan(manifestEndTime);
        mManifestStartTime = new TimeSpan(manifestStartTime, manifestTimeScale);
        mDuration = new TimeSpan(mManifestJni.getManifestDuration(mManifestHandle), manifestTimeScale);
        mTimeshiftBufferDuration = new TimeSpan(mManifestJni.getTimeShiftBufferDepth(mManifestHandle),
                manifestTimeScale);
        // -1 when the manifest gives no availability start time.
        mAvailabilityStartTimeMillis = getAvailabilityStartTimeFromManifest(mManifestHandle);

        final long frontMargin = mManifestJni.getFrontMargin(mManifestHandle);
        mSuggestedFrontMargin = new TimeSpan(frontMargin, manifestTimeScale);

        // Set resource constraints (e.g. minimum update period of the manifest)
        DeviceResources.getInstance()
                .setMinimumUpdatePeriodInSeconds(mMinimumUpdatePeriod.getTotalSeconds());

        mIsEncrypted = mManifestJni.isEncrypted(mManifestHandle);

        // Must run after the stream loop, because getVideoStream scans mStreams.
        final StreamIndex videoStream = getVideoStream();
        mIsHdr = videoStream != null && videoStream.isHdr();

        final String protectionHeader = mManifestJni.getProtectionHeader(mManifestHandle, drmScheme);
        // An empty or null header from native code leaves getProtectionHeader returning null.
        mProtectionHeader = !Strings.isNullOrEmpty(protectionHeader) ? new DashProtectionHeader(protectionHeader, drmScheme) : null;
    }

    /**
     * Parses the manifest's UTC availability start string into epoch milliseconds, returning -1
     * when the string is null or empty and throwing ContentException when it cannot be parsed.
     */
    private long getAvailabilityStartTimeFromManifest(final long manifestHandle) throws ContentException {
        long availabilityStartTimeMillis = -1;
        final String utcTime = mManifestJni.getAvailabilityStartTimeUTC(manifestHandle);
        if (!Strings.isNullOrEmpty(utcTime)) {
            mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // SimpleDateFormat.parse reads from the start of the string and ignores any text
                // after the seconds field, such as fractional seconds or a zone suffix.
                final Date availabilityStartTime = mDateFormat.parse(utcTime);
                availabilityStartTimeMillis = availabilityStartTime.getTime();
            } catch (final ParseException e) {
                throw new ContentException(String.format("Error parsing availabilityStartTime %s : %s", utcTime, e));
            }
        }
        return availabilityStartTimeMillis;
    }

    /**
     * Picks one audio stream of the requested format and language. Streams are matched on the
     * format of their lowest quality level; by default the winner is the stream whose top bitrate
     * is highest, or, when config asks for lower bitrates, the stream whose lowest bitrate is
     * smallest. Ties keep the earlier stream because both comparisons are strict.
     */
    @Override
    public StreamIndex getAudioStream(@Nonnull final String serverPreferredAudioFormat, final String language) {
        Preconditions.checkNotNull(serverPreferredAudioFormat, "fourCC");

        int maxBitrate = Integer.MIN_VALUE;
        int minBitrate = Integer.MAX_VALUE;
        int minBitrateStreamIndex = -1;
        int maxBitrateStreamIndex = -1;
        final int numStreams = getNumStreams();
        for (int i = 0; i < numStreams; i++) {
            final StreamIndex streamIndex = mStreams[i];
            if (streamIndex.getType() == StreamType.AUDIO) {
                final QualityLevel[] qualityLevels = streamIndex.getSortedQualityLevels(0);
                // Assumes each audio stream has at least one quality level; the format comparison
                // ignores case here.
                if (serverPreferredAudioFormat.equalsIgnoreCase(qualityLevels[0].getFourCC())) {
                    if (language == null || language.equalsIgnoreCase(streamIndex.getLanguage())) {
                        final QualityLevel lowestQualityLevel = qualityLevels[0];
                        final QualityLevel highestQualityLevel = qualityLevels[qualityLevels.length - 1];

                        if (lowestQualityLevel.getBitrate() < minBitrate) {
                            minBitrate = lowestQualityLevel.getBitrate();
                            minBitrateStreamIndex = i;
                        }

                        if (highestQualityLevel.getBitrate() > maxBitrate) {
                            maxBitrate = highestQualityLevel.getBitrate();
                            maxBitrateStreamIndex = i;
                        }
                    }
                }
            }
        }

        int desiredStreamIndex = maxBitrateStreamIndex;

        if (SmoothStreamingPlaybackConfig.INSTANCE.shouldSelectLowerAudioBitrates()) {
            desiredStreamIndex = minBitrateStreamIndex;
        }

        // The retry passes a null language, so it recurses at most once; if no stream of the
        // format exists at all the result is null.
        if (desiredStreamIndex < 0 && language != null) {
            // A null language matches any audio stream
            return getAudioStream(serverPreferredAudioFormat, null);
        } else if (desiredStreamIndex < 0) {
            return null;
        } else {
            return mStreams[desiredStreamIndex];
        }
    }

    @Override
    public long getAvailabilityStartTimeMillis() {
        return mAvailabilityStartTimeMillis;
    }

    /**
     * Returns lowercased languages of audio streams whose lowest quality level has the given
     * format; streams sharing a language appear once.
     */
    @Override
    @Nonnull
    public Set<String> getAvailableAudioLanguages(final String serverPreferredAudioFormat) {
        Preconditions.checkNotNull(serverPreferredAudioFormat, "fourCC");

        final Set<String> langs = Sets.newHashSet();
        for (final StreamIndex index : mStreams) {
            if (index.getType() != StreamType.AUDIO) {
                continue;
            }

            final QualityLevel[] qualityLevels = index.getSortedQualityLevels(0);
            if (serverPreferredAudioFormat.equalsIgnoreCase(qualityLevels[0].getFourCC())) {
                // toLowerCase uses the default locale, and a stream without a language would fail
                // here.
                langs.add(index.getLanguage().toLowerCase());
            }
        }
        return langs;
    }

    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguagesAcrossAudioStreams() {
        final Set<String> langs = Sets.newHashSet();
        for (final StreamIndex index : mStreams) {
            if (index.getType() == StreamType.AUDIO) {
                langs.add(index.getLanguage().toLowerCase());
            }
        }
        return langs;
    }

    @Nullable
    @Override
    public Boolean isDynamic() {
        return mIsDynamic;
    }

    @Override
    public TimeSpan getDuration() {
        return mDuration;
    }

    @Nullable
    @Override
    public QualityLevel getHighestVideoQualityLevel() {
        final StreamIndex videoStream = getVideoStream();
        if (videoStream == null) {
            return null;
        }

        // Assumes the video stream has at least one quality level.
        final QualityLevel[] qualityLevels = videoStream.getSortedQualityLevels(0);
        // Highest quality level is the last in the sorted list
        return qualityLevels[qualityLevels.length - 1];
    }

    @Nonnull
    @Override
    public TimeSpan getManifestEndTime() {
        return mManifestEndTime;
    }

    /**
     * Segment template based manifests report 0 instead of the native handle.
     */
    @Override
    public long getManifestHandle() {
        if (! mIsSegmentTemplateBased) {
            return mManifestHandle;
        }

        return 0;
    }

    @Nonnull
    @Override
    public TimeSpan getManifestStartTime() {
        return mManifestStartTime;
    }

    @Nonnull
    @Override
    public TimeSpan getMinimumUpdatePeriod() {
        return mMinimumUpdatePeriod;
    }

    @Override
    public int getNumStreams() {
        return mStreams.length;
    }

    @Override
    public ProtectionHeader getProtectionHeader() {
        return mProtectionHeader;
    }

    @Nonnull
    @Override
    public List<StreamIndex> getStreams() {
        final ImmutableList.Builder<StreamIndex> streamListBuilder = ImmutableList.builder();
        for (final StreamIndex stream : mStreams) {
            streamListBuilder.add(stream);
        }
        return streamListBuilder.build();
    }

    /**
     * Returns the first subtitle stream in array order, or null if there is none.
     */
    @Override
    public StreamIndex getSubtitleStream() {
        for (final StreamIndex stream : mStreams) {
            if (stream.getType() == StreamType.SUBTITLES) {
                return stream;
            }
        }

        return null;
    }

    @Override
    @Nonnull
    public TimeSpan getSuggestedFrontMargin() {
        return mSuggestedFrontMargin;
    }

    @Nonnull
    @Override
    public List<StreamIndex> getSupportedAudioStreams(@Nullable final String language, @Nonnull final List<String> serverPreferredAudioFormats) {
        ImmutableList.Builder<StreamIndex> supportedAudioStreamsBuilder = ImmutableList.builder();
        for (final StreamIndex streamIndex : mStreams) {

            if ((streamIndex != null) &&
                    (streamIndex.getType() == StreamType.AUDIO)) {

                final QualityLevel[] qualityLevels = streamIndex.getSortedQualityLevels(0);

                // A stream index is supported when it satisfies 4cc and language
                if (qualityLevels.length > 0 &&
                        serverPreferredAudioFormats.contains(qualityLevels[0].getFourCC())) {
                    if (language == null || language.equalsIgnoreCase(streamIndex.getLanguage())) {
                        supportedAudioStreamsBuilder.add(streamIndex);
                    }
                }
            }
        }

        final ImmutableList<StreamIndex> supportedAudioStreams = supportedAudioStreamsBuilder.build();
        if (supportedAudioStreams.isEmpty() && language != null) {

            //  If there are no results and language is not null, try by setting the language to null
            return getSupportedAudioStreams(null, serverPreferredAudioFormats);
        } else {
            return supportedAudioStreams;
        }
    }

    @Override
    @Nullable
    public TimeSpan getTimeshiftBufferDuration() {
        return mTimeshiftBufferDuration;
    }

    @Override
    public StreamIndex getVideoStream() {
        // The first stream reporting isVideo wins; any later video streams are never returned by
        // this method.
        for (final StreamIndex stream : mStreams) {
            if (stream.isVideo()) {
                return stream;
            }
        }

        return null;
    }

    @Override
    public boolean hasMultiPeriodSupport() {
        return mShouldBeMultiPeriod;
    }

    @Override
    public boolean isEncrypted() {
        return mIsEncrypted;
    }

    @Override
    public boolean isHD() {
        // Returns false without a video stream. Every one of its quality levels must be a
        // VideoQualityLevel for the cast to hold.
        final StreamIndex videoStream = getVideoStream();
        if (videoStream == null) {
            return false;
        }
        final QualityLevel[] qualityLevels = videoStream.getSortedQualityLevels(0);
        for (final QualityLevel qualityLevel : qualityLevels) {
            if (((VideoQualityLevel) qualityLevel).isHD()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isHdr() {
        return mIsHdr;
    }

    /**
     * Parameters share names with fields and shadow them, so only mSmoothStreamingPlaybackConfig
     * here refers to a field. Example: a dynamic manifest with a 2000 ms update period and a 5000
     * ms threshold returns true; with an update period of 0 the result falls back to the legacy
     * live flag.
     */
    @VisibleForTesting
    public boolean isMultiPeriod(final long mUpdatePeriodMillis, final boolean mIsDynamic,
            final long mUpdatePeriodToEnableRefreshThreshold,
            final boolean mIsMultiPeriodSupportForLegacyLiveEnabled,
            final boolean mIsSegmentTemplateBased, final long periodCount) {
        if (mIsDynamic) {
            // A positive update period below the refresh threshold always uses multi period.
            if (mUpdatePeriodMillis > 0 && mUpdatePeriodMillis < mUpdatePeriodToEnableRefreshThreshold) {
                return true;
            }

            // Otherwise multi period is used only when enabled for legacy live streams.
            return mIsMultiPeriodSupportForLegacyLiveEnabled;
        }

        /*
         * Non-dynamic manifests: when configured, every segment template based manifest uses the multi period
         * implementation; otherwise only segment template based manifests with more than one period do.
         */
        if (mSmoothStreamingPlaybackConfig.useMultiPeriodForSegmentTemplateBasedManifest()) {
            return mIsSegmentTemplateBased;
        }

        // For a non-dynamic manifest, a single period manifest stays on the single period layout
        // unless the config forces multi period.
        return mIsSegmentTemplateBased && periodCount > 1;
    }

    @Nullable
    @Override
    public Boolean isPatternTemplateManifest() {
        return mIsPatternTemplateManifest;
    }


    @Override
    public void release() {
        // A zero handle means release already ran, so the guard keeps the streams and the native
        // manifest from being freed twice.
        if (mManifestHandle != 0) {
            // Streams are released before the manifest they were read from.
            for (final StreamIndex stream : mStreams) {
                stream.release();
            }

            mManifestJni.releaseManifest(mManifestHandle);
            mManifestHandle = 0;
        } else {
            DLog.warnf("Manifest was released before!");
        }
    }

    /**
     * When enabled, scans every stream of one period through JNI and throws a MALFORMED_MANIFEST
     * ContentException unless the period holds at least one video and one audio track. The message
     * names the period by its id string and reports Video when both are missing.
     */
    @VisibleForTesting
    void validateMinimalStreamCountPerPeriod(final int periodIndex, final int streamCount,
            final boolean shouldValidateMinimalStreamCountPerPeriod)
            throws ContentException {
        if (shouldValidateMinimalStreamCountPerPeriod) {
            boolean mIsVideoMissing = true;
            boolean mIsAudioMissing = true;
            final long periodHandle = mManifestJni.getPeriodHandle(mManifestHandle, periodIndex);
            final String periodId = mManifestJni.getPeriodIdString(periodHandle);
            for (int streamIndex = 0; streamIndex < streamCount; streamIndex++) {
                final long streamHandle = mManifestJni.getAvailableStream(mManifestHandle, periodIndex, streamIndex);
                final StreamType type = mManifestJni.getStreamIndexType(streamHandle);
                if (type == StreamType.VIDEO) {
                    mIsVideoMissing = false;
                } else if (type == StreamType.AUDIO) {
                    mIsAudioMissing = false;
                }
            }

            if (mIsVideoMissing || mIsAudioMissing) {
                throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST,
                        String.format("Period %s: missing %s track", periodId, mIsVideoMissing ? "Video" : "Audio"));
            }
        }
    }
}
