/*
 * Keeps one shared instance whose fields are set and read from anywhere in the process. Every
 * stored field is read and written under the instance's monitor, so a get sees the last completed
 * set. No method updates more than one field, so a reader taking several values in a row may see
 * them from different moments. The last three methods compute their values live from Build and
 * Runtime, keep no state and take no lock.
 */
package com.amazon.avod.playback.capability;

import android.os.Build;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Process-wide record of the device resources and playback settings that the streaming heuristics and the
 * diagnostics overlay read: native heap sizes, Java heap use, the content type and the live and heuristics
 * settings of the current playback.
 */
@ThreadSafe
public class DeviceResources {
    /**
     * A binary megabyte, so 1048576 bytes divide to 1.0 MB.
     */
    private static final double BYTES_IN_A_MEGABYTE = 1024.0 * 1024.0;
    /**
     * Built eagerly when the class loads; with the private constructor this is the only instance.
     */
    private static final DeviceResources INSTANCE = new DeviceResources();

    /**
     * The three native heap figures are in bytes and stay 0 until their setters are called, so 0
     * can also mean nothing was reported yet.
     */
    private long mNativeHeapMaxSizeInBytes = 0;
    private long mNativeHeapUsedSizeInBytes = 0;
    private long mNativeHeapAvailableSizeInBytes = 0;
    /**
     * Defaults to Feature until setContentType is called, so getContentType never returns null.
     */
    private ContentType mContentType = ContentType.Feature;
    /**
     * Zero until set, as is the minimum update period below.
     */
    private int mDelayBehindLiveHeadInSeconds = 0;
    private long mMinimumUpdatePeriodInSeconds = 0;
    /**
     * Null until setHeuristicAlgorithm is called; the setter also accepts null to clear it again.
     */
    @Nullable
    private HeuristicAlgorithm mHeuristicAlgorithm;
    private String mTimeoutStrategy = "";
    private String mReviewProgressStrategy = "";
    private String mTunneledPlaybackInfo = "";

    private DeviceResources() {
    }

    @Nonnull
    public static DeviceResources getInstance() {
        return INSTANCE;
    }

    /**
     * @return whether the current playback is tunneled, as text for the diagnostics overlay; empty
     * until the renderer has decided.
     */
    @Nonnull
    public synchronized String getTunneledPlaybackInfo() {
        return mTunneledPlaybackInfo;
    }

    public synchronized void setTunneledPlaybackInfo(@Nonnull final String tunneledPlaybackInfo) {
        // A null argument throws NullPointerException before the assignment, so the previous value
        // is kept.
        mTunneledPlaybackInfo = Preconditions.checkNotNull(tunneledPlaybackInfo, "tunneledPlaybackInfo");
    }

    public synchronized long getNativeHeapMaxSizeInBytes() {
        return mNativeHeapMaxSizeInBytes;
    }

    public synchronized void setNativeHeapMaxSizeInBytes(final long nativeHeapMaxSizeInBytes) {
        mNativeHeapMaxSizeInBytes = nativeHeapMaxSizeInBytes;
    }

    public synchronized long getNativeHeapUsedSizeInBytes() {
        return mNativeHeapUsedSizeInBytes;
    }

    public synchronized void setNativeHeapUsedSizeInBytes(final long nativeHeapUsedSizeInBytes) {
        mNativeHeapUsedSizeInBytes = nativeHeapUsedSizeInBytes;
    }

    public synchronized long getNativeHeapAvailableSizeInBytes() {
        return mNativeHeapAvailableSizeInBytes;
    }

    public synchronized void setNativeHeapAvailableSizeInBytes(final long nativeHeapAvailableSizeInBytes) {
        mNativeHeapAvailableSizeInBytes = nativeHeapAvailableSizeInBytes;
    }

    @Nonnull
    public synchronized ContentType getContentType() {
        return mContentType;
    }

    public synchronized void setContentType(@Nonnull final ContentType contentType) {
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
    }

    public synchronized int getDelayBehindLiveHeadInSeconds() {
        return mDelayBehindLiveHeadInSeconds;
    }

    public synchronized void setDelayBehindLiveHeadInSeconds(final int delayBehindLiveHeadInSeconds) {
        mDelayBehindLiveHeadInSeconds = delayBehindLiveHeadInSeconds;
    }

    public synchronized long getMinimumUpdatePeriodInSeconds() {
        return mMinimumUpdatePeriodInSeconds;
    }

    public synchronized void setMinimumUpdatePeriodInSeconds(final long minimumUpdatePeriodInSeconds) {
        mMinimumUpdatePeriodInSeconds = minimumUpdatePeriodInSeconds;
    }

    @Nullable
    public synchronized HeuristicAlgorithm getHeuristicAlgorithm() {
        return mHeuristicAlgorithm;
    }

    public synchronized void setHeuristicAlgorithm(@Nullable final HeuristicAlgorithm heuristicAlgorithm) {
        mHeuristicAlgorithm = heuristicAlgorithm;
    }

    @Nonnull
    public synchronized String getTimeoutStrategy() {
        return mTimeoutStrategy;
    }

    public synchronized void setTimeoutStrategy(@Nonnull final String timeoutStrategy) {
        mTimeoutStrategy = Preconditions.checkNotNull(timeoutStrategy, "timeoutStrategy");
    }

    @Nonnull
    public synchronized String getReviewProgressStrategy() {
        return mReviewProgressStrategy;
    }

    public synchronized void setReviewProgressStrategy(@Nonnull final String reviewProgressStrategy) {
        mReviewProgressStrategy = Preconditions.checkNotNull(reviewProgressStrategy, "reviewProgressStrategy");
    }

    /**
     * @return the name of the device's hardware profile.
     */
    @Nonnull
    public String getDeviceProfileName() {
        // A static build constant, so no lock is needed.
        return Build.DEVICE;
    }

    /**
     * @return the Java heap in use by this process, in MB.
     */
    public double getCurrentApplicationMemoryUsageInMB() {
        final Runtime runtime = Runtime.getRuntime();
        // totalMemory minus freeMemory is the heap currently taken by objects: 64 MB total with 16
        // MB free gives 50331648 bytes, which divides to 48.0.
        return (runtime.totalMemory() - runtime.freeMemory()) / BYTES_IN_A_MEGABYTE;
    }

    /**
     * @return the largest Java heap this process may use, in MB.
     */
    public double getApplicationMaxHeapSizeMaxHeapSizeInMB() {
        // maxMemory is the ceiling the heap may grow to: 268435456 bytes gives 256.0.
        return Runtime.getRuntime().maxMemory() / BYTES_IN_A_MEGABYTE;
    }
}
