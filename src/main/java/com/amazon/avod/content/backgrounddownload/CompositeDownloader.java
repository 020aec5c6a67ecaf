/*
 * Builds one SingleFileDownloader per stream URI and presents them to callers as a single
 * DownloadTask. All of the child downloaders share one download status, which is read from a path
 * derived from the given status file. Size queries add up the children's values, while the
 * playable ratio takes the largest child ratio. start and stop are passed on to every child, and
 * then a start or stop event is posted on the event bus. The factory registers the composite on
 * that bus, so each download update lets it check whether the summed downloaded size equals the
 * summed total; on the first match it posts audio, video and downloaded events.
 */
package com.amazon.avod.content.backgrounddownload;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentEventDownloadUpdate;
import com.amazon.avod.content.event.ContentEventDownloaded;
import com.amazon.avod.content.event.ContentEventStartDownloading;
import com.amazon.avod.content.event.ContentEventStopDownloading;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.ByteRange;
import com.amazon.avod.content.smoothstream.storage.singlefile.DownloadContentStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.JsonDownloadContentStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.MediaFileStatus;
import com.amazon.avod.content.smoothstream.storage.singlefile.RandomAccessFileBasedMediaFile;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileStoreUtils;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Composite downloader to wrap around multiple {@link SingleFileDownloader}s and provide aggregated status.
 */
class CompositeDownloader implements DownloadTask {

    /**
     * Child tasks, in the order of the URIs given to the factory. Every aggregate method iterates
     * this list.
     */
    private List<DownloadTask> mDownloadTasks;
    private final ContentManagementEventBus mContentManagementEventBus;
    private final PlayableContent mContent;

    /**
     * Flag to flush downloaded event only once.
     */
    private boolean mSentDownloadedEvent = false;

    /**
     * Takes ready-made tasks, so tests can supply their own DownloadTask instances. Only
     * newDownloadTask registers the instance on the event bus, so one built directly here gets no
     * update events.
     */
    @VisibleForTesting
    CompositeDownloader(@Nonnull final List<DownloadTask> downloadTasks,
                        @Nonnull final ContentManagementEventBus contentManagementEventBus,
                        @Nonnull final PlayableContent playableContent) {
        mDownloadTasks = Preconditions.checkNotNull(downloadTasks, "downloadTasks");
        mContentManagementEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mContent = Preconditions.checkNotNull(playableContent, "playableContent");
    }

    /**
     * Creates a media file, a status entry and a downloader for each URI, and gives them all the
     * same DownloadContentStatus. An IOException raised while preparing the status or a media file
     * reaches the caller, and no composite is returned.
     */
    static DownloadTask newDownloadTask(final List<SmoothStreamingURI> lastUris,
                                        final DownloadService downloadService,
                                        final File statusFile,
                                        final ContentManagementEventBus contentManagementEventBus,
                                        final ContentUrlSelector contentUrlSelector,
                                        final PlayableContent playableContent,
                                        final SingleFileDownloadConfig singleFileDownloadConfig,
                                        final SmoothStreamingContentStore smoothStreamingContentStore,
                                        final ContentSessionContext contentSessionContext) throws IOException {
        final List<DownloadTask> downloadTasks = Lists.newArrayListWithCapacity(lastUris.size());
        final String downloadStatusFile = SingleFileStoreUtils.buildDownloadStatusFilePath(statusFile);
        // This single status object is handed to every child downloader. That is why
        // SingleFileDownloader locks on it while marking and saving progress.
        final DownloadContentStatus downloadContentStatus = JsonDownloadContentStatus.fromFileOrNew(downloadStatusFile);
        for (SmoothStreamingURI smoothStreamingURI : lastUris) {
            final String fileName = SingleFileStoreUtils.getFileNameFromSSU(smoothStreamingURI);
            final String mediaFilePath = SingleFileStoreUtils.buildMediaFilePath(statusFile, fileName);
            // The range end is inclusive, so a range ending at byte 999 gives a file of 1,000
            // bytes.
            final long contentSize = ByteRange.fromSmoothStreamingURI(smoothStreamingURI).getEnd() + 1;
            final RandomAccessFileBasedMediaFile mediaFile =
                    RandomAccessFileBasedMediaFile.newInstance(mediaFilePath, contentSize, StorageHelper.getInstance());
            // File names already recorded in the status keep their existing entry and its recorded
            // ranges. Only new names get an entry, holding the URI's bitrate and the size computed
            // above.
            if (!downloadContentStatus.getFileNames().contains(fileName)) {
                downloadContentStatus.addMediaFileStatus(fileName,
                        smoothStreamingURI.getQualityLevel().getBitrate(),
                        contentSize);
            }
            final MediaFileStatus mediaFileStatus = downloadContentStatus.getMediaFileStatus(fileName);
            // Video and audio streams take their in-flight request limits from separate config
            // values.
            final int numberOfConcurrentRequests = smoothStreamingURI.isVideo()
                    ? singleFileDownloadConfig.getVideoConcurrentRequests()
                    : singleFileDownloadConfig.getAudioConcurrentRequests();
            final SingleFileDownloader singleFileDownloader = new SingleFileDownloader(
                downloadService,
                mediaFile,
                mediaFileStatus,
                downloadContentStatus,
                contentManagementEventBus,
                playableContent,
                smoothStreamingURI,
                contentUrlSelector,
                numberOfConcurrentRequests,
                smoothStreamingContentStore,
                contentSessionContext,
                singleFileDownloadConfig.getMaxChunkSizeBytes(),
                singleFileDownloadConfig.getCheckPointStepBytes(),
                singleFileDownloadConfig.getDownloadRequestTimeout().getTotalNanoSeconds()
            );
            downloadTasks.add(singleFileDownloader);
        }
        final CompositeDownloader downloader = new CompositeDownloader(downloadTasks, contentManagementEventBus, playableContent);
        // The composite must be registered before handleDownloadUpdateEvent can receive the
        // children's ContentEventDownloadUpdate posts.
        contentManagementEventBus.registerEventBusHandler(downloader);
        return downloader;
    }

    /**
     * Adds the children's downloaded bytes: children at 300 and 500 give 800. An empty list gives
     * 0.
     */
    @Override
    public long getDownloadedSizeBytes() {
        long downloadedSize = 0;
        for (DownloadTask downloadTask : mDownloadTasks) {
            downloadedSize += downloadTask.getDownloadedSizeBytes();
        }
        return downloadedSize;
    }

    /**
     * Keeps the largest child ratio, starting from 0. For example, children at 0.2 and 0.5 give
     * 0.5, and an empty list gives 0.
     */
    @Override
    public float getPlayableDownloadRatio() {
        float ratio = 0;
        for (DownloadTask downloadTask : mDownloadTasks) {
            ratio = ratio < downloadTask.getPlayableDownloadRatio() ? downloadTask.getPlayableDownloadRatio() : ratio;
        }
        return ratio;
    }

    /**
     * Adds the children's file sizes. An empty list gives 0.
     */
    @Override
    public long getTotalSizeBytes() {
        long totalSize = 0;
        for (DownloadTask downloadTask : mDownloadTasks) {
            totalSize += downloadTask.getTotalSizeBytes();
        }
        return totalSize;
    }

    /**
     * Post {@link com.amazon.avod.content.event.ContentEventDownloaded} event once downloaded size == total size
     * @param event IGNORED
     */
    @Subscribe
    public void handleDownloadUpdateEvent(final ContentEventDownloadUpdate event) {
        // Completion is judged on the sums, not per child. With an empty task list, 0 equals 0, so
        // the first update passes. The flag is set after the three posts, and from then on later
        // updates skip this block.
        if (!mSentDownloadedEvent && getDownloadedSizeBytes() == getTotalSizeBytes()) {
            mContentManagementEventBus.postEvent(
                    new ContentEventDownloadUpdate(mContent, ContentSessionType.DOWNLOAD, SampleType.AUDIO_SAMPLE));
            mContentManagementEventBus.postEvent(
                    new ContentEventDownloadUpdate(mContent, ContentSessionType.DOWNLOAD, SampleType.VIDEO_SAMPLE));
            mContentManagementEventBus.postEvent(
                    new ContentEventDownloaded(mContent, ContentSessionType.DOWNLOAD));
            mSentDownloadedEvent = true;
        }
    }

    @Override
    public void start() {
        // Children start in list order, and the start event carries the summed total size.
        for (DownloadTask downloadTask : mDownloadTasks) {
            downloadTask.start();
        }
        mContentManagementEventBus.postEvent(new ContentEventStartDownloading(
            mContent, ContentSessionType.DOWNLOAD, getTotalSizeBytes())
        );
    }

    @Override
    public void stop() {
        // Every child is stopped before the stop event is posted.
        for (DownloadTask downloadTask : mDownloadTasks) {
            downloadTask.stop();
        }
        mContentManagementEventBus.postEvent(new ContentEventStopDownloading(mContent, ContentSessionType.DOWNLOAD));
    }
}
