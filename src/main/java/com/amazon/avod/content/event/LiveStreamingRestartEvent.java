/*
 * Describes a request to restart live playback, built only through static factories that fix a
 * type code: key rotation (3) or origin switch (1). Each factory feeds one private constructor
 * that stores every argument unchanged, and the getters hand the values back, so the event does
 * not change after creation. The origin-switch path can carry the destination URL set, the
 * audio/video URLs, an override flag and identifiers for the session, the failover rule and the
 * previous URL set. Key rotation carries only a restart time.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/**
 * An event object used to notify the video player that it needs to restart live streaming in the case of origin failover or key rotation.
 */
public class LiveStreamingRestartEvent {

    /**
     * Sentinel the no-argument origin-switch factory uses to mark that no restart time was given.
     */
    private static final long INVALID_RESTART_TIME_MILLIS = -1;

    /**
     * Declared as a type code, but no factory here produces it, and getRestartTimeMillis rejects
     * it.
     */
    public static final int TYPE_HEALTH_SERVICE_RESTART = 2;

    public static final int TYPE_KEY_ROTATION = 3;

    public static final int TYPE_ORIGIN_SWITCH = 1;

    private final String mContentSessionUUID;

    private final String mFailoverRuleId;

    private final String mOldUrlSetId;

    private final AudioVideoUrls mAudioVideoUrls;

    private final String mContentUrlSetId;

    private final boolean mOverridePreviousRestart;

    private final long mRestartTimeMillis;

    private final int mType;

    public static LiveStreamingRestartEvent newKeyRotationEvent(final long restartTimeMillis) {
        // Rejecting negative values means a key rotation event never holds the -1 sentinel; for
        // example, passing -1 throws IllegalArgumentException here.
        Preconditions.checkArgument(restartTimeMillis >= 0, "restartTimeMillis must be non-negative.");
        // For key rotation, the URL set, URLs, session and rule fields are all null and override
        // is false.
        return new LiveStreamingRestartEvent(TYPE_KEY_ROTATION, restartTimeMillis, null, null, false, null, null, null);
    }

    public static LiveStreamingRestartEvent newOriginSwitchEvent() {
        // Yields an origin switch with no destination, a restart time of -1 and no override.
        return newOriginSwitchEvent(null, null, INVALID_RESTART_TIME_MILLIS, false, null, null, null);
    }

    public static LiveStreamingRestartEvent newOriginSwitchEvent(@Nullable final String contentUrlSetId,
                                                                 @Nullable final AudioVideoUrls audioVideoUrls,
                                                                 final long restartTimeoutMs,
                                                                 final boolean overridePreviousRestart,
                                                                 @Nullable final String contentSessionUUID,
                                                                 @Nullable final String failoverRuleId,
                                                                 @Nullable final String oldUrlSetId) {
        // Unlike the key rotation factory, this one does not check restartTimeoutMs, so -1 or any
        // other value passes straight through.
        return new LiveStreamingRestartEvent(TYPE_ORIGIN_SWITCH, restartTimeoutMs, contentUrlSetId, audioVideoUrls,
                overridePreviousRestart, contentSessionUUID, failoverRuleId, oldUrlSetId);
    }

    /**
     * @param type             One of {@link LiveStreamingRestartEvent#TYPE_KEY_ROTATION} or {@link LiveStreamingRestartEvent#TYPE_ORIGIN_SWITCH}.
     * @param restartTimeoutMs The restart time in ms, or -1 if not set
     * @param overridePreviousRestart whether this event should override a previous restart
     * @param contentUrlSetId The URL set ID of the destination origin
     */
    private LiveStreamingRestartEvent(final int type,
                                      final long restartTimeoutMs,
                                      @Nullable final String contentUrlSetId,
                                      @Nullable final AudioVideoUrls audioVideoUrls,
                                      final boolean overridePreviousRestart,
                                      @Nullable final String contentSessionUUID,
                                      @Nullable final String failoverRuleId,
                                      @Nullable final String oldUrlSetId) {
        mType = type;
        mRestartTimeMillis = restartTimeoutMs;
        mContentUrlSetId = contentUrlSetId;
        mAudioVideoUrls = audioVideoUrls;
        mOverridePreviousRestart = overridePreviousRestart;
        mContentSessionUUID = contentSessionUUID;
        mFailoverRuleId = failoverRuleId;
        mOldUrlSetId = oldUrlSetId;
    }

    public @Nullable AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    public @Nullable String getContentSessionUUID() {
        return mContentSessionUUID;
    }

    public @Nullable String getContentUrlSetId() {
        return mContentUrlSetId;
    }

    public @Nullable String getFailoverRuleId() {
        return mFailoverRuleId;
    }

    public @Nullable String getOldUrlSetId() {
        return mOldUrlSetId;
    }

    public long getRestartTimeMillis() {
        // Throws IllegalStateException when the type is anything other than 1 or 3, such as
        // TYPE_HEALTH_SERVICE_RESTART (2).
        Preconditions.checkState((mType == TYPE_KEY_ROTATION) ||
                (mType == TYPE_ORIGIN_SWITCH), "getRestartTimeMillis should be only called for key rotation or origin failover restart type");
        return mRestartTimeMillis;
    }

    public int getType() {
        return mType;
    }

    /**
     * Tells the receiver whether this event should override a previous restart, as set by the
     * origin-switch factory; it is always false for key rotation.
     */
    public boolean shouldOverridePreviousRestart() {
        return mOverridePreviousRestart;
    }
}
