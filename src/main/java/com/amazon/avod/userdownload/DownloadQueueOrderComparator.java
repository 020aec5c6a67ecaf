package com.amazon.avod.userdownload;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import javax.annotation.Nonnull;

/**
 * Orders {@link UserDownload}s by their position in the download queue; downloads at the same
 * position keep the order they were queued in.
 */
public class DownloadQueueOrderComparator extends Ordering<UserDownload> {
    @Override
    public int compare(@Nonnull final UserDownload lhs, @Nonnull final UserDownload rhs) {
        final int byPosition = Ints.compare(lhs.getQueuePosition(), rhs.getQueuePosition());
        return byPosition != 0 ? byPosition : Longs.compare(lhs.getQueueTimeMs(), rhs.getQueueTimeMs());
    }
}
