/*
 * Downloads one media file as HTTP Range requests, each covering a chunk of a byte range not yet
 * marked downloaded. Requests wait in a queue and are submitted to the download service up to a
 * fixed in-flight limit. The class is also the listener for its own requests. Progress callbacks
 * checkpoint partial ranges. A success marks the whole range, saves the shared status and submits
 * more queued requests. A failure is posted as fatal or retried against the current content URL.
 * start must run first, because it builds the queue and the in-flight map that the callbacks read.
 * stop cancels in-flight requests and closes the media file. Once downloaded bytes equal the file
 * size, a stream stat file is written to the content store.
 */
package com.amazon.avod.content.backgrounddownload;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.downloading.progressive.SerializableStreamStatus;
import com.amazon.avod.content.event.ContentEventDownloadUpdate;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.SmoothStreamingDownloadExceptionUtils;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRange;
import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRangeUtils;
import com.amazon.avod.content.smoothstream.storage.singlefile.DownloadContentStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFile;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFileStatus;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Downloads a single media file as a series of byte range requests.
 */
class SingleFileDownloader implements DownloadTask, DownloadListener {

    /**
     * Every request gets this same timestamp in its priority. Only the chunk size differs between
     * requests' priorities.
     */
    private static final long DEFAULT_TIMESTAMP_NANOS = 0;
    /**
     * Turns download exceptions into ContentException values, whose error codes onFailure
     * inspects.
     */
    private final SmoothStreamingDownloadExceptionUtils mExceptionUtils = new SmoothStreamingDownloadExceptionUtils();
    private final DownloadService mDownloadService;
    private final MediaFile mMediaFile;
    private final MediaFileStatus mMediaFileStatus;
    /**
     * Shared with the other downloaders of the same content, so it is locked while a range is
     * marked and saved.
     */
    private final DownloadContentStatus mDownloadContentStatus;
    private final ContentManagementEventBus mContentManagementEventBus;
    private final PlayableContent mPlayableContent;
    /**
     * Gives the absolute URL of each request, resolved against the current content URL. It also
     * supplies the stream used for the stat file and whether the samples are audio or video.
     */
    private final SmoothStreamingURI mLastUri;
    private final ContentUrlSelector mContentUrlSelector;
    private final SmoothStreamingContentStore mContentStore;
    private final ContentSessionContext mContext;
    /*
     * {@link DownloadRequestStatus} instances for a {@link DownloadRequest}.
     */
    private ConcurrentMap<DownloadRequest, DownloadRequestStatus> mDownloadingRequests;

    /**
     * Held while mStarted is checked and requests are submitted. Once stop clears mStarted under
     * this lock, neither submitDownloadRequest nor retryDownloadRequest sends anything.
     */
    private final Object mSubmitRequestMutex = new Object();


    /**
     * Upper bound on mDownloadingRequests.size() checked before each new submission.
     */
    private final int mNumberOfConcurrentDownloadRequests;

    /**
     * Set by start and cleared by stop under the mutex. The submit and retry paths check it before
     * sending.
     */
    private boolean mStarted;
    private final long mMaxChunkSizeBytes;
    /**
     * Number of unsaved bytes an in-flight request must exceed before its partial range is marked
     * downloaded.
     */
    private final long mCheckPointStepBytes;
    private final long mDownloadTimeoutNanos;

    /**
     * Requests built but not yet submitted. They are polled only under mSubmitRequestMutex.
     */
    private final Queue<DownloadRequest> mDownloadRequests;

    private final SingleFileDownloadConfig mSingleFileDownloadConfig;
    /**
     * A CDN error becomes fatal only when a request's try count is above this value.
     */
    private final int mMaxDownloadRetries;

    /**
     * Checks the required arguments for null and reads the retry limit and SD card flag from the
     * config singleton. Chunk size, checkpoint step and timeout come from the caller instead. No
     * request exists until start builds them.
     */
    SingleFileDownloader(
            @Nonnull final DownloadService downloadService,
            @Nonnull final MediaFile mediaFile,
            @Nonnull final MediaFileStatus mediaFileStatus,
            @Nonnull final DownloadContentStatus downloadContentStatus,
            @Nonnull final ContentManagementEventBus contentManagementEventBus,
            @Nonnull final PlayableContent playableContent,
            @Nonnull final SmoothStreamingURI lastUri,
            @Nonnull final ContentUrlSelector contentUrlSelector,
            final int numberOfConcurrentDownloadRequests,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final ContentSessionContext context,
            final long maxChunkSizeBytes,
            final long checkPointStepBytes,
            final long downloadTimeoutNanos) {
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mMediaFile = Preconditions.checkNotNull(mediaFile, "mediaFile");
        mDownloadContentStatus = Preconditions.checkNotNull(downloadContentStatus, "downloadContentStatus");
        mContentManagementEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mMediaFileStatus = Preconditions.checkNotNull(mediaFileStatus, "mediaFileStatus");
        mPlayableContent = Preconditions.checkNotNull(playableContent, "playableContent");
        mLastUri = Preconditions.checkNotNull(lastUri, "lastUri");
        mContentUrlSelector = Preconditions.checkNotNull(contentUrlSelector, "contentUrlSelector");
        mNumberOfConcurrentDownloadRequests = numberOfConcurrentDownloadRequests;
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mContext = Preconditions.checkNotNull(context, "context");
        mMaxChunkSizeBytes = maxChunkSizeBytes;
        mCheckPointStepBytes = checkPointStepBytes;
        mDownloadTimeoutNanos = downloadTimeoutNanos;
        mDownloadRequests = Queues.newConcurrentLinkedQueue();
        mSingleFileDownloadConfig = SingleFileDownloadConfig.getInstance();
        mMaxDownloadRetries = mSingleFileDownloadConfig.getMaxDownloadRetries();
    }

    /**
     * Rebuilds the pending queue from the gaps between the ranges already marked downloaded, with
     * each gap cut into chunks of at most mMaxChunkSizeBytes. The queue is cleared first, so
     * calling start again does not queue duplicate ranges. A gap chunk from 400 to 699 becomes the
     * header "bytes=400-699", whose end is inclusive.
     */
    private void buildDownloadRequests() {
        mDownloadRequests.clear();
        for (ByteRange byteRange : ByteRangeUtils.getUnDownloadedByteRanges(
                mMediaFileStatus.getSortedDownloadedByteRanges(),
                mMediaFileStatus.getFileSizeBytes(), mMaxChunkSizeBytes)) {
            final Map<String, String> headers = ImmutableMap.<String, String>of("Range",
                String.format("bytes=%s-%s", byteRange.getStart(), byteRange.getEnd()));
            // Resolved once here against the current content URL. A retry resolves it again, so
            // the URL selector's later choice is used.
            final String absoluteUrl = mLastUri.getAbsoluteUrl(mContentUrlSelector.getCurrentContentUrl().getUrl());
            final SingleFileSaveCallback saveCallback = new SingleFileSaveCallback(mMediaFile, byteRange);
            // The chunk size is cast to int for the priority.
            final DownloadRequestPriority priority = new DownloadRequestPriority(
                PriorityTier.BACKGROUND, (int)byteRange.getSizeBytes(), DEFAULT_TIMESTAMP_NANOS);
            // Registers this object as listener. The final true is the value later read back
            // through shouldDisableCompression when a retry copies the request.
            final BasicDownloadRequest request = new BasicDownloadRequest(absoluteUrl, headers, saveCallback, this,
                mDownloadTimeoutNanos,
                priority,
                true);
            mDownloadRequests.offer(request);
        }
        // A fresh empty map replaces any previous one, dropping entries from an earlier run.
        mDownloadingRequests = Maps.newConcurrentMap();
    }

    /**
     * Get the consumption Id
     *
     * @return Consumption ID for the given session, or null if there is no {@link ContentUrlSelector}.
     */
    @Nullable
    private String getConsumptionId() {
        // Returns null only when the selector field is null.
        return mContentUrlSelector != null ? mContentUrlSelector.getCurrentContentUrl().getSessionId() : null;
    }

    /**
     * Copies headers, save callback, listener, timeout, priority and compression setting into a
     * new request aimed at the current content URL. The status is moved to the new key, so the try
     * count carries over. It is added before submission, so the new request's callbacks find it.
     * If stop ran first, nothing is resubmitted.
     */
    private void retryDownloadRequest(final DownloadRequest downloadRequest) {
        final DownloadRequestStatus downloadRequestStatus = mDownloadingRequests.get(downloadRequest);
        // Check if the request was removed from list of requests being downloaded.
        // This happens in one case, when download request is canceled on another thread.
        if (downloadRequestStatus == null) {
            DLog.warnf("Request was canceled before");
            return;
        }

        final BasicDownloadRequest retryRequest = new BasicDownloadRequest(
                mLastUri.getAbsoluteUrl(mContentUrlSelector.getCurrentContentUrl().getUrl()),
                downloadRequest.getHeaders(),
                downloadRequest.getSaveCallback(),
                downloadRequest.getListener(),
                downloadRequest.getTimeoutInNanos(),
                downloadRequest.getPriority(),
                downloadRequest.shouldDisableCompression());
        synchronized (mSubmitRequestMutex) {
            if (!mStarted) {
                DLog.warnf("Downloader was stopped.");
                return;
            }
            mDownloadingRequests.put(retryRequest, downloadRequestStatus);
            mDownloadingRequests.remove(downloadRequest);
            mDownloadService.submitDownloadRequest(retryRequest, true);
        }
    }

    /**
     * Serializes the stream's chunk count and the last URI's chunk index, then stores them as the
     * stream's stat file. It locks on the content store, which other downloaders may share. A
     * ContentException is only logged.
     */
    private void saveFullyDownloadedStatFile() {
        synchronized (mContentStore) {
            final SerializableStreamStatus streamState = new SerializableStreamStatus(
                    mLastUri.getStream().getNumChunks(), mLastUri.getChunkIndex());
            try {
                final byte[] statFile = streamState.serialize();
                final int statLength = statFile.length;
                final InputStream statInputStream = new ByteArrayInputStream(statFile);
                mContentStore.storeStatFile(mContext, mLastUri.getStream(), statInputStream, statLength);
            } catch (final ContentException ce) {
                DLog.warnf("(non-fatal) Failed to checkpoint streamState for stream %s...", mLastUri.getStream().getType());
            }
        }
    }

    /**
     * Marks and saves under the lock on the shared status, because other downloaders mark and save
     * the same object. A failed save is only logged; the range stays marked in memory and is
     * written by a later successful save. The update event that follows is what drives
     * CompositeDownloader's completion check.
     */
    private void saveProgress(final ByteRange byteRange) {
        synchronized (mDownloadContentStatus) {
            mMediaFileStatus.markDownloaded(byteRange);
            try {
                mDownloadContentStatus.save();
            } catch (IOException e) {
                DLog.warnf("Failed to save progress: %s", e.getMessage());
            }
        }
        SampleType sampleType = mLastUri.isAudio() ? SampleType.AUDIO_SAMPLE : SampleType.VIDEO_SAMPLE;
        mContentManagementEventBus.postEvent(
                  new ContentEventDownloadUpdate(mPlayableContent, ContentSessionType.DOWNLOAD, sampleType));
        if (getDownloadedSizeBytes() == getTotalSizeBytes()) {
            saveFullyDownloadedStatFile();
        }

    }

    /**
     * Fills free slots up to the limit. With a limit of 3, one request in flight and five queued,
     * two are submitted. Each status is built from the byte range of its request.
     */
    private void submitDownloadRequest() {
        // Synchronized as multiple threads can invoke this method to submit new requests, after completion of old
        // requests.
        synchronized (mSubmitRequestMutex) {
            if (!mStarted) {
                DLog.warnf("Downloader was stopped.");
                return;
            }
            while (mDownloadingRequests.size() < mNumberOfConcurrentDownloadRequests && !mDownloadRequests.isEmpty()) {
                DownloadRequest downloadRequest = mDownloadRequests.poll();
                ByteRange byteRange = ByteRange.fromDownloadRequest(downloadRequest);
                DownloadRequestStatus downloadRequestStatus = new DownloadRequestStatus(byteRange);
                mDownloadingRequests.put(downloadRequest, downloadRequestStatus);
                mDownloadService.submitDownloadRequest(downloadRequest, true);
            }
        }
    }

    @Override
    public long getDownloadedSizeBytes() {
        // Comes from the shared status entry, so ranges recorded before a restart count too.
        return mMediaFileStatus.getDownloadedSizeBytes();
    }

    /**
     * Ratio of the first downloaded chunk to the whole file.
     *
     * @return first downloaded chunk size divided by file size, or 0 if the file size is 0
     */
    @Override
    public float getPlayableDownloadRatio() {
        float fileSize =  mMediaFileStatus.getFileSizeBytes();
        // A first chunk of 250 bytes in a 1,000-byte file gives 0.25. A file size of 0 returns
        // that 0 itself.
        return fileSize != 0 ? (float)mMediaFileStatus.getFirstDownloadedChunkSizeInBytes() / fileSize : fileSize;
    }

    @Override
    public long getTotalSizeBytes() {
        return mMediaFileStatus.getFileSizeBytes();
    }

    // DOWNLOAD LISTENER CALLBACKS

    @Override
    public void onCancel(DownloadRequest request) { }

    /**
     * Treats bytes processed as the count from the start of this request's range. For example,
     * with a range starting at 1000, a step of 100 and a checkpoint of 0, 150 processed bytes save
     * 1000-1149 and move the checkpoint to 150. A later 260 then saves 1150-1259.
     */
    @Override
    public void onDownloadProgress(DownloadRequest request, DownloadStatistics statistics, long downloadEtaInMillis) {
        final DownloadRequestStatus downloadRequestStatus = mDownloadingRequests.get(request);
        // Check if the request was removed from list of requests being downloaded.
        // This happens in one case, when download request is canceled on another thread.
        if (downloadRequestStatus == null) {
            DLog.warnf("Request was canceled before");
            return;
        }
        downloadRequestStatus.setDownloadedBytes(statistics.getBytesProcessed());
        // Checkpoint the downloaded size depending upon checkpoint size
        if (downloadRequestStatus.getDownloadedBytes() -
                downloadRequestStatus.getDownloadedBytesCheckPoint() > mCheckPointStepBytes) {
            // Mark the portion downloaded so far as downloaded
            final ByteRange downloadedByteRange = new ByteRange(downloadRequestStatus.getByteRange().getStart() +
                    downloadRequestStatus.getDownloadedBytesCheckPoint(),
                    downloadRequestStatus.getByteRange().getStart() + downloadRequestStatus.getDownloadedBytes() - 1);
            saveProgress(downloadedByteRange);
            // Update checkpoint bytes
            downloadRequestStatus.setDownloadedBytesCheckPoint(downloadRequestStatus.getDownloadedBytes());
        }
    }

    /**
     * Checks run in this order. A disk-full error, when faster SD card download is enabled, is
     * posted as fatal with no retry. Next, a CDN error whose try count exceeds the limit is posted
     * as fatal; with a limit of 3, that happens at a count of 4. In both fatal cases the request
     * stays in the in-flight map. Any other error posts a retriable event, raises the count,
     * reports the failure to the URL selector and resubmits the request.
     */
    @Override
    public void onFailure(DownloadRequest request, Exception exception, DownloadStatistics statistics) {
        final DownloadRequestStatus downloadRequestStatus = mDownloadingRequests.get(request);
        // Check if the request was removed from list of requests being downloaded.
        // This happens in one case, when download request is canceled on another thread.
        if (downloadRequestStatus == null) {
            DLog.warnf("Request was canceled before");
            return;
        }
        final ContentException translatedException =
                mExceptionUtils.translateExceptionForFragment(exception, null, statistics);
        if (mSingleFileDownloadConfig.getFasterSdCardDownload() &&
            ContentException.ContentError.DISK_FULL == translatedException.getErrorCode()) {
            //Stop downloading and propagate error
            mContentManagementEventBus.postEvent(new FatalContentEventError(mPlayableContent,
                  ContentSessionType.DOWNLOAD, translatedException,
                  getConsumptionId()));
            return;
        }
        // If retries for a CDN error are exhausted, propagate the error as fatal
        if (translatedException.getErrorCode() == ContentException.ContentError.CDN_ERROR &&
                downloadRequestStatus.getTryCount() > mMaxDownloadRetries) {
            mContentManagementEventBus.postEvent(
                    new FatalContentEventError(mPlayableContent, ContentSessionType.DOWNLOAD, translatedException,
                            getConsumptionId()));
            return;
        }
        mContentManagementEventBus.postEvent(new RetriableContentEventError(
                mPlayableContent,
                ContentSessionType.DOWNLOAD,
                translatedException, downloadRequestStatus.getTryCount()));

        // Increase the try count
        downloadRequestStatus.setTryCount(downloadRequestStatus.getTryCount() + 1);
        // Notify the URL selector of the failure
        final ContentUrl contentUrl = mContentUrlSelector.getCurrentContentUrl();
        mContentUrlSelector.notifyDownloadFailure(translatedException, contentUrl, downloadRequestStatus.getTryCount(),
                0, false, null, statistics, DownloadType.FRAGMENT);
        retryDownloadRequest(request);
    }

    @Override
    public void onSuccess(DownloadRequest request, DownloadStatistics statistics) {

        // Removing the entry rather than reading it means a repeated or late success for the same
        // request finds null and does nothing. The whole range is then marked, including any part
        // already saved by checkpoints.
        final DownloadRequestStatus downloadRequestStatus = mDownloadingRequests.remove(request);
        // Check if the request was removed from list of requests being downloaded.
        // This happens in one case, when download request is canceled on another thread.
        if (downloadRequestStatus == null) {
            DLog.warnf("Request was canceled before");
            return;
        }
        mContentUrlSelector.notifyDownloadSuccess(statistics);
        saveProgress(downloadRequestStatus.getByteRange());
        // Submit request only if there are more requests pending to be submitted to download service
        submitDownloadRequest();
    }

    @Override
    public void start() {
        // The queue and map must exist before mStarted is set, because callbacks and submissions
        // depend on them. If the file is already complete, the queue is empty. The update event is
        // then the only signal the composite gets to see completion.
        buildDownloadRequests();
        mStarted = true;
        if (getDownloadedSizeBytes() == getTotalSizeBytes()) {
            // Fire download update event
            SampleType sampleType = mLastUri.isAudio() ? SampleType.AUDIO_SAMPLE : SampleType.VIDEO_SAMPLE;
            mContentManagementEventBus.postEvent(
                    new ContentEventDownloadUpdate(mPlayableContent, ContentSessionType.DOWNLOAD, sampleType));
        }
        submitDownloadRequest();
    }

    @Override
    public void stop() {
        // Does nothing unless start ran. mStarted is cleared under the mutex first, so retries and
        // refills stop before in-flight requests are cancelled. Clearing the map makes later
        // callbacks for those requests find no status and return. The pending queue is left as it
        // is, and the next start rebuilds it.
        if (mStarted) {
            synchronized (mSubmitRequestMutex) {
                mStarted = false;
            }
            // Cancel only when download was started. This is to prevent stop call not preceded by start.
            for (DownloadRequest downloadRequest : mDownloadingRequests.keySet()) {
                mDownloadService.cancelDownloadRequest(downloadRequest);
            }
            mDownloadingRequests.clear();
            if (getDownloadedSizeBytes() == getTotalSizeBytes()) {
                saveFullyDownloadedStatFile();
            }
            // Close the media file
            try {
                mMediaFile.close();
            } catch (IOException e) {
                DLog.warnf(e.getMessage());
            }
        }
    }
}
