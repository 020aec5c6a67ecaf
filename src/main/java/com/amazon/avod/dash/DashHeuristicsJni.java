/*
 * Connects the playback heuristics interface to a native heuristics engine through JNI.
 * `initialize` loads the native library and checks its version, picks an algorithm and video
 * stream behavior from the session and config, and pushes that choice into the shared device
 * resources. It then creates the native engine from the manifest handle and any saved state, and
 * keeps the returned handle. Public calls run under `mSyncObject` and reach native code only while
 * the engine is initialized; the numeric queries return 0 otherwise. Native code calls back into
 * the private `*Callback` methods, which forward to the `HeuristicsCallbacks` under
 * `mCallbackSyncObject`. `release` destroys the engine, and it must come before any further
 * `initialize` call.
 */
package com.amazon.avod.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfig;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.smoothstream.dash.Mp4FragmentJni;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Dash implementation of {@link Heuristics}, that communicates with the Native Heuristic Engine through JNI.
 */
@ThreadSafe
public class DashHeuristicsJni implements Heuristics {

    static {
        //Sync up below with native code
        EXPECTED_LIBRARY_VERSION = "1.8";
        // Sentinel returned by `highestQualityObtainedCallback` when no callbacks have been set.
        INVALID_QUALITY_INDEX = -1;
        // Sentinel returned by `consumptionHeadCallBack` when no callbacks have been set.
        INVALID_CONSUMPTION_HEAD = -1;
    }

    /**
     * These statics are assigned by the static block above, even though they are declared after
     * it. That works only because the declarations carry no initializer: adding one would
     * overwrite the block's value, since static initializers run in textual order.
     */
    private static String EXPECTED_LIBRARY_VERSION;
    private static int INVALID_QUALITY_INDEX;
    private static int INVALID_CONSUMPTION_HEAD;


    /**
     * `initializeLibrary` blocks on this loader before any native method is called.
     */
    private final PlaybackNativeLibrariesLoader mLibraryLoader;
    private final HeuristicsConfig mConfig;
    private final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    /**
     * `updateHeuristicInfo` writes the content type, algorithm, timeout strategy and
     * review-progress strategy into this object; the public constructor uses the process-wide
     * instance.
     */
    private final DeviceResources mDeviceResources;

    /**
     * Chosen by `selectHeuristicAlgorithm` during each `initialize` and null until then. Its
     * ordinal is the integer handed to native code, so reordering the enum constants changes what
     * the engine receives.
     */
    private HeuristicAlgorithm mHeuristicAlgorithm;

    /**
     * Assigned in `initialize` and not cleared by `release`. The callback methods null-check it
     * outside `mCallbackSyncObject`.
     */
    private HeuristicsCallbacks mCallbacks;
    /// Handle of the native Heuristics engine.
    private long mHeuristicsHandle = 0;

    /**
     * Whether the native library has been initialized.
     */
    private boolean mLibraryInitialized = false;

    /**
     * Whether the Heuristics Engine has been initialized.
     * The previous engine instance must be released before a new one is initialized.
     */
    private boolean mEngineInitialized = false;

    /**
     * The behavior of the video stream (default or dual request).
     */
    private StreamBehavior mVideoStreamBehavior = StreamBehavior.DEFAULT;

    /**
     *  Object used for synchronization.
     */
    private final Object mSyncObject = new Object();

    /**
     * Object used for synchronization for the JNI callbacks.
     */
    private final Object mCallbackSyncObject = new Object();

    /**
     * Uses the process-wide live-streaming config and device resources.
     */
    public DashHeuristicsJni(final @Nonnull PlaybackNativeLibrariesLoader nativeLibrariesLoader,
                          final @Nonnull HeuristicsConfig config) {
        this(nativeLibrariesLoader, config, LiveStreamingPlaybackConfig.getInstance(), DeviceResources.getInstance());
    }

    /**
     * Lets tests inject their own live-streaming config and device resources.
     */
    @VisibleForTesting
    DashHeuristicsJni(final @Nonnull PlaybackNativeLibrariesLoader nativeLibrariesLoader,
                          final @Nonnull HeuristicsConfig config,
                          final @Nonnull LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                          final @Nonnull DeviceResources deviceResources) {
        // Each argument is null-checked here, so a missing dependency throws
        // `NullPointerException` with the argument name at construction rather than later inside a
        // native call.
        mLibraryLoader = Preconditions.checkNotNull(nativeLibrariesLoader, "nativeLibrariesLoader");
        mConfig = Preconditions.checkNotNull(config, "config");
        mLiveStreamingPlaybackConfig = Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
    }

    /**
     * Callback method called from native:
     * Pass back the available buffer size.
     */
    @SuppressWarnings("unused")
    private long availableBufferSizeCallback(final int stream) {
        // Returns 0 and logs, rather than throwing, when native code asks before `initialize` has
        // set the callbacks.
        final long bufferSize;
        if (mCallbacks == null) {
            bufferSize = 0;
            DLog.errorf("Available buffer size callback is invoked before initialization");
        } else {
            synchronized (mCallbackSyncObject) {
                bufferSize = mCallbacks.availableBufferSize(stream);
            }
        }
        return bufferSize;
    }

    /**
     * Callback method called from native:
     * Pass back the bandwidth average in bits per second.
     */
    @SuppressWarnings("unused")
    private int averageBandwidthBpsCallback() {
        // Unlike the buffer callbacks, this one throws `IllegalStateException` when callbacks are
        // missing. Thrown from a JNI upcall, that exception becomes pending in the native caller.
        Preconditions.checkState(mCallbacks != null, "averageBandwidthBpsCallback is invoked before initialization!");
        synchronized (mCallbackSyncObject) {
            return mCallbacks.averageBandwidthBps();
        }
    }

    /**
     * Native half of the public `bufferStateChanged()`, which passes the stored engine handle.
     */
    private native void bufferStateChanged(long nativeHeuristicsWrapper) throws ContentException;

    /**
     * Callback method called from native:
     * Pass back the buffered duration.
     */
    @SuppressWarnings("unused")
    private long bufferedDurationCallback(final int stream) {
        // Same pattern as the available-buffer callback: 0 plus an error log before
        // initialization.
        final long duration;
        if (mCallbacks == null) {
            duration = 0;
            DLog.errorf("Buffered duration callback is invoked before initialization");
        } else {
            synchronized (mCallbackSyncObject) {
                duration = mCallbacks.bufferedDuration(stream);
            }
        }
        return duration;
    }

    /**
     * Callback method called from native:
     * Cancels the download of a fragment.
     */
    @SuppressWarnings("unused")
    private boolean cancelDownloadCallback(final int streamType, final int fragmentIndex, final long downloadHandle) {
        // Reports false (nothing cancelled) when callbacks are not set yet.
        final boolean result;
        if (mCallbacks == null) {
            result = false;
            DLog.errorf("Cancel download callback is invoked before initialization");
        } else {
            synchronized (mCallbackSyncObject) {
                result = mCallbacks.cancelDownload(streamType, fragmentIndex, downloadHandle);
            }
        }
        return result;
    }

    /**
     * Callback method called from native:
     * Get the consumption head for a specific stream.
     */
    @SuppressWarnings("unused")
    private int consumptionHeadCallBack(final int streamType) {
        final int consumptionHead;
        if (mCallbacks == null) {
            // Gives native code -1 instead of throwing when no callbacks exist yet.
            consumptionHead = INVALID_CONSUMPTION_HEAD;
            DLog.errorf("consumptionHeadCallBack is invoked before initialization");
        } else {
            synchronized (mCallbackSyncObject) {
                consumptionHead = mCallbacks.consumptionHead(streamType);
            }
        }
        return consumptionHead;
    }

    /// Creates a native-side Heuristics.
    private native long createHeuristics(int algorithm,
                                         @Nonnull HeuristicsConfig config,
                                         long manifestHandle,
                                         int streamsCount,
                                         @Nullable ByteBuffer heuristicsState,
                                         int stateSize) throws ContentException;

    /**
     * Native halves of `downloadPaused()` and `downloadResumed()`; each takes the engine handle.
     */
    private native void downloadPaused(long nativeHeuristicsWrapper) throws ContentException;

    private native void downloadResumed(long nativeHeuristicsWrapper) throws ContentException;

    /**
     * The public getter exposes this as bytes per second and maps a thrown `ContentException` to
     * 0.
     */
    private native long getBandwidthAverage(long nativeHeuristicsWrapper) throws ContentException;

    private native long getBandwidthStandardDeviation(long nativeHeuristicsWrapper) throws ContentException;

    /**
     * Callback method called from native:
     * Pass back the fragment bitrate.
     */
    @SuppressWarnings("unused")
    private int fragmentBitrateCallback(final int stream, final int quality, final int index) {
        // Like the other `checkState` callbacks, this one throws `IllegalStateException` when
        // callbacks are missing; it does not return a sentinel.
        Preconditions.checkState(mCallbacks != null, "fragmentBitrateCallback is invoked before initialization!");
        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentBitrate(stream, quality, index);
        }
    }

    /**
     * Callback method called from native:
     * Pass back the fragment count of the stream.
     */
    @SuppressWarnings("unused")
    private int fragmentCountCallback(final int stream) {
        // Throws `IllegalStateException` rather than returning a count when callbacks are missing.
        Preconditions.checkState(mCallbacks != null, "fragmentCountCallback is invoked before initialization!");
        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentCount(stream);
        }
    }

    /**
     * Callback method called from native:
     * Pass back the duration of the fragment at the given index.
     */
    @SuppressWarnings("unused")
    private long fragmentDurationTimeCallback(final int stream, final int index) {
        // Forwards the stream and fragment index unchanged to the callbacks.
        Preconditions.checkState(mCallbacks != null, "fragmentDurationTimeCallback is invoked before initialization!");
        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentDurationTime(stream, index);
        }
    }

    /**
     * Callback method called from native:
     * Pass back the quality count of the stream.
     */
    @SuppressWarnings("unused")
    private int fragmentQualityCountCallback(final int stream) {
        // Throws `IllegalStateException` if callbacks are missing.
        Preconditions.checkState(mCallbacks != null, "fragmentQualityCountCallback is invoked before initialization!");
        synchronized (mCallbackSyncObject) {
            // Native code supplies only the stream, so the second argument of
            // `fragmentQualityCount` is always passed as 0.
            return mCallbacks.fragmentQualityCount(stream, 0);
        }
    }

    /**
     * Callback method called from native:
     * Pass back the fragment size.
     */
    @SuppressWarnings("unused")
    private long fragmentSizeCallback(final int stream, final int quality, final int index) {
        // Size lookup by stream, quality and fragment index, forwarded unchanged.
        Preconditions.checkState(mCallbacks != null, "fragmentSizeCallback is invoked before initialization!");
        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentSize(stream, quality, index);
        }
    }

    /**
     * Callback method called from native:
     *  Pass back the fragment start time.
     */
    private long fragmentStartTimeCallback(final int stream, final int index) {
        // Throws `IllegalStateException` if called before callbacks exist.
        Preconditions.checkState(mCallbacks != null, "fragmentStartTimeCallback is invoked before initialization!");
        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentStartTime(stream, index);
        }
    }

    /// JNI call that returns latest version of state of this Heuristics.
    private native ByteBuffer getHeuristicsState(long nativeHeuristicsWrapper) throws ContentException;

    /**
     * The public getters expose these as milliseconds and return 0 when the native call throws.
     */
    private native long getLatencyAverage(long nativeHeuristicsWrapper) throws ContentException;

    private native long getLatencyStandardDeviation(long nativeHeuristicsWrapper) throws ContentException;

    /**
     * Used only by `initializeLibrary`, for the startup log line and the version check.
     */
    private native String getNativeCodeCompileTime();

    private native String getNativeLibraryVersion();

    /// Calls getVersionInfo on the nativeHeuristicsWrapper
    private native float getVersionInfo(long nativeHeuristicsWrapper) throws ContentException;

    /**
     * Callback method called from native:
     * Pass back the highest quality obtained for the stream.
     */
    @SuppressWarnings("unused")
    private int highestQualityObtainedCallback(final int stream, final int index) {
        // Returns `INVALID_QUALITY_INDEX` (-1) with an error log when no callbacks are set.
        final int qualityLevel;
        if (mCallbacks == null) {
            qualityLevel = INVALID_QUALITY_INDEX;
            DLog.errorf("highestQualityObtainedCallback is invoked before initialization");
        } else {
            synchronized (mCallbackSyncObject) {
                qualityLevel = mCallbacks.highestQualityObtained(stream, index);
            }
        }
        return qualityLevel;
    }

    /**
     * Initializes the native engine dependencies.
     */
    private void initializeLibrary() throws ContentException {
        // Wait for the playback native libraries to be loaded.
        // There's not much we can do if they aren't...
        if (!mLibraryLoader.waitForInitialization()) {
            // Every native method needs the loaded library, so failing here with a
            // `ContentException` stops `initialize` before any native call would fail to link.
            throw new ContentException(ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                "Failed to load the playback native libraries!");
        }

        // Read once so that the same value is both logged and compared.
        final String currentNativeVersion = getNativeLibraryVersion();
        DLog.logf("%s library: version %s, compile time %s",
            "AIVDash",
            currentNativeVersion,
            getNativeCodeCompileTime());

        // A mismatch throws `IllegalStateException`, not `ContentException`. `mLibraryInitialized`
        // then stays false, so the next `initialize` repeats the whole check.
        Preconditions.checkState(
            currentNativeVersion.equals(EXPECTED_LIBRARY_VERSION),
            "FATAL DEPLOYMENT ERROR: This AIV app is built to run " +
                "with version %s of the lib%s.so library, " +
                "but version %s was found on this device",
                EXPECTED_LIBRARY_VERSION,
                "AIVDash",
                currentNativeVersion);
        // Set only after the load wait and the version check have both passed.
        mLibraryInitialized = true;
    }

    /**
     * Callback method called from native:
     * Pass back the stream maximum available buffer duration.
     */
    @SuppressWarnings("unused")
    private long maxAvailableBufferDurationCallback(final int stream) {
        // Returns 0 and logs if native code asks before initialization.
        final long duration;
        if (mCallbacks == null) {
            duration = 0;
            DLog.errorf("max Downloadable Fragment Duration callback is invoked before initialization");
        } else {
            synchronized (mCallbackSyncObject) {
                duration = mCallbacks.maxAvailableBufferDuration(stream);
            }
        }
        return duration;
    }

    /**
     * Callback method called from native:
     * Reports a missing fragment of the stream.
     */
    @SuppressWarnings("unused")
    private int missingFragmentCallback(final int stream, final int fragment) {
        // Returns 0 as the result when callbacks are not set yet.
        final int result;
        if (mCallbacks == null) {
            result = 0;
            DLog.errorf("Missing fragment callback is invoked before initialization");
        } else {
            synchronized (mCallbackSyncObject) {
                result = mCallbacks.missingFragment(stream, fragment);
            }
        }
        return result;
    }

    /**
     * Receives the integer from `HeuristicsPlaybackState.getValue()`.
     */
    private native void onPlaybackStateChange(long nativeHeuristicsWrapper, int playbackState) throws ContentException;

    /**
     * Native halves of `pause()` and `resume()`.
     */
    private native void pauseDashHeuristics(long nativeHeuristicsWrapper) throws ContentException;

    /// JNI call to destroy the native-side Heuristics
    private native void release(long nativeHeuristicsWrapper) throws ContentException;

    /**
     * The public `reportDownloadProgress` fills this from its arguments. Its fragment index is not
     * passed here, and the status enum arrives as its status code.
     */
    private native void reportDownloadProgress(final long nativeHeuristicsWrapper,
                                       final int stream,
                                       final long downloadHandle,
                                       final long latencyHns,
                                       final long bytesDownloaded,
                                       final int downloadStatus,
                                       final long fragmentTotalSize) throws ContentException;

    private native void resumeDashHeuristics(long nativeHeuristicsWrapper) throws ContentException;

    /**
     * Determine very upfront, based on asset characteristics and session context, which algorithm to use.
     * If live streaming with dual request enabled, the dual request stream behavior is used.
     */
    private void selectHeuristicAlgorithm(final ContentSessionContext contentSessionContext) {

        // Whether the stream is live selects both the configured strategy name and the lookup
        // default.
        final VideoSpecification videoSpecification = contentSessionContext.getSpecification();
        final boolean isLiveStreaming = videoSpecification.isLiveStream();
        final HeuristicsPlaybackConfig heuristicsPlaybackConfig = mConfig.getHeuristicsPlaybackConfig();
        // With no playback config the strategy is null, and `lookupHeuristicAlgorithm` alone
        // decides the result from the live flag.
        final String algoStrategy = heuristicsPlaybackConfig != null ?
                heuristicsPlaybackConfig.getHeuristicAlgorithm(isLiveStreaming) : null;

        HeuristicAlgorithm tempHeuristicAlgorithm =
            HeuristicAlgorithm.Companion.lookupHeuristicAlgorithm(algoStrategy, isLiveStreaming);

        // Worked example: a live stream whose lookup yields `SHORT_BUFFER` on a device without
        // traffic-stats support falls into the default branch. That gives `MAGNITUDE`, plus
        // `DUAL_REQUEST` if live dual request is enabled. Any lookup result other than `BOLA_V1`
        // or a supported `SHORT_BUFFER` becomes `MAGNITUDE`.
        switch (tempHeuristicAlgorithm) {
            // `BOLA_V1` always uses the default stream behavior, live or not.
            case BOLA_V1:
                mHeuristicAlgorithm = tempHeuristicAlgorithm;
                mVideoStreamBehavior = StreamBehavior.DEFAULT;
                break;
            case SHORT_BUFFER:
                // `SHORT_BUFFER` is kept only when traffic stats are supported. Otherwise the
                // break is skipped and control continues into `default`.
                if (contentSessionContext.getBandwidthStats().checkTrafficStatsSupport()) {
                    mHeuristicAlgorithm = tempHeuristicAlgorithm;
                    mVideoStreamBehavior = StreamBehavior.DEFAULT;
                    break;
                }
                // let it fall to defaults
            default:
                // Dual request is chosen only here, and only when the stream is live and the live
                // config enables it.
                mHeuristicAlgorithm = HeuristicAlgorithm.MAGNITUDE;
                mVideoStreamBehavior = isLiveStreaming && mLiveStreamingPlaybackConfig
                    .getEnableLiveStreamingDualRequest() ? StreamBehavior.DUAL_REQUEST : StreamBehavior.DEFAULT;
                break;
        }

        // Logs the final algorithm, which may differ from the lookup result after the fallback.
        DLog.logf("HeuristicAlgorithm - selecting %s for %s/%s", mHeuristicAlgorithm,
                videoSpecification.getContentType(), contentSessionContext.getSessionType());
    }

    /**
     * Native setters behind `setStreamHandle` and `setStreamIndex`.
     */
    private native void setDashStreamHandle(long nativeHeuristicsWrapper, int stream, long cookie) throws ContentException;

    private native void setDashStreamIndex(long nativeHeuristicsWrapper, int stream, int index) throws ContentException;

    /**
     * Method called from native:
     * Starts the download of the fragment.
     */
    @SuppressWarnings("unused")
    private long startDownloadCallback(final int stream,
                                           final int fragmentIndex,
                                           final int qualityIndex,
                                           final long timeoutHns,
                                           final long observedBandwidthBytesPerSecond,
                                           final int fragmentType) {
        final long downloadId;
        if (mCallbacks == null) {
            // Returns -5 as the download id when no callbacks are set.
            downloadId = -5;
            DLog.errorf("Start download callback is invoked before initialization");
        } else {
            synchronized (mCallbackSyncObject) {
                // The integer fragment type from native code is converted with
                // `FragmentType.valueOf` before being forwarded.
                downloadId = mCallbacks.startDownload(stream, fragmentIndex, qualityIndex, timeoutHns, observedBandwidthBytesPerSecond,
                        FragmentType.valueOf(fragmentType));
            }
        }
        return downloadId;
    }

    /**
     * Callback method invoked from native to get the stream behavior.
     */
    @SuppressWarnings("unused")
    private int streamBehaviorCallBack(final int streamType) {
        // Throws `IllegalStateException` if callbacks are missing.
        Preconditions.checkState(mCallbacks != null, "streamBehaviorCallBack is invoked before initialization!");
        synchronized (mCallbackSyncObject) {
            return mCallbacks.streamBehavior(streamType);
        }
    }

    /**
     * Callback method called from native:
     * Pass back the video stream type: primary or secondary.
     */
    @SuppressWarnings("unused")
    private int streamTypeCallback(final int streamType) {
        // Throws `IllegalStateException` when callbacks are missing.
        Preconditions.checkState(mCallbacks != null, "averageBandwidthBpsCallback is invoked before initialization!");
        synchronized (mCallbackSyncObject) {
            return mCallbacks.streamType(streamType);
        }
    }

    /**
     * Updates the device resources with heuristic algorithm and timeout calculation info
     */
    private void updateHeuristicInfo(ContentSessionContext contentSessionContext) {
        // Sessions that are not streaming leave the device resources untouched.
        if (ContentSessionType.isStreamingSession(contentSessionContext.getSessionType())) {
            if (contentSessionContext.getSpecification().isLiveStream()) {
                // Only live streams set the content type here; non-live sessions leave whatever
                // value was there before.
                mDeviceResources.setContentType(ContentType.LiveStreaming);
            }

            // Uses the algorithm just chosen, which is why `initialize` calls
            // `selectHeuristicAlgorithm` first.
            mDeviceResources.setHeuristicAlgorithm(mHeuristicAlgorithm);

            // Timeout and review-progress strategies come from the BOLA config, the short-buffer
            // config for `SHORT_BUFFER` and `LEGACY_SBH`, and the download config for everything
            // else, such as `MAGNITUDE`.
            switch (mHeuristicAlgorithm) {
                case BOLA_V1:
                    mDeviceResources.setTimeoutStrategy(mConfig.getBolaConfig().getTimeoutCalculationStrategy());
                    mDeviceResources.setReviewProgressStrategy(mConfig.getBolaConfig().getReviewDownloadProgressStrategy());
                    break;
                case SHORT_BUFFER:
                case LEGACY_SBH:
                    mDeviceResources.setTimeoutStrategy(mConfig.getShortBufferHeuristicsConfig()
                            .getTimeoutCalculationStrategy());
                    mDeviceResources.setReviewProgressStrategy(mConfig.getShortBufferHeuristicsConfig()
                            .getReviewDownloadProgressStrategy());
                    break;
                default:
                    mDeviceResources.setTimeoutStrategy(mConfig.getDownloadConfig().getTimeoutCalculationStrategy());
                    mDeviceResources.setReviewProgressStrategy(mConfig.getDownloadConfig()
                            .getReviewDownloadProgressStrategy());
            }
        }
    }

    /**
     * Like the other forwarding methods, does nothing when the engine is not initialized; a native
     * `ContentException` reaches the caller.
     */
    @Override
    public void bufferStateChanged() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                bufferStateChanged(mHeuristicsHandle);
            }
        }
    }

    /**
     * Thin wrapper around the native factory that returns the engine handle, left package-visible
     * so tests can stub creation.
     */
    @VisibleForTesting
    long createHeuristicsEngine(final int algorithm,
                             final @Nonnull HeuristicsConfig config,
                             final long manifestHandle,
                             final int streamsCount,
                             final @Nonnull ByteBuffer heuristicsState,
                             final int stateSize) throws ContentException {
        return createHeuristics(algorithm, config, manifestHandle, streamsCount, heuristicsState, stateSize);
    }

    /**
     * No-op before `initialize` or after `release`.
     */
    @Override
    public void downloadPaused() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                downloadPaused(mHeuristicsHandle);
            }
        }
    }

    /**
     * No-op unless an engine exists.
     */
    @Override
    public void downloadResumed() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                downloadResumed(mHeuristicsHandle);
            }
        }
    }

    /**
     * Not synchronized. Returns the algorithm from the last `initialize`, which is null before the
     * first one.
     */
    @Nonnull
    @Override
    public HeuristicAlgorithm getAlgorithm() {
        return mHeuristicAlgorithm;
    }

    /**
     * Returns 0 both when no engine exists and when the native call throws; the exception is
     * logged and not rethrown.
     */
    @Override
    public long getBandwidthAverageBytesPerSecond() {
        synchronized (mSyncObject) {
            long bandwidthAverage = 0;
            if (mEngineInitialized) {
                try {
                    bandwidthAverage = getBandwidthAverage(mHeuristicsHandle);
                } catch (ContentException e) {
                    DLog.warnf("getBandwidthAverage threw ContentException, returning 0");
                }
            }
            return bandwidthAverage;
        }
    }

    /**
     * Does not consult the native engine.
     */
    @Override
    public long getBandwidthPredictionErrorAvgBytesPerSecond() {
        // Always zero for Dash
        return 0;
    }

    /**
     * Same 0 fallback as the bandwidth average.
     */
    @Override
    public long getBandwidthStandardDeviationBytesPerSecond() {
        synchronized (mSyncObject) {
            long bandwidthSd = 0;
            if (mEngineInitialized) {
                try {
                    bandwidthSd = getBandwidthStandardDeviation(mHeuristicsHandle);
                } catch (ContentException e) {
                    DLog.warnf("getBandwidthStandardDeviation threw ContentException, returning 0");
                }
            }
            return bandwidthSd;
        }
    }

    /**
     * The config accessors read straight from `HeuristicsConfig` and work before `initialize`.
     */
    @Override
    public @Nonnull DownloadConfig getDownloadConfig() {
        return mConfig.getDownloadConfig();
    }

    @Override
    @Nullable
    public HeuristicsPlaybackConfig getHeuristicsPlaybackConfig() {
        return mConfig.getHeuristicsPlaybackConfig();
    }

    /**
     * Returns 0 when uninitialized or when native code throws.
     */
    @Override
    public long getLatencyAverageMillis() {
        synchronized (mSyncObject) {
            long latencyAverage = 0;
            if (mEngineInitialized) {
                try {
                    latencyAverage = getLatencyAverage(mHeuristicsHandle);
                } catch (ContentException e) {
                    DLog.warnf("getLatencyAverage threw ContentException, returning 0");
                }
            }
            return latencyAverage;
        }
    }

    /**
     * Returns 0 on an uninitialized engine or a native failure.
     */
    @Override
    public long getLatencyStandardDeviationMillis() {
        synchronized (mSyncObject) {
            long latencySD = 0;
            if (mEngineInitialized) {
                try {
                    latencySD = getLatencyStandardDeviation(mHeuristicsHandle);
                } catch (ContentException e) {
                    DLog.warnf("getLatencyStandardDeviation threw ContentException, returning 0");
                }
            }
            return latencySD;
        }
    }

    @Override
    public @Nonnull QoeConfigInterface getQoeConfig() {
        return mConfig.getQoeConfig();
    }

    /**
     * Taken from the config, independent of engine state.
     */
    @Override
    public @Nonnull String getSettingsId() {
        return mConfig.getHeuristicsSettingsId();
    }

    /**
     * Returns null when no engine exists. Unlike the numeric getters, this lets a native
     * `ContentException` propagate.
     */
    @Override
    public @Nullable ByteBuffer getState() throws ContentException {
        synchronized (mSyncObject) {
            if (!mEngineInitialized) {
                return null;
            } else {
                return getHeuristicsState(mHeuristicsHandle);
            }
        }
    }

    /**
     * Synchronized, but the value changes only inside `initialize`.
     */
    @Nonnull
    @Override
    public StreamBehavior getStreamBehavior() {
        synchronized (mSyncObject) {
            return mVideoStreamBehavior;
        }
    }

    /**
     * Returns 0 when uninitialized or when the native call throws.
     */
    @Override
    public float getVersionInfo() {
        synchronized (mSyncObject) {
            float versionInfo = 0;
            if (mEngineInitialized) {
                try {
                    versionInfo = getVersionInfo(mHeuristicsHandle);
                } catch (ContentException e) {
                    DLog.warnf("getVersionInfo threw ContentException, returning 0");
                }
            }
            return versionInfo;
        }
    }

    /**
     * Steps run in order: library check, callbacks, state buffer, algorithm choice,
     * device-resource update, then native creation.
     */
    @Override
    public void initialize(final @Nonnull HeuristicsCallbacks
                                      callbacks,
                                      final ContentSessionContext contentSessionContext)
                                      throws ContentException {
        synchronized (mSyncObject) {
            // A second `initialize` without `release` throws `IllegalStateException`.
            Preconditions.checkState(!mEngineInitialized, "The engine instance has been already initialized. Need to " +
                    "release the previous instance.");

            // The version check runs at most once per instance after it succeeds.
            if (!mLibraryInitialized) {
                initializeLibrary();
            }

            final Manifest manifest = contentSessionContext.getManifest();
            // NOTE: the heuristics state is handed to native code as a direct ByteBuffer
            final ByteBuffer heuristicsState = contentSessionContext.getHeuristicsState();

            // Uses the buffer's capacity, not its remaining bytes, as the size; with no saved
            // state the size is 0.
            final int stateSize = heuristicsState != null ? heuristicsState.capacity() : 0;
            // Set before the engine is created, so the callbacks are in place if native code calls
            // back during creation.
            mCallbacks = callbacks;
            // Native code receives this direct buffer in place of the original state buffer.
            final ByteBuffer directByteBuffer = Mp4FragmentJni.getDirectByteBuffer(heuristicsState);
            // Must precede `updateHeuristicInfo` and `createHeuristicsEngine`, because both read
            // `mHeuristicAlgorithm`.
            selectHeuristicAlgorithm(contentSessionContext);
            updateHeuristicInfo(contentSessionContext);

            // The algorithm crosses JNI as its enum ordinal.
            mHeuristicsHandle = createHeuristicsEngine(mHeuristicAlgorithm.ordinal(),
                    mConfig,
                    manifest.getManifestHandle(),
                    manifest.getNumStreams(),
                    directByteBuffer,
                    stateSize);
            // If creation throws, this flag stays false, but the callbacks and algorithm fields
            // have already been updated.
            mEngineInitialized = true;
        }
    }

    /**
     * Unsynchronized read, for tests only.
     */
    @VisibleForTesting
    boolean isEngineInitialized() {
        return mEngineInitialized;
    }

    /**
     * Locks the same monitor as `initialize` and `release`, so it sees their completed updates.
     */
    @Override
    public boolean isInitialized() {
        synchronized (mSyncObject) {
            return mEngineInitialized;
        }
    }

    /**
     * Swallows any native `ContentException` after logging a warning, so callers never see a
     * failure.
     */
    @Override
    public void onPlaybackStateChange(HeuristicsPlaybackState playbackState) {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                try {
                    int playbackStateValue = playbackState.getValue();
                    onPlaybackStateChange(mHeuristicsHandle, playbackStateValue);
                } catch (ContentException e) {
                    DLog.warnf("getBandwidthStandardDeviation threw ContentException, returning 0");
                }
            }
        }
    }

    /**
     * Does nothing when no engine is initialized.
     */
    @Override
    public void pause() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                pauseDashHeuristics(mHeuristicsHandle);
            }
        }
    }

    /**
     * Clearing the flag is what permits the next `initialize`. If native release throws, the flag
     * stays true.
     */
    @Override
    public void release() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                release(mHeuristicsHandle);
                mEngineInitialized = false;
            }
        }
    }

    /**
     * The fragment index argument is not forwarded to native code.
     */
    @Override
    public void reportDownloadProgress(final int stream,
                                       final int index,
                                       final long download,
                                       final long latencyHns,
                                       final long bytesDownloaded,
                                       final DownloadStatus status,
                                       final long fragmentTotalSize) throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                reportDownloadProgress(mHeuristicsHandle, stream, download, latencyHns, bytesDownloaded,
                        status.getStatusCode(), fragmentTotalSize);
            }
        }
    }

    @Override
    public void resume() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                resumeDashHeuristics(mHeuristicsHandle);
            }
        }
    }

    /**
     * Lets tests skip the native library load and version check in `initialize`.
     */
    @VisibleForTesting
    void setLibraryInitialized(boolean libraryInitialized) {
        mLibraryInitialized = libraryInitialized;
    }

    /**
     * Forwards only while an engine exists; otherwise the call is dropped silently.
     */
    @Override
    public void setStreamHandle(final int stream, final long cookie) throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                setDashStreamHandle(mHeuristicsHandle, stream, cookie);
            }
        }
    }

    /**
     * Ignored unless the engine is initialized.
     */
    @Override
    public void setStreamIndex(final int stream, final int index) throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                setDashStreamIndex(mHeuristicsHandle, stream, index);
            }
        }
    }
}
