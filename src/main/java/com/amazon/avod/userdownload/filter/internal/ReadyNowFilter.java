/*
 * Keeps a download only when the facilitator given at construction reports it as a ReadyNow
 * download. The filter holds no other state and leaves the whole decision to that one call.
 */
package com.amazon.avod.userdownload.filter.internal;

import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Accepts the ReadyNow downloads, those that the ReadyNow application requested.
 */
public class ReadyNowFilter extends UserDownloadFilter {
    private final ReadyNowFacilitator mReadyNowFacilitator;

    public ReadyNowFilter(@Nonnull final ReadyNowFacilitator readyNowFacilitator) {
        // A null facilitator fails here rather than at the first apply call.
        mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
    }

    @Override
    public boolean apply(@Nonnull final UserDownload userDownload) {
        return mReadyNowFacilitator.isReadyNowDownload(userDownload);
    }
}
