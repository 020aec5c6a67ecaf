/*
 * Runs a FragmentStream against a video stream, a parser and a content accessor built from dynamic
 * proxies, and each test picks which reads throw ContentException by setting mReader. start builds
 * a session context over the written ten-chunk manifest and starts the stream on a single-thread
 * executor. readFragment then polls readNext until a fragment arrives and gives its parse buffer
 * back to mPool. mPool counts its outstanding buffers in mClaimedBuffers, so a test can check that
 * a failed fragment returned its buffer. The fields a test sets before start (mLastChunk,
 * mRequiresInitFragments and mReader) are read by the proxies while the stream's own thread runs,
 * and tearDown stops the stream.
 */
package com.amazon.avod.content.smoothstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.PlayerBindState;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualityPair;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.adroit.WrittenManifest;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.QoeConfig;
import com.amazon.avod.content.urlvending.QoeEvaluatorFactory;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.memory.DirectBuffer;
import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.SlowGrowingDirectBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.throughput.BandwidthStats;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Uninterruptibles;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The fragment stream of a two-second-chunk video stream: it downloads and parses one fragment at
 * a time on its own thread, retries one that fails to read or parse, and follows seeks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FragmentStreamTest {
    /**
     * Two seconds in nanoseconds. The video proxy maps a time to a chunk by integer division by
     * this value, so 10 s gives chunk 5 and 3.9 s gives chunk 1.
     */
    private static final long CHUNK_NANOS = TimeUnit.SECONDS.toNanos(2);

    /** Counts the parse buffers handed out and not yet returned. */
    private final AtomicInteger mClaimedBuffers = new AtomicInteger();
    /**
     * A pool built with 1 and a factory of 16-byte SlowGrowingDirectBuffers. Each request and
     * release is counted in mClaimedBuffers before it is handed to the superclass, so a count of
     * zero after readFragment means that every buffer handed out has come back.
     */
    private final SurgingResourcePool<DirectBuffer> mPool =
            new SurgingResourcePool<DirectBuffer>(1, () -> new SlowGrowingDirectBuffer(16)) {
                @Override
                public DirectBuffer requestResource() {
                    mClaimedBuffers.incrementAndGet();
                    return super.requestResource();
                }

                @Override
                public void releaseResource(final DirectBuffer resource) {
                    mClaimedBuffers.decrementAndGet();
                    super.releaseResource(resource);
                }
            };
    /**
     * The video proxy reports any chunk index at or above this value as the last playable chunk.
     * With the default of 0, chunk 0 itself is the last.
     */
    private int mLastChunk = 0;
    /**
     * Returned by the video proxy's requiresInitFragments. The tests that set it expect the
     * accessor to then receive URIs for which isInitFragment is true.
     */
    private boolean mRequiresInitFragments = false;
    /**
     * Runs on the stream's thread for every fragment request, before the accessor returns data.
     * The default does nothing, so every read succeeds.
     */
    private Reader mReader = uri -> { };
    private ContentSessionContext mContext;
    /**
     * Stays null until start runs, which is why tearDown checks it.
     */
    private FragmentStream mStream;

    /** What the content accessor does before it hands out a fragment: it may throw instead. */
    private interface Reader {
        void read(SmoothStreamingURI uri) throws ContentException;
    }

    @Before
    public void setUp() {
        // Runs before start, which builds the session context from the playback configs.
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
        // Robolectric's device is on a connected mobile network.
        NetworkConnectionManager.resetInstance();
        // resetInstance drops the instance left by an earlier test, so initialize binds the
        // manager to this test's application.
        NetworkConnectionManager.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Null when a test failed before start.
        if (mStream != null) {
            mStream.stop();
        }
    }

    /**
     * The first read of chunk 0 blocks until the test has sought to 10 s, and then it fails. The
     * fragment that is read next must come from chunk 5, not from a retry of chunk 0.
     */
    @Test
    public void aSeekDuringAFragmentThatThenFailsReadsFromTheSeekPosition() throws Exception {
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch seeked = new CountDownLatch(1);
        mLastChunk = 5;
        mReader = uri -> {
            // getCount is above zero only until the first read of chunk 0 counts the latch down,
            // so a later read of chunk 0 goes through.
            if (uri.getChunkIndex() == 0 && reading.getCount() > 0) {
                reading.countDown();
                // Holds the stream's thread inside the read, so the seek lands while this fragment
                // is still in flight.
                Uninterruptibles.awaitUninterruptibly(seeked);
                throw new ContentException(ContentException.ContentError.CDN_ERROR);
            }
        };
        start(ContentSessionType.STREAMING);
        reading.await();
        // 5 * CHUNK_NANOS is 10 s, which the video proxy maps to chunk 5, also mLastChunk here.
        mStream.seekToNanos(5 * CHUNK_NANOS);
        seeked.countDown();

        assertEquals(5, readFragment().getURI().getChunkIndex());
    }

    /**
     * With init fragments required, the first init fragment read fails once. The fragment it
     * belonged to must still give its parse buffer back, so once readFragment has released the
     * fragment it read, no buffer remains claimed.
     */
    @Test
    public void aFragmentWhoseInitFragmentFailsGivesItsParseBufferBack() throws Exception {
        final AtomicBoolean initFailed = new AtomicBoolean();
        mRequiresInitFragments = true;
        mReader = uri -> {
            // compareAndSet succeeds only once, so only the first init fragment read throws and
            // its retry succeeds.
            if (uri.isInitFragment() && initFailed.compareAndSet(false, true)) {
                throw new ContentException(ContentException.ContentError.CDN_ERROR);
            }
        };
        start(ContentSessionType.STREAMING);
        readFragment();

        assertEquals(0, mClaimedBuffers.get());
    }

    /**
     * A download session whose first two reads fail. Once the third read parses, the session state
     * must again restrict playback to buffered content.
     */
    @Test
    public void aDownloadOnWanReturnsToBufferedContentOnceAFragmentThatFailedTwiceParses() throws Exception {
        final AtomicInteger failures = new AtomicInteger();
        mReader = uri -> {
            // getAndIncrement returns 0 and then 1 for the first two reads, which throw; from 2
            // on, every read succeeds.
            if (failures.getAndIncrement() < 2) {
                throw new ContentException(ContentException.ContentError.CDN_ERROR);
            }
        };
        start(ContentSessionType.DOWNLOAD);
        readFragment();

        assertTrue(mContext.getState().isPlaybackRestrictedToBufferedContent());
    }

    /**
     * The same check as the previous test, except that the failing read is the first init
     * fragment.
     */
    @Test
    public void aDownloadOnWanReturnsToBufferedContentOnceAFragmentWhoseInitFragmentFailedParses() throws Exception {
        final AtomicBoolean initFailed = new AtomicBoolean();
        mRequiresInitFragments = true;
        mReader = uri -> {
            if (uri.isInitFragment() && initFailed.compareAndSet(false, true)) {
                throw new ContentException(ContentException.ContentError.CDN_ERROR);
            }
        };
        start(ContentSessionType.DOWNLOAD);
        readFragment();

        assertTrue(mContext.getState().isPlaybackRestrictedToBufferedContent());
    }

    /**
     * Builds a session context over the written ten-chunk manifest with one manifest URL, takes
     * its first audio stream at the first of its sorted quality levels, and starts a
     * FragmentStream on it. The session's WAN streaming status is set to true before the stream
     * starts.
     */
    private void start(final ContentSessionType sessionType) throws Exception {
        final VideoSpecification spec = VideoSpecification.newBuilder()
                .setTitleId("title")
                .setAudioFormat(AudioFormat.STEREO)
                .setMediaQuality(MediaQuality.HIGHEST)
                .setContentType(ContentType.Feature)
                .build();
        final Manifest manifest = WrittenManifest.newSmoothStreamManifest(10);
        // Stream 0 of the written manifest is the audio stream.
        final StreamIndex audio = manifest.getStreams().get(0);
        final AudioStreamAndQualityPair audioPair = new AudioStreamAndQualityPair(audio,
                (AudioQualityLevel) audio.getSortedQualityLevels(0)[0]);
        final ContentManagementEventBus eventBus = new ContentManagementEventBus();
        mContext = ContentSessionContext.create(PlayableContent.newPlayableContent(spec), spec, sessionType,
                manifest,
                new AudioVideoUrls(ImmutableList.of(new ContentUrl("http://a.test/title.ism/Manifest", "s1", "CdnA")),
                        ImmutableList.of(), null, ImmutableMap.of(), null, null),
                new StreamSelections(manifest.getVideoStream(), audioPair, ImmutableList.of(audioPair), null, ""),
                new VideoResolution[0], SmoothStreamingPlaybackConfig.INSTANCE, null, Stopwatch.createUnstarted(),
                newLiveConfig(), null, null, null, BandwidthStats.newInstance(0), null,
                stub(PlaybackEventReporter.class),
                new QualityLevelClamper(manifest, Range.all(), Range.all(), Range.all()),
                PlayerBindState.ATTACHED_LOADED, QoeEvaluatorFactory.INSTANCE.newQoeEvaluator(eventBus, QoeConfig.INSTANCE));
        // WAN streaming is allowed, so a download on the mobile network may repair a fragment.
        mContext.getState().setWANStreamingStatus(true);
        // The stream gets the video, parser and accessor proxies, and it takes its parse buffers
        // from mPool.
        mStream = new FragmentStream(mContext, newVideoStream(), newParser(), eventBus, newAccessor(),
                NetworkConnectionManager.getInstance(), stub(FpsReporterInterface.class),
                new DoublingGrowableBuffer(16), false, true, mPool, DrmScheme.PLAYREADY, false);
        // Starts at time zero, chunk 0, on a new single-thread executor; the reads that call
        // mReader run on that executor's thread.
        mStream.startAtNanos(0, Executors.newSingleThreadExecutor());
    }

    /** Waits for the next fragment and gives its parse buffer back. */
    private FragmentStream.FragmentWrapper readFragment() throws Exception {
        // Polls every 5 ms for at most 10 s, because readNext returns null while no fragment is
        // ready.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        FragmentStream.FragmentWrapper wrapper;
        while ((wrapper = mStream.readNext()) == null && System.nanoTime() < deadline) {
            Thread.sleep(5);
        }
        // If no fragment arrives by the deadline, the test fails here instead of waiting forever.
        assertNotNull("no fragment read", wrapper);
        // Releasing to mPool makes the parser proxy's fragment return its buffer, which lowers
        // mClaimedBuffers.
        wrapper.getFragment().release(mPool);
        return wrapper;
    }

    /**
     * A StreamIndex proxy that answers only the methods listed. Any other method throws
     * UnsupportedOperationException carrying the method's name.
     */
    private StreamIndex newVideoStream() {
        return (StreamIndex) Proxy.newProxyInstance(StreamIndex.class.getClassLoader(),
                new Class<?>[] {StreamIndex.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "toString": return "video";
                        case "getType": return StreamType.VIDEO;
                        case "getIndex": return 1;
                        case "isAudio": return false;
                        case "isVideo": return true;
                        // Integer division, so 10 s and 11.9 s both give chunk 5.
                        case "getChunkIndexFromNanos": return (int) ((Long) args[0] / CHUNK_NANOS);
                        // mLastChunk is read on every call, so its value at the time of the call
                        // is what counts.
                        case "isLastPlayableChunk": return (Integer) args[0] >= mLastChunk;
                        case "requiresInitFragments": return mRequiresInitFragments;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * A ContentAccessor proxy that answers only getFragmentStream, which runs mReader first. A
     * ContentException thrown there reaches the stream as a failed read; otherwise the result
     * carries the URI twice and 16 zero bytes. Every other method returns null.
     */
    private ContentAccessor newAccessor() {
        return (ContentAccessor) Proxy.newProxyInstance(ContentAccessor.class.getClassLoader(),
                new Class<?>[] {ContentAccessor.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getFragmentStream")) {
                        final SmoothStreamingURI uri = (SmoothStreamingURI) args[0];
                        mReader.read(uri);
                        return new FragmentStreamRequestResult(uri, uri, ByteBuffer.allocate(16));
                    }
                    return null;
                });
    }

    /** Parses into the given buffer; the fragment gives it back to the pool it is released to. */
    private static Mp4FragmentParser newParser() {
        // A parser proxy whose every call returns a new Fragment proxy tied to the buffer passed
        // in.
        return (Mp4FragmentParser) Proxy.newProxyInstance(Mp4FragmentParser.class.getClassLoader(),
                new Class<?>[] {Mp4FragmentParser.class}, (proxy, method, args) -> {
                    // Whatever parser method is called, its fifth argument is taken as the parse
                    // buffer.
                    final DirectBuffer buffer = (DirectBuffer) args[4];
                    return Proxy.newProxyInstance(Fragment.class.getClassLoader(), new Class<?>[] {Fragment.class},
                            (fragment, fragmentMethod, fragmentArgs) -> {
                                // Only release with a non-null pool returns the buffer, and it
                                // goes to that pool; every other Fragment call returns null.
                                if (fragmentMethod.getName().equals("release") && fragmentArgs[0] != null) {
                                    ((SurgingResourcePool<DirectBuffer>) fragmentArgs[0]).releaseResource(buffer);
                                }
                                return null;
                            });
                });
    }

    /** The live config without its experiment, which would wait for the experiments to load. */
    private static LiveStreamingPlaybackConfig newLiveConfig() throws Exception {
        // The constructor that takes an Experiment is reached through reflection with
        // setAccessible, and it is passed null.
        final Constructor<LiveStreamingPlaybackConfig> constructor =
                LiveStreamingPlaybackConfig.class.getDeclaredConstructor(Experiment.class);
        constructor.setAccessible(true);
        return constructor.newInstance((Experiment) null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(final Class<T> type) {
        // Every method of the returned proxy returns null. That suits void methods, but a method
        // with a primitive return type would throw NullPointerException when the null is unboxed.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> null);
    }
}
