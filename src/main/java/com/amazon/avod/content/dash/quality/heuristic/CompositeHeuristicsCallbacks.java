/*
 * Routes each heuristics callback to the per-stream HeuristicsCallbacks registered for that stream
 * index, and ties the heuristics engine's run state to this composite download task.
 * setDownloadTaskAdapters must run first: it gives the task list to the parent, stores the
 * index-to-callbacks map, keeps its first entry for bandwidth queries and registers each index
 * with the engine. start resumes the engine after starting the parent tasks; cancel pauses and
 * releases it before cancelling them. An unknown index is logged and answered with a fallback: 0
 * for availableBufferSize, bufferedDuration and maxAvailableBufferDuration, false for
 * cancelDownload, -2 for startDownload and -1 for the rest.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.downloading.CompositeDownloadTask;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskAdapter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A singular heuristics callback object that delegates the calls to the correct internal
 * heuristics callback object.
 */
public class CompositeHeuristicsCallbacks extends CompositeDownloadTask implements HeuristicsCallbacks {
    /**
     * The engine is resumed in start, paused and released in cancel, and given each stream index
     * in setDownloadTaskAdapters.
     */
    private final Heuristics mHeuristics;
    /**
     * Stream index to the callbacks that own that stream; null until setDownloadTaskAdapters runs,
     * so per-stream calls made before then throw NullPointerException.
     */
    private ImmutableMap<Integer, HeuristicsCallbacks> mCompositeFragmentDownloader;
    /**
     * The first value in the map's iteration order, which for an ImmutableMap is the first entry
     * put in; it stays null until setDownloadTaskAdapters runs.
     */
    private HeuristicsCallbacks mFirstCallbacks = null;

    public CompositeHeuristicsCallbacks(final @Nonnull Heuristics heuristics) {
        mHeuristics = Preconditions.checkNotNull(heuristics, "heuristics");
    }

    @Override
    public long availableBufferSize(final int streamIndex) {
        // Each per-stream method follows this pattern: look up the owner of the index, and fall
        // back to a logged warning and a fixed value when no owner is registered.
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return 0;
        }
        return downloader.availableBufferSize(streamIndex);
    }

    @Override
    public int averageBandwidthBps() {
        // The bandwidth is taken from the first registered callbacks.
        if (mFirstCallbacks == null) {
            DLog.warnf("No callback found. Callbacks might not be initialized");
            // -1 reports that no bandwidth estimate is available yet.
            return -1;
        }
        return mFirstCallbacks.averageBandwidthBps();
    }

    @Override
    public long bufferedDuration(final int streamIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return 0;
        }
        return downloader.bufferedDuration(streamIndex);
    }

    @Override
    public void cancel() {
        // Stop the heuristics when cancelling.
        try {
            // Pause comes before release; if pause throws, release is skipped. Either failure is
            // only logged, so the parent cancel below still runs.
            mHeuristics.pause();
            mHeuristics.release();
        } catch (final ContentException ex) {
            DLog.exceptionf(ex, "Failed to stop the heuristics engine");
        }
        // The download tasks are cancelled after the engine, even when stopping the engine failed.
        super.cancel();
    }

    @Override
    public boolean cancelDownload(final int streamIndex, final int fragmentIndex, final long downloadHandle) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return false;
        }
        return downloader.cancelDownload(streamIndex, fragmentIndex, downloadHandle);
    }

    @Override
    public int consumptionHead(final int streamIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return -1;
        }
        return downloader.consumptionHead(streamIndex);
    }

    @Override
    public int fragmentBitrate(final int streamIndex, final int fragmentIndex, final int qualityIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return -1;
        }
        return downloader.fragmentBitrate(streamIndex, fragmentIndex, qualityIndex);
    }

    @Override
    public int fragmentCount(final int streamIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return -1;
        }
        return downloader.fragmentCount(streamIndex);
    }

    @Override
    public long fragmentDurationTime(final int streamIndex, final int fragmentIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return -1;
        }
        return downloader.fragmentDurationTime(streamIndex, fragmentIndex);
    }

    @Override
    public int fragmentQualityCount(final int streamIndex, final int fragmentIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return -1;
        }
        return downloader.fragmentQualityCount(streamIndex, fragmentIndex);
    }

    @Override
    public long fragmentSize(final int streamIndex, final int fragmentIndex, final int qualityIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return -1;
        }
        return downloader.fragmentSize(streamIndex, fragmentIndex, qualityIndex);
    }

    @Override
    public long fragmentStartTime(final int streamIndex, final int fragmentIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return -1;
        }
        return downloader.fragmentStartTime(streamIndex, fragmentIndex);
    }

    @Override
    public int highestQualityObtained(final int streamIndex, final int fragmentIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return -1;
        }
        return downloader.highestQualityObtained(streamIndex, fragmentIndex);
    }

    @Override
    public long maxAvailableBufferDuration(final int streamIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return 0;
        }
        return downloader.maxAvailableBufferDuration(streamIndex);
    }

    @Override
    public int missingFragment(final int streamIndex, final int duration) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return -1;
        }
        return downloader.missingFragment(streamIndex, duration);
    }

    /**
     * Set the downloadTasks and CompositeFragmentDownloader which is a map of each stream index to its
     * downloadTask.
     * @param downloadTasks   List of download tasks.
     */
    public void setDownloadTaskAdapters(final @Nonnull ImmutableList<DownloadTaskAdapter> downloadTasks,
            final @Nonnull ImmutableMap<Integer, HeuristicsCallbacks> downloaders) throws ContentException {
        // The parent gets the tasks first; if it throws ContentException, the map and
        // first-callbacks fields keep their old values.
        super.setDownloadTasks(downloadTasks);
        mCompositeFragmentDownloader = Preconditions.checkNotNull(downloaders, "callbacks");
        // Needs at least one entry: on an empty map, next() throws NoSuchElementException after
        // the empty map has already been stored.
        mFirstCallbacks = mCompositeFragmentDownloader.values().iterator().next();

        final Set<Integer> streamIndices = mCompositeFragmentDownloader.keySet();
        for (final Integer streamIndex : streamIndices) {
            // Registers every stream index in the map with the engine, each with the same second
            // argument 0.
            mHeuristics.setStreamIndex(streamIndex, 0);
        }
    }

    @Override
    public void start() {
        // The parent tasks start before the engine resumes; a failure to resume is only logged, so
        // the downloads keep running.
        super.start();
        try {
            mHeuristics.resume();
        } catch (final ContentException ex) {
            DLog.exceptionf(ex, "Failed to start the heuristics engine");
        }
    }

    @Override
    public long startDownload(
            final int streamIndex,
            final int fragmentIndex,
            final int qualityIndex,
            final long timeoutHns,
            final long observedBandwidthBytesPerSecond,
            final FragmentType type) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            // -2 sets this fallback apart from the -1 that the other int-returning methods use for
            // an unknown index.
            return -2;
        }
        // All arguments, including the fragment type, are forwarded unchanged to the stream's
        // owner, and its handle is returned as is.
        return downloader.startDownload(streamIndex, fragmentIndex, qualityIndex, timeoutHns, observedBandwidthBytesPerSecond, type);
    }

    @Override
    public int streamBehavior(final int streamIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return -1;
        }
        return downloader.streamBehavior(streamIndex);
    }

    @Override
    public int streamType(final int streamIndex) {
        final HeuristicsCallbacks downloader = mCompositeFragmentDownloader.get(streamIndex);
        if (downloader == null) {
            DLog.warnf("Unexpected streamIndex: %s", streamIndex);
            return -1;
        }
        return downloader.streamType(streamIndex);
    }
}
