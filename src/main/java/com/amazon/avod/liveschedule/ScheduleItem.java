/*
 * Immutable value object for one channel schedule entry. It holds an optional cover art model, an
 * optional content restriction model, an optional title id, start and end dates, and an optional
 * DVR window in seconds. The constructor rejects every null argument, so missing data is always an
 * absent Optional. equals and hashCode cover the same six fields, and toString reports the DVR
 * window converted to milliseconds.
 */
package com.amazon.avod.liveschedule;

import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.CoverArtTitleModel;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Class to represent a single entry into a channel schedule. Holds metadata about the item such as the Title ID of the
 *
 * viewable portion, display information, and the start/stop times. Equivalent to a {@link ChannelScheduleEntry}.
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "We expose date for usability reasons and only expose it internally")
public class ScheduleItem {

    private final Optional<CoverArtTitleModel> mTitleModel;
    private final Optional<ContentRestrictionDataModel> mContentRestrictionDataModel;
    private final Optional<String> mTitleId;
    private final Date mStartTime;
    private final Date mEndTime;
    /**
     * Stored in seconds exactly as passed in; getDVRWindowMillis converts it on each call.
     */
    private final Optional<Long> mDVRWindowSeconds;

    public ScheduleItem(@Nonnull final Optional<CoverArtTitleModel> titleModel,
                        @Nonnull final Optional<ContentRestrictionDataModel> contentRestrictionDataModel,
                        @Nonnull final Optional<String> titleId,
                        @Nonnull final Date startTime,
                        @Nonnull final Date endTime,
                        @Nonnull final Optional<Long> dvrWindowSec) {
        mTitleModel = Preconditions.checkNotNull(titleModel, "titleModel");
        mContentRestrictionDataModel = Preconditions.checkNotNull(contentRestrictionDataModel, "contentRestrictionDataModel");
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mStartTime = Preconditions.checkNotNull(startTime, "startTime");
        mEndTime = Preconditions.checkNotNull(endTime, "endTime");
        mDVRWindowSeconds = Preconditions.checkNotNull(dvrWindowSec, "dvrWindowSec");
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) { return true; }
        // Comparing getClass() means an instance of a subclass never equals a plain ScheduleItem,
        // even when every field matches.
        if ((o == null) || (getClass() != o.getClass())) { return false; }
        final ScheduleItem that = (ScheduleItem) o;
        // Dates compare through Date.equals, so two items are equal only when their start and end
        // match to the millisecond.
        return Objects.equal(mTitleModel, that.mTitleModel)
                && Objects.equal(mContentRestrictionDataModel, that.mContentRestrictionDataModel)
                && Objects.equal(mTitleId, that.mTitleId)
                && Objects.equal(mDVRWindowSeconds, that.mDVRWindowSeconds)
                && Objects.equal(mStartTime, that.mStartTime)
                && Objects.equal(mEndTime, that.mEndTime);
    }

    @Nonnull
    public Optional<Long> getDVRWindowMillis() {
        // Example: 7200 seconds becomes 7,200,000 milliseconds, and an absent window stays absent.
        if (mDVRWindowSeconds.isPresent()) {
            return Optional.of(TimeUnit.SECONDS.toMillis(mDVRWindowSeconds.get()));
        } else {
            return Optional.absent();
        }
    }

    @Nonnull
    public Date getEndTime() {
        // Returns the stored Date instance itself, the same object that was given to the
        // constructor.
        return mEndTime;
    }

    @Nonnull
    public Optional<ContentRestrictionDataModel> getRestrictionModel() {
        return mContentRestrictionDataModel;
    }

    @Nonnull
    public Date getStartTime() {
        // Like getEndTime, hands back the stored Date instance rather than a new one.
        return mStartTime;
    }

    @Nonnull
    public Optional<String> getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public Optional<CoverArtTitleModel> getTitleModel() {
        return mTitleModel;
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal items always hash alike. Keep the
        // two field lists in step when adding a field.
        return Objects.hashCode(mTitleModel, mContentRestrictionDataModel, mTitleId, mDVRWindowSeconds, mStartTime, mEndTime);
    }

    @Override
    public String toString() {
        // Absent optionals print as null, except the DVR window, which prints as 0. As a result an
        // absent window and a zero window look the same in this output.
        return MoreObjects.toStringHelper(this)
                .add("titleId", getTitleId().orNull())
                .add("titleModel", getTitleModel().orNull())
                .add("contentRestrictionDataModel", getRestrictionModel().orNull())
                .add("startTime", getStartTime())
                .add("endTime", getEndTime())
                .add("dvrWindowMillis", getDVRWindowMillis().or(0L))
                .toString();
    }
}
