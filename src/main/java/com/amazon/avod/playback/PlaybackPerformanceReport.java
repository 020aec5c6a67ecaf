package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * How well playback performed around a video frame: a severity and descriptions of what was found.
 */
@Immutable
public class PlaybackPerformanceReport {
    /**
     * How badly playback performs, from NONE (fine) to CRITICAL.
     */
    public enum PlaybackPerformanceSeverity {
        NONE("No performance issue."),
        MINOR("Minor performance issue."),
        MAJOR("Major performance issue."),
        CRITICAL("Critical performance issue.");

        private final String mDescription;

        PlaybackPerformanceSeverity(@Nonnull final String description) {
            mDescription = description;
        }

        @Nonnull
        public String getDescription() {
            return mDescription;
        }
    }

    private final TimeSpan mTimeStamp;
    private final PlaybackPerformanceSeverity mSeverity;
    private final String mShortDescription;
    private final String mLongDescription;

    /**
     * @param timeStamp the video frame time the report is about
     * @param severity how badly playback performs
     * @param shortDescription one line on what was found
     * @param longDescription the details
     */
    public PlaybackPerformanceReport(@Nonnull final TimeSpan timeStamp,
                                     @Nonnull final PlaybackPerformanceSeverity severity,
                                     @Nonnull final String shortDescription,
                                     @Nonnull final String longDescription) {
        mTimeStamp = Preconditions.checkNotNull(timeStamp, "timeStamp");
        mSeverity = Preconditions.checkNotNull(severity, "severity");
        mShortDescription = Preconditions.checkNotNull(shortDescription, "shortDescription");
        mLongDescription = Preconditions.checkNotNull(longDescription, "longDescription");
    }

    @Nonnull
    public TimeSpan getTimeStamp() {
        return mTimeStamp;
    }

    @Nonnull
    public PlaybackPerformanceSeverity getSeverity() {
        return mSeverity;
    }

    @Nonnull
    public String getShortDescription() {
        return mShortDescription;
    }

    @Nonnull
    public String getLongDescription() {
        return mLongDescription;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("timeStamp", mTimeStamp)
                .add("severity", mSeverity)
                .add("shortDescription", mShortDescription)
                .add("longDescription", mLongDescription)
                .toString();
    }
}
