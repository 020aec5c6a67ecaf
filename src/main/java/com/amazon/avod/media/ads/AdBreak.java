package com.amazon.avod.media.ads;

import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.media.TimeSpan;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A break of the primary content during which ad clips play.
 */
public interface AdBreak {
    /**
     * @return the first clip of the break not played yet, null when all were played.
     */
    @Nullable
    AdClip findNextUnplayedClip();

    AdPositionType getAdPositionType();

    /**
     * @return the ad server system that served the break, if known.
     */
    @Nullable
    String getAdSystem();

    /**
     * @return when the break was triggered in the primary content, null before that.
     */
    @Nullable
    TimeSpan getAdTriggeredTimestamp();

    /**
     * @return the clips of the break in play order.
     */
    List<AdClip> getClips();

    /**
     * @return the total duration of the break's clips.
     */
    TimeSpan getDuration();

    String getId();

    /**
     * @return the position in the primary content at which the break plays.
     */
    TimeSpan getStartTime();

    /**
     * @return true once every clip of the break was played.
     */
    boolean isPlayed();

    /**
     * Starts loading the clips of the break ahead of their playback.
     *
     * @param startTime the primary content position the playback is at.
     * @param useRanges whether the preloaded content is kept in the persistent cache.
     * @param consumptionId the consumption (watch session) id under which the content is loaded.
     */
    void preload(TimeSpan startTime, boolean useRanges, String consumptionId);

    /**
     * Sends the break's breakEnd tracking events.
     */
    void sendAdBreakEnd();

    /**
     * Sends the break's breakStart tracking events.
     */
    void sendAdBreakStart();

    /**
     * Sends the given error to the break's error tracking URIs.
     */
    void sendError(AdBreakErrorCode adBreakErrorCode, String errorMessage);

    void setAdTriggeredTimeStamp(@Nonnull TimeSpan adTriggeredAt);
}
