/*
 * Fetches and validates a manifest by pairing a generic RetryingObjectAcquirer with callbacks that
 * read from and write to the content store. The delegate handles retries and downloads, and this
 * class supplies the retry count, backoff, priority, compression flag and timeout from config,
 * several of them depending on whether the stream is live. Reading a local manifest follows one
 * path: load the buffer, pass a copy of its view to the capturer, parse, report the multi-period
 * flag, then validate. Validation and argument failures are sent to the capturer and rethrown as
 * MALFORMED_MANIFEST. Profiler timings wrap the whole acquisition, the disk load and the parse,
 * and shutdown only forwards to the capturer.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.connectivity.ExponentialBackoff;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingDownloadExceptionUtils;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingRequestPrioritizationUtils;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.smoothstream.manifest.validation.ManifestValidationException;
import com.amazon.avod.content.smoothstream.manifest.validation.ManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.validation.ManifestValidatorFactory;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.util.URLUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used to acquire what streams are available and where to access the content. Uses
 * {@link RetryingObjectAcquirer} to provide standard streaming retry behavior; uses SS
 * per-asset-type configuration to control priority and retry delay period.
 */
public class ManifestAcquirer implements ManifestAcquirerInterface {

    private final MediaProfiler mMediaProfiler;
    private final DeviceIdentity mDeviceIdentity;
    /**
     * Owns the retry and download loop; this class only supplies callbacks and settings per call.
     */
    private final RetryingObjectAcquirer<Manifest> mDelegate;
    private final SmoothStreamingContentStore mContentStore;
    private final SmoothStreamingDownloadExceptionUtils mExceptionUtils;
    private final ManifestParser mParser;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    private final ManifestValidator mManifestValidator;
    private final ManifestCapturerInterface mManifestCapturer;

    /**
     * Chooses between the live and non-live try count and timeout in getManifestFromUrl.
     */
    private final boolean mIsLiveStream;

    /**
     * Accesses Manifest data via the SmoothStreamingContentStore. Is backed by
     * a RetryingObjectAcquirer which uses SS per-asset-type configuration to control priority and retry delay
     * period.
     *
     * @param downloadService the DownloadService to use to download the manifest.
     * @param bus the ContentManagementEventBus handed to the RetryingObjectAcquirer.
     * @param mediaProfiler the performance profiler.
     * @param contentStore the store used to load/save the manifest.
     * @param parser the ManifestParser used to parse the manifest.
     */
    public ManifestAcquirer(@Nonnull final DownloadService downloadService,
            @Nonnull final ContentManagementEventBus bus,
            @Nonnull final MediaProfiler mediaProfiler, @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final ManifestParser parser, @Nonnull final ManifestCapturerInterface manifestCapturer, final boolean isLiveStream) {
        // Pulls the device identity, config and prioritization from shared singletons; only the
        // injected collaborators differ from the test constructor.
        this(mediaProfiler,
             MediaSystemSharedDependencies.getInstance().getDeviceIdentity(),
             new RetryingObjectAcquirer<Manifest>(downloadService, bus),
             contentStore,
             new SmoothStreamingDownloadExceptionUtils(),
             parser,
             SmoothStreamingPlaybackConfig.INSTANCE,
             new SmoothStreamingRequestPrioritizationUtils(SmoothStreamingPlaybackConfig.INSTANCE),
             new ManifestValidatorFactory().createManifestValidator(),
             manifestCapturer,
             isLiveStream);
    }

    /**
     * For unit testing only: allows injection of new ManifestParser, SmoothStreamingDownloadExceptionUtils
     * and ObjectAcquirer components.
     */
    @VisibleForTesting
    ManifestAcquirer(@Nonnull final MediaProfiler mediaProfiler,
                     @Nonnull final DeviceIdentity deviceIdentity,
                     @Nonnull final RetryingObjectAcquirer<Manifest> delegate,
                     @Nonnull final SmoothStreamingContentStore contentStore,
                     @Nonnull final SmoothStreamingDownloadExceptionUtils exceptionUtils,
                     @Nonnull final ManifestParser parser,
                     @Nonnull final SmoothStreamingPlaybackConfig config,
                     @Nonnull final SmoothStreamingRequestPrioritizationUtils prioritizationUtils,
                     @Nonnull final ManifestValidator manifestValidator,
                     @Nonnull final ManifestCapturerInterface manifestCapturer,
                     final boolean isLiveStream) {
        // Every dependency is checked here, so a missing one fails at construction instead of
        // during playback.
        mMediaProfiler = Preconditions.checkNotNull(mediaProfiler, "mediaProfiler");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        mDelegate = Preconditions.checkNotNull(delegate, "delegate");
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mExceptionUtils = Preconditions.checkNotNull(exceptionUtils, "exceptionUtils");
        mParser = Preconditions.checkNotNull(parser, "parser");
        mConfig = Preconditions.checkNotNull(config, "config");
        mPrioritizationUtils = Preconditions.checkNotNull(prioritizationUtils, "prioritizationUtils");
        mManifestValidator = Preconditions.checkNotNull(manifestValidator, "manifestValidator");
        mManifestCapturer = Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
        mIsLiveStream = isLiveStream;
    }

    @Override
    public Manifest getManifestFromUrl(@Nonnull final ContentUrlSelector contentUrlSelector,
                                       @Nonnull final String dtid,
                                       @Nonnull final File storagePath,
                                       @Nonnull final PlayableContent content,
                                       @Nonnull final ContentSessionType sessionType,
                                       final boolean forceManifestDownload,
                                       @Nonnull final DrmScheme drmScheme,
                                       @Nonnull final LifecycleProfiler lifecycleProfiler,
                                       @Nullable final String sessionToken,
                                       @Nonnull final ContentType contentType)
            throws ContentException {
        // A fresh callback object is built per call, capturing this call's session type, storage
        // path, content and dtid, so concurrent calls do not share local-object state.
        final RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks<Manifest> callbacks =
                new RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks<Manifest>() {
            @Override
            public void deleteLocalObject() {
                // Lets the delegate discard a stored manifest it could not use, for example before
                // it downloads again.
                mContentStore.deleteErroredContent(sessionType, storagePath, content);
            }

            @Override
            public Map<String, String> getObjectHeaders() {
                return Collections.emptyMap();
            }

            @Override
            public String getObjectUrl(final ContentUrl contentUrl) {
                return contentUrl.getUrl();
            }

            @Override
            public boolean localObjectExists() {
                // The availability check is keyed by dtid, the same key loadManifest and
                // storeManifest use.
                return mContentStore.isManifestAvailable(sessionType, storagePath, content, dtid);
            }

            @Override
            public Manifest readLocalObject() throws ContentException {
                // The disk-load timer is stopped in finally, so it ends even if loadManifest
                // throws; the parse timers are then never started.
                mMediaProfiler.start(ProfilerMetrics.RTW_LOAD_MANIFEST_FROM_DISK);

                final ByteBuffer buffer;
                try {
                    buffer = mContentStore.loadManifest(sessionType, storagePath, content, dtid);
                } finally {
                    mMediaProfiler.stop(ProfilerMetrics.RTW_LOAD_MANIFEST_FROM_DISK);
                }

                mMediaProfiler.start(ProfilerMetrics.RTW_PARSE_MANIFEST);
                lifecycleProfiler.start(ProfilerMetrics.RTW_PARSE_MANIFEST);

                // Capture runs before parsing, so a manifest that later fails to parse or validate
                // has already been recorded. The slice has its own position over the same bytes,
                // so parsing the original buffer does not move the capturer's view. The Buffer
                // cast makes the rewind call bind to the Buffer method rather than the ByteBuffer
                // override, which some runtimes lack.
                mManifestCapturer.capture(
                        new Date().getTime(),
                        (ByteBuffer) ((Buffer) buffer.slice()).rewind(),
                        contentUrlSelector.getCurrentContentUrl().getSessionId(),
                        mDeviceIdentity.getDeviceId(),
                        getObjectUrl(contentUrlSelector.getCurrentContentUrl()),
                        contentUrlSelector.getCurrentContentUrl().isTnf()
                );

                try {
                    // The validator returns the manifest it accepts, and that result is what the
                    // delegate returns to the caller. captureParsedData runs before validation, so
                    // the multi-period flag is recorded even for a manifest that fails validation.
                    final Manifest manifest = mParser.parse(buffer, drmScheme);
                    mManifestCapturer.captureParsedData(manifest.hasMultiPeriodSupport());
                    return mManifestValidator.validate(manifest);
                } catch (final ManifestValidationException | IllegalArgumentException exception) {
                    mManifestCapturer.uploadFromException(exception);
                    // The URL is passed through nullWhenMalformed, so the exception carries null
                    // instead of an unparseable URL.
                    throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST,
                            exception.getMessage(), null,
                            URLUtils.nullWhenMalformed(getObjectUrl(contentUrlSelector.getCurrentContentUrl())));
                } finally {
                    // This runs on success and on failure, so both parse timers always end and the
                    // buffer goes back to the store; the buffer must not be used after this point.
                    mMediaProfiler.stop(ProfilerMetrics.RTW_PARSE_MANIFEST);
                    lifecycleProfiler.end(ProfilerMetrics.RTW_PARSE_MANIFEST);
                    mContentStore.releaseBuffer(sessionType, buffer);
                }
            }

            @Override
            public void save(final InputStream inputStream, final int objectSizeBytes) throws ContentException {
                // The store receives the download stream and its declared byte size; the
                // local-read callbacks then find it under the same dtid.
                mContentStore.storeManifest(sessionType, storagePath, content, dtid, inputStream, objectSizeBytes);
            }

            @Override
            public ContentException translateException(final Exception exception,
                    @Nullable final DownloadStatistics downloadStats) {
                // Download failures are turned into ContentExceptions by the manifest-specific
                // translator, which gets null as its second argument.
                return mExceptionUtils.translateExceptionForManifest(exception, null, downloadStats);
            }
        };

        // This timer covers the whole acquisition, including every retry and the local read and
        // parse.
        mMediaProfiler.start(ProfilerMetrics.RTW_ACQUIRE_MANIFEST);
        try {
            // Example: with live true, both the try count and the timeout come from the live
            // settings. Exponential backoff is built from the configured minimum, maximum and
            // growth factor only when config allows it; otherwise null is passed. The compression
            // argument is true exactly when compression is disabled.
            return mDelegate.acquireObject(
                    contentUrlSelector,
                    content,
                    sessionType,
                    mConfig.getNumberOfManifestDownloadTries(mIsLiveStream),
                    mConfig.getStreamingRetryDelayBackoff(),
                    mConfig.isManifestRetryWithExponentialBackoffAllowed() ? new ExponentialBackoff(mConfig.getManifestDownloadRetryMinBackoffMillis().getTotalMilliseconds(),
                        mConfig.getManifestDownloadRetryMaxBackoffMillis().getTotalMilliseconds(),
                        mConfig.getManifestDownloadRetryBackoffGrowthFactor()) : null,
                    callbacks,
                    mPrioritizationUtils.computeManifestPriority(sessionType),
                    !mConfig.isManifestDownloadCompressionEnabled(), /* Annoyingly inverted */
                    mConfig.requestEncodedDashManifest(),
                    mIsLiveStream ? mConfig.getLiveManifestDownloadTimeout() : mConfig.getManifestDownloadTimeout(),
                    forceManifestDownload,
                    sessionToken,
                    DownloadType.MANIFEST,
                    contentType);
        } finally {
            mMediaProfiler.stop(ProfilerMetrics.RTW_ACQUIRE_MANIFEST);
        }
    }

    @Override
    public void shutdown() {
        // Only the capturer holds resources to release; the acquirer itself has no other state to
        // stop.
        mManifestCapturer.shutdown();
    }

    /**
     * Each name is used by a start and stop pair, and those calls must pass the same string for a
     * timing to close.
     */
    private static class ProfilerMetrics {
        private static final String RTW_ACQUIRE_MANIFEST = "rtwAcquireManifest";
        private static final String RTW_LOAD_MANIFEST_FROM_DISK = "rtwLoadManifestFromDisk";
        private static final String RTW_PARSE_MANIFEST = "rtwParseManifest";
    }
}
