package com.amazon.avod.content.downloading.progressive;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessorBase;
import com.amazon.avod.content.downloading.DefaultDownloadAvailabilityController;
import com.amazon.avod.content.event.ContentEventDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Accessor for progressive downloads. On start it checks for free disk space, and it caps retries
 * of known transient errors using the configured limit.
 */
public class DownloadContentAccessor extends ContentAccessorBase {

    /**
     * List of {@link ContentError}s that are considered retriable errors.
     */
    private static final ImmutableSet<ContentError> RETRIABLE_ERRORS =
            ImmutableSet.of(ContentError.CDN_ERROR, 
                            ContentError.NETWORK_ERROR, 
                            ContentError.SERVICE_ERROR, 
                            ContentError.UNKNOWN_ERROR,
                            ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR, 
                            ContentError.INVALID_CONTENT_LENGTH);

    private final SmoothStreamingPlaybackConfig mConfig;
    private final FileSystem mFileSystem;

    /**
     * Constructor
     */
    public DownloadContentAccessor(final ContentManagementEventBus eventBus,
            final DownloadTaskFactory downloadTaskFactory,
            final FileSystem fileSystem,
            final SmoothStreamingPlaybackConfig config,
            final DownloadService downloadService,
            final ContentUrlSelector contentUrlSelector) {
        // Every instance uses a fresh DefaultDownloadAvailabilityController; callers cannot supply
        // one.
        super(new DefaultDownloadAvailabilityController(),  eventBus, downloadTaskFactory, downloadService, contentUrlSelector);
        mConfig = config;
        mFileSystem = fileSystem;
    }

    @Override
    public void onBufferFilled() {
        // Position 0 means the whole content must be on disk before ContentEventDownloaded is
        // posted.
        if (mDownloadTask.isFullyDownloadedFromNanos(0)) {
            postEvent(new ContentEventDownloaded(mSessionContext.getContent(),
                                                 mSessionContext.getSessionType()));
        }
    }

    /**
     * Checks that there is enough space on disk to write all the remaining chunks of requested content.
     *
     * @throws ContentException if there is insufficient space to complete downloading requested content.
     */
    protected void ensureNecessarySpaceToCompleteDownload() throws ContentException {
        final long remainingNeededSizeInBytes = getRemainingNeededSizeInBytes();

        // Zero remaining bytes skips the free-space check and any storage request.
        if (remainingNeededSizeInBytes == 0L) {
            DLog.logf("Content fully available on disk.");
        } else {
            DLog.logf("Estimated remaining content size on disk is %s MB", DataUnit.BYTES.toMegaBytes(remainingNeededSizeInBytes));

            //Check if there is enough disk space to cache all missing content
            final long remainingDiskSpaceInBytes = mFileSystem.getRemainingDiskSpaceInBytes(mSessionContext.getStoragePath());
            final long diskSpaceOverheadInBytes = DataUnit.MEGABYTES.toBytes(mConfig.getDiskSpaceOverheadMegs());
            // The overhead is a margin on top of the missing bytes. Example: 500 MB still needed
            // plus 100 MB overhead requires 600 MB free.
            final long requiredSpaceInBytes = remainingNeededSizeInBytes + diskSpaceOverheadInBytes;
            DLog.logf("Free disk space is %s MB, disk space overhead is %s MB", DataUnit.BYTES.toMegaBytes(remainingDiskSpaceInBytes),
                    DataUnit.BYTES.toMegaBytes(diskSpaceOverheadInBytes));

            if (remainingDiskSpaceInBytes < requiredSpaceInBytes) {
                final String errorMessage = String.format("Disk is too full before starting download for %s "
                        + "(Disk space remaining : %s MB)",
                        mSessionContext.getContent().getTitleId(),
                        DataUnit.BYTES.toMegaBytes(remainingDiskSpaceInBytes));

                DLog.logf(errorMessage);

                //If there is not enough space for the file to be downloaded, let the system clean up storage (at its
                //discretion). If the request is still not satisfiable, then fail the download.
                if (mFileSystem.requestStorage(requiredSpaceInBytes, mSessionContext.getStoragePath())) {
                    //The system has indicated that storage space will be made available
                    DLog.logf("Platform has indicated storage will be made available by OS, starting download %s despite lack of space",
                            mSessionContext.getContent().getTitleId());
                } else {
                    //The system could not free space for us either so make an attempt to fail nicely.
                    final ContentException contentException = new ContentException(ContentError.DISK_FULL, errorMessage);
                    // Notify that an error occurred during download
                    super.onDownloadError(null, null, contentException, 0, null);
                    // Thrown after the error has been reported, so start() fails to its caller as
                    // well.
                    throw contentException;
                }
            }
        }
    }

    /**
     * <p>Handle download errors:</p>
     * <pre>
     * 1. If it is a known retriable error and it didn't exceed
     *     the number of allowed retries, schedule a retry.
     *
     * 2. If it is an invalid content length error, schedule a retry.
     *
     * 3. If it is a data connection unavailable error for a download
     *    session, ignore it.
     *
     * 4. If the error didn't fall under any of the categories
     *    described above, post a fatal error event.
     * </pre>
     *
     * @param contentUrl used when the download error occurred
     * @param contentChunk being downloaded
     * @param contentException that occurred for download
     * @param tryCount The number of the current try / retry (first download has zero retries)
     * @param httpHeaderFields HTTP header fields of the failed response, if any
     *
     * @see ContentException
     */
    @Override
    public void onDownloadError(final ContentUrl contentUrl,
                                final SmoothStreamingURI contentChunk,
                                final ContentException contentException,
                                final int tryCount,
                                @Nullable final Map<String, List<String>> httpHeaderFields) {
        // Checking whether the download error is a current recoverable error or not and considering the
        // number of allowed retries.
        final ContentException.ContentError error = contentException.getErrorCode();
        // Only the error codes in RETRIABLE_ERRORS count toward the retry limit below.
        final boolean isRetriable = RETRIABLE_ERRORS.contains(error);
        final int maxNumberOfRetries = mConfig.getNumberOfRetriesBeforeEndingProgressiveDownload();

        // tryCount starts at 0, so a limit of 3 lets tries 0 through 3 go to the base handler and
        // fails try 4. INVALID_CONTENT_LENGTH skips the limit entirely.
        if ((isRetriable && (tryCount <= maxNumberOfRetries))
                || (contentException.getErrorCode() == ContentError.INVALID_CONTENT_LENGTH)) {
            // The base handler decides how the retry is actually scheduled.
            super.onDownloadError(contentUrl, contentChunk, contentException, tryCount, httpHeaderFields);
        } else if (mSessionContext.isDownload()
                && contentException.getErrorCode() == ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR) {
            // A missing data connection is not reported as a fatal error for download sessions.
        } else {
            // Reached for unlisted codes, exhausted retries, and DATA_CONNECTION_UNAVAILABLE_ERROR
            // outside download sessions.
            DLog.logf("Messaging fatal error: %s (isRetriable = %s, tryCount = %d/%d)", error, isRetriable,
                    tryCount, maxNumberOfRetries);
            // Exception was unrecognized or we have exhausted the retries, so we need to message the fatal error.
            super.postEvent(new FatalContentEventError(mSessionContext.getContent(), mSessionContext.getSessionType(),
                    contentException, null, null, httpHeaderFields, getConsumptionId()));
        }
    }

    @Override
    public void start(final ContentSessionContext sessionContext) throws ContentException {
        super.start(sessionContext);

        // Runs only after the base start has completed; a ContentException thrown here still
        // propagates from start().
        ensureNecessarySpaceToCompleteDownload();
    }
}
