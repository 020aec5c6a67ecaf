/*
 * Holds a style id with start and end positions, set and read through plain accessors. Only the
 * style id is checked: null is rejected when it is set, and start and end are stored as given.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class SubtitleTextStyle {

    private int mEnd;

    private int mStart;

    private String mStyleId;

    public int getEnd() {
        return mEnd;
    }

    public int getStart() {
        return mStart;
    }

    /**
     * @return style id
     */
    @Nonnull
    public String getStyleId() {
        return mStyleId;
    }

    public void setEnd(int end) {
        this.mEnd = end;
    }

    public void setStart(int start) {
        this.mStart = start;
    }

    /**
     * Sets the style Id
     *
     * @param styleId non null style Id
     */
    public void setStyleId(@Nonnull final String styleId) {

        // Guava's checkNotNull throws NullPointerException with the message "annotationText" on
        // null and otherwise returns the argument, which is then stored.
        mStyleId = Preconditions.checkNotNull(styleId, "annotationText");
    }
}
