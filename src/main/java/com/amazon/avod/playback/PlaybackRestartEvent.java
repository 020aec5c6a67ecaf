/*
 * Builds immutable restart notifications, each through one static factory that fixes the integer
 * type code and fills only the fields that kind of restart uses, leaving the rest null, false or
 * the -1 time sentinel. Every factory funnels into the single private constructor, so the set of
 * populated fields for a type is decided entirely by its factory. Consumers switch on getType or
 * read the label from getTypeString, and toReportableString wraps that label against a whitelist
 * for metrics. Adding a type means adding a constant, a factory, a switch case in getTypeString
 * and a matching whitelist entry.
 */
package com.amazon.avod.playback;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link PlaybackRestartEvent} is for communicating to Subscribers that a playback restart
 * is in process to accommodate some internal change in state or object. Depending on what
 * change is being initiated, {@link PlaybackRestartEvent}s may carry additional information
 * about what the client should expect as well as details about the type of restart.
 */
public class PlaybackRestartEvent extends PlaybackEvent {

    /**
     * Indicates in-playback audio track language change.
     */
    public static final int TYPE_AUDIO_TRACK_CHANGE = 0;
    /**
     * Indicates a live restart on origin failover.
     */
    public static final int TYPE_LIVE_ORIGIN_FAILOVER = 1;
    /**
     * Indicates PlaybackHealthService request to restart player.
     */
    public static final int TYPE_LIVE_HEALTH_SERVICE_RESTART = 2;
    /**
     * Indicates DRM key rotation.
     */
    public static final int TYPE_LIVE_KEY_ROTATION = 3;
    /**
     * Indicates in-playback audio adaptation set change with a buffer restart.
     */
    public static final int TYPE_AUDIO_ADAPTATION_RESTART_BUFFER = 4;
    /**
     * Indicates in-playback audio adaptation set change including Seek.
     */
    public static final int TYPE_AUDIO_ADAPTATION_RESTART_SEEK = 5;
    /**
     * Indicates the audio track was being used after dying, which required a restart.
     */
    public static final int TYPE_AUDIO_TRACK_DIED_RESTART_PLAYER = 9;
    /**
     * Indicates the renderer's internal MediaCodec stalled and required a restart.
     */
    public static final int TYPE_RENDERER_DECODER_STALLED = 6;
    /**
     * Indicates player has downloaded a corrupted/non-playable fragment
     */
    public static final int TYPE_PLAYER_CORRUPT_FRAGMENT = 7;
    /**
     * Indicates in-playback audio format change.
     */
    public static final int TYPE_AUDIO_FORMAT_CHANGE = 8;
    /**
     * Indicates the manifest download failed and the player has to restart.
     */
    public static final int TYPE_MANIFEST_DOWNLOAD_FAILED = 10;
    /**
     * Indicates in-playback audio track and format change.
     */
    public static final int TYPE_AUDIO_TRACK_AND_AUDIO_FORMAT_CHANGE = 11;

    /**
     * Codes 12 and 13 are only produced by newStandardFrameRateFallbackRestartEvent and
     * newHighFrameRateDynamicCappingRestartEvent, and both carry just a caller-supplied message
     * with no times or URLs.
     */
    public static final int TYPE_SFR_FALLBACK = 12;
    public static final int TYPE_HFR_DYNAMIC_CAPPING = 13;

    /**
     * Source-retention marker with no members, used on the int type parameter of
     * newAudioChangeEvent; it records intent only and nothing in this class checks the value
     * against it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface AudioChange {};

    /**
     * Perma-invalid value for restart time.
     */
    private static final long INVALID_RESTART_TIME_MILLIS = -1L;

    /**
     * Minimum time in milliseconds before a playback restart is permitted.
     */
    private static final long MIN_RESTART_TIME_MILLIS = 0L;

    /// Whitelist for customer reportable string
    private static final ImmutableSet<String> RESTART_TYPES_WHITELIST =
           ImmutableSet.of("AudioTrackChange",
                           "LiveRestartOnOriginFailover",
                           "LivePlaybackHealthServiceRestartRequest",
                           "LiveKeyRotation",
                           "AudioAdaptationSetChange-Seek",
                           "AudioAdaptationSetChange-Buffer",
                           "RendererDecoderStalledRestart",
                           "PlayerCorruptFragmentRestart",
                           "AudioFormatChange",
                           "PlaybackAudioTrackDiedRestart",
                           "LiveManifestDownloadFailedRestart",
                           "PlayerPerfEvaluatorSFRFallback",
                           "PlayerPerfEvaluatorHFRDynamicCapping",
                           "AudioTrackAndFormatChange");

    /**
     * One of the TYPE_ constants; any value outside 0 to 13 makes getTypeString throw
     * IllegalStateException.
     */
    private final int mType;
    /**
     * Caller-supplied current time, set only by the adaptation-set seek, audio-track-died and
     * decoder-stalled factories; otherwise INVALID_RESTART_TIME_MILLIS.
     */
    private final long mTimeBeforeRestartMillis;
    /**
     * Target restart time: the key expiration for key rotation, the next availability time for
     * origin failover, nowMs for audio-track-died, and -1 for every other factory.
     */
    private final long mRestartTimeMillis;
    // For audio change events
    private final String mLanguageCode;
    // For live origin failover restarts
    private final String mContentUrlSetId;

    /**
     * Only the audio change, audio format and origin failover factories can set this; all others
     * pass null.
     */
    @Nullable private final AudioVideoUrls mAudioVideoUrls;
    /** Set to false for continuation restarts which should not change anything about the way playback is initiated after restart.
     * If set to true, the playback restart service will try to reinitialize the playback according to the specifications in {@link #mAudioVideoUrls}.
     */
    private final boolean mOverridePreviousRestart;
    /**
     * Set only through the five-argument newLiveOriginFailoverEvent.
     */
    @Nullable private final String mContentSessionUUID;

    private final String mMessage;

    /**
     * Produces the same state as newAudioAdaptationSetRestartEvent(false): type 4 with both times
     * at -1.
     */
    public static PlaybackRestartEvent newAudioAdaptationSetBufferRestartEvent() {
        return new PlaybackRestartEvent(TYPE_AUDIO_ADAPTATION_RESTART_BUFFER, INVALID_RESTART_TIME_MILLIS, INVALID_RESTART_TIME_MILLIS, null, null, null, false, null, null /* message */);
    }

    /**
     * isSeek true gives type 5, false gives type 4; unlike newAudioAdaptationSetSeekRestartEvent,
     * the time before restart stays at -1 here.
     */
    public static PlaybackRestartEvent newAudioAdaptationSetRestartEvent(final boolean isSeek) {
        final int audioAdaptationSetEvent = isSeek ? TYPE_AUDIO_ADAPTATION_RESTART_SEEK : TYPE_AUDIO_ADAPTATION_RESTART_BUFFER;
        return new PlaybackRestartEvent(audioAdaptationSetEvent, INVALID_RESTART_TIME_MILLIS, INVALID_RESTART_TIME_MILLIS, null, null, null, false, null, null /* message */);
    }

    /**
     * Same type 5 as the seek branch above, but records nowMillis as the time before restart, so
     * consumers can tell the two apart by that field being non-negative.
     */
    public static PlaybackRestartEvent newAudioAdaptationSetSeekRestartEvent(final long nowMillis) {
        return new PlaybackRestartEvent(TYPE_AUDIO_ADAPTATION_RESTART_SEEK, nowMillis, INVALID_RESTART_TIME_MILLIS, null, null, null, false, null, null /* message */);
    }

    /**
     * @param languageCode {@code null} iff the languageCode is not know yet
     */
    public static PlaybackRestartEvent newAudioChangeEvent(final @AudioChange int type, final String languageCode,
            final @Nullable AudioVideoUrls audioVideoUrls) {
        // Throws IllegalStateException when both are null; either one alone is enough. The type
        // argument itself is not validated here.
        Preconditions.checkState(languageCode != null || audioVideoUrls != null,
                "Must pass either a language code or audioVideoUrls");
        return new PlaybackRestartEvent(type, INVALID_RESTART_TIME_MILLIS, INVALID_RESTART_TIME_MILLIS,
                languageCode, null, audioVideoUrls, false, null, null /* message */);
    }

    public static PlaybackRestartEvent newAudioFormatRestartEvent(final @Nullable AudioVideoUrls audioVideoUrls) {
        return new PlaybackRestartEvent(TYPE_AUDIO_FORMAT_CHANGE, INVALID_RESTART_TIME_MILLIS, INVALID_RESTART_TIME_MILLIS, null, null, audioVideoUrls, false, null, null /* message */);
    }

    /**
     * Unlike newAudioChangeEvent, a language code is mandatory and no URLs can be attached; a null
     * code throws NullPointerException.
     */
    public static PlaybackRestartEvent newAudioTrackChangeEvent(@Nonnull final String languageCode) {
        Preconditions.checkNotNull(languageCode, "languageCode");
        return new PlaybackRestartEvent(TYPE_AUDIO_TRACK_CHANGE, INVALID_RESTART_TIME_MILLIS, INVALID_RESTART_TIME_MILLIS, languageCode, null, null, false, null, null /* message */);
    }

    /**
     * Both time fields receive nowMs, so for nowMs = 5000 getTimeBeforeRestartMillis and
     * getRestartTimeMillis each return 5000.
     */
    public static PlaybackRestartEvent newAudioTrackDiedRestartPlayerEvent(final long nowMs, final String msg) {
        return new PlaybackRestartEvent(TYPE_AUDIO_TRACK_DIED_RESTART_PLAYER, nowMs, nowMs, null, null, null, false, null, msg);
    }

    public static PlaybackRestartEvent newHealthServiceRestartEvent() {
        return new PlaybackRestartEvent(TYPE_LIVE_HEALTH_SERVICE_RESTART, INVALID_RESTART_TIME_MILLIS, INVALID_RESTART_TIME_MILLIS, null, null, null, false, null, null /* message */);
    }

    public static PlaybackRestartEvent newHighFrameRateDynamicCappingRestartEvent(String message) {
        return new PlaybackRestartEvent(
            TYPE_HFR_DYNAMIC_CAPPING, INVALID_RESTART_TIME_MILLIS, INVALID_RESTART_TIME_MILLIS,
            null, null, null, false, null, message
        );
    }

    /**
     * Negative times throw IllegalArgumentException, which keeps the -1 sentinel out of the
     * restart time; zero is accepted. The expiration is stored as the restart time, while the time
     * before restart stays -1.
     */
    public static PlaybackRestartEvent newLiveKeyRotationEvent(final long keyExpirationTimeMillis) {
        Preconditions.checkArgument(keyExpirationTimeMillis >= 0, "restartTimeMillis must be non-negative.");
        return new PlaybackRestartEvent(TYPE_LIVE_KEY_ROTATION, INVALID_RESTART_TIME_MILLIS, keyExpirationTimeMillis, null, null, null, false, null, null /* message */);
    }

    public static PlaybackRestartEvent newLiveOriginFailoverEvent() {
        // Delegates to the full overload with no URL set, no URLs, restart time -1, no override
        // and no session id.
        return newLiveOriginFailoverEvent(null, null /* newAudioVideoUrls */, INVALID_RESTART_TIME_MILLIS, false, null);
    }

    public static PlaybackRestartEvent newLiveOriginFailoverEvent(
            final @Nullable String contentUrlSetId,
            final @Nullable AudioVideoUrls audioVideoUrls,
            final long nextAvailabilityTimeMillis,
            final boolean overridePreviousRestart,
            final @Nullable String contentSessionUUID) {
        // The only path that can set overridePreviousRestart to true or attach a content session
        // id.
        return new PlaybackRestartEvent(TYPE_LIVE_ORIGIN_FAILOVER, INVALID_RESTART_TIME_MILLIS, nextAvailabilityTimeMillis, null, contentUrlSetId, audioVideoUrls, overridePreviousRestart, contentSessionUUID, null);
    }


    public static PlaybackRestartEvent newManifestDownloadFailedRestartPlayerEvent(final String msg) {
        return new PlaybackRestartEvent(TYPE_MANIFEST_DOWNLOAD_FAILED, INVALID_RESTART_TIME_MILLIS, INVALID_RESTART_TIME_MILLIS, null, null, null, false, null, msg);
    }

    public static PlaybackRestartEvent newPlayerCorruptedFragmentRestartEvent(String msg) {
        return new PlaybackRestartEvent(TYPE_PLAYER_CORRUPT_FRAGMENT, INVALID_RESTART_TIME_MILLIS, INVALID_RESTART_TIME_MILLIS, null, null, null, false, null, msg);
    }

    public static PlaybackRestartEvent newRendererDecoderStalledRestartEvent(final long nowMillis) {
        return new PlaybackRestartEvent(TYPE_RENDERER_DECODER_STALLED, nowMillis, INVALID_RESTART_TIME_MILLIS, null, null, null, false, null, null /* message */);
    }

    public static PlaybackRestartEvent newStandardFrameRateFallbackRestartEvent(String msg) {
        return new PlaybackRestartEvent(TYPE_SFR_FALLBACK, INVALID_RESTART_TIME_MILLIS, INVALID_RESTART_TIME_MILLIS, null, null, null, false, null, msg);
    }

    /**
     * Private constructor.
     */
    private PlaybackRestartEvent(final int type,
                                 final long timeBeforeRestartMillis,
                                 final long restartTimeMillis,
                                 @Nullable final String languageCode,
                                 @Nullable final String contentUrlSetId,
                                 @Nullable final AudioVideoUrls audioVideoUrls,
                                 final boolean overridePreviousRestart,
                                 @Nullable final String contentSessionUUID,
                                 @Nullable final String message) {
        // Every event hands a zero-millisecond TimeSpan to PlaybackEvent regardless of type or the
        // restart times stored below.
        super(TimeSpan.fromMilliseconds(MIN_RESTART_TIME_MILLIS));
        mType = type;
        mTimeBeforeRestartMillis = timeBeforeRestartMillis;
        mRestartTimeMillis = restartTimeMillis;
        mLanguageCode = languageCode;
        mContentUrlSetId = contentUrlSetId;
        mAudioVideoUrls = audioVideoUrls;
        mOverridePreviousRestart = overridePreviousRestart;
        mContentSessionUUID = contentSessionUUID;
        mMessage = message;
    }

    @Nullable public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }
    @Nullable public String getContentSessionUUID() {
        return mContentSessionUUID;
    }

    @Nullable public String getContentUrlSetId() {
        return mContentUrlSetId;
    }

    @Nullable
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nullable
    public String getMessage() {
        return mMessage;
    }

    public long getRestartTimeMillis() {
        return mRestartTimeMillis;
    }

    public long getTimeBeforeRestartMillis() { return mTimeBeforeRestartMillis; }

    public int getType() {
        return mType;
    }

    /**
     * Each label returned here is also an entry in RESTART_TYPES_WHITELIST, fourteen cases for
     * fourteen entries, so a new case needs a matching whitelist string for toReportableString to
     * pass it through.
     */
    public String getTypeString() {
        switch (mType) {
            case TYPE_AUDIO_TRACK_CHANGE:
                return "AudioTrackChange";
            case TYPE_AUDIO_TRACK_AND_AUDIO_FORMAT_CHANGE:
                return "AudioTrackAndFormatChange";
            case TYPE_LIVE_ORIGIN_FAILOVER:
                return "LiveRestartOnOriginFailover";
            case TYPE_LIVE_HEALTH_SERVICE_RESTART:
                return "LivePlaybackHealthServiceRestartRequest";
            case TYPE_RENDERER_DECODER_STALLED:
                return "RendererDecoderStalledRestart";
            case TYPE_LIVE_KEY_ROTATION:
                return "LiveKeyRotation";
            case TYPE_AUDIO_ADAPTATION_RESTART_SEEK:
                return "AudioAdaptationSetChange-Seek";
            case TYPE_AUDIO_ADAPTATION_RESTART_BUFFER:
                return "AudioAdaptationSetChange-Buffer";
            case TYPE_PLAYER_CORRUPT_FRAGMENT:
                return "PlayerCorruptFragmentRestart";
            case TYPE_AUDIO_FORMAT_CHANGE:
                return "AudioFormatChange";
            case TYPE_AUDIO_TRACK_DIED_RESTART_PLAYER:
                return "PlaybackAudioTrackDiedRestart";
            case TYPE_MANIFEST_DOWNLOAD_FAILED:
                return "LiveManifestDownloadFailedRestart";
            case TYPE_SFR_FALLBACK:
                return "PlayerPerfEvaluatorSFRFallback";
            case TYPE_HFR_DYNAMIC_CAPPING:
                return "PlayerPerfEvaluatorHFRDynamicCapping";
            // Reached only for type codes outside 0 to 13.
            default: throw new IllegalStateException("PlaybackRestartEvent mType must be one of the defined types!");
        }
    }

    public boolean shouldOverridePreviousRestart() {
        return mOverridePreviousRestart;
    }

    /**
     * Never lets the IllegalStateException from getTypeString escape; the label is filtered
     * against RESTART_TYPES_WHITELIST with "Unknown" as the fallback label.
     */
    @Nonnull
    public ReportableString toReportableString() {
        ReportableString str;
        try {
            str = new ReportableString(getTypeString(), RESTART_TYPES_WHITELIST, "Unknown");
        } catch (Exception e) {
            // Fallback when building from the type label fails, for example for an undefined type
            // code; it reuses the same whitelist and "Unknown" fallback with an empty input
            // string.
            str = new ReportableString("", RESTART_TYPES_WHITELIST, "Unknown");
        }
        return str;
    }
}
