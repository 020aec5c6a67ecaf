/*
 * Maps each QoS metric the reporters send to the QOSEventName it is sent as, with the name fixed
 * when the constant is built and read back through getEventName. Each of the twenty constants
 * passes the event name spelled the same way, so the mapping is one to one. QOSEventName also has
 * names, such as WhisperCache or CDNSwitch, that no constant here uses.
 */
package com.amazon.avod.qos.internal.metrics;

import com.amazon.avod.qos.metadata.QOSEventName;

import javax.annotation.Nonnull;

/**
 * The QoS metrics the reporters send, each with the name of the event it is sent as.
 */
public enum QoSMetric {
    AmountDownloaded(QOSEventName.AmountDownloaded),
    AudioBitrateChange(QOSEventName.AudioBitrateChange),
    CacheStatus(QOSEventName.CacheStatus),
    DownloadCancelled(QOSEventName.DownloadCancelled),
    DownloadCompletion(QOSEventName.DownloadCompletion),
    DownloadException(QOSEventName.DownloadException),
    DownloadPaused(QOSEventName.DownloadPaused),
    DownloadSession(QOSEventName.DownloadSession),
    DownloadStart(QOSEventName.DownloadStart),
    DrmAcquired(QOSEventName.DrmAcquired),
    DrmAcquisitionError(QOSEventName.DrmAcquisitionError),
    DrmRequest(QOSEventName.DrmRequest),
    Information(QOSEventName.Information),
    PlaybackError(QOSEventName.PlaybackError),
    PlaybackSession(QOSEventName.PlaybackSession),
    ReadyToWatch(QOSEventName.ReadyToWatch),
    SmoothStreaming(QOSEventName.SmoothStreaming),
    StartPlayback(QOSEventName.StartPlayback),
    StreamingBitrateChange(QOSEventName.StreamingBitrateChange),
    StreamSwitch(QOSEventName.StreamSwitch);

    /**
     * Set once per constant and never null, because every constant passes a QOSEventName constant.
     */
    private final QOSEventName mEventName;

    QoSMetric(@Nonnull final QOSEventName eventName) {
        mEventName = eventName;
    }

    /**
     * @return the event the metric is sent as
     */
    @Nonnull
    public QOSEventName getEventName() {
        return mEventName;
    }
}
