package com.amazon.avod.qos.model.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.QosClientContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state the QoS reporters of one playback or download share: what is played and how it is
 * delivered, the CDN, the tags to report, what has happened so far (started, errors, time played,
 * download progress, audio switches in progress), and the common and session metrics built from it.
 */
public class ReporterContext {
    private final QoSConfig mConfig;
    private final ExecutorService mExecutor;
    private final QosCommonMetricsContext mCommonMetricsContext;
    private final QosClientContext mClientContext;
    private final PrimitiveSessionContext mPrimitiveSessionContext;
    private final Map<String, QosReportingTag<?>> mReportingTags = Maps.newConcurrentMap();

    private volatile DeliveryType mDeliveryType;
    private volatile TimeSpan mVideoDuration;
    private volatile String mAudioLanguage;
    private volatile String mCdnName;
    private volatile String mOrigin;
    private volatile String mCdnAddress;
    private volatile String mCdnPath;
    private volatile String mUrlSetId;
    private volatile String mHeuristicsSettingsId;
    private volatile long mCurrentBitrateKbps = -1L;
    private volatile boolean mDownloadStarted;
    private volatile float mDownloadPercentage;
    private volatile boolean mPlaybackStarted;
    private volatile StreamSwitchContext mStreamSwitchContext;
    private volatile AudioAdaptationSetSwitchContext mAudioAdaptationSetSwitchContext;

    /** Milliseconds played before the current stretch of playing. */
    private long mPlayedMillis;
    /** When the current stretch of playing began; null while not playing. */
    @Nullable
    private TimeSpan mPlayingSince;

    public ReporterContext(@Nonnull final QoSConfig config,
            @Nonnull final ExecutorService executor,
            @Nonnull final QosCommonMetricsContext commonMetricsContext,
            @Nonnull final QosClientContext clientContext) {
        mConfig = Preconditions.checkNotNull(config, "config");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mCommonMetricsContext = Preconditions.checkNotNull(commonMetricsContext, "commonMetricsContext");
        mClientContext = Preconditions.checkNotNull(clientContext, "clientContext");
        mPrimitiveSessionContext = PrimitiveSessionContext.FACTORY.createContext();
    }

    /**
     * Adds the metrics every event carries: device and application, the session ids, what is played
     * and where from, and the reporting tags. Values the caller set are kept. With
     * includeUrlInCommonMetrics, the CDN path is reported as the URL if the caller set none.
     */
    public void buildCommonMetrics(@Nonnull final MetricsBuilder metricsBuilder, final boolean includeUrlInCommonMetrics) {
        Preconditions.checkNotNull(metricsBuilder, "metricsBuilder");
        mCommonMetricsContext.buildCommonMetrics(metricsBuilder);
        mPrimitiveSessionContext.buildCommonMetrics(metricsBuilder);

        metricsBuilder.userWatchSessionId(mClientContext.getUserWatchSessionId())
                .asinOwned(mClientContext.isTitleOwned())
                .contentType(getContentType().name())
                .urlSetId(mUrlSetId);
        if (metricsBuilder.titleId == null) {
            metricsBuilder.titleId(mClientContext.getUniqueVideoName());
        }
        if (metricsBuilder.deliveryType == null && mDeliveryType != null) {
            metricsBuilder.deliveryType(mDeliveryType.getReportingName());
        }
        if (metricsBuilder.cdn == null) {
            metricsBuilder.cdn(mCdnName);
        }
        if (metricsBuilder.language == null) {
            metricsBuilder.language(mAudioLanguage);
        }
        if (metricsBuilder.streamingBitRate == null && mCurrentBitrateKbps >= 0L) {
            metricsBuilder.streamingBitRate(mCurrentBitrateKbps);
        }
        if (!mReportingTags.isEmpty()) {
            metricsBuilder.customTags(ImmutableMap.copyOf(mReportingTags));
        }
        if (includeUrlInCommonMetrics && metricsBuilder.url == null && mCdnPath != null) {
            metricsBuilder.url(mCdnPath);
        }
    }

    /**
     * Adds the metrics of the session summary: the statistics of the session so far, the time
     * played up to the snapshot, and the length of the video.
     */
    public void buildSessionMetrics(@Nonnull final MetricsBuilder metricsBuilder, @Nonnull final TimeSpan appUptimeSnapshot) {
        Preconditions.checkNotNull(metricsBuilder, "metricsBuilder");
        synchronized (mPrimitiveSessionContext) {
            mPrimitiveSessionContext.buildSessionMetrics(metricsBuilder);
        }
        metricsBuilder.millisecondsStreamed(getPlayedDuration(appUptimeSnapshot));
        if (mVideoDuration != null) {
            metricsBuilder.videoDuration(mVideoDuration.getTotalMilliseconds());
        }
    }

    @Nullable
    public String getApplicationSessionId() {
        return mCommonMetricsContext.getApplicationSessionId();
    }

    @Nonnull
    public String getPrimitiveSessionId() {
        return mPrimitiveSessionContext.getPrimitiveSessionId();
    }

    @Nonnull
    public ContentType getContentType() {
        return mClientContext.getVideoSpec().getContentType();
    }

    @Nullable
    public String getTitleId() {
        return mClientContext.getVideoSpec().getTitleId();
    }

    @Nullable
    public DeliveryType getDeliveryType() {
        return mDeliveryType;
    }

    public void setDeliveryType(@Nonnull final DeliveryType deliveryType) {
        mDeliveryType = Preconditions.checkNotNull(deliveryType, "deliveryType");
    }

    public void setVideoDuration(@Nullable final TimeSpan videoDuration) {
        mVideoDuration = videoDuration;
    }

    public void setAudioLanguage(@Nullable final String audioLanguage) {
        mAudioLanguage = audioLanguage;
    }

    /**
     * Records the CDN now in use: its name, the origin behind it, its address and the path of the
     * content on it.
     */
    public void setCdnInfo(@Nullable final String cdnName, @Nullable final String origin,
            @Nullable final String address, @Nullable final String path) {
        mCdnName = cdnName;
        mOrigin = origin;
        mCdnAddress = address;
        mCdnPath = path;
    }

    @Nullable
    public String getCdnName() {
        return mCdnName;
    }

    @Nullable
    public String getOrigin() {
        return mOrigin;
    }

    @Nullable
    public String getCdnAddress() {
        return mCdnAddress;
    }

    @Nullable
    public String getUrlSetId() {
        return mUrlSetId;
    }

    public void setUrlSetId(@Nullable final String urlSetId) {
        mUrlSetId = urlSetId;
    }

    @Nullable
    public String getHeuristicsSettingsId() {
        return mHeuristicsSettingsId;
    }

    public void setHeuristicsSettingsId(@Nullable final String heuristicsSettingsId) {
        mHeuristicsSettingsId = heuristicsSettingsId;
    }

    /**
     * Keeps the tag for every later event, replacing a tag of the same name.
     */
    public void setReportingTag(@Nonnull final QosReportingTag<?> reportingTag) {
        Preconditions.checkNotNull(reportingTag, "reportingTag");
        mReportingTags.put(reportingTag.getName(), reportingTag);
    }

    public void updateCurrentBitrateKbps(final long kbps) {
        mCurrentBitrateKbps = kbps;
    }

    public void updateStreamingStatistics(final long bandwidth, final long bitrate, final long bufferFullness,
            final long downloadTime, final long maxBufferSize, final long bytesStreamed) {
        synchronized (mPrimitiveSessionContext) {
            mPrimitiveSessionContext.updateStreamingStatistics(bandwidth, bitrate, bufferFullness, downloadTime,
                    maxBufferSize, bytesStreamed);
        }
    }

    public void incrementErrorCount() {
        synchronized (mPrimitiveSessionContext) {
            mPrimitiveSessionContext.incrementErrorCount();
        }
    }

    public boolean getDownloadStarted() {
        return mDownloadStarted;
    }

    public void setDownloadStarted(final boolean downloadStarted) {
        mDownloadStarted = downloadStarted;
    }

    public float getDownloadPercentage() {
        return mDownloadPercentage;
    }

    public void setDownloadPercentage(final float downloadPercentage) {
        mDownloadPercentage = downloadPercentage;
    }

    public boolean getPlaybackStarted() {
        return mPlaybackStarted;
    }

    public void setPlaybackStarted(final boolean playbackStarted) {
        mPlaybackStarted = playbackStarted;
    }

    /**
     * Marks the start of a stretch of playing; no-op while already playing.
     */
    public synchronized void onPlayingStarted(@Nonnull final TimeSpan time) {
        if (mPlayingSince == null) {
            mPlayingSince = Preconditions.checkNotNull(time, "time");
        }
    }

    /**
     * Marks the end of a stretch of playing, adding it to the time played; no-op while not playing.
     */
    public synchronized void onPlayingStopped(@Nonnull final TimeSpan time) {
        Preconditions.checkNotNull(time, "time");
        if (mPlayingSince != null) {
            mPlayedMillis += Math.max(0L, time.getTotalMilliseconds() - mPlayingSince.getTotalMilliseconds());
            mPlayingSince = null;
        }
    }

    /**
     * @return milliseconds played up to the snapshot, including the current stretch of playing
     */
    public synchronized long getPlayedDuration(@Nonnull final TimeSpan appUptimeSnapshot) {
        Preconditions.checkNotNull(appUptimeSnapshot, "appUptimeSnapshot");
        final long current = mPlayingSince == null ? 0L
                : Math.max(0L, appUptimeSnapshot.getTotalMilliseconds() - mPlayingSince.getTotalMilliseconds());
        return mPlayedMillis + current;
    }

    /**
     * Records an audio track switch until {@link #finishAudioTrackSwitch()}.
     */
    public void startAudioTrackSwitch(@Nonnull final StreamSwitchContext streamSwitchContext) {
        mStreamSwitchContext = Preconditions.checkNotNull(streamSwitchContext, "streamSwitchContext");
    }

    public boolean isAudioTrackSwitching() {
        return mStreamSwitchContext != null;
    }

    /**
     * @throws IllegalStateException if no audio track switch is in progress
     */
    @Nonnull
    public StreamSwitchContext getStreamSwitchContext() {
        final StreamSwitchContext context = mStreamSwitchContext;
        Preconditions.checkState(context != null, "no audio track switch in progress");
        return context;
    }

    public void finishAudioTrackSwitch() {
        mStreamSwitchContext = null;
    }

    /**
     * Records an audio adaptation set switch until {@link #finishAudioAdaptationSetSwitching()}.
     */
    public void startAudioAdaptationSetSwitch(@Nonnull final AudioAdaptationSetSwitchContext switchContext) {
        mAudioAdaptationSetSwitchContext = Preconditions.checkNotNull(switchContext, "switchContext");
    }

    public boolean isAudioAdaptationSetSwitching() {
        return mAudioAdaptationSetSwitchContext != null;
    }

    /**
     * @throws IllegalStateException if no audio adaptation set switch is in progress
     */
    @Nonnull
    public AudioAdaptationSetSwitchContext getAudioAdaptationSetSwitchContext() {
        final AudioAdaptationSetSwitchContext context = mAudioAdaptationSetSwitchContext;
        Preconditions.checkState(context != null, "no audio adaptation set switch in progress");
        return context;
    }

    public void finishAudioAdaptationSetSwitching() {
        mAudioAdaptationSetSwitchContext = null;
    }

    /**
     * The statistics of the primitive session; callers update it while holding its lock.
     */
    @Nonnull
    public PrimitiveSessionContext getPrimitiveSessionContext() {
        return mPrimitiveSessionContext;
    }

    @Nonnull
    public QoSConfig getConfig() {
        return mConfig;
    }

    @Nonnull
    public ExecutorService getExecutorService() {
        return mExecutor;
    }
}
