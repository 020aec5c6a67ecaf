/*
 * Feeds synthetic video downloads to a QoE evaluator through the content event bus and watches
 * what the evaluator tells a recording URL selector. setUp builds the evaluator from the factory
 * with the test configuration. It then begins the evaluator with the selector, a Wi-Fi network
 * history manager and the streaming session type, so each event a test posts afterwards is rated.
 * postVideoFragment turns a bandwidth and a latency into download statistics for the next chunk,
 * attributed to CDN_A. The rating is read back with getQoeValue, and any request to leave the CDN
 * lands in the selector's list.
 */
package com.amazon.avod.content.urlvending;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.adroit.WrittenManifest;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.network.NetworkHistory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.retry.RetriableCall;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.collect.Lists;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The QoE evaluator of a streaming session: it rates every downloaded video fragment by its
 * bandwidth and latency, and asks the URL selector to leave the CDN when the rating drops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class QoeEvaluatorTest {
    /**
     * The only content URL in play: the selector reports it as current and every posted fragment
     * names it, so a QoE decrease is expected to carry this same instance.
     */
    private static final ContentUrl CDN_A = new ContentUrl("http://a.test/title.ism/Manifest", "s1", "CdnA");

    /**
     * Shared by the evaluator and postVideoFragment; the evaluator rates what is posted here.
     */
    private final ContentManagementEventBus mBus = new ContentManagementEventBus();
    /**
     * Handed to the evaluator in begin; its list is how the tests observe a CDN switch request.
     */
    private final RecordingSelector mSelector = new RecordingSelector();
    private final VideoSpecification mSpecification = VideoSpecification.newBuilder()
            .setTitleId("title")
            .setAudioFormat(AudioFormat.STEREO)
            .setMediaQuality(MediaQuality.HIGHEST)
            .setContentType(ContentType.Feature)
            .build();
    /**
     * postVideoFragment draws its fragment URIs from this stream, one chunk per call.
     */
    private final StreamIndex mVideo = WrittenManifest.newSmoothStreamManifest(30).getVideoStream();
    /**
     * Advanced on every post, so no two events in a test name the same chunk.
     */
    private int mNextChunk = 0;
    private QoeEvaluator mEvaluator;

    @Before
    public void setUp() {
        // A fresh evaluator per test keeps sample history and switch counts from carrying over
        // between tests.
        mEvaluator = QoeEvaluatorFactory.INSTANCE.newQoeEvaluator(mBus, new TestQoeConfig());
        mEvaluator.begin(mSelector, mSpecification, null, new WifiHistoryManager(), ContentSessionType.STREAMING);
    }

    @Test
    public void aDropInBandwidthAndLatencyAsksOnceForAnotherCdn() {
        for (int i = 0; i < 5; i++) {
            postVideoFragment(8_000_000, 50);
        }
        // Identical ratings never fall below their own average, so five steady samples ask for
        // nothing.
        assertTrue(mSelector.mQoeDecreases.isEmpty());
        // Rating: 8 (Mbps) - 0.5 (50 ms at 0.01 a ms) = 7.5.
        assertEquals(7.5f, mEvaluator.getQoeValue(), 0.01f);

        // 1 Mbps at 800 ms rates 1 - 8 = -7: far below the running average.
        for (int i = 0; i < 4; i++) {
            // The first of these already rates -7, far more than 2 below the running 7.5, and with
            // more than three samples seen it triggers the switch; the next three come within the
            // same 60-second window, whose single switch is spent.
            postVideoFragment(1_000_000, 800);
        }

        // With bandwidth and latency each averaged over one sample, the rating follows the last
        // fragment alone.
        assertEquals(-7f, mEvaluator.getQoeValue(), 0.01f);
        // One switch a minute at most, however long the drop lasts.
        assertEquals(1, mSelector.mQoeDecreases.size());
        // assertSame checks that the decrease names the selector's current URL itself, not an
        // equal copy.
        assertSame(CDN_A, mSelector.mQoeDecreases.get(0));
    }

    @Test
    public void aPoorButSteadyRatingFromTheStartIsNoDrop() {
        // Too few samples when the first rating arrives; no change afterwards.
        for (int i = 0; i < 8; i++) {
            // The early samples fall short of the three needed before switching, and each later
            // one rates the same -7 as the average, so no drop ever shows.
            postVideoFragment(1_000_000, 800);
        }

        assertEquals(-7f, mEvaluator.getQoeValue(), 0.01f);
        assertTrue(mSelector.mQoeDecreases.isEmpty());
    }

    /**
     * Posts the download of the next two-second video fragment at the given bandwidth and time to
     * the first byte.
     */
    private void postVideoFragment(final int bandwidthBps, final int latencyMillis) {
        // Headers arrive after the latency, then bandwidthBps / 8 * 2 bytes are read before
        // closing at 2 s, so the bytes over two seconds come to bandwidthBps bits a second:
        // 8,000,000 gives 2,000,000 bytes, and 1,000,000 gives 250,000; both divide evenly by 8.
        final DownloadStatistics statistics = DownloadStatistics.newBuilder()
                .onHeadersReceived(TimeUnit.MILLISECONDS.toNanos(latencyMillis), null, null)
                .onBytesProcessed(bandwidthBps / 8 * 2)
                .onConnectionClosed(TimeUnit.SECONDS.toNanos(2))
                .build();
        final SmoothStreamingURI uri = new SmoothStreamingURI(mVideo, mVideo.getQualityLevel(0, 1), mNextChunk++);
        // The fragment data comes from the URI, CDN_A and the same statistics, and the event
        // carries the streaming session type the evaluator was begun with.
        mBus.postEvent(new ContentEventFragmentDownloaded(PlayableContent.newPlayableContent(mSpecification),
                ContentSessionType.STREAMING, FragmentInformationHolder.extractFragmentData(uri, CDN_A, statistics),
                statistics, null, 0, ContentType.Feature));
    }

    /**
     * Records the QoE decreases it is told of; always on CDN A.
     */
    private static final class RecordingSelector implements ContentUrlSelector {
        /**
         * URLs passed to notifyQoeDecrease, in call order; its size counts the switch requests.
         */
        private final List<ContentUrl> mQoeDecreases = Lists.newArrayList();

        @Nonnull
        @Override
        public ContentUrl getCurrentContentUrl() {
            return CDN_A;
        }

        @Override
        public RetriableCall.RetryCode notifyDownloadFailure(@Nonnull final ContentException failureCause,
                @Nonnull final ContentUrl targetUrl, final int attemptCount, final long totalDownloadTimeMs,
                final boolean hasSeenHandshake, @Nullable final String failureHeader,
                @Nullable final DownloadStatistics downloadStatistics, @Nonnull final DownloadType downloadType) {
            // No download failure is posted in these tests; this answer only satisfies the
            // interface.
            return RetriableCall.RetryCode.CONTINUE;
        }

        @Override
        public void notifyDownloadSuccess(@Nullable final DownloadStatistics downloadStatistics) {
        }

        @Override
        public void notifyQoeDecrease(@Nonnull final ContentUrl contentUrl, final long playbackTimeMs) {
            mQoeDecreases.add(contentUrl);
        }

        @Override
        public void setContentUrlSwitchingPolicy(@Nonnull final ContentUrlSwitchingPolicy contentUrlSwitchingPolicy) {
        }

        @Override
        public void manuallyTriggerFailover(final FailoverType type, final long playbackTimeMs) {
        }
    }

    /**
     * Reports the network name "wifi" and no network history, and ignores network updates.
     */
    private static final class WifiHistoryManager implements NetworkHistoryManager {
        @Nullable
        @Override
        public NetworkHistory getCurrentNetworkHistory() {
            return null;
        }

        @Nullable
        @Override
        public String getCurrentNetworkName() {
            return "wifi";
        }

        @Override
        public void setNetworkInfo(final int averageBandwidth, @Nullable final ByteBuffer heuristicsState,
                final long heuristicAverageBandwidth, final long heuristicStdevBandwidth) {
        }
    }

    /**
     * Network model rating bandwidth in Mbps less latency at 0.01 a millisecond, each taken from
     * the last fragment; a drop of more than 2 from the average of the last five ratings switches,
     * after more than three samples, once a minute at most.
     */
    private static final class TestQoeConfig implements QoeConfigInterface {
        @Override public float getBandwidthChangeWeight() { return 0f; }
        /**
         * Turns bits a second into megabits: 8,000,000 × 0.000001 = 8 and 1,000,000 × 0.000001 =
         * 1.
         */
        @Override public float getBandwidthWeight() { return 0.000001f; }
        @Override public float getBitrateWeight() { return 0f; }
        @Override public float getFrontBufferSizeWeight() { return 0f; }
        @Override public float getLatencyChangeWeight() { return 0f; }
        /**
         * Taken off per millisecond of latency: 50 ms costs 0.5 and 800 ms costs 8.
         */
        @Override public float getLatencyWeight() { return 0.01f; }
        @Override public float getManifestLatencyChangeWeight() { return 0f; }
        @Override public float getManifestLatencyWeight() { return 0f; }
        /**
         * Together with the 60-second window below, this allows one QoE-caused CDN switch a
         * minute.
         */
        @Override public int getMaxNumOfCdnSwitchesCausedByQoeWithinWindow() { return 1; }
        @Override public float getNumOfBufferingEventWeight() { return 0f; }
        @Override public int getNumOfSamplesBeforeSwitching() { return 3; }
        /**
         * One-sample averages make each rating depend only on the latest fragment.
         */
        @Override public int getNumOfSamplesForAvgBandwidth() { return 1; }
        @Override public int getNumOfSamplesForAvgLatency() { return 1; }
        /**
         * Each rating is compared against the average of the last five ratings.
         */
        @Override public int getNumOfSamplesForAvgQoe() { return 5; }
        @Override public int getNumOfSamplesForBandwidthChangeSmoothing() { return 1; }
        @Override public int getNumOfSamplesForBandwidthSmoothing() { return 1; }
        @Override public int getNumOfSamplesForBitrateSmoothing() { return 1; }
        @Override public int getNumOfSamplesForFrontBufferSizeSmoothing() { return 1; }
        @Override public int getNumOfSamplesForLatencyChangeSmoothing() { return 1; }
        @Override public int getNumOfSamplesForLatencySmoothing() { return 1; }
        @Override public int getNumOfSamplesForManifestAvgLatency() { return 1; }
        @Override public int getNumOfSamplesForManifestLatencyChangeSmoothing() { return 1; }
        @Override public int getNumOfSamplesForManifestLatencySmoothing() { return 1; }
        @Override public int getNumOfSamplesForQoeChangeSmoothing() { return 1; }
        @Override public QoeModelType getQoeModelType() { return QoeModelType.MODEL_USING_NETWORK_FEATURES; }
        @Override public float getThresholdForCdnSwitching() { return -2f; }
        @Override public float getTimeSpentBufferingWeight() { return 0f; }
        @Override public TimeSpan getWindowLengthForTrackingBufferingEvent() { return TimeSpan.fromSeconds(60); }
        @Override public TimeSpan getWindowLengthForTrackingCdnSwitchesCausedByQoe() { return TimeSpan.fromSeconds(60); }
        @Override public boolean isQoeCdnSwitchingEnabled() { return true; }
        @Override public boolean isQoeEvaluatorEnabledForLive() { return false; }
        @Override public boolean isQoeEvaluatorEnabledForVOD() { return true; }
    }
}
