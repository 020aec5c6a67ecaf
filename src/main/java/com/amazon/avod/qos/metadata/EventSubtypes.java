package com.amazon.avod.qos.metadata;

import com.google.common.collect.ImmutableSet;

//
// Metrics subtypes names
//
public class EventSubtypes {

    /**
     * Audio subtypes. The track change types set holds the track change and the track-and-format
     * change but not the format-only change, so a membership check treats a format-only change as
     * no track change.
     */
    public static class Audio {
        /** Records that an audio track change occurred. */
        public static final String PLAYBACK_AUDIO_TRACK_CHANGE = "AudioTrackChange";

        /** Records that the audio format changed. */
        public static final String PLAYBACK_AUDIO_FORMAT_CHANGE = "AudioFormatChange";

        /** Records that the audio track changed simultaneously with the audio format. */
        public static final String PLAYBACK_AUDIO_TRACK_AND_FORMAT_CHANGE = "AudioTrackAndFormatChange";

        /** Audio track change types */
        public static final ImmutableSet<String> PLAYBACK_AUDIO_TRACK_CHANGE_TYPES =
                ImmutableSet.of(PLAYBACK_AUDIO_TRACK_AND_FORMAT_CHANGE, PLAYBACK_AUDIO_TRACK_CHANGE);

        /** Records that an audio adaptation set change occurred on stream start. */
        public static final String AUDIO_ADAPTATION_SET_CHANGE_STREAMSTART = "AudioAdaptationSetChange-Streamstart";

        /** Records that an audio adaptation set change occurred on buffer transition. */
        public static final String AUDIO_ADAPTATION_SET_CHANGE_BUFFER = "AudioAdaptationSetChange-Buffer";

        /** Records that an audio adaptation set change occurred on user seek. */
        public static final String AUDIO_ADAPTATION_SET_CHANGE_SEEK = "AudioAdaptationSetChange-Seek";
    }

    /**
     * Player subtypes. The two gap-or-overlap values separate a problem affecting both audio and
     * video from one affecting a single stream.
     */
    public static class Player {
        /** Records detected audio track died in the player */
        public static final String PLAYBACK_AUDIOTRACK_DIED_RESTART = "PlaybackAudioTrackDiedRestart";

        /** Records that a fragment has a gap or overlap that is too big (compared to A/V difference), problem affects both audio and video streams */
        public static final String PLAYBACK_AVSYNC_PROBLEM_FRAGMENT_GAP_OR_OVERLAP = "AvSyncProblemFragmentGapOrOverlap";
        /** Records that a fragment has a gap or overlap that is too big (compared to A/V difference), problem affects only a single stream */
        public static final String PLAYBACK_FRAGMENT_GAP_OR_OVERLAP = "FragmentGapOrOverlap";
        /** Records that player detected corrupt fragment and had to restart itself. */
        public static final String PLAYER_CORRUPT_FRAGMENT_RESTART = "PlayerCorruptFragmentRestart";
        /**
         * The value, not the constant name, is what callers report; both high frame rate values
         * share the PlayerPerfEvaluator prefix although the constant names differ.
         */
        public static final String PLAYER_HFR_PERF_EVALUATOR_TRIGGERED_HFR_DYNAMIC_CAPPING = "PlayerPerfEvaluatorHFRDynamicCapping";
        public static final String PLAYBACK_HFR_PERF_EVALUATOR_TRIGGERED_SFR_FALLBACK = "PlayerPerfEvaluatorSFRFallback";
    }

    /**
     * The value says Exception while the constant name says ERROR; reports carry only the value.
     */
    public static class ManifestRefreshEvents {
        public static final String UPLOADED_MANIFEST_REFRESH_ERROR_TO_S3 = "UploadedManifestRefreshExceptionToS3";
    }

    /**
     * Session quality subtypes; each value string is the name reported for that metric.
     */
    public static class PlaybackSessionQuality {
        public static final String TIME_TO_PEAK_BITRATE = "TimeToPeakBitrate";
        /** Emitted if highest bitrate playable by this topography doesn't match the highest bitrate shown on current menu */
        public static final String INVALID_CURRENT_RESOLUTION = "InvalidCurrentResolution";
        /** Emitted if playback starts above the desired minimum bitrate for the HD label. */
        public static final String TIME_TO_RESOLUTION = "TimeToResolution";
        public static final String HIGHEST_PLAYABLE_BITRATE = "HighestPlayableBitrate";
        /** Emitted when high frame rate content is delivered */
        public static final String HIGH_FRAME_RATE_QUALITY = "HighFrameRateQuality";
        public static final String LOWEST_VIDEO_BITRATE_DELIVERED = "LowestVideoBitrateDelivered";
    }

    /**
     * Renderer subtypes reported with the values as written.
     */
    public static class Renderer {
        public static final String RENDERER_DEBUG_INFORMATION = "RendererDebugInformation";
        public static final String RENDERER_DECODER_STALLED_RESTART = "RendererDecoderStalledRestart";
    }

    /**
     * All three values share the "VDSM:" prefix followed by a stage name, marking start, PIN check
     * and end before playback.
     */
    public static class VDSM {
        public static final String PREPLAYBACK_START = "VDSM:Start";
        public static final String PREPLAYBACK_PIN_CHECK = "VDSM:PinCheck";
        public static final String PREPLAYBACK_END = "VDSM:End";
    }

    public static class PlaybackFailureManager {
        public static final String PLAYBACK_STACK_FAILURE_RECOVERY_TRIGGERED = "PlaybackStackFailureRecoveryTriggered";
    }

    /**
     * Values here mix casing: forceReleaseDrm and auditPing start lowercase, and must be kept
     * exactly as written to keep reported names unchanged.
     */
    public static class PlaybackSession {
        public static final String PLAYERS_TTFF = "PlayersTTFFTraces";
        public static final String SURFACE_HANDLING_MODE = "SurfaceHandlingMode";
        public static final String PIP = "PictureInPicture";
        public static final String FORCE_RELEASE_DRM = "forceReleaseDrm";
        public static final String AUDIT_PING = "auditPing";
        public static final String PLAYBACK_CAPPED_TO_DISPLAY_RESOLUTION = "PlaybackCappedToDisplayResolution";
        /**
         * Stream metadata.
         */
        public static final String STREAM_METADATA = "StreamMetaData";
        public static final String PATTERN_TEMPLATE_MANIFEST = "PatternTemplateManifest";
        public static final String RENDERER_REUSE = "RendererReuse";
    }

    public static class PlaybackHealthService {
        public static final String PLAYBACK_HEALTH_SERVICE = "PlaybackHealthService";
    }

    /**
     * Several values differ from their constant names, for example UNKNOWN reports
     * "DownloadErrorUnknown" and CONCURRENCY_VIOLATION reports "ConcurrencyError".
     */
    public static class Errors {
        /** DRM related errors */
        public static final String DRM_LICENSING_ERROR = "DRMLicensingError";
        /**
         * Lowercase like PlaybackSession.AUDIT_PING, the subtype it accompanies.
         */
        public static final String AUDIT_PING_ERROR = "auditPingError";
        public static final String BAD_STREAMING_OVERRIDES = "BadStreamingOverrides";
        public static final String EXCESSIVE_DROPPED_FRAMES = "ExcessiveDroppedFrames";
        public static final String MEDIAPLAYER_ERROR = "MediaPlayerError";
        public static final String AUDIO_TRACK_METADATA_ERROR = "AudioTrackMetadataError";
        /** Concurrency Violation - User has violated concurrency limits (either in stream or download) */
        public static final String CONCURRENCY_VIOLATION = "ConcurrencyError";
        /** No data connection for media playback */
        public static final String NO_DATA_CONNECTION = "DataConnectionUnavailableError";
        /** Generic Network error */
        public static final String NETWORK = "NetworkError";
        /** Error involving settings network operations */
        public static final String SETTINGS_NETWORK_ERROR = "SettingsNetworkError";
        /** Error involving parsing of settings JSON */
        public static final String SETTINGS_PARSE_ERROR = "SettingsParseError";
        /** User attempted to stream content not owned (but not in any assignment to user - so does NOT have playback opts override). */
        public static final String NOT_OWNED = "NoRightsNotOwned";
        /** Unknown downloads error type */
        public static final String UNKNOWN = "DownloadErrorUnknown";
        /** User taps cancel in the middle of a licensing call. */
        public static final String SECONDARY_DOWNLOAD_CANCELLED = "SecondaryDownloadCancelled";
        /** Disk IO exception, i.e. external storage unusable */
        public static final String DISK_IO = "DiskIOError";
        /** Slow downloaded manifest */
        public static final String SLOW_MANIFEST = "SlowManifest";
        /** Stale manifest with same version as previous */
        public static final String STALE_SAME_MANIFEST = "StaleSameManifest";
        /** Stale manifest of version smaller than the previous one */
        public static final String STALE_OLD_MANIFEST = "StaleOldManifest";
        /** The device is low on available memory */
        public static final String LOW_MEMORY_ERROR = "LowMemory";
    }

    /**
     * Live subtypes; several values end in Restart or name the condition that caused a restart.
     */
    public static class Live {
        /**
         * Name of subtype to indicate key rotation and both keys during live.
         */
        public static final String LIVE_KEY_ROTATION = "LiveKeyRotation";

        /**
         * Name of subtype to indicate manifest download failed.
         */
        public static final String LIVE_MANIFEST_DOWNLOAD_FAILED = "LiveManifestDownloadFailedRestart";

        /**
         * Name of subtype to indicate we are restarting because we failed over to a new origin and are at a different fragment index
         */
        public static final String LIVE_RESTART_ON_ORIGIN_FAILOVER = "LiveRestartOnOriginFailover";

        /**
         * Name of subtype to indicate we are restarting because we exceeded the LW time threshold
         */
        public static final String LIVE_WINDOW_START_TIME_THRESHOLD = "LiveWindowStartTimeThreshold";

        /**
         * Name of subtype to indicate player is restarting because it requested a restart from the live playback health service
         */
        public static final String LIVE_PLAYBACK_HEALTH_SERVICE_RESTART_REQUEST = "LivePlaybackHealthServiceRestartRequest";
    }

    public static class AdEvents {

        public static final String AD_CLIP_PLAYBACK_INFO = "AdClipPlaybackInfo";
    }

    /**
     * Download subtypes. The availability values are colon-separated levels: the two passive
     * states, Baseline and Final, share the "Availability:Passive:" prefix, while the active state
     * has none.
     */
    public static class Downloads {
        /** Downloads can be in one of the following 3 states */
        public static final String AVAILABILITY_BASELINE = "Availability:Passive:Baseline";
        public static final String ACTIVE_AVAILABILITY = "Availability:Active";
        public static final String AVAILABILITY_FINAL = "Availability:Passive:Final";

        /** SyncService metrics */
        public static final String CHARON_SYNC_RETRY = "CharonSyncRetry";
        public static final String SYNC_WITH_DRM_STORE = "SyncWithDrmStore";
        /** Renew licenses in PS Manager. */
        public static final String SYNC_SERVICE_LICENSE_REFRESH = "SyncServiceLicenseRefresh";

        /** Automatic retry - downloads errored and retried automatically. */
        public static final String AUTOMATIC_RETRY = "AutomaticRetry";

        /** Record of time spent on download. */
        public static final String TIME_TO_DOWNLOAD = "TimeToDownload";

        /** User-triggered events */
        public static final String USER_QUEUE = "UserQueue";
        /**
         * User-triggered actions; each has a matching QA value below prefixed "QA" instead of
         * "User".
         */
        public static final String USER_RETRY = "UserRetry";
        public static final String USER_MOVE_TO_FRONT = "UserMoveToFront";
        public static final String USER_CHANGE_QUALITY = "UserChangeQuality";
        public static final String USER_DELETE = "UserDelete";
        public static final String USER_MARK_AS_ERROR = "UserMarkAsError";
        public static final String USER_REDOWNLOAD = "UserRedownload";
        public static final String USER_DISABLE = "UserDisable";
        public static final String USER_ENABLE = "UserEnable";

        /**
         * QA events. Used for only QA and testing purposes.
         */
        public static final String QA_QUEUE = "QAQueue";
        public static final String QA_RETRY = "QARetry";
        public static final String QA_MOVE_TO_FRONT = "QAMoveToFront";
        public static final String QA_CHANGE_QUALITY = "QAChangeQuality";
        public static final String QA_DELETE = "QADelete";
        public static final String QA_MARK_AS_ERROR = "QAMarkAsError";
        public static final String QA_DISABLE = "QADisable";
        public static final String QA_ENABLE = "QAEnable";

        /** SDK events */
        public static final String SDK_QUEUE = "SdkQueue";
        /**
         * SDK values mix "Sdk" and "SDK" casing across entries; each reported name is exactly the
         * string shown.
         */
        public static final String SDK_RETRY = "SDKRetry";
        public static final String SDK_DELETE = "SdkDelete";
        public static final String SDK_DISABLE = "SDKDisable";
        public static final String SDK_ENABLE = "SDKEnable";

        /**
         * Season-level counterparts of the per-title user actions.
         */
        public static final String SEASON_USER_QUEUE = "SeasonUserQueue";

        public static final String SEASON_USER_CHANGE_QUALITY = "SeasonUserChangeQuality";
        public static final String SEASON_USER_DELETE = "SeasonUserDelete";
        public static final String SEASON_USER_CANCEL = "SeasonUserCancel";

        public static final String SYNC_SERVICE_ACQUIRED_MISSING_LICENSE = "SyncServiceAcquiredMissingLicense";

        /** Orphaned file IO events */
        public static final String ORPHANED_FILE_DELETE = "OrphanedFileDelete";

        /** App events */
        public static final String APP_DELETE = "AppDelete";
        public static final String APP_MARK_AS_ERROR = "AppMarkAsError";

        // Lifecycle of a failed download
        public static final String APP_LICENSE_REMOVED = "AppLicenseRemoved";
        /**
         * Failed download lifecycle values, reported as these single words.
         */
        public static final String ERRORED = "Errored";
        public static final String FIXED = "Fixed";
        public static final String BROKEN = "Broken";
        public static final String RELIABILITY = "Reliability";

        public static final String COMPLETED = "Completed";

        // Downloads throw errors for various reasons
        public static final String ERROR_CONDITION = "ErrorCondition";

        /** App enable action */
        public static final String APP_ENABLE = "AppEnable";

        /** App rights released */
        public static final String APP_RIGHTS_RELEASED = "AppRightsReleased";
        public static final String TIME_TO_DELETE = "TimeToDelete";

        /**
         * Internal download state transition.
         */
        public static final String INTERNAL_STATE_TRANSITION = "InternalStateTransition";

        public static final String SAVE = "Save";

        /**
         * ReadyToWatch flag set.
         */
        public static final String READY_TO_WATCH = "ReadyToWatch";

        /**
         * User resumes all downloads action - meaning tapped on the Resume button
         */
        public static final String QUEUE_RESUME = "DownloadQueueResume";

        /**
         * Pause and resume metrics for all downloads.  Note that this is different from
         * the metric under Availability for pausing and resuming jobs that are in the queue,
         * e.g. due to low battery or metered network.
         */
        public static final String QUEUE_PAUSE = "DownloadQueuePause";

        /** Characterize DRM state transitions; used for investigating DRM changes over time */
        public static final String DRM_STATE_CHANGE_PREFIX = "DrmStateChange";

        /** Number of times software played back downloaded video **/
        public static final String DOWNLOAD_PLAYBACK = "DownloadPlayback";

        /** Readynow settings update to CxF */
        public static final String READYNOW_SETTINGS_CHANGE = "ReadyNowSettingsChange";

        /** Readynow "Video ready" status update from CxF */
        public static final String READYNOW_STATUS_UPDATE = "ReadyNowStatusUpdate";
    }

    /**
     * Cache lookup outcomes. Several values differ from their constant names: PARTIAL_HIT is
     * "PartiallyCached", OTHER_START_TIME is "CachedAtOtherStartPoint" and LIST_HIT is
     * "SuggestedButNotCached".
     */
    public static class CacheEvents {
        public static final String CACHE_MISS = "CacheMiss";

        public static final String PARTIAL_HIT = "PartiallyCached";

        public static final String OTHER_START_TIME = "CachedAtOtherStartPoint";
        public static final String FULL_HIT = "FullyCached";

        public static final String LIST_HIT = "SuggestedButNotCached";

        public static final String CACHE_METRICS_REPORT = "CacheMetricsReport";

        /**
         * Eviction reasons all share the "CacheEviction" prefix, followed by the reason.
         */
        public static final String EVICTION_TTL_EXPIRE = "CacheEvictionTTLExpire";
        public static final String EVICTION_CONTENT_REPUBLISHED = "CacheEvictionContentRepublished";
        public static final String EVICTION_LICENSE_ERROR = "CacheEvictionLicenseError";

        public static final String EVICTION_LIVE_ORIGIN_FAILOVER = "CacheEvictionLiveOriginFailover";

        /**
         * PREINIT_HIT and PREINIT_MISS are reported as separate subtypes, not as one subtype with
         * a flag.
         */
        public static final String PREINIT_HIT = "PreinitHit";


        public static final String PREINIT_MISS = "PreinitMiss";
    }

    public static class AloysiusEvents {
        /** Discrete values indicating the number of events we got from aloysius, including those that were dropped */
        public static final String ALOYSIUS_BOOTSTRAP_TOTAL_EVENTS = "AloysiusBootstrapTotalEvents";

        /** Discrete values indicating how many events we dropped while reading in */
        public static final String ALOYSIUS_BOOTSTRAP_DROPPED_EVENTS = "AloysiusBootstrapDroppedEvents";

        /** Discrete values indicating how many records we got in total for aloysius dataset */
        public static final String ALOYSIUS_BOOTSTRAP_TOTAL_RECORDS = "AloysiusBootstrapTotalRecords";

        /** When we skip a record while inserting a datapoint into a record based off of maxRecordSize */
        public static final String ALOYSIUS_DROPPED_RECORD = "AloysiusDroppedRecord";

        /** When we strip off the previous events from a record to make room for the current event */
        public static final String ALOYSIUS_RECORD_INSERT_OVERSIZED = "AloysiusRecordInsertOversized";

        /** When we cannot add an events to a record because on it's own it is oversized (meaning even without any records before it, when added to a record without any other non-metadata would cause an oversized record) */
        public static final String ALOYSIUS_RECORD_DROPPED_OVERSIZED = "AloysiusRecordDroppedOversized";
    }

    /**
     * The field is named in camel case unlike the other constants, and its value equals its name.
     */
    public static class ContentStore {
        /**
         * Content store type
         */
        public static final String ContentStoreType = "ContentStoreType";
    }

    public static class SubtitlesAggregator {
        public static final String SUBTITLES_AGGREGATOR = "SubtitlesAggregator";
    }
}
