/*
 * Declares what a quality-picking engine takes and what it exposes. It gets its
 * HeuristicsCallbacks and the session context through initialize, and isInitialized reports on
 * that. After that it is fed stream handles and indexes, download progress, buffer and playback
 * state changes, and pauses and resumes of itself and of downloading, until release. Getters
 * expose its algorithm, its configs, its settings id and version, and its running bandwidth and
 * latency statistics.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.urlvending.QoeConfigInterface;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The engine that picks the quality of each fragment a session downloads, from the progress of the
 * downloads it is told about and the state of the player. It calls back through its
 * {@link HeuristicsCallbacks}.
 */
public interface Heuristics {
    void bufferStateChanged() throws ContentException;

    void downloadPaused() throws ContentException;

    void downloadResumed() throws ContentException;

    @Nonnull
    HeuristicAlgorithm getAlgorithm();

    long getBandwidthAverageBytesPerSecond();

    long getBandwidthPredictionErrorAvgBytesPerSecond();

    long getBandwidthStandardDeviationBytesPerSecond();

    @Nonnull
    DownloadConfig getDownloadConfig();

    @Nullable
    HeuristicsPlaybackConfig getHeuristicsPlaybackConfig();

    long getLatencyAverageMillis();

    long getLatencyStandardDeviationMillis();

    @Nonnull
    QoeConfigInterface getQoeConfig();

    @Nonnull
    String getSettingsId();

    /**
     * The state comes as a byte buffer and may be null; reading it can fail with a
     * ContentException.
     */
    @Nullable
    ByteBuffer getState() throws ContentException;

    @Nonnull
    StreamBehavior getStreamBehavior();

    float getVersionInfo();

    void initialize(@Nonnull HeuristicsCallbacks callbacks, ContentSessionContext contentSessionContext) throws ContentException;

    boolean isInitialized();

    void onPlaybackStateChange(HeuristicsPlaybackState playbackState);

    void pause() throws ContentException;

    void release() throws ContentException;

    /**
     * One download can be reported more than once. A PartSuccess status marks progress with more
     * to come, while the other DownloadStatus values tell how the download went. fragmentTotalSize
     * travels with each report alongside the bytes downloaded so far.
     */
    void reportDownloadProgress(int stream, int index, long download, long latencyHns, long bytesDownloaded,
            DownloadStatus status, long fragmentTotalSize) throws ContentException;

    void resume() throws ContentException;

    void setStreamHandle(int stream, long cookie) throws ContentException;

    void setStreamIndex(int stream, int index) throws ContentException;
}
