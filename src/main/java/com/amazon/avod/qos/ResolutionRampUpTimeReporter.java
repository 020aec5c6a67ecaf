package com.amazon.avod.qos;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.VideoResolution.ResolutionBand;
import com.amazon.avod.playback.event.PlaybackMetadataAvailableEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Utility class to report time to reach a certain resolution 
 * once playback has commenced for a playback session (no pauses/seeks)
 * <br>The time to reach the target resolution band is only reported once playback has
 * stayed at or above that band for a configurable interval (see {@link QoSConfig})
 * <br>Ex: <br>Target resolution band: 720p, time to reach 720p: 10s, 
 * configured time to stay stable: 12s. 
 * Reported duration is 10 seconds, once the band has been held past 22 seconds
 */
class ResolutionRampUpTimeReporter {
	
	/**
	 * Target resolution band.
	 */
	private final VideoResolution.ResolutionBand mTargetResolutionBand;
	
	/**
	 * Elapsed time since playback started, skipping pause and seek intervals.
	 */
	private final Stopwatch mStopwatch;
	
	/**
	 * Time to target resolution, in milliseconds.
	 */
	private long mTimeToTargetResolutionMillis;
	
	/**
	 * Keeps track of current resolution band. 
	 */
	private ResolutionBand mCurrentResolutionBand = ResolutionBand.UNKNOWN;
	
	/**
	 * Reporter used to report resolution reached events.
	 */
	private final StandaloneEventReporter mReporter;
	
	/**
	 * Session ID for the current playback session.
	 */
	private final String mStreamingSessionId;
	
	/**
	 * The {@link PlaybackEventTransport} being listened to. 
	 */
	private PlaybackEventTransport mPlaybackEventTransport;

	/**
	 * Set to configured time-to-stable-resolution value.
	 * {@link #mTimeToTargetResolutionMillis} is only reported if the resolution was stable at the target resolution
	 * for more than this interval.
	 */
	private final long mTimeToEnsureQualityStability;

	/**
	 * Public constructor which requires the target {@link ResolutionBand} and {@link StandaloneEventReporter}
	 * for reporting the target resolution reached event.
	 * 
	 * @param targetResolutionBand band for which the ramp up time is to be recorded
	 * @param reporter used to generate the event
	 */
	public ResolutionRampUpTimeReporter(@Nonnull final ResolutionBand targetResolutionBand,
			@Nonnull final StandaloneEventReporter reporter,
			@Nonnull String streamingSessionId) {
		
		// The stopwatch starts unstarted, so timing begins only on a PlaybackStartEvent or
		// ResumeEvent. The stability interval is read from QoSConfig once, here, and later config
		// changes do not reach this instance.
		this(Stopwatch.createUnstarted(Tickers.androidTicker()),
				targetResolutionBand,
				reporter,
				streamingSessionId,
				QoSConfig.INSTANCE.getTimeIntervalToEnsureStableBitrate().getTotalMilliseconds());
	}
	
	/**
	 * Constructor to be used in tests.
	 * 
	 * @param stopwatch to use
	 * @param targetResolutionBand target band
	 * @param reporter to use for reporting
	 */
	@VisibleForTesting
    ResolutionRampUpTimeReporter(@Nonnull Stopwatch stopwatch,
            @Nonnull final ResolutionBand targetResolutionBand,
            @Nonnull final StandaloneEventReporter reporter,
            @Nonnull final String streamingSessionId,
            final long timeToEnsureQualityStability) {
		mStopwatch = checkNotNull(stopwatch, "stopwatch");
		mTargetResolutionBand = checkNotNull(targetResolutionBand, "targetResolutionBand");
		mReporter = checkNotNull(reporter, "reporter");
		mStreamingSessionId = checkNotNull(streamingSessionId, "streamingSessionId");
		// This value is not validated. With zero, the first StatusEvent that comes strictly after
		// the band was reached and at or above it triggers the report.
		mTimeToEnsureQualityStability = timeToEnsureQualityStability;
	}
	
	/**
     * Starts the stopwatch if not running. 
     */
    private void startStopwatch() {
        // Guava's Stopwatch throws IllegalStateException when started while running, so a resume
        // after a start must not start it again.
        if (!mStopwatch.isRunning()) {
            mStopwatch.start();
        }
    }
    
    /**
     * Stops the stopwatch if running. 
     */
    private void stopStopwatch() {
        // Pause and seek can arrive back to back. Without this check, the second stop would throw
        // IllegalStateException.
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
    }
	
	/**
	 * Binds this listener to the given {@link PlaybackEventTransport}.
	 *  
	 * @param playbackEventTransport the transport to listen to.
	 */
	public void bind(final PlaybackEventTransport playbackEventTransport) {
	    // If release() is called before bind, it does nothing, because no transport is stored yet.
	    playbackEventTransport.registerEventBusHandler(this);
	    mPlaybackEventTransport = playbackEventTransport;
	}

	/**
     * Keeps track of current resolution band. 
     * @return {@link ResolutionBand}
     */
    @VisibleForTesting
    VideoResolution.ResolutionBand getCurrentResolutionBand() {
        return mCurrentResolutionBand;
    }

    /**
     * Elapsed time to target resolution in millisec
     * @return {@link Long}
     */
    @VisibleForTesting
    long getCurrentTimetoTargetResolutionMillis() {
        return mTimeToTargetResolutionMillis;
    }

    /**
	 * Stop timing when playback is paused.
	 * 
	 * @param event event to signal stopping timing.
	 */
	@Subscribe
	public void pauseEvent(final PauseEvent event) {
		stopStopwatch();
	}
	
	/**
	 * If one of the metadata listeners determines we are not interested before starting playback,
	 * we can stop listening.
	 *
	 * @param event event containing playback metadata.
	 */
	@Subscribe
	public void playbackMetadataAvailable(final PlaybackMetadataAvailableEvent event) {
	    final VideoResolution[] availableResolutions = event.getAvailableResolutions();
	    
	    // The last entry is taken as the highest resolution, so the array is expected in ascending
	    // order. An empty array throws ArrayIndexOutOfBoundsException.
	    final VideoResolution maxResolution = availableResolutions[availableResolutions.length - 1];
	    if (mTargetResolutionBand.compareTo(maxResolution.getResolutionBand()) > 0) {
	        // Target resolution is not available at all, no reason to keep listening
	        release();
	    }
	}
	
	/**
	 * Unregisters this listener from the bound transport, if any.
	 */
	public void release() {
        // This is reached from metadata, status and releaseAll paths, so it may run more than once
        // for the same transport.
        if (mPlaybackEventTransport != null) {
            mPlaybackEventTransport.unregisterEventBusHandler(this);
        }
	}
	
	/**
	 * Start timing again when playback is resumed.
	 * 
	 * @param event event to signal starting timing.
	 */
	@Subscribe
	public void resumeEvent(final ResumeEvent event) {
		startStopwatch();
	}

	/**
	 * Stop timing when a seek occurs.
	 * 
	 * @param event event to signal stopping timing.
	 */
	@Subscribe
	public void seekStartEvent(final SeekStartEvent event) {
		stopStopwatch();
	}
	
	/**
	 * Start timing when playback is started.
	 * 
	 * @param event event to signal starting timing.
	 */
	@Subscribe
	public void startEvent(final PlaybackStartEvent event) {
		startStopwatch();
	}
	
	/**
	 * Checks if the stopwatch executed for a significant period of time since reaching the target resolution
	 * in case the current band >= target band. If so, it reports the band ramp-up time and stops listening.
	 * 
	 * <br>Ex: <br>Target resolution band: 720p, time to reach 720p: 10s, 
	 * configured time to stay stable: 12s. 
	 * Reported duration is 10s, once the stopwatch passes 22s with the band held.
	 * 
	 * <br>If the stopwatch duration is less than total required stable interval, this does nothing.
	 * 
	 * @param event The status event
	 */
	@Subscribe
	public void statusEvent(StatusEvent event) {
	    // The check runs only while the current band is at or above the target. Dropping below the
	    // target suspends it until the band rises again.
	    if (mCurrentResolutionBand.compareTo(mTargetResolutionBand) >= 0)
        {
            final long currentStopwatchInterval = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
            // Check if it has spent long enough at this band stably
            // Time spent in this band that is stable is: 
            // [Stopwatch val - total intervals where the target band was not reached]
            if (currentStopwatchInterval - mTimeToTargetResolutionMillis > mTimeToEnsureQualityStability)
            {
                // For example, this yields "TimeToResolution" followed by the band's toString, so
                // each target band gets its own subtype.
                final String eventSubType = String.format("%s%s",
                        "TimeToResolution",
                        mTargetResolutionBand.toString());
                final MetricsBuilder metricsBuilder = new MetricsBuilder()
                    .eventSubtype(eventSubType)
                    .streamingSessionId(mStreamingSessionId)
                    // Report the interval when the band ramped up
                    // Not the time validated as being stable
                    .eventDuration(mTimeToTargetResolutionMillis);
                
                mReporter.reportMetric(QOSEventName.Information.toString(), 
                        metricsBuilder);
                
                DLog.logf("Reached resolution band %s in %s ms", 
                        mTargetResolutionBand.toString(), mTimeToTargetResolutionMillis);
                
                // Done, we can stop tracking
                release();
            }
        }
	}

	/**
	 * Records the time to target resolution when a {@link VideoQualityChangeEvent} moves
	 * playback from below the target band to or above it.
	 * <br>Note: The event may be triggered when the requested resolution is the same as current.
	 * 
	 * @param event event signalling change in resolution.
	 */
	@Subscribe
	public void videoQualityChangeEvent(final VideoQualityChangeEvent event) {
        final ResolutionBand nextResolutionBand = event.getResolution().getResolutionBand();
		
		// Only report final time to target resolution band, not the 1st time a higher resolution is reached. 
        if (mCurrentResolutionBand.compareTo(mTargetResolutionBand) < 0 
                && nextResolutionBand.compareTo(mTargetResolutionBand) >= 0) 
        {
            // The time is recorded only on an upward crossing. A drop below the target and a later
            // return overwrite it. Example: the band is reached at 8000 ms, drops at 15000 ms and
            // returns at 20000 ms. The recorded value is 20000, and stability is then measured
            // from 20000.
            mTimeToTargetResolutionMillis = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
        }
        // The band is updated on every event, including same-band events, so the crossing test
        // always compares against the latest band.
        mCurrentResolutionBand = nextResolutionBand;
        
	}
	
}
