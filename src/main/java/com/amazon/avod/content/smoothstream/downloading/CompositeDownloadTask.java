package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.downloading.DownloadTask;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Composite of download tasks.
 */
public class CompositeDownloadTask {
    /**
     * This is null until setDownloadTasks runs. Only dispose and notifyLivePointUpdated check for
     * null; every other method fails before then.
     */
    private ImmutableList<? extends DownloadTask> mTasks;

    /**
     * Only audio and video tasks count toward the time window, the fully-downloaded check, live
     * point updates and start().
     */
    private boolean isEssentialStream(final DownloadTask task) {
        return task.getStreamType() == StreamType.AUDIO || task.getStreamType() == StreamType.VIDEO;
    }

    public boolean canServiceRequest(final SmoothStreamingURI uri) {
        boolean canService = false;
        for (final DownloadTask task : mTasks) {
            if (task.canServiceRequest(uri)) {
                canService = true;
                break;
            }
        }
        return canService;
    }

    /**
     * Cancel all tasks.
     */
    public void cancel() {
        for (final DownloadTask task : mTasks) {
            task.cancel();
        }
    }

    /**
     * This matches any stream type, including non-essential ones, which only this method and
     * enableTask reach by type.
     */
    public void disableTask(final StreamType type) {
        for (final DownloadTask task : mTasks) {
            if (task.getStreamType() == type) {
                task.cancel();
            }
        }
    }

    public void dispose() {
        if (mTasks != null) {
            for (final DownloadTask task : mTasks) {
                task.dispose();
            }
        }
    }

    public void enableTask(final StreamType type) {
        for (final DownloadTask task : mTasks) {
            if (task.getStreamType() == type) {
                task.start();
            }
        }
    }

    public int getAverageVideoBandwidthBps() {
        float sum = 0.0f;
        for (final DownloadTask task : mTasks) {
            sum += task.getAverageVideoBandwidthBps();
        }
        // The average is over all tasks, whatever their stream type. With tasks reporting
        // 2,000,000 and 0, the result is 1,000,000. An empty list gives 0 rather than dividing by
        // zero.
        return (int)(sum / Math.max(mTasks.size(), 1));
    }

    /**
     * @param playhead expected in nanoseconds to keep things consistent with the data type returned by this method.
     * @return the smallest downloaded time in nanoseconds after the playhead among the essential download tasks
     */
    public long getDownloadedTimeAfterPositionInNanos(final long playhead) {
        // If there is no essential task, Long.MAX_VALUE is returned.
        long timeAfterPosition = Long.MAX_VALUE;
        for (final DownloadTask task : mTasks) {
            if (isEssentialStream(task)) {
                final long taskPosition = task.getDownloadedTimeAfterPositionInNanos(playhead);
                if (timeAfterPosition > taskPosition) {
                    timeAfterPosition = taskPosition;
                }
            }
        }
        return timeAfterPosition;
    }

    public long getFirstAvailableTimeInNanos(@Nullable final StreamType streamType) {
        // This takes the latest first-available time among the matching tasks, so every matching
        // stream has data from that point on. If no task matches, Long.MIN_VALUE is returned.
        long firstTime = Long.MIN_VALUE;
        for (final DownloadTask task : mTasks) {
            if (isEssentialStream(task)) {
                if (streamType != null && !task.getStreamType().equals(streamType)) {
                    continue;
                }
                final long taskTime = task.getFirstAvailableTimeInNanos();
                if (firstTime < taskTime) {
                    firstTime = taskTime;
                }
            }
        }
        return firstTime;
    }

    public long getLastAvailableTimeInNanos(@Nullable final StreamType streamType) {
        // This takes the earliest last-available time among the matching tasks. Combined with
        // getFirstAvailableTimeInNanos, it gives the window that all matching streams cover. If no
        // task matches, Long.MAX_VALUE is returned.
        long lastTime = Long.MAX_VALUE;
        for (final DownloadTask task : mTasks) {
            if (isEssentialStream(task)) {
                if (streamType != null && !task.getStreamType().equals(streamType)) {
                    continue;
                }
                final long taskTime = task.getLastAvailableTimeInNanos();
                if (lastTime > taskTime) {
                    lastTime = taskTime;
                }
            }
        }
        return lastTime;
    }

    public long getRemainingNeededSizeInBytes() {
        long size = 0;
        for (final DownloadTask task : mTasks) {
            size += task.getRemainingNeededSizeInBytes();
        }
        return size;
    }

    public long getTotalNeededSizeInBytes() {
        long size = 0;
        for (final DownloadTask task : mTasks) {
            size += task.getTotalNeededSizeInBytes();
        }
        return size;
    }

    public boolean hasDownloadErrors() {
        boolean hasErrors = false;
        for (final DownloadTask task : mTasks) {
            // Once one task reports errors, the remaining tasks are not queried.
            hasErrors = hasErrors || task.hasDownloadErrors();
        }
        return hasErrors;
    }

    /**
     * Check to see if all tasks have new information that should be published to the content view.
     * @return true if and only if all tasks have new information for the content view.
     */
    public boolean hasUpdatesForContentView() {
        boolean shouldNotifyContentView = true;
        for (final DownloadTask task : mTasks) {
            // An empty list returns true, and tasks after the first false answer are not queried.
            shouldNotifyContentView = shouldNotifyContentView && task.hasUpdatesForContentView();
        }
        return shouldNotifyContentView;
    }

    /**
     * @param playhead in nanos, (consistent with times returned by {@link #getDownloadedTimeAfterPositionInNanos})
     * @return true if and only if all essential tasks are fully downloaded from the specified playhead.
     */
    public boolean isFullyDownloadedFromNanos(final long playhead) {
        // This is true when there are no tasks or no essential tasks.
        boolean isFullyDownloaded = true;
        for (final DownloadTask task : mTasks) {
            if (isEssentialStream(task) && !task.isFullyDownloadedFromNanos(playhead)) {
                isFullyDownloaded = false;
                break;
            }
        }
        return isFullyDownloaded;
    }

    /**
     * Notify the download task that can service the fragment that corruption of the downloaded fragment was detected.
     */
    public void notifyFragmentCorrupt(final SmoothStreamingURI fragmentUri) {
        // Only the first matching task in list order is notified, so list order decides which task
        // owns a fragment. If none matches, an exception is thrown.
        for (final DownloadTask task : mTasks) {
            if (task.canServiceRequest(fragmentUri)) {
                task.notifyFragmentCorrupt(fragmentUri);
                return;
            }
        }
        throw new IllegalArgumentException("Unable to find task that can download: " + fragmentUri);
    }

    public void notifyLivePointUpdated(final long livePointNanos) {
        // It's possible that live point updates come in before tasks are set
        if (mTasks != null) {
            for (final DownloadTask task : mTasks) {
                if (isEssentialStream(task)) {
                    task.notifyLivePointUpdated(livePointNanos);
                }
            }
        }
    }

    /**
     * Call all tasks to inform them that the content context has changed.
     */
    public void onContentContextChanged() {
        for (final DownloadTask task : mTasks) {
            task.onContentContextChanged();
        }
    }

    /**
     * Unlike notifyFragmentCorrupt, this does nothing when no task matches.
     */
    public void releaseFragment(final FragmentStreamRequestResult result) {
        for (final DownloadTask task : mTasks) {
            if (task.canServiceRequest(result.getRequestedURI())) {
                task.releaseFragment(result);
                break;
            }
        }
    }

    /**
     * Requests the fragment from the first task that can service it.
     * @param uri the requested fragment
     * @return result of fragment download.
     * @throws ContentException if there was a problem fulfilling the request.
     */
    public FragmentStreamRequestResult requestFragment(final SmoothStreamingURI uri, @Nullable final String shaka) throws ContentException {
        // The first matching task in list order serves the request.
        for (final DownloadTask task : mTasks) {
            if (task.canServiceRequest(uri)) {
                return task.requestFragment(uri, shaka);
            }
        }
        throw new IllegalArgumentException("Unable to find task that can download: " + uri);
    }

    /**
     * Restrict the quality used by all tasks.
     *
     * @param prevailingLevel a top quality level.
     * @param fragmentLimitInBytes a maximum fragment size.
     */
    public void restrictToQuality(@Nonnull final QualityLevel prevailingLevel, @Nonnull final long fragmentLimitInBytes) {
        for (final DownloadTask task : mTasks) {
            task.restrictToQuality(prevailingLevel, fragmentLimitInBytes);
        }
    }

    /**
     * Sets the list of downloads controlled by an instance of this class.
     */
    public void setDownloadTasks(final ImmutableList<? extends DownloadTask> tasks) {
        mTasks = tasks;
    }

    /**
     * Only essential tasks start here. Other stream types need enableTask.
     */
    public void start() {
        for (final DownloadTask task : mTasks) {
            if (isEssentialStream(task)) {
                task.start();
            }
        }
    }
}
