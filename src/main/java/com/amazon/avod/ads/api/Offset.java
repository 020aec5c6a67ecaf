/*
 * Holds one ad offset as a type plus whichever of a duration, a percent value or a position that
 * type uses, and turns it into a concrete Duration against a total length in milliseconds. Each
 * public constructor sets one kind of data and leaves the others null or zero, except the
 * VastOffset one, which copies all of them.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastOffsetType;

import javax.annotation.Nullable;

/**
 * Encapsulates a VastOffset to provide an interface for VastObjects.
 */
public class Offset {

    private final VastOffsetType mType;
    private final Duration mDuration;
    private final float mPercent;
    private final int mPosition;

    /*
     * Constructors for offsets.
     */

    public Offset(final float percentageArg) {
        // Position stays 0 and the duration stays null, so getDuration() returns null for offsets
        // built here.
        this(VastOffsetType.PERCENT, null, percentageArg, 0);
    }
    public Offset(final Duration timeSpanArg) {
        this(VastOffsetType.TIME_SPAN, timeSpanArg, 0f, 0);
    }
    public Offset(final VastOffset vastOffsetArg) {
        // A missing time span stays null rather than being wrapped in a Duration.
        this(vastOffsetArg.getOffsetType(), (vastOffsetArg.getTimeSpan() != null) ? new Duration(vastOffsetArg.getTimeSpan()) : null, vastOffsetArg.getPercentage(), vastOffsetArg.getPosition());
    }
    public Offset(final VastOffsetType vastOffsetTypeArg) {
        // Suits types such as START or END that carry no value; a TIME_SPAN built this way yields
        // a null duration.
        this(vastOffsetTypeArg, null, 0, 0);
    }
    private Offset(final VastOffsetType vastOffsetTypeArg,
            final Duration offsetArg, final float percentageArg, final int positionArg) {
        this.mType = vastOffsetTypeArg;
        this.mDuration = offsetArg;
        this.mPercent = percentageArg;
        this.mPosition = positionArg;
    }

    private double getPercent() {
        return mPercent;
    }

    /**
     * @return The duration of the offset if the type of offset is TIME_SPAN. Otherwise returns null;
     */
    @Nullable
    public Duration getDuration() {
        return mDuration;
    }

    @Nullable
    public Duration getDuration(final long totalMillis) {
        final Duration result;
        switch (this.getType()) {
        case START:
            result = new Duration(0L);
            break;
        case TIME_SPAN:
            result = this.getDuration();
            break;
        case PERCENT:
            // The stored percent is multiplied as-is and the product is truncated toward zero:
            // 0.25 with 60000 ms gives 15000 ms.
            result = new Duration((long) (totalMillis * this.getPercent()));
            break;
        case END:
            result = new Duration(totalMillis);
            break;
        default:
            // Only the four types above map onto a length, so any other type fails here instead of
            // returning null.
            throw new IllegalStateException(
                    "getDuration() cannot be done for Offset types other than START, TIME_SPAN, PERCENT, and END.");
        }
        return result;
    }

    public int getPosition() {
        return mPosition;
    }

    public VastOffsetType getType() {
        return mType;
    }

}
