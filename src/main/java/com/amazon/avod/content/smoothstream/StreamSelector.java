/*
 * Chooses which video, audio and subtitle streams of a Smooth Streaming manifest a session will
 * use, and packs them into StreamSelections. selectStreams is the entry point. It reads the audio
 * bitrate cap for the requested quality, converts the audio format to a FourCC and builds a
 * parameter string for logging. It then branches on session type and start-bitrate mode to build
 * an AudioStreamAndQualitySelector. Most branches end in
 * selectStreamsWithAudioStreamAndQualitySelectorSelector, which filters audio streams by device
 * codecs, language and format, runs the selector, and picks the pair matching the requested track
 * id. Download and progressive sessions may instead pick audio from fragments already on disk,
 * falling back to the selector path when none are found.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.audioselection.AudioFormatBasedStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualityPair;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.AudioTrackIdBasedStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.FixedAudioStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.audioselection.NetworkHistoryAudioStreamAndQualitySelector;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamTypeComparator;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRange;
import com.amazon.avod.content.smoothstream.storage.singlefile.DownloadContentStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.JsonDownloadContentStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFileStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileStoreUtils;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds only final collaborators set at construction and no other per-call state; every selection
 * is computed from the arguments of the call.
 */
public class StreamSelector {
    
    /**
     * Queried only by the downloaded-fragment path, to ask whether a given fragment of an audio
     * quality level is already stored.
     */
    private final FileBackedContentStore mFilebackedContentStore;
    /**
     * Supplies the default audio FourCC for language lookup, the fixed audio bitrate for FIXED
     * mode, and the switch that enables fragment-based audio selection for progressive playback
     * and download.
     */
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig;
    /**
     * Reports the audio codecs this device supports; manifest audio streams are filtered against
     * them before any selector runs.
     */
    private final DeviceCapabilityDetector mDeviceCapabilityDetector;
    /**
     * Maps a MediaQuality to the audio bitrate cap that the format-based, track-id-based and
     * network-history selectors are built with.
     */
    private final MediaQualityConfig mQualityConfig;
    
    /**
     * Shared ordering for stream lists, applied before audio selection so that the index-0 default
     * in getAudioStreamAndQualityPairForAudioTrackId depends on this order rather than on manifest
     * order.
     */
    private static final StreamTypeComparator STREAM_TYPE_COMPARATOR = new StreamTypeComparator();

    /**
     * Public constructor; uses the process-wide MediaQualityConfig.INSTANCE for bitrate caps.
     */
    public StreamSelector(@Nonnull final FileBackedContentStore fileBackedContentStore,
                          @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                          @Nonnull final DeviceCapabilityDetector deviceCapabilityDetector) {
        this(fileBackedContentStore, smoothStreamingPlaybackConfig, deviceCapabilityDetector, MediaQualityConfig.INSTANCE);
    }
    
    /**
     * Lets tests inject their own MediaQualityConfig; each dependency is null-checked here, so a
     * missing one fails at construction with a NullPointerException, not at selection time.
     */
    @VisibleForTesting
    StreamSelector(@Nonnull final FileBackedContentStore fileBackedContentStore,
                   @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                   @Nonnull final DeviceCapabilityDetector deviceCapabilityDetector,
                   @Nonnull final MediaQualityConfig mediaQualityConfig) {
        mFilebackedContentStore = Preconditions.checkNotNull(fileBackedContentStore, "fileBackedContentStore");
        mSmoothStreamingPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
        mDeviceCapabilityDetector = Preconditions.checkNotNull(deviceCapabilityDetector, "deviceCapabilityDetector");
        mQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
    }

    /**
     * Throws ContentException when the format has no FourCC. Callers call it before any stream
     * lookup, so an unconvertible format aborts selection early.
     */
    @Nonnull
    private static String convertAudioFormatToFourCC(final AudioFormat audioFormat) throws ContentException {
        return AudioTrackUtils.convertAudioFormatToFourCC(audioFormat);
    }

    /**
     * Returns the first pair in list order whose stream's audio track id equals audioTrackId, and
     * otherwise element 0. For example, with pairs for tracks a and b, a request for b returns the
     * second pair, while a request for c or null returns the first. An empty list throws
     * IllegalStateException through checkState, not ContentException.
     */
    @Nonnull
    private AudioStreamAndQualityPair getAudioStreamAndQualityPairForAudioTrackId(@Nullable final String audioTrackId,
                                                                                  @Nonnull final List<AudioStreamAndQualityPair> audioStreams) {
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkState(audioStreams.size() > 0, "audioStreams cannot be empty.");

        AudioStreamAndQualityPair audioStreamAndQualityPair = null;

        if (null != audioTrackId) {
            for (final AudioStreamAndQualityPair tmpAudioStreamAndQualityPair : audioStreams) {
                if (audioTrackId.equals(tmpAudioStreamAndQualityPair.getAudioStream().getAudioTrackId())) {
                    audioStreamAndQualityPair = tmpAudioStreamAndQualityPair;
                    break;
                }
            }
        }

        // Select the first stream if we couldn't find the audioStream and quality pair corresponding to audioTrackId
        // OR if audioTrackId is null. Our assumption is that first stream is the default stream.
        if (null == audioStreamAndQualityPair) {
            audioStreamAndQualityPair = audioStreams.get(0);
        }

        return audioStreamAndQualityPair;
    }

    /**
     * Builds the one-line description that is logged and also stored in StreamSelections. Each
     * stream is appended as type-FourCC followed by its bitrates joined with semicolons. A stream
     * of type T, FourCC F and bitrates 64000 and 128000 becomes T-F{64000;128000}. Streams follow
     * each other with no separator, inside Manifest[...].
     */
    private String getSelectionParamString(final int audioBitrateCap,
            final StartAudioBitrateSelectionMode startAudioBitrateSelectionMode, final ContentSessionType contentSessionType,
            final MediaQuality mediaQuality, final Manifest manifest) {
        final StringBuilder sb = new StringBuilder();
        final Joiner joiner = Joiner.on(";");

        sb.append(String.format(Locale.US, "Audio bitrate cap %d, %s, %s, mediaQuality %s, ", audioBitrateCap, startAudioBitrateSelectionMode, 
                contentSessionType, mediaQuality));
        sb.append("Manifest[");
        for (final StreamIndex stream : manifest.getStreams()) {
            sb.append(String.format(Locale.US, "%s-%s", stream.getType(), stream.getFourCC()));
            sb.append("{");
            final List<Integer> bitrateList = Lists.newArrayList();
            // Bitrates appear in the order getSortedQualityLevels returns them; the list is not
            // re-sorted here.
            for (final QualityLevel qualityLevel : stream.getSortedQualityLevels(0)) {
                bitrateList.add(qualityLevel.getBitrate());
            }
            sb.append(joiner.join(bitrateList));
            sb.append("}");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Handles downloaded content: every audio stream and quality level that has content on disk
     * becomes a candidate, whatever its language or format, and one is chosen by track id. Only
     * when nothing is found does it fall back to the regular selector path. There, audioFormat and
     * audioLanguage actually filter streams, and audioTrackIds decides between a track-id-based
     * and a format-based selector.
     */
    @Nonnull
    private StreamSelections selectStreamsBasedOnDownloadedAudioFragments(@Nonnull final Manifest manifest,
            @Nonnull final ContentSessionType contentSessionType, @Nonnull final AudioFormat audioFormat,
            @Nullable final String audioLanguage, @Nonnull final List<String> audioTrackIds, @Nullable final String audioTrackId,
            @Nonnull final PlayableContent contentDescriptor, @Nonnull final File storagePath,
            @Nullable final String subtitleTrackId, @Nonnull final MediaQuality mediaQuality, @Nonnull final String selectionParamString)
            throws ContentException {

        final List<AudioStreamAndQualityPair> audioStreams = new ArrayList<AudioStreamAndQualityPair>();
        final String downloadStatusFilePath = SingleFileStoreUtils.buildDownloadStatusFilePath(storagePath);
        DownloadContentStatus downloadContentStatus;
        try {
            // An IOException while loading the status file becomes a DISK_ERROR ContentException,
            // so an unreadable status file aborts selection instead of falling back to the
            // selector path.
            downloadContentStatus = JsonDownloadContentStatus.fromFileOrNew(downloadStatusFilePath);
        } catch (final IOException ex) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, String.format("Cannot load download status file because %s", ex.getMessage()));
        }

        // Find all audio streams which have downloaded fragments.
        final List<StreamIndex> allStreams = Lists.newArrayList(manifest.getStreams());
        // Sorting the copy makes the candidate list, and so the default pick at index 0, follow
        // the comparator order.
        Collections.sort(allStreams, STREAM_TYPE_COMPARATOR);
        for (final StreamIndex stream : allStreams) {
            if (stream.isAudio()) {
                // Each quality level is tested separately, so one stream can add several pairs,
                // one for each of its levels found on disk.
                for (final QualityLevel qualityLevel : stream.getSortedQualityLevels(0)) {
                    // Select the audio stream if and only if there is at least one fragment downloaded. A better selector
                    // should look at fragments in contiguous section to determine the playback availability. We are presuming
                    // this is fine, since audio is very small and likely fits in a single fragment.

                    // Check if we have the first fragments
                    final SmoothStreamingURI firstFragmentUri = new SmoothStreamingURI(stream, qualityLevel, 0, false);
                    // Chunk index 0 is the first fragment; if it is stored, this level counts as
                    // playable.
                    final boolean isFirstFragmentAvailable = mFilebackedContentStore.isFragmentAvailable(contentSessionType,
                            storagePath, contentDescriptor, subtitleTrackId, firstFragmentUri);
                    if (isFirstFragmentAvailable) {
                        audioStreams.add(new AudioStreamAndQualityPair(stream, (AudioQualityLevel) qualityLevel));
                    }

                    // Check if we have the last fragment, if a range header is used.
                    final SmoothStreamingURI lastFragmentUri = new SmoothStreamingURI(stream, qualityLevel, stream.getNumChunks() - 1, false);
                    // The byte-range check runs only when the first fragment was not found, so a
                    // quality level is added at most once per pass. It applies only when the last
                    // fragment's URI carries a Range header, meaning fragments are byte ranges of
                    // a single media file.
                    if (!isFirstFragmentAvailable && lastFragmentUri.getDownloadHeaders().containsKey("Range")) {
                        final String key = SingleFileStoreUtils.getFileNameFromSSU(lastFragmentUri);
                        final MediaFileStatus status = downloadContentStatus.getMediaFileStatus(key);
                        final ByteRange range = ByteRange.fromSmoothStreamingURI(lastFragmentUri);
                        // The range end is inclusive, which is why the size test below compares
                        // against endByte + 1.
                        final long endByte = range.getEnd();

                        // The single file counts as fully downloaded only if its recorded bitrate
                        // equals this level's bitrate and its size reaches the last byte. For
                        // example, a last range ending at byte 99999 needs a 100000-byte file. A
                        // null status, meaning no entry for this file name, skips the level.
                        if (null != status && status.getBitrate() == lastFragmentUri.getQualityLevel().getBitrate()
                                && status.getFileSizeBytes() == endByte + 1) {
                            audioStreams.add(new AudioStreamAndQualityPair(stream, (AudioQualityLevel) qualityLevel));
                        }
                    }

                }
            }
        }

        StreamSelections streamSelections = null;

        if (audioStreams.size() > 0) {
            // If we find the audio stream which has at least some fragments, build the stream selection.
            final AudioStreamAndQualityPair audioStreamAndQualityPair = getAudioStreamAndQualityPairForAudioTrackId(audioTrackId,
                    audioStreams);
            // All on-disk pairs are passed as candidates, with the track-id match (or the first
            // pair) as the selected one; video and subtitle come straight from the manifest.
            streamSelections = new StreamSelections(manifest.getVideoStream(), audioStreamAndQualityPair, audioStreams,
                    manifest.getSubtitleStream(), selectionParamString);
        } else {
            DLog.warnf("Cannot find any downloaded audio fragment for audioLang:%s, fallback to audio format based selection", audioLanguage);
            // Fallback to use regular audio format based stream and quality selector
            final int bitrateCap = mQualityConfig.getAudioBitrateCap(mediaQuality);
            final String audioFourCC = convertAudioFormatToFourCC(audioFormat);
            // A non-empty audioTrackIds list gets the track-id-based selector; an empty one falls
            // back to selecting purely by format and bitrate cap.
            final AudioStreamAndQualitySelector selector = !audioTrackIds.isEmpty()

            ? new AudioTrackIdBasedStreamAndQualitySelector(audioTrackIds, bitrateCap, audioFourCC)

            : new AudioFormatBasedStreamAndQualitySelector(bitrateCap, audioFourCC);

            streamSelections = this.selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, audioTrackId,
                    selector, selectionParamString);
        }

        return streamSelections;
    }

    /**
     * Shared final step of every selection branch. It throws UNKNOWN_AUDIO_TRACK when no stream
     * passes the codec, language and format filters, or when the first filtered stream has no
     * quality levels; later streams are not checked for levels. A selector that returns an empty
     * list leads to IllegalStateException from the track-id lookup.
     */
    @Nonnull
    private StreamSelections selectStreamsWithAudioStreamAndQualitySelectorSelector(@Nonnull final Manifest manifest,
            @Nonnull final AudioFormat audioFormat, @Nullable final String audioLanguage, @Nullable final String audioTrackId,
            @Nonnull final AudioStreamAndQualitySelector audioStreamAndQualitySelector, @Nonnull final String selectionParamString)
            throws ContentException {
        Preconditions.checkNotNull(manifest, "manifest");

        // Get all supported audio streams within the specified audio format and lang
        final List<StreamIndex> supportedAudioStreams = this.getSupportedAudioStreams(manifest, audioFormat, audioLanguage);

        if (supportedAudioStreams.size() == 0 || supportedAudioStreams.get(0).getSortedQualityLevels(0).length == 0) {
            // We cannot play this content if there is no supportedAudioStreams within the specific language/audioFormat
            throw new ContentException(ContentException.ContentError.UNKNOWN_AUDIO_TRACK, "No supported audio representation found from manifest");
        }

        // List<StreamIndex> = {all of stream index} = all supportedAudioStreams index
        final List<StreamIndex> allStreams = Lists.newArrayList(supportedAudioStreams);

        // The list from getSupportedAudioStreams is immutable, so it is copied into a mutable list
        // first; sorting it directly would throw UnsupportedOperationException.
        Collections.sort(allStreams, STREAM_TYPE_COMPARATOR);

        // Select audio streams and quality levels.
        // Sequence: allStreams --> audioStreamAndQualitySelector --> audioStreamAndQualityPairs
        final List<AudioStreamAndQualityPair> audioStreamAndQualityPairs = audioStreamAndQualitySelector.select(allStreams);

        final AudioStreamAndQualityPair audioStreamAndQualityPair = getAudioStreamAndQualityPairForAudioTrackId(audioTrackId,
                audioStreamAndQualityPairs);

        // Finally get our stream selections
        final StreamSelections streamSelections = new StreamSelections(manifest.getVideoStream(), audioStreamAndQualityPair, audioStreamAndQualityPairs,
                manifest.getSubtitleStream(), selectionParamString);

        return streamSelections;
    }

    /**
     * @param manifest the manifest to look for the audio stream languages in.
     * @param audioFormat the requested audio format.
     * @return a set of distinct languages of audio streams that is available in the provided {@code manifest}, based on
     *         {@code audioFormat}.
     * @throws ContentException Could not get FourCC for audioFormat
     */
    public Set<String> getManifestAudioLanguages(final Manifest manifest, final AudioFormat audioFormat) throws ContentException {
        // If no stream uses the requested FourCC, the languages for the configured default FourCC
        // are returned instead. That set may itself be empty; there is no further fallback.
        final String audioFourCC = convertAudioFormatToFourCC(audioFormat);
        final Set<String> audioLanguages = manifest.getAvailableAudioLanguages(audioFourCC);
        if (audioLanguages.isEmpty()) { // If there's no audio streams with the requested four code, we'll attempt to find a supported fourCC
            final String defaultAudioFourCC = mSmoothStreamingPlaybackConfig.getAudioStream();
            DLog.logf("Requested audio format %s does not exist in the live manifest. Attempting to use default: %s",
                    audioFourCC, defaultAudioFourCC);
            return manifest.getAvailableAudioLanguages(defaultAudioFourCC);
        }
        return audioLanguages;
    }
    
    /** @return a set of distinct languages of audio streams that is available in the provided {@code manifest},
     * across all supported audio formats. */
    public Set<String> getManifestAudioLanguagesAcrossAudioFormats(final Manifest manifest) throws ContentException {
        // Delegates entirely to the manifest; no FourCC conversion happens, so nothing here raises
        // the declared ContentException.
        return manifest.getAvailableAudioLanguagesAcrossAudioStreams();
    }
    
    /** Return all supported audio streams within the same audio language across the representation/manifest */
    @Nonnull
    public List<StreamIndex> getSupportedAudioStreams(@Nonnull final Manifest manifest,
                                                      @Nonnull final AudioFormat audioFormat,
                                                      @Nullable final String audioLanguage) {
        // audioLanguage may be null; it is passed to the manifest lookup unchanged, and that
        // lookup decides what null means.
        Preconditions.checkNotNull(manifest, "manifest");
        Preconditions.checkNotNull(audioFormat, "audioFormat");

        // Get supported streams by audio language, note audioLanguage may be null in this method call.
        final List<StreamIndex> supportedStreamIndices =
                manifest.getSupportedAudioStreams(audioLanguage, mDeviceCapabilityDetector.getSupportedAudioCodecs());
        // Streams whose format is not in this set for the requested format are dropped. The
        // manifest order of the remaining streams is kept.
        final ImmutableSet<AudioFormat> acceptableAudioFormats = AudioFormat.getLessThanOrEqualFormats(audioFormat);

        // Filter streams to return by audio format
        final ImmutableList.Builder<StreamIndex> acceptableAudioFormatStreamsBuilder = ImmutableList.builder();
        for (final StreamIndex stream : supportedStreamIndices) {
            final AudioFormat streamFormat = stream.getAudioFormat();
            if (acceptableAudioFormats.contains(streamFormat)) {
                acceptableAudioFormatStreamsBuilder.add(stream);
            }
        }

        // The result is immutable; callers that need to reorder it must copy it first.
        return acceptableAudioFormatStreamsBuilder.build();
    }

    /** The provided manifest should be an up to date manifest, so that the best possible streams and quality levels can be selected. */
    public StreamSelections selectStreams(final boolean shouldTryFixStartAudioBitrate,
                                          @Nonnull final Manifest manifest,
                                          @Nonnull final ContentSessionType contentSessionType,
                                          @Nonnull final AudioFormat audioFormat,
                                          @Nullable final String audioLanguage,
                                          @Nonnull final List<String> audioTrackIds,
                                          @Nullable final String audioTrackId,
                                          @Nonnull NetworkHistoryManager networkHistoryManager,
                                          @Nullable final Heuristics heuristics,
                                          @Nonnull final StartAudioBitrateSelectionMode startAudioBitrateSelectionMode,
                                          @Nullable final File storagePath,
                                          @Nullable final String subtitleTrackId,
                                          @Nonnull final PlayableContent contentDescriptor,
                                          @Nonnull final MediaQuality mediaQuality)
            throws ContentException {
        // heuristics, audioLanguage, audioTrackId, storagePath and subtitleTrackId are allowed to
        // be null here. storagePath is checked later, and only for download-style sessions.
        Preconditions.checkNotNull(manifest, "manifest");
        Preconditions.checkNotNull(contentSessionType, "contentSessionType");
        Preconditions.checkNotNull(audioFormat, "audioFormat");
        Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
        Preconditions.checkNotNull(networkHistoryManager, "networkHistoryManager");
        Preconditions.checkNotNull(startAudioBitrateSelectionMode, "startAudioBitrateSelectionMode");
        Preconditions.checkNotNull(contentDescriptor, "playableContent");
        Preconditions.checkNotNull(mediaQuality, "mediaQuality");

        // Computed before the branch for every session type, so an audio format with no FourCC
        // throws ContentException even in FIXED mode, which uses neither value.
        final int audioBitrateCap = mQualityConfig.getAudioBitrateCap(mediaQuality);
        final String audioFourCC = convertAudioFormatToFourCC(audioFormat);
        final String selectionParamString = getSelectionParamString(audioBitrateCap, startAudioBitrateSelectionMode, contentSessionType,
                mediaQuality, manifest);
        DLog.logf(String.format(Locale.US, "Selecting streams with following parameters: %s", selectionParamString));

        // Every inner branch returns or throws, so control never falls from the streaming cases
        // into PROGRESSIVE_PLAYBACK.
        switch (contentSessionType) {
            case LIVE_CACHE:
            case STREAMING:
                // With the flag off, start-bitrate mode is ignored and selection is by format and
                // bitrate cap only.
                if (!shouldTryFixStartAudioBitrate) {
                    // If we shouldn't try fix starting audio bitrate, use audio format based selector.
                    final AudioStreamAndQualitySelector selector = new AudioFormatBasedStreamAndQualitySelector(audioBitrateCap, audioFourCC);
                    return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, audioTrackId, selector,
                            selectionParamString);
                }

                switch (startAudioBitrateSelectionMode) {
                    case NETWORK_HISTORY_BASED:
                        // This mode needs heuristics carrying a playback config. Without it the
                        // call fails with UnsupportedOperationException rather than
                        // ContentException.
                        if (heuristics == null || heuristics.getHeuristicsPlaybackConfig() == null) {
                            throw new UnsupportedOperationException("Should not use NETWORK_HISTORY_BASED without miyagi configurations");
                        }
                        final NetworkHistoryAudioStreamAndQualitySelector networkHistoryBasedSelector = new NetworkHistoryAudioStreamAndQualitySelector(
                                networkHistoryManager, heuristics, audioBitrateCap);
                        return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, audioTrackId,
                                networkHistoryBasedSelector, selectionParamString);
                    case AUDIO_FORMAT_BASED:
                        final AudioStreamAndQualitySelector audioFormatBasedSelector = new AudioFormatBasedStreamAndQualitySelector(audioBitrateCap,
                                audioFourCC);
                        return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, audioTrackId,
                                audioFormatBasedSelector, selectionParamString);
                    // FIXED ignores the bitrate cap and FourCC and uses only the configured static
                    // bitrate.
                    case FIXED:
                        // NOTE: we don't support FIXED + Download yet. This code only works for streaming
                        final AudioStreamAndQualitySelector fixedSelector = new FixedAudioStreamAndQualitySelector(
                                mSmoothStreamingPlaybackConfig.getFixedStaticAudioBitrate());
                        return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, audioTrackId, fixedSelector,
                                selectionParamString);
                    // Any mode not listed above fails with IllegalArgumentException.
                    default:
                        throw new IllegalArgumentException("Please add more option to switch statement above");
                }
            case PROGRESSIVE_PLAYBACK:
            case DOWNLOAD:
                // A null storagePath fails here with a NullPointerException whose message names
                // the session type.
                Preconditions.checkNotNull(storagePath, String.format(Locale.US,
                        "storagePath should not be null for contentSessionType %s", contentSessionType));

                // The config switch chooses between the on-disk fragment path and a track-id-based
                // selector. The latter uses audioTrackIds even when that list is empty.
                return mSmoothStreamingPlaybackConfig.enableFragmentBasedAudioStreamSelectionForProgressivePlayback() ?
                    this.selectStreamsBasedOnDownloadedAudioFragments(manifest, contentSessionType, audioFormat, audioLanguage, audioTrackIds,
                            audioTrackId, contentDescriptor, storagePath, subtitleTrackId, mediaQuality, selectionParamString) : this
                            .selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, audioTrackId,
                                    new AudioTrackIdBasedStreamAndQualitySelector(audioTrackIds, audioBitrateCap, audioFourCC), selectionParamString);
            // Content cache always uses format-based selection, whatever
            // shouldTryFixStartAudioBitrate and the start-bitrate mode say.
            case CONTENT_CACHE: {
                final AudioStreamAndQualitySelector selector = new AudioFormatBasedStreamAndQualitySelector(audioBitrateCap, audioFourCC);
                return selectStreamsWithAudioStreamAndQualitySelectorSelector(manifest, audioFormat, audioLanguage, audioTrackId, selector,
                        selectionParamString);
            }
            // Any session type not handled above fails with IllegalArgumentException.
            default:
                throw new IllegalArgumentException(String.format("Invalid contentSessionType: %s", contentSessionType));
        }
    }
}
