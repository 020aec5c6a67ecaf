package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingDownloadExceptionUtils;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingRequestPrioritizationUtils;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.memory.SlowGrowingDirectBuffer;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class knows how to retrieve the PSSH header from an appropriate MP4 streaming fragment.
 */
public class PsshFragmentAcquirer {
    /**
     * Profiler metric names for PssHFragmentAcquirer
     */
    private static class ProfilerMetrics {
        /**
         * Name of the profiler metric for getting the PSSH Fragment.
         */
        private static final String RTW_ACQUIRE_PSSH_FRAGMENT = "rtwAcquirePSSHFragment";
        /**
         * Name of the profiler metric for loading the PSSH Fragment from disk.
         */
        private static final String RTW_LOAD_PSSH_FRAGMENT_FROM_DISK = "rtwLoadPSSHFragmentFromDisk";
        /**
         * Name of the profiler metric for parsing the PSSH fragment.
         */
        private static final String RTW_PARSE_PSSH_FRAGMENT = "rtwParsePSSHFragment";
    }

    /**
     * The initial buffer length for the video fragment buffer used while parsing the PSSH fragment.
     */
    private static final int VIDEO_FRAGMENT_BUFFER_DEFAULT_LENGTH_BYTES = 1024 * 1024;
    /**
     * Compression is disabled when downloading PSSH fragments.
     * */
    private static final boolean PSSH_FRAGMENT_DISABLE_COMPRESSION = true;


    private final MediaProfiler mMediaProfiler;
    private final RetryingObjectAcquirer<ProtectionHeader> mDelegate;
    private final SmoothStreamingContentStore mContentStore;
    private final SmoothStreamingDownloadExceptionUtils mExceptionUtils;
    private final Mp4FragmentParser mParser;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    /**
     * May be null; it is only compared against PLAYREADY when parsing, so null behaves like any
     * other non-PlayReady scheme.
     */
    private final DrmScheme mDrmScheme;

    /**
     * Wires the production collaborators: a fresh retrying acquirer per instance and the shared
     * playback config singleton for both config and prioritization.
     */
    public PsshFragmentAcquirer(@Nonnull final DownloadService downloadService,
                                @Nonnull final ContentManagementEventBus contentEventBus,
                                @Nonnull final MediaProfiler mediaProfiler,
                                @Nonnull final SmoothStreamingContentStore contentStore,
                                @Nonnull final Mp4FragmentParser parser,
                                @Nullable final DrmScheme drmScheme) {
        this(mediaProfiler,
                new RetryingObjectAcquirer<ProtectionHeader>(downloadService, contentEventBus),
                contentStore,
                new SmoothStreamingDownloadExceptionUtils(),
                parser,
                SmoothStreamingPlaybackConfig.INSTANCE,
                new SmoothStreamingRequestPrioritizationUtils(SmoothStreamingPlaybackConfig.INSTANCE),
                drmScheme);
    }

    /**
     * This constructor should only be called directly by test code to inject dependencies.
     */
    @VisibleForTesting
    PsshFragmentAcquirer(@Nonnull final MediaProfiler mediaProfiler,
                         @Nonnull final RetryingObjectAcquirer<ProtectionHeader> delegate,
                         @Nonnull final SmoothStreamingContentStore contentStore,
                         @Nonnull final SmoothStreamingDownloadExceptionUtils exceptionUtils,
                         @Nonnull final Mp4FragmentParser parser,
                         @Nonnull final SmoothStreamingPlaybackConfig config,
                         @Nonnull final SmoothStreamingRequestPrioritizationUtils prioritizationUtils,
                         @Nullable final DrmScheme drmScheme) {
        mMediaProfiler = Preconditions.checkNotNull(mediaProfiler, "mediaProfiler");
        mDelegate = Preconditions.checkNotNull(delegate, "delegate");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mExceptionUtils = Preconditions.checkNotNull(exceptionUtils, "exceptionUtils");
        mParser = Preconditions.checkNotNull(parser, "parser");
        mConfig = Preconditions.checkNotNull(config, "config");
        mPrioritizationUtils = Preconditions.checkNotNull(prioritizationUtils, "prioritizationUtils");
        mDrmScheme = drmScheme;
    }

    /**
     * Download a fragment and retrieve the PSSH header from it. If the fragment has already been downloaded and it is
     * available on local storage, load the local copy.
     *
     * @return The PSSH header from the requested fragment.
     *
     * @throws ContentException Will throw a ContentException to the caller if the fragment cannot be acquired
     * or read.
     */
    public ProtectionHeader getProtectionHeaderFromFragment(final int qualityIndex,
            final int fragmentTimeIndex,
            final ContentUrlSelector contentUrlSelector,
            final ContentSessionContext context,
            final boolean isVideo,
            final String sessionInfoToken) throws ContentException {

        // Video or audio stream is picked from the session's current stream selections, not from
        // the URL selector.
        final StreamIndex streamIndex = (isVideo) ? context.getStreamSelections().getVideoStream()
                : context.getStreamSelections().getAudioStream();
        // Only the first entry of the sorted quality levels for qualityIndex is used, so an empty
        // array throws here before any download or disk access.
        final SmoothStreamingURI uriComponents = new SmoothStreamingURI(streamIndex,
                streamIndex.getSortedQualityLevels(qualityIndex)[0], qualityIndex, fragmentTimeIndex, true);
        final RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks<ProtectionHeader> callbacks =
                new RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks<ProtectionHeader>() {
            @Override
            public void deleteLocalObject() {
                // Called after a local read fails, so the attempt that follows downloads a fresh
                // copy instead of rereading the bad one.
                mContentStore.deleteErroredFragment(context, uriComponents);
            }

            @Override
            public Map<String, String> getObjectHeaders() {
                return uriComponents.getDownloadHeaders();
            }

            @Override
            public String getObjectUrl(final ContentUrl currentContentUrl) {
                return uriComponents.getAbsoluteUrl(currentContentUrl.getUrl());
            }

            @Override
            public boolean localObjectExists() {
                // Any stored fragment at this position counts, so readLocalObject may load a
                // different quality than qualityIndex; it takes whatever getBestQualityAvailable
                // returns.
                return mContentStore.isAnyFragmentAvailable(context, uriComponents);
            }

            @Override
            public ProtectionHeader readLocalObject() throws ContentException {
                ByteBuffer fragmentBuffer;
                // The metric is stopped in finally so a failing lookup or load still closes it.
                mMediaProfiler.start(ProfilerMetrics.RTW_LOAD_PSSH_FRAGMENT_FROM_DISK);
                try {
                    final SmoothStreamingURI currentFragment = mContentStore.getBestQualityAvailable(context, uriComponents);
                    fragmentBuffer = mContentStore.loadFragment(context, currentFragment);
                } finally {
                    mMediaProfiler.stop(ProfilerMetrics.RTW_LOAD_PSSH_FRAGMENT_FROM_DISK);
                }

                // The whole capacity is copied from position zero, whatever position the loader
                // left; for example, a 4096-byte buffer yields a 4096-byte array.
                final int length = fragmentBuffer.capacity();
                final byte[] fragmentBytes = new byte[length];
                fragmentBuffer.rewind();
                fragmentBuffer.get(fragmentBytes, 0, length);

                ProtectionHeader protectionHeader;
                mMediaProfiler.start(ProfilerMetrics.RTW_PARSE_PSSH_FRAGMENT);
                try {
                    // A new 1 MiB (1,048,576-byte) buffer is created for every read, so parses
                    // never share it.
                    final SlowGrowingDirectBuffer videoBuffer = new SlowGrowingDirectBuffer(VIDEO_FRAGMENT_BUFFER_DEFAULT_LENGTH_BYTES);
                    // The PSSH flag is true only for PlayReady; a null scheme passes false.
                    protectionHeader = mParser.parse(fragmentBytes, 0, length, uriComponents.isAudio(),
                            videoBuffer).getPssh(mDrmScheme == DrmScheme.PLAYREADY);
                } finally {
                    mMediaProfiler.stop(ProfilerMetrics.RTW_PARSE_PSSH_FRAGMENT);
                    // The loaded buffer goes back to the store even when parsing throws; the
                    // parser works on the copied array, not on this buffer.
                    mContentStore.releaseBuffer(context.getSessionType(), fragmentBuffer);
                }

                return protectionHeader;
            }

            @Override
            public void save(final InputStream streamWithFragmentBytes, final int bytesLoaded) throws ContentException {
                // The selector comes from the context, which need not be the contentUrlSelector
                // passed to this method.
                final ContentUrlSelector urlSelector = context.getContentUrlSelector();
                // The selector may be null, in which case no download URL is recorded.
                final String downloadURL = urlSelector == null ? null : urlSelector.getCurrentContentUrl().getUrl();
                mContentStore.storeFragment(context, uriComponents, streamWithFragmentBytes, bytesLoaded, downloadURL);
            }

            @Override
            public ContentException translateException(final Exception e, @Nullable final DownloadStatistics stats) {
                return mExceptionUtils.translateExceptionForFragment(e, null, stats);
            }
        };

        // The timing covers every attempt, including local reads, downloads and retry delays.
        mMediaProfiler.start(ProfilerMetrics.RTW_ACQUIRE_PSSH_FRAGMENT);
        try {
            // forceRefresh is false, so a readable local fragment is always reused before any
            // download is tried.
            return mDelegate.acquireObject(contentUrlSelector,
                    context.getContent(),
                    context.getSessionType(),
                    mConfig.getNumberOfPsshFragmentDownloadTries(),
                    mConfig.getStreamingRetryDelayBackoff(),
                    null /* backoffPolicy */,
                    callbacks,
                    mPrioritizationUtils.computeFragmentPriority(context.getEffectiveSessionType(), uriComponents, 0),
                    PSSH_FRAGMENT_DISABLE_COMPRESSION,
                    /* use hex encoding for dash content, it is ignored for others */true,
                    mConfig.getPsshFragmentDownloadTimeout(),
                    false,  /* forceRefresh */
                    sessionInfoToken,
                    DownloadType.FRAGMENT,
                    context.getSpecification().getContentType());
        } finally {
            mMediaProfiler.stop(ProfilerMetrics.RTW_ACQUIRE_PSSH_FRAGMENT);
        }
    }

    /**
     * Download a fragment and retrieve the PSSH header from it, using the same index for quality and fragment time.
     * If the fragment has already been downloaded and it is available on local storage, load the local copy.
     *
     * @return The PSSH header from the requested fragment.
     * @throws ContentException Will throw a ContentException to the caller if the fragment cannot be acquired
     * or read.
     */
    public ProtectionHeader getProtectionHeaderFromFragment(final int downloadQuality,
                                                            final ContentUrlSelector contentUrlSelector,
                                                            final ContentSessionContext context,
                                                            final boolean isVideo,
                                                            final String sessionInfoToken) throws ContentException {
        // The single index is passed as both the quality index and the fragment time index.
        return getProtectionHeaderFromFragment(downloadQuality, downloadQuality, contentUrlSelector, context, isVideo,
                                               sessionInfoToken);
    }
}
