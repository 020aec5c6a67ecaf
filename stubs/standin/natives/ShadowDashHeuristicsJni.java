// Stands in for the native heuristics engine of libAIVDash.so (served by no registry) behind DashHeuristicsJni, in
// Robolectric runs. A plain engine that works from its arguments and the session's callbacks: once resumed, whenever
// the buffer state changes, a download ends or its own timer ticks, its own thread asks each registered stream
// (setStreamIndex / setStreamHandle) how much is buffered; below the stream's buffer limit it starts the next fragment
// that the stream misses, at the highest quality whose bitrate fits the measured bandwidth (the lowest while none is
// measured), one download a stream at a time; a stream that misses none is not asked again until a stream is
// registered anew. Bandwidth and latency statistics come from the download progress it is told of. As the callers
// pass them (ConcurrentFragmentDownloaderDash, DashHeuristicsJni.reportDownloadProgress), a download's progress
// arrives as stream, download handle, latency (hundreds of nanoseconds), bytes, status code and total size.
// Named in src/test/resources/robolectric.properties.
package standin.natives;

import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.dash.DashHeuristicsJni;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfig;
import com.amazon.avod.util.DLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = DashHeuristicsJni.class, isInAndroidSdk = false)
public class ShadowDashHeuristicsJni {
    static final String LIBRARY_VERSION = "1.8";
    private static final float ENGINE_VERSION = 1.8f;
    private static final long HUNDREDS_OF_NANOS_IN_A_SECOND = 10000000L;
    private static final long HUNDREDS_OF_NANOS_IN_A_MILLISECOND = 10000L;
    /** How often the engine looks at the buffers on its own, in milliseconds. */
    private static final long TICK_MILLIS = 250;
    /** The shortest timeout a download gets, in hundreds of nanoseconds. */
    private static final long MIN_TIMEOUT_HNS = 10 * HUNDREDS_OF_NANOS_IN_A_SECOND;
    /** Share of the measured bandwidth that a chosen quality may use. */
    private static final double BANDWIDTH_SHARE = 0.8;
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    @RealObject
    private DashHeuristicsJni mRealObject;

    private final Object mLock = new Object();
    /** The streams the session registered. */
    private final Set<Integer> mStreams = ConcurrentHashMap.newKeySet();
    /** The streams that missed no fragment when last asked: not asked again until a stream is (re)registered. */
    private final Set<Integer> mComplete = ConcurrentHashMap.newKeySet();
    /** The download each stream has running, by stream. */
    private final Map<Integer, Long> mRunning = new ConcurrentHashMap<>();
    /** Downloads whose end was reported before their start returned, so they are not taken as running. */
    private final Set<Long> mEndedEarly = ConcurrentHashMap.newKeySet();
    private long mHandle;
    private int mStreamCount;
    private volatile boolean mResumed;
    private volatile ScheduledExecutorService mTimer;
    /** Bandwidth (bytes a second) and latency (milliseconds) samples: count, sum and sum of squares. */
    private final double[] mBandwidth = new double[3];
    private final double[] mLatency = new double[3];

    @Implementation
    protected String getNativeLibraryVersion() {
        return LIBRARY_VERSION;
    }

    @Implementation
    protected String getNativeCodeCompileTime() {
        return "stand-in";
    }

    /**
     * Creates the engine for {@code streamsCount} streams. A state saved by an earlier engine (getHeuristicsState)
     * seeds the bandwidth and latency averages.
     */
    @Implementation
    protected long createHeuristics(final int algorithm, final HeuristicsConfig config, final long manifestHandle,
            final int streamsCount, final ByteBuffer heuristicsState, final int stateSize) {
        synchronized (mLock) {
            mHandle = sNextHandle.getAndIncrement();
            mStreamCount = streamsCount;
            mStreams.clear();
            mRunning.clear();
            mEndedEarly.clear();
            mComplete.clear();
            mResumed = false;
            if (heuristicsState != null && stateSize >= 16) {
                final double bandwidth = heuristicsState.getDouble(0);
                final double latency = heuristicsState.getDouble(8);
                if (bandwidth > 0) {
                    addSample(mBandwidth, bandwidth);
                    addSample(mLatency, latency);
                }
            }
            mTimer = Executors.newSingleThreadScheduledExecutor(runnable -> {
                final Thread thread = new Thread(runnable, "HeuristicsEngine-" + mHandle);
                thread.setDaemon(true);
                return thread;
            });
            mTimer.scheduleWithFixedDelay(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
            DLog.logf("Heuristics engine stand-in %d: algorithm %d, %d streams", mHandle, algorithm, streamsCount);
            return mHandle;
        }
    }

    private void tick() {
        try {
            // On the engine's own thread, through the callbacks alone, not under the Java side's lock.
            evaluate();
        } catch (final RuntimeException e) {
            DLog.warnf("Heuristics engine stand-in: %s", e);
        }
    }

    @Implementation
    protected void release(final long handle) {
        synchronized (mLock) {
            if (mTimer != null) {
                mTimer.shutdownNow();
                mTimer = null;
            }
            mResumed = false;
            mStreams.clear();
            mRunning.clear();
        }
    }

    @Implementation
    protected void setDashStreamHandle(final long handle, final int stream, final long cookie) {
        registerStream(stream);
    }

    @Implementation
    protected void setDashStreamIndex(final long handle, final int stream, final int index) {
        registerStream(stream);
    }

    private void registerStream(final int stream) {
        if (stream >= 0 && stream < mStreamCount) {
            mStreams.add(stream);
            mComplete.clear();
        }
    }

    @Implementation
    protected void resumeDashHeuristics(final long handle) {
        mResumed = true;
        trigger();
    }

    @Implementation
    protected void pauseDashHeuristics(final long handle) {
        mResumed = false;
    }

    @Implementation
    protected void onPlaybackStateChange(final long handle, final int playbackState) {
        trigger();
    }

    @Implementation
    protected void bufferStateChanged(final long handle) {
        trigger();
    }

    /**
     * A download's progress: a finished, failed, timed out or cancelled one frees its stream for the next, and a
     * finished one adds a bandwidth and latency sample.
     */
    @Implementation
    protected void reportDownloadProgress(final long handle, final int stream, final long downloadHandle,
            final long latencyHns, final long bytes, final int status, final long totalSize) {
        if (status == DownloadStatus.Success.getStatusCode() && bytes > 0) {
            final double seconds = Math.max(latencyHns, 1) / (double) HUNDREDS_OF_NANOS_IN_A_SECOND;
            synchronized (mLock) {
                addSample(mBandwidth, bytes / seconds);
                addSample(mLatency, latencyHns / (double) HUNDREDS_OF_NANOS_IN_A_MILLISECOND);
            }
        }
        if (status != DownloadStatus.PartSuccess.getStatusCode()) {
            synchronized (mLock) {
                final Long running = mRunning.get(stream);
                if (running != null && (running == downloadHandle || status == DownloadStatus.Existing.getStatusCode())) {
                    mRunning.remove(stream);
                } else if (running == null) {
                    // The session may end a download before its start has returned to the engine.
                    mEndedEarly.add(downloadHandle);
                }
            }
            trigger();
        }
    }

    private static void addSample(final double[] statistic, final double value) {
        statistic[0]++;
        statistic[1] += value;
        statistic[2] += value * value;
    }

    private static long average(final double[] statistic) {
        return statistic[0] == 0 ? 0 : (long) (statistic[1] / statistic[0]);
    }

    private static long standardDeviation(final double[] statistic) {
        if (statistic[0] == 0) {
            return 0;
        }
        final double mean = statistic[1] / statistic[0];
        return (long) Math.sqrt(Math.max(0, statistic[2] / statistic[0] - mean * mean));
    }

    @Implementation
    protected long getBandwidthAverage(final long handle) {
        synchronized (mLock) {
            return average(mBandwidth);
        }
    }

    @Implementation
    protected long getBandwidthStandardDeviation(final long handle) {
        synchronized (mLock) {
            return standardDeviation(mBandwidth);
        }
    }

    @Implementation
    protected long getLatencyAverage(final long handle) {
        synchronized (mLock) {
            return average(mLatency);
        }
    }

    @Implementation
    protected long getLatencyStandardDeviation(final long handle) {
        synchronized (mLock) {
            return standardDeviation(mLatency);
        }
    }

    @Implementation
    protected float getVersionInfo(final long handle) {
        return ENGINE_VERSION;
    }

    /** The engine's state for the next session: the average bandwidth and latency. */
    @Implementation
    protected ByteBuffer getHeuristicsState(final long handle) {
        synchronized (mLock) {
            final ByteBuffer state = ByteBuffer.allocateDirect(16);
            state.putDouble(0, average(mBandwidth));
            state.putDouble(8, average(mLatency));
            return state;
        }
    }

    /**
     * Has the engine's own thread evaluate the streams, as the native engine does: the caller, which may hold the
     * Java side's lock and the app's, is not called back on its own thread.
     */
    private void trigger() {
        final ScheduledExecutorService timer = mTimer;
        if (timer != null) {
            try {
                timer.execute(this::evaluate);
            } catch (final RejectedExecutionException e) {
                // Released meanwhile.
            }
        }
    }

    /** Starts, for each registered stream without a running download and below its buffer limit, its next fragment. */
    private void evaluate() {
        if (!mResumed) {
            return;
        }
        for (final int stream : mStreams) {
            if (mRunning.containsKey(stream) || mComplete.contains(stream)) {
                continue;
            }
            final long buffered = callback("bufferedDurationCallback", long.class, stream);
            final long limit = callback("maxAvailableBufferDurationCallback", long.class, stream)
                    * HUNDREDS_OF_NANOS_IN_A_MILLISECOND;
            if (buffered >= limit) {
                continue;
            }
            for (int missing = 0; ; missing++) {
                final int fragment = callback("missingFragmentCallback", int.class, stream, missing);
                if (fragment < 0) {
                    if (missing == 0) {
                        mComplete.add(stream);
                    }
                    break;
                }
                final long download = startDownload(stream, fragment);
                if (download >= 0) {
                    synchronized (mLock) {
                        if (!mEndedEarly.remove(download)) {
                            mRunning.put(stream, download);
                        }
                    }
                    break;
                }
                // -3: that fragment is already here, so look at the next one missing; any other code ends the look.
                if (download != -3) {
                    break;
                }
            }
        }
    }

    private long startDownload(final int stream, final int fragment) {
        final int qualities = callback("fragmentQualityCountCallback", int.class, stream);
        final long bandwidthBps = getBandwidthAverage(mHandle) * 8;
        int chosen = 0;
        int chosenBitrate = Integer.MAX_VALUE;
        int best = -1;
        int bestBitrate = -1;
        for (int quality = 0; quality < qualities; quality++) {
            final int bitrate = callback("fragmentBitrateCallback", int.class, stream, fragment, quality);
            if (bitrate < chosenBitrate) {
                chosen = quality;
                chosenBitrate = bitrate;
            }
            if (bandwidthBps > 0 && bitrate <= bandwidthBps * BANDWIDTH_SHARE && bitrate > bestBitrate) {
                best = quality;
                bestBitrate = bitrate;
            }
        }
        if (best >= 0) {
            chosen = best;
        }
        final long duration = callback("fragmentDurationTimeCallback", long.class, stream, fragment);
        final long timeout = Math.max(MIN_TIMEOUT_HNS, 4 * duration);
        return callback("startDownloadCallback", long.class, stream, fragment, chosen, timeout,
                getBandwidthAverage(mHandle), FragmentType.DEFAULT.getValue());
    }

    /** Calls one of DashHeuristicsJni's callbacks, as the native engine does; int arguments but a long timeout etc. */
    @SuppressWarnings("unchecked")
    private <T> T callback(final String name, final Class<T> returnType, final Object... arguments) {
        final ClassParameter<?>[] parameters = new ClassParameter<?>[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            final Object argument = arguments[i];
            parameters[i] = argument instanceof Long
                    ? ClassParameter.from(long.class, argument) : ClassParameter.from(int.class, argument);
        }
        return (T) ReflectionHelpers.callInstanceMethod(mRealObject, name, parameters);
    }
}
