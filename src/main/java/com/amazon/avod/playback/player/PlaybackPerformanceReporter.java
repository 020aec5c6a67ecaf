package com.amazon.avod.playback.player;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceEventListener;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackPerformanceReport.PlaybackPerformanceSeverity;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.LinkedList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * This class will collect video performance data during playback. It will analyze this data using
 * a linked list of samples taken from {@link RendererPerformanceData} within the performance analysis window.
 * If at any time within this aggregated window, the sum of all the values of the events collected is larger
 * than a certain threshold, the object will post a performance event through the event transport.
 * <p>
 * The thresholds and the aggregation window time can be reconfigured.
 * </p>
 * This class is thread safe.
 */
@ThreadSafe
public class PlaybackPerformanceReporter implements RendererPerformanceEventListener {

    private final PlaybackPerformanceConfig mPlaybackPerformanceConfig;
    private final PlaybackEventTransport mEventTransport;
    /**
     * Samples in arrival order. mSamplesValue must always equal the sum of their values, so every
     * add or remove updates both under mSync.
     */
    private final LinkedList<PerformanceSample> mSamples;
    private final Object mSync = new Object();

    /**
     * Running total of mSamples, kept so a report does not have to re-sum the list.
     */
    private double mSamplesValue;
    
    public PlaybackPerformanceReporter(final PlaybackEventTransport playbackEventTransport) {
        this(PlaybackPerformanceConfig.INSTANCE, playbackEventTransport);
    }
    
    @VisibleForTesting
    PlaybackPerformanceReporter(final PlaybackPerformanceConfig playbackPerformanceConfig,
            final PlaybackEventTransport playbackEventTransport) {
        mPlaybackPerformanceConfig = playbackPerformanceConfig;
        mEventTransport = playbackEventTransport;
        mSamples = new LinkedList<>();
        mSamplesValue = 0;
    }
    
    /**
     * Weighted sum of the renderer counters, each scaled by its configured coefficient. For
     * example, 2 source drops at coefficient 1.5 plus 4 jitters at 0.5, with all else zero, gives
     * 3 + 2 = 5.
     */
    private float getSampleValue(@Nonnull final RendererPerformanceData rendererPerformanceData) {
        return (rendererPerformanceData.getSourceDropNum() * mPlaybackPerformanceConfig.getSourceDropCoefficient()) 
                + (rendererPerformanceData.getCodecDropNum() * mPlaybackPerformanceConfig.getCodecDropCoefficient())
                + (rendererPerformanceData.getRenderDropNum() * mPlaybackPerformanceConfig.getRenderDropCoefficient())
                + (rendererPerformanceData.getSourceTimeNum() * mPlaybackPerformanceConfig.getSourceTimeCoefficient())
                + (rendererPerformanceData.getCodecTimeNum() * mPlaybackPerformanceConfig.getCodecTimeCoefficient())
                + (rendererPerformanceData.getRenderTimeNum() * mPlaybackPerformanceConfig.getRenderTimeCoefficient())
                + (rendererPerformanceData.getJitterNum() * mPlaybackPerformanceConfig.getJitterNumCoefficient());
    }
    
    /*
     * Go through each of the samples collected, remove the samples older than performanceAnalysisWindow
     * and return the time of the earliest remaining sample, or null if none remains.
     */
    @Nullable
    private TimeSpan purgeSamplesGetEarliest(@Nonnull final TimeSpan performanceAnalysisWindow,
            @Nonnull final TimeSpan videoFrameTimeStamp) {
        // The scan stops at the first sample still inside the window, so it relies on samples
        // being appended oldest first. For example, with a 10 s window, a sample at 3 s and a
        // frame at 14 s: 3 + 10 = 13 < 14, so that sample is dropped.
        final Iterator<PerformanceSample> iterator = mSamples.iterator();
        while (iterator.hasNext()) {
            final PerformanceSample sample = iterator.next();
            if (TimeSpan.add(sample.getSampleTime(), performanceAnalysisWindow)
                    .greaterThanEquals(videoFrameTimeStamp)) {
                return sample.getSampleTime();
            } else {
                iterator.remove();
                mSamplesValue -= sample.getSampleValue();
            }            
        }
        return null;
    }
    
    @Override
    public void onLowPerformanceReported(final RendererPerformanceData rendererPerformanceData) {
        onLowPerformanceReported(rendererPerformanceData, TimeSpan.now());
    }

    /*
     * Reports that {@link RendererPerformanceData} has identified a low performance event happening
     * on the video decoding.
     */
    @VisibleForTesting 
    void onLowPerformanceReported(final RendererPerformanceData rendererPerformanceData, 
            final TimeSpan videoFrameTimeStamp) {
        Preconditions.checkNotNull(rendererPerformanceData);
        
        synchronized (mSync) {
            PlaybackPerformanceSeverity performanceSeverity = PlaybackPerformanceSeverity.NONE;
            String shortDescription = "";
            String longDescription = "";
            
            final TimeSpan performanceAnalysisWindow = mPlaybackPerformanceConfig.getPerformanceAnalysisWindow();
            
            TimeSpan earliestSample = null;
            
            // Get the value of the samples we have so far and analyze it.
            final float sampleValue = getSampleValue(rendererPerformanceData);
            // A report that weighs zero changes nothing: no purge, no new sample and no event.
            if (sampleValue != 0) {
                // Look if there is a single samples that is large.
                if (sampleValue >= mPlaybackPerformanceConfig.getSinglePerfSampleThreshold()) {
                    // A single sample at or above the single-sample threshold is critical at once
                    // and is never added to the window.
                    performanceSeverity = PlaybackPerformanceSeverity.CRITICAL;
                    shortDescription = "Critical performance issue detected.";
                    longDescription = String.format("%s Performance analysis window in milliseconds: %d", 
                            performanceSeverity.getDescription(), 
                            performanceAnalysisWindow.getTotalMilliseconds());
                } else {
                    // Put this sample to the collection and purge the ones that are out of our sampling window.
                    final PerformanceSample newSample = new PerformanceSample(sampleValue, videoFrameTimeStamp);
                    // Get the timestamp of the earliest sample to compare it below to assess if we can collect more
                    // samples to apply them to our threshold logic before reporting it.
                    earliestSample = purgeSamplesGetEarliest(performanceAnalysisWindow, videoFrameTimeStamp);
                    // Purging runs before the add, so earliestSample comes only from older samples
                    // and is null when none of them is still inside the window.
                    mSamples.add(newSample);
                    mSamplesValue += newSample.getSampleValue();
                    
                    // Now analyzing the values of the samples.
                    if (mSamplesValue >= mPlaybackPerformanceConfig.getMinorPerfThreshold()) {
                        // Checked from the highest threshold down, so each band covers totals from
                        // its own threshold up to the next higher one.
                        if (mSamplesValue >= mPlaybackPerformanceConfig.getCriticalPerfThreshold()) {
                            performanceSeverity = PlaybackPerformanceSeverity.CRITICAL;
                            shortDescription = "Critical performance issue detected during the performance analysis timespan.";
                        } else if (mSamplesValue >= mPlaybackPerformanceConfig.getMajorPerfThreshold()) {
                            performanceSeverity = PlaybackPerformanceSeverity.MAJOR;
                            shortDescription = "Major performance issue detected during the performance analysis timespan.";
                        } else {
                            performanceSeverity = PlaybackPerformanceSeverity.MINOR;
                            shortDescription = "Minor performance issue detected during the performance analysis timespan.";
                        }
                        longDescription = String.format("%s Performance analysis window in milliseconds: %d", 
                                performanceSeverity.getDescription(), performanceAnalysisWindow.getTotalMilliseconds());   
                    }
                }
                
                if (performanceSeverity != PlaybackPerformanceSeverity.NONE) {
                    // Non-critical reports wait until the oldest kept sample is at least window
                    // minus sampling frequency old, so later samples can still raise the severity.
                    // For example, a 10 s window and 2 s frequency give 8 s, and with the oldest
                    // sample at 3 s a frame at 11 s reports. With no older sample the current
                    // frame time is used, so a report then needs a lapse of zero or less.
                    final TimeSpan samplingTimeLapse = TimeSpan.difference(performanceAnalysisWindow, 
                            mPlaybackPerformanceConfig.getPerformanceSamplingFrequency());
                    
                    // Trigger the report if the severity of the issue is critical or if the current time difference between current frame timestamp  
                    // and earliest sample is larger than samplingTimeLapse. We save the remaining items into this sampling window in order to
                    // group with other events that happen after this one to increase the severity of the report.
                    if (performanceSeverity == PlaybackPerformanceSeverity.CRITICAL
                            || TimeSpan.add((earliestSample != null)?earliestSample:videoFrameTimeStamp, 
                                    samplingTimeLapse).lessThanEquals(videoFrameTimeStamp)) {
                        // Report the low performance.
                        reset();
                        
                        // The window was cleared just above, so the next report starts from an
                        // empty total. reset() takes mSync again, which Java monitors allow.
                        DLog.logf("Reporting performance %s degradation", performanceSeverity);
                        mEventTransport.postEvent(new PlaybackPerformanceEvent(videoFrameTimeStamp, 
                                new PlaybackPerformanceReport(videoFrameTimeStamp, performanceSeverity, 
                                        shortDescription, longDescription)));
                    }
                }
            }  
        }
    }
    
    /**
     * Clears the samples and zeroes the total together, under the same lock as the analysis.
     */
    public void reset() {
        synchronized (mSync) {
            mSamples.clear();
            mSamplesValue = 0;
        }
    }
    
    /*
     * This class represents the sample information we collect and that we use to analyze the low 
     * performance events.
     */
    private static class PerformanceSample {
        private final float mSampleValue;
        private final TimeSpan mSampleTime;
        
        public PerformanceSample(final float sampleValue, final TimeSpan sampleTime) {
            mSampleValue = sampleValue;
            mSampleTime = sampleTime;
        }

        public TimeSpan getSampleTime() {
            return mSampleTime;
        }

        public float getSampleValue() {
            return mSampleValue;
        }
    }
}
