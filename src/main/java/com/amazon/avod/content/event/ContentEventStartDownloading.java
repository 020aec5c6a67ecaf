/*
 * Holds the total bytes the download needs. The content, the session type and the creation time
 * come from ContentEventBase.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Posted when the content starts downloading, with the bytes the whole download needs.
 */
public class ContentEventStartDownloading extends ContentEventBase {
    private final long mTotalSizeInBytes;

    public ContentEventStartDownloading(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            final long totalSizeInBytes) {
        super(content, sessionType);
        // Stored as given, with no check, so a zero or negative size passes to handlers unchanged.
        mTotalSizeInBytes = totalSizeInBytes;
    }

    public long getTotalSizeInBytes() {
        return mTotalSizeInBytes;
    }
}
