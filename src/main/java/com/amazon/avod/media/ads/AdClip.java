package com.amazon.avod.media.ads;

import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;

import javax.annotation.Nullable;

/**
 * One ad of an ad break: its media, the player that plays it, and the tracking events sent while
 * it plays.
 */
public interface AdClip {
    String getAdId();

    boolean isAddToWatchListEnabled();

    /**
     * @return how the clip may be skipped, null when it may not.
     */
    @Nullable
    AdSkipInfo getAdSkipInfo();

    String getAdSystem();

    TimeSpan getDuration();

    /**
     * @return the click-through URL of the clip, if any.
     */
    @Nullable
    String getInfoUrl();

    /**
     * @return the player of the clip, once the clip is prepared.
     */
    VideoPlayer getPlayer();

    /**
     * @return true if the click-through URL may be opened.
     */
    boolean infoUrlIsSafe();

    boolean isPlayed();

    boolean isPreloaded();

    boolean isPrepared();

    /**
     * Starts loading the clip's media ahead of its playback.
     */
    void preload(TimeSpan skipGap, boolean isPersistent, String watchSessionId);

    /**
     * Schedules the clip's progress tracking events (quartiles...) on the timeline of its player.
     */
    void scheduleTimelineEvents(TimelineMonitor monitor);

    void sendAddToWatchListClickedEvent();

    void sendCloseEvent(String offerType);

    void sendCompleteEvent(String offerType);

    void sendError(AdInfoErrorCode errorCode);

    void sendInfoUrlClickedEvent();

    void sendMuteEvent(String offerType);

    void sendPauseEvent(String offerType);

    void sendResumeEvent(String offerType);

    void sendSkipClipEvent(String offerType);

    void sendStartEvent(String offerType);

    void sendUnmuteEvent(String offerType);

    /**
     * Drops the media preloaded for the clip.
     */
    void clearPreloadedContent();
}
