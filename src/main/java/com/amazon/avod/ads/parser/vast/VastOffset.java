/*
 * Holds one VAST offset in one of several forms, tagged by an offset type that decides which field
 * carries the value. Instances come from parseXmlString, which picks the form from the text, or
 * from createVastOffset for an already parsed time span. toString writes the value back out in the
 * matching text form. Fields for the other forms keep their defaults, so getPercentage and
 * getPosition return 0 and getTimeSpan returns null unless the type matches.
 */
package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encapsulates VAST offset data that can be expressed by (1) an absolute time (2) a percentage of video content (3) a
 * position in a set of ads at an Advertising Pod (4) a start and end time indicator.
 */
public class VastOffset {
    private final VastOffsetType mType;
    private float mPercent;
    private int mPosition;
    private VastTimeSpan mTimeSpan;

    VastOffset(final float percent) {
        this.mType = VastOffsetType.PERCENT;
        this.mPercent = percent;
    }

    VastOffset(final int position) {
        this.mType = VastOffsetType.POSITION;
        this.mPosition = position;
    }

    VastOffset(final VastOffsetType offsetType) {
        this.mType = offsetType;
    }

    VastOffset(final VastTimeSpan timeSpan) {
        this.mType = VastOffsetType.TIME_SPAN;
        this.mTimeSpan = timeSpan;
    }

    @Nonnull
    public static VastOffset createVastOffset(@Nonnull final VastTimeSpan timeSpan) {
        Preconditions.checkNotNull(timeSpan, "timeSpan");

        return new VastOffset(timeSpan);
    }

    public static VastOffset parseXmlString(final String offset) {
        // Checks run in this order: trailing percent sign, the words start and end, a leading
        // hash, then clock time. For example, "25%" becomes a PERCENT of 0.25f and "#2" a POSITION
        // of 2. A malformed number throws NumberFormatException.
        return offset.endsWith("%") ? new VastOffset(Float.parseFloat(offset.substring(0, offset.length() - 1)) / 100.0f)
                : offset.equals("start") ? new VastOffset(VastOffsetType.START)
                : offset.equals("end") ? new VastOffset(VastOffsetType.END)
                : offset.startsWith("#") ? new VastOffset(Integer.parseInt(offset.substring(1)))
                : new VastOffset(VastTimeSpan.parseXmlTime(offset));
    }

    @Nonnull
    public VastOffsetType getOffsetType() {
        return mType;
    }

    public float getPercentage() {
        return mPercent;
    }

    public int getPosition() {
        return mPosition;
    }

    @Nullable
    public VastTimeSpan getTimeSpan() {
        return mTimeSpan;
    }

    @Override
    public String toString() {
        if (mType.equals(VastOffsetType.START)) {
            return "start";
        } else if (mType.equals(VastOffsetType.END)) {
            return "end";
        } else if (mType.equals(VastOffsetType.POSITION)) {
            return String.format(Locale.US, "#%d", mPosition);
        } else if (mType.equals(VastOffsetType.PERCENT)) {
            // Scales the stored fraction back to a percentage, so 0.25f prints as "25.000%".
            return String.format(Locale.US, "%.3f%%", mPercent * 100.0f);
        }

        return mTimeSpan.toString();
    }
}
