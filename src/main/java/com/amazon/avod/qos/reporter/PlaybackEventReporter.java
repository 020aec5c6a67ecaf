/*
 * Turns the lifecycle callbacks of one playback into QoS metrics, and keeps the timing state that
 * those metrics need. Most callbacks take a play head and an app-uptime time. Each pause,
 * buffering or seek opens a nullable "since" field; the matching end callback, or onPlaybackStop,
 * closes it and adds its length to a running total. After each of these changes,
 * resumePlayingIfFree restarts the play-time stretch in the ReporterContext, but only when nothing
 * is still open, so play time leaves out pauses, buffering and seeks. Counters live in the
 * PrimitiveSessionContext, which is locked on its own object around every update here.
 * onPeriodicPlaybackSession and reportSession read the totals, plus any interval still open, to
 * build the session summary.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.framework.platform.ExternalDevices;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.capability.BatteryInfo;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.qos.EventThrottle;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.model.internal.PrimitiveSessionContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.model.internal.StreamSwitchContext;
import com.amazon.avod.qos.reporter.internal.EventReporterBase;
import com.amazon.avod.qos.reporter.internal.PlatformMetricsEventSender;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.sequence.ConstantIntSequence;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the events of one playback to QoS: its start, pauses, buffering, seeks, bitrate and
 * stream switches, errors and performance, and the periodic and final session summaries. The play
 * time, pauses, buffering and seeks are summed up in the session's {@link ReporterContext}.
 */
public class PlaybackEventReporter extends EventReporterBase {
    /**
     * Key of the boolean reporting tag that setIsDolbyDigitalPlusStream appends to later events.
     */
    private static final String DOLBY_DIGITAL_PLUS_TAG = "isDolbyDigitalPlus";
    /** Low performance reports are sent at most once in this many seconds when throttled. */
    private static final int PERFORMANCE_THROTTLE_SECONDS = 60;

    /**
     * Supplies the upload interval for periodic summaries and whether low performance reports are
     * throttled.
     */
    private final QoSConfig mConfig;
    /**
     * Second sink for rebuffer metrics; it is used only when its canReportNow returns true at the
     * end of a rebuffer.
     */
    private final PlatformMetricsEventSender mPlatformMetricsEventSender;
    private final ExternalDevices mExternalDevices;
    private final Provider<BatteryInfo> mBatteryInfoProvider;
    private final DeviceResources mDeviceResources;
    /**
     * Supplies the display info for the start note and the cell signal strength for platform
     * buffering metrics.
     */
    private final MediaSystemSharedContext mContext;
    /**
     * Guarded by its own monitor, because onLowPerformanceReported does not hold the reporter
     * lock.
     */
    private final EventThrottle mPerformanceThrottle;

    /** Kbps of the video now played; -1 until the first bitrate is known. */
    private long mCurrentBitrateKbps = -1L;
    @Nullable
    private VideoResolution mCurrentResolution;
    /**
     * Last HDMI state reported; null until the first change, so the first notification is always
     * sent.
     */
    @Nullable
    private Boolean mHdmiConnected;
    /**
     * Set by onPlaybackAuthorityDetermined; it may still be null when the StartPlayback report is
     * built.
     */
    @Nullable
    private String mPlaybackAuthorityId;
    /**
     * Battery snapshot taken at playback start; until then, the summary reports
     * BatteryInfo.LEVEL_UNKNOWN as the start level.
     */
    @Nullable
    private BatteryInfo mBatteryAtStart;
    /**
     * Highest memory sample seen by onPlaybackUpdate; it starts at zero.
     */
    private double mPeakMemoryUsageMB;

    /** When the media player was asked to start; the start-up time is measured from it. */
    @Nullable
    private TimeSpan mMediaPlayerStartTime;
    /**
     * Set by onPlaybackStop and cleared by onPlaybackStart, so callbacks that arrive after a stop
     * cannot restart play time.
     */
    private boolean mIsStopped;
    /** When the current pause, buffering or seek began; null when none is under way. */
    @Nullable
    private TimeSpan mPausedSince;
    @Nullable
    private TimeSpan mBufferingSince;
    /**
     * Note given to reportBufferStart, kept until reportBufferEnd attaches it to the Rebuffer
     * report.
     */
    @Nullable
    private String mBufferingNote;
    @Nullable
    private TimeSpan mSeekingSince;
    /**
     * Play head when the seek began; it decides forward or backward and becomes the fromTimecode
     * of the Seek report.
     */
    @Nullable
    private TimeSpan mSeekStartPlayHead;
    /**
     * Holds only closed intervals; reportSession adds any open pause or buffering up to its
     * snapshot.
     */
    private long mTimeSpentPausedMillis;
    private long mTimeSpentBufferingMillis;
    /** When the last periodic session summary went out; null until the first status. */
    @Nullable
    private TimeSpan mLastSessionReportTime;

    /**
     * Every argument must be non-null; checkNotNull throws NullPointerException otherwise.
     */
    public PlaybackEventReporter(@Nonnull final QoSConfig config,
                                 @Nonnull final QoSMetricEventSender metricEventSender,
                                 @Nonnull final PlatformMetricsEventSender platformMetricsEventSender,
                                 @Nonnull final ExternalDevices externalDevices,
                                 @Nonnull final Provider<BatteryInfo> batteryInfoProvider,
                                 @Nonnull final DeviceResources deviceResources,
                                 @Nonnull final MediaSystemSharedContext context) {
        super(metricEventSender);
        mConfig = Preconditions.checkNotNull(config, "config");
        mPlatformMetricsEventSender = Preconditions.checkNotNull(platformMetricsEventSender, "platformMetricsEventSender");
        mExternalDevices = Preconditions.checkNotNull(externalDevices, "externalDevices");
        mBatteryInfoProvider = Preconditions.checkNotNull(batteryInfoProvider, "batteryInfoProvider");
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
        mContext = Preconditions.checkNotNull(context, "context");
        // Each reporter gets its own throttle, so the sixty-second spacing applies per playback.
        mPerformanceThrottle = new EventThrottle(new ConstantIntSequence(PERFORMANCE_THROTTLE_SECONDS), TimeUnit.SECONDS);
    }

    /**
     * Sends an Information metric whose event subtype carries the event name.
     */
    private void reportInformation(@Nonnull final String subtype, @Nonnull final MetricsBuilder builder) {
        reportMetric(QoSMetric.Information, builder.eventSubtype(subtype));
    }

    /**
     * Clamps negative spans to zero: from 1200 to 4700 gives 3500, but from 5000 to 3000 gives 0,
     * not -2000.
     */
    private static long millisBetween(@Nonnull final TimeSpan from, @Nonnull final TimeSpan to) {
        return Math.max(0L, to.getTotalMilliseconds() - from.getTotalMilliseconds());
    }

    /** Starts a stretch of play time unless playback is stopped, paused, buffering or seeking. */
    private void resumePlayingIfFree(@Nonnull final TimeSpan time) {
        // Requiring playback to have started keeps play time from being counted before
        // StartPlayback.
        if (getReporterContext().getPlaybackStarted() && !mIsStopped
                && mPausedSince == null && mBufferingSince == null && mSeekingSince == null) {
            getReporterContext().onPlayingStarted(time);
        }
    }

    /** The media player was asked to start playing from the given position. */
    public synchronized void onMediaPlayerStart(@Nonnull final TimeSpan startPosition, @Nonnull final TimeSpan time) {
        mMediaPlayerStartTime = Preconditions.checkNotNull(time, "time");
        reportInformation("MediaPlayerStart", getMetricsBuilder().fromTimecode(startPosition.getTotalSeconds()));
    }

    /**
     * Passes null for both FourCC codes; putOpt then leaves those keys out of the note.
     */
    public void onPlaybackStart(@Nonnull final TimeSpan playHead,
                                @Nonnull final TimeSpan time,
                                @Nullable final String reportingTag,
                                @Nullable final DeviceCapability deviceCapability,
                                @Nullable final String rendererInfo,
                                @Nullable final String rendererScheme,
                                @Nullable final String drmScheme,
                                @Nullable final String heuristicsSettingsId,
                                @Nullable final AudioAdaptationSetSwitchContext audioContext) {
        onPlaybackStart(playHead, time, reportingTag, deviceCapability, rendererInfo, rendererScheme, drmScheme,
                heuristicsSettingsId, audioContext, null, null);
    }

    /**
     * Playback started: reports StartPlayback with the start-up time since the media player start,
     * what it plays with, and begins counting play time.
     */
    public synchronized void onPlaybackStart(@Nonnull final TimeSpan playHead,
                                             @Nonnull final TimeSpan time,
                                             @Nullable final String reportingTag,
                                             @Nullable final DeviceCapability deviceCapability,
                                             @Nullable final String rendererInfo,
                                             @Nullable final String rendererScheme,
                                             @Nullable final String drmScheme,
                                             @Nullable final String heuristicsSettingsId,
                                             @Nullable final AudioAdaptationSetSwitchContext audioContext,
                                             @Nullable final String videoFourCC,
                                             @Nullable final String audioFourCC) {
        final ReporterContext context = getReporterContext();
        // Must be set before resumePlayingIfFree runs at the end, which checks it.
        context.setPlaybackStarted(true);
        context.setHeuristicsSettingsId(heuristicsSettingsId);
        // Clearing the stop flag lets a restart after onPlaybackStop count play time again.
        mIsStopped = false;
        // Kept for the session summary's batteryLevelAtStart, and also put in this start note.
        mBatteryAtStart = mBatteryInfoProvider.get();

        final JSONObject note = new JSONObject();
        // putOpt skips null values, so missing renderer or DRM details simply do not appear. If
        // building fails, a warning is logged, the note keeps the entries added before the
        // failure, and the report still goes out.
        try {
            note.putOpt("rendererInfo", rendererInfo)
                    .putOpt("rendererScheme", rendererScheme)
                    .putOpt("drmScheme", drmScheme)
                    .putOpt("videoFourCC", videoFourCC)
                    .putOpt("audioFourCC", audioFourCC)
                    .putOpt("deviceCapability", deviceCapability == null ? null : deviceCapability.toString())
                    .put("bluetoothDevices", mExternalDevices.getBluetoothDeviceNames().toString())
                    .put("displays", mContext.getDisplayInfo())
                    .put("batteryLevel", mBatteryAtStart.getLevelPercent())
                    .put("charging", mBatteryAtStart.isCharging());
        } catch (final JSONException e) {
            DLog.warnf("Could not build the start playback note: %s", e.getMessage());
        }

        final MetricsBuilder builder = getMetricsBuilder()
                .attributionTag(reportingTag)
                .fromTimecode(playHead.getTotalSeconds())
                .playbackSettingsId(heuristicsSettingsId)
                .playbackAuthorityId(mPlaybackAuthorityId)
                .note(note.toString());
        // The start-up time is sent only if onMediaPlayerStart came first. For example, media
        // player start at 10000 ms and playback start at 12500 ms give 2500 ms. The start time is
        // never cleared, so a later start measures from the same media player start.
        if (mMediaPlayerStartTime != null) {
            builder.eventDuration(millisBetween(mMediaPlayerStartTime, time));
        }
        if (audioContext != null) {
            // The audio context supplies the adaptation set and bitrate that playback starts on.
            builder.toAdaptationSet(audioContext.getAdaptationSetName()).toBitrate(audioContext.getBitrate());
        }
        reportMetric(QoSMetric.StartPlayback, builder);
        // Called last, so play time starts only after StartPlayback is sent, and not at all if a
        // pause, buffering or seek is already open.
        resumePlayingIfFree(time);
    }

    /** Playback stopped: closes the current stretches of play, pause and buffering. */
    public synchronized void onPlaybackStop(@Nonnull final TimeSpan time) {
        Preconditions.checkNotNull(time, "time");
        // Open pause and buffering are closed at the stop time, so their totals stop growing in
        // later summaries.
        getReporterContext().onPlayingStopped(time);
        if (mPausedSince != null) {
            mTimeSpentPausedMillis += millisBetween(mPausedSince, time);
            mPausedSince = null;
        }
        if (mBufferingSince != null) {
            mTimeSpentBufferingMillis += millisBetween(mBufferingSince, time);
            mBufferingSince = null;
        }
        // An open seek is dropped without a Seek report; reportSeekEnd then returns early because
        // mSeekingSince is null.
        mSeekingSince = null;
        mIsStopped = true;
    }

    public synchronized void onPause(@Nonnull final TimeSpan playHead, @Nonnull final TimeSpan time) {
        // A repeated pause is ignored, so the pause count and start time come from the first
        // pause.
        if (mPausedSince != null) {
            return;
        }
        mPausedSince = Preconditions.checkNotNull(time, "time");
        // Ends the current play-time stretch at the moment of the pause.
        getReporterContext().onPlayingStopped(time);
        final PrimitiveSessionContext session = getReporterContext().getPrimitiveSessionContext();
        synchronized (session) {
            session.incrementPauseCount();
            // Records the paused position as the final playback index, in case no later index
            // update arrives.
            session.setFinalPlaybackIndexSeconds((long) playHead.getTotalSeconds());
        }
    }

    /** Play resumed (after a pause, or as a seek begins). */
    public synchronized void onPlay(@Nonnull final TimeSpan playHead, @Nonnull final TimeSpan time) {
        Preconditions.checkNotNull(time, "time");
        // Closes the pause: paused at 20000 ms and played at 26000 ms adds 6000 ms to the paused
        // total.
        if (mPausedSince != null) {
            mTimeSpentPausedMillis += millisBetween(mPausedSince, time);
            mPausedSince = null;
        }
        // If buffering or a seek is still open, play time stays stopped until that interval ends
        // too.
        resumePlayingIfFree(time);
    }

    public synchronized void reportBufferStart(@Nonnull final TimeSpan playHead,
                                               @Nonnull final TimeSpan time,
                                               @Nullable final String bufferingNote) {
        // Nested starts are ignored, so the first start time and its note are kept.
        if (mBufferingSince != null) {
            return;
        }
        mBufferingSince = Preconditions.checkNotNull(time, "time");
        mBufferingNote = bufferingNote;
        getReporterContext().onPlayingStopped(time);
    }

    /**
     * Buffering ended. After playback started it counts as a rebuffer: it is reported with its
     * length, and to the platform metrics when they take it.
     */
    public synchronized void reportBufferEnd(@Nonnull final TimeSpan playHead, @Nonnull final TimeSpan time) {
        // An end with no matching start is ignored.
        if (mBufferingSince == null) {
            return;
        }
        final long bufferingMillis = millisBetween(mBufferingSince, time);
        mBufferingSince = null;
        mTimeSpentBufferingMillis += bufferingMillis;

        // Buffering before playback starts still adds to the buffering total, but it is not
        // counted or reported as a rebuffer.
        if (getReporterContext().getPlaybackStarted()) {
            final PrimitiveSessionContext session = getReporterContext().getPrimitiveSessionContext();
            synchronized (session) {
                session.incrementBufferCount();
            }
            reportInformation("Rebuffer", getMetricsBuilder()
                    .eventDuration(bufferingMillis)
                    .fromTimecode(playHead.getTotalSeconds())
                    .note(mBufferingNote));

            // The platform metric carries the cumulative buffering time of the session, not just
            // this interval.
            if (mPlatformMetricsEventSender.canReportNow()) {
                final MetricsBuilder platformMetrics = getMetricsBuilder()
                        .timeSpentBuffering(mTimeSpentBufferingMillis)
                        .signalStrength(mContext.getCellSignalStrength());
                // Common and session metrics read the session counters, so they are built under
                // the session lock. Here that lock is nested inside the reporter lock.
                synchronized (session) {
                    getReporterContext().buildCommonMetrics(platformMetrics, false);
                    getReporterContext().buildSessionMetrics(platformMetrics, time);
                }
                mPlatformMetricsEventSender.reportBufferingMetric(platformMetrics);
            }
        }
        // Cleared whether or not a report was sent, so the next buffering cannot reuse a stale
        // note.
        mBufferingNote = null;
        resumePlayingIfFree(time);
    }

    public synchronized void reportSeekStart(@Nonnull final TimeSpan playHead, @Nonnull final TimeSpan time) {
        // A second seek start overwrites the first, so the seek is measured from the latest start
        // time and play head.
        mSeekingSince = Preconditions.checkNotNull(time, "time");
        mSeekStartPlayHead = Preconditions.checkNotNull(playHead, "playHead");
        getReporterContext().onPlayingStopped(time);
    }

    /**
     * A seek ended at the target: counted as forward or backward from where it started, and
     * reported with its length.
     */
    public synchronized void reportSeekEnd(@Nonnull final TimeSpan target, @Nonnull final TimeSpan time) {
        // Both fields must be set; a stop or an unmatched end leaves nothing to report.
        if (mSeekingSince == null || mSeekStartPlayHead == null) {
            return;
        }
        final PrimitiveSessionContext session = getReporterContext().getPrimitiveSessionContext();
        synchronized (session) {
            // An equal target counts as forward. A start at 300 s with a target of 300 s is
            // forward; a target of 120 s is backward.
            if (target.greaterThanEquals(mSeekStartPlayHead)) {
                session.incrementSeekForwardCount();
            } else {
                session.incrementSeekBackwardsCount();
            }
        }
        // The duration runs from the latest seek start to this end, and the timecodes span from
        // the start play head to the target.
        reportInformation("Seek", getMetricsBuilder()
                .eventDuration(millisBetween(mSeekingSince, time))
                .fromTimecode(mSeekStartPlayHead.getTotalSeconds())
                .toTimecode(target.getTotalSeconds()));
        mSeekingSince = null;
        mSeekStartPlayHead = null;
        // The seek fields are cleared first, because resumePlayingIfFree checks mSeekingSince.
        resumePlayingIfFree(time);
    }

    /**
     * Takes only the session lock, not the reporter lock.
     */
    public void onInitialPlaybackIndex(final long playbackIndexSeconds) {
        final PrimitiveSessionContext session = getReporterContext().getPrimitiveSessionContext();
        synchronized (session) {
            session.setInitialPlaybackIndexSeconds(playbackIndexSeconds);
        }
    }

    public void onPlaybackIndex(final long playbackIndexSeconds) {
        final PrimitiveSessionContext session = getReporterContext().getPrimitiveSessionContext();
        synchronized (session) {
            session.setFinalPlaybackIndexSeconds(playbackIndexSeconds);
        }
    }

    public void onPerformanceDataReported(final int droppedFramesRecent,
                                          final long totalDroppedFrames,
                                          final double frameRate) {
        final PrimitiveSessionContext session = getReporterContext().getPrimitiveSessionContext();
        synchronized (session) {
            // The total is clamped before the narrowing cast, so 3000000000 becomes 2147483647
            // rather than a negative int.
            session.updatePerformanceData(droppedFramesRecent, (int) Math.min(Integer.MAX_VALUE, totalDroppedFrames),
                    frameRate);
        }
    }

    /** A status update while playing: samples the memory the application uses. */
    public synchronized void onPlaybackUpdate(@Nonnull final TimeSpan time) {
        Preconditions.checkNotNull(time, "time");
        // Each update takes one sample; only the peak is kept for the session summary.
        mPeakMemoryUsageMB = Math.max(mPeakMemoryUsageMB, mDeviceResources.getCurrentApplicationMemoryUsageInMB());
    }

    /**
     * Sends a session summary when the configured interval has passed since the last one, so long
     * playbacks are reported before they end.
     */
    public void onPeriodicPlaybackSession(@Nonnull final TimeSpan time) {
        synchronized (this) {
            // The first call only sets the baseline; no summary is sent.
            if (mLastSessionReportTime == null) {
                mLastSessionReportTime = time;
                return;
            }
            // With a 300000 ms interval and the last report at 600000 ms, a call at 850000 ms is
            // skipped (250000 ms passed). A call at 900000 ms sends a summary and moves the
            // baseline to 900000 ms.
            if (millisBetween(mLastSessionReportTime, time)
                    < mConfig.getIntervalBetweenPlaybackSessionUploads().getTotalMilliseconds()) {
                return;
            }
            mLastSessionReportTime = time;
        }
        // Called outside the reporter lock; reportSession takes the locks it needs itself.
        reportSession(time);
    }

    /**
     * The session summary, with the time spent paused and buffering, the playback authority, and
     * the battery and memory seen during the session.
     */
    @Override
    public void reportSession(@Nonnull final TimeSpan appUptimeSnapshot) {
        final ReporterContext context = getReporterContext();
        // Nothing is summarized before playback starts.
        if (!context.getPlaybackStarted()) {
            return;
        }
        final MetricsBuilder builder;
        synchronized (this) {
            // An open interval is counted up to the snapshot without being closed. For example,
            // 4000 ms closed plus a pause open since 50000 ms, at a 53000 ms snapshot, gives 7000
            // ms.
            final long pausedMillis = mTimeSpentPausedMillis
                    + (mPausedSince == null ? 0L : millisBetween(mPausedSince, appUptimeSnapshot));
            final long bufferingMillis = mTimeSpentBufferingMillis
                    + (mBufferingSince == null ? 0L : millisBetween(mBufferingSince, appUptimeSnapshot));
            // The current battery level is fetched for every summary.
            final BatteryInfo battery = mBatteryInfoProvider.get();
            final JSONObject note = new JSONObject();
            try {
                note.put("batteryLevelAtStart", mBatteryAtStart == null
                                ? BatteryInfo.LEVEL_UNKNOWN : mBatteryAtStart.getLevelPercent())
                        .put("batteryLevel", battery.getLevelPercent())
                        .put("charging", battery.isCharging())
                        .put("peakMemoryUsageMB", mPeakMemoryUsageMB)
                        .put("maxHeapSizeMB", mDeviceResources.getApplicationMaxHeapSizeMaxHeapSizeInMB());
            } catch (final JSONException e) {
                DLog.warnf("Could not build the playback session note: %s", e.getMessage());
            }
            // The builder is built under the reporter lock, so the paused and buffering totals and
            // the authority come from one consistent moment.
            builder = getMetricsBuilder()
                    .playbackSettingsId(context.getHeuristicsSettingsId())
                    .playbackAuthorityId(mPlaybackAuthorityId)
                    .timeSpentPaused(pausedMillis)
                    .timeSpentBuffering(bufferingMillis)
                    .note(note.toString());
        }
        // The session lock is taken only after the reporter lock is released; this method never
        // holds both at once.
        synchronized (context.getPrimitiveSessionContext()) {
            context.buildSessionMetrics(builder, appUptimeSnapshot);
        }
        reportMetric(QoSMetric.PlaybackSession, builder);
    }

    /**
     * The video bitrate changed: counted as an up- or downshift and reported. The first bitrate
     * only sets the starting point.
     */
    public synchronized void onBitrateChange(@Nonnull final DataRate bitrate) {
        final long newKbps = bitrate.getKiloBitsPerSecond();
        final long oldKbps = mCurrentBitrateKbps;
        mCurrentBitrateKbps = newKbps;
        // The context gets every bitrate, including the first and any repeats, even when no shift
        // is reported.
        getReporterContext().updateCurrentBitrateKbps(newKbps);
        // No shift is reported for the first sample or for a repeat. -1 to 3000 only records the
        // rate; 3000 to 3000 does nothing; 3000 to 1500 counts a downshift.
        if (oldKbps < 0L || oldKbps == newKbps) {
            return;
        }
        final PrimitiveSessionContext session = getReporterContext().getPrimitiveSessionContext();
        synchronized (session) {
            if (newKbps > oldKbps) {
                session.incrementUpshiftCount();
            } else {
                session.incrementDownshiftCount();
            }
        }
        // The subtype uses the same comparison as the counters, so each report matches the counter
        // it raised.
        reportMetric(QoSMetric.StreamingBitrateChange, getMetricsBuilder()
                .eventSubtype(newKbps > oldKbps ? "Upshift" : "Downshift")
                .fromBitrate(oldKbps)
                .toBitrate(newKbps));
    }

    public synchronized void onResolutionChanged(@Nonnull final VideoResolution resolution) {
        final VideoResolution old = mCurrentResolution;
        mCurrentResolution = Preconditions.checkNotNull(resolution, "resolution");
        // The first resolution is only stored, and an equal one is ignored. A change gives a note
        // such as "1280x720 to 1920x1080".
        if (old != null && !old.equals(resolution)) {
            reportInformation("ResolutionChange", getMetricsBuilder().note(String.format(Locale.US, "%dx%d to %dx%d",
                    old.getWidth(), old.getHeight(), resolution.getWidth(), resolution.getHeight())));
        }
    }

    /** Marks every later event of this session with whether the audio is Dolby Digital Plus. */
    public void setIsDolbyDigitalPlusStream(final boolean isDolbyDigitalPlus) {
        // The tag goes through the base class's reporting tags, so it is attached to events
        // reported after this call.
        appendReportingTag(QosReportingTag.newBooleanTag(DOLBY_DIGITAL_PLUS_TAG, isDolbyDigitalPlus, null));
    }

    public void onPlaybackError(@Nonnull final TimeSpan time,
                                final int severity,
                                @Nonnull final String errorType,
                                @Nullable final String errorMessage,
                                @Nullable final String logData) {
        // Hands the error to the base class's error processing, with the error type string as
        // given.
        processErrorEvent(time, severity, errorType, errorMessage, logData, null);
    }

    public void onPlaybackError(@Nonnull final MediaInternalErrorCode errorCode,
                                @Nonnull final TimeSpan time,
                                final int severity,
                                @Nullable final String errorMessage,
                                @Nullable final String logData,
                                @Nullable final String url) {
        // Turns the error code into its reportable string and also forwards the URL.
        processErrorEvent(time, severity, errorCode.toReportableString(), errorMessage, logData, null, url);
    }

    public void onLowFps(@Nonnull final TimeSpan time, @Nonnull final String renderDurations, @Nonnull final String status) {
        // The status is sent as the error message and the render durations as the note.
        reportInformation("LowFps", getMetricsBuilder().errorMessage(status).note(renderDurations));
    }

    /** Reports a performance problem; at most one a minute when the configuration throttles them. */
    public void onLowPerformanceReported(@Nonnull final PlaybackPerformanceReport report, @Nonnull final TimeSpan playHead) {
        Preconditions.checkNotNull(report, "report");
        // When throttling is off, every report is sent.
        if (mConfig.shouldThrottlePerformanceEvents()) {
            // The check and onEvent are done in one block, so two threads cannot both pass inside
            // one window.
            synchronized (mPerformanceThrottle) {
                if (!mPerformanceThrottle.shouldSendEvent()) {
                    return;
                }
                mPerformanceThrottle.onEvent();
            }
        }
        // The subtype joins "LowPerformance:" with the name of the report's severity constant.
        reportInformation("LowPerformance:" + report.getSeverity().name(), getMetricsBuilder()
                .fromTimecode(playHead.getTotalSeconds())
                .errorMessage(report.getShortDescription())
                .note(report.getLongDescription()));
    }

    public void reportLiveManifestRefresh(@Nonnull final TimeSpan targetTime,
                                          @Nonnull final TimeSpan time,
                                          @Nonnull final TimeSpan refreshDuration,
                                          @Nullable final String additionalInfo) {
        // The duration comes from refreshDuration, and the target time becomes the toTimecode.
        reportInformation("LiveManifestRefresh", getMetricsBuilder()
                .eventDuration(refreshDuration.getTotalMilliseconds())
                .toTimecode(targetTime.getTotalSeconds())
                .note(additionalInfo));
    }

    /**
     * An audio track switch began; the content reporter reports the switch once the new track
     * plays.
     */
    public void handleAudioTrackSwitchStart(@Nonnull final String oldLocale,
                                            @Nonnull final String newLocale,
                                            @Nonnull final String oldTrackId,
                                            @Nonnull final String newTrackId) {
        // The context keeps the old locale and both track ids; the new locale appears only in this
        // event.
        getReporterContext().startAudioTrackSwitch(new StreamSwitchContext(oldLocale, oldTrackId, newTrackId));
        // The note reads, for example, "from: en-US to: de-DE", and the new locale is also passed
        // on.
        reportMetric(QOSEventName.MultiTrackAudio.name(), "AudioTrackSwitchStart", null,
                String.format(Locale.US, "from: %s to: %s", oldLocale, newLocale), newLocale);
    }

    /**
     * An audio adaptation set switch began from the given set; the content reporter reports it
     * once the new set plays.
     */
    public void handleAudioAdaptationSetSwitchStart(@Nonnull final String adaptationSetName,
                                                    final int bitrate,
                                                    @Nonnull final String cause,
                                                    @Nonnull final String streamSelectionParams) {
        // Only records the switch in the context; nothing is reported here.
        getReporterContext().startAudioAdaptationSetSwitch(
                new AudioAdaptationSetSwitchContext(adaptationSetName, bitrate, cause, streamSelectionParams));
    }

    public void reportStreamSwitch(@Nonnull final String switchEvent,
                                   @Nonnull final String switchFrom,
                                   @Nonnull final String switchTo,
                                   @Nonnull final String switchCause,
                                   @Nullable final String switchLatencyMs) {
        // The latency is trimmed and then parsed. " 250 " gives 250, while null or "n/a" leaves
        // the duration null.
        final Long latencyMs = switchLatencyMs == null ? null : Longs.tryParse(switchLatencyMs.trim());
        reportMetric(QoSMetric.StreamSwitch, getMetricsBuilder()
                .eventSubtype(switchEvent)
                .fromAdaptationSet(switchFrom)
                .toAdaptationSet(switchTo)
                .eventDuration(latencyMs)
                .note(switchCause));
    }

    public void reportSubtitlesAggregate(@Nonnull final String qosSummary) {
        reportInformation("SubtitlesAggregate", getMetricsBuilder().note(qosSummary));
    }

    public void reportRendererStatus(@Nonnull final String rendererStatus) {
        reportInformation("RendererStatus", getMetricsBuilder().note(rendererStatus));
    }

    /** Keeps the playback authority for the start and session reports. */
    public synchronized void onPlaybackAuthorityDetermined(@Nullable final String playbackAuthorityId) {
        // A null value overwrites any authority set earlier.
        mPlaybackAuthorityId = playbackAuthorityId;
    }

    /** Reports when an HDMI display is plugged in or out; repeats of the same state are not sent. */
    public synchronized void onHdmiStatusChange(final boolean isConnected, @Nonnull final TimeSpan time) {
        // The first call always reports because the stored state is null. Calls of true and then
        // true again report only once.
        if (mHdmiConnected != null && mHdmiConnected == isConnected) {
            return;
        }
        mHdmiConnected = isConnected;
        // The subtype alone carries the event; the builder adds no other fields.
        reportInformation(isConnected ? "HdmiConnected" : "HdmiDisconnected", getMetricsBuilder());
    }
}
