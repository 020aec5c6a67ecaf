package com.amazon.avod.qos.metadata;

/**
 * Names of the QoS events reported to the event service. The constant name is the reported name.
 */
public enum QOSEventName {
    /**
     * Informational event of a component, further told by its subtype.
     */
    Information,
    /**
     * Periodic summary of a playback session.
     */
    PlaybackSession,
    /**
     * The start of a playback.
     */
    StartPlayback,
    /**
     * Events of the whisper (pre-fetch) cache.
     */
    WhisperCache,
    /**
     * Audio track selection and changes.
     */
    MultiTrackAudio,
    /**
     * Events of downloads.
     */
    DownloadEvent,
    /**
     * A switch of the content delivery network.
     */
    CDNSwitch,
    AmountDownloaded,
    AudioBitrateChange,
    CacheStatus,
    DownloadCancelled,
    DownloadCompletion,
    DownloadException,
    DownloadPaused,
    DownloadSession,
    DownloadStart,
    DrmAcquired,
    DrmAcquisitionError,
    DrmRequest,
    /**
     * An error during playback.
     */
    PlaybackError,
    ReadyToWatch,
    SmoothStreaming,
    StreamingBitrateChange,
    StreamSwitch
}
