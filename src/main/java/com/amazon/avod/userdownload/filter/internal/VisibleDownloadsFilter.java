/*
 * Decides whether the customer sees a download. It first rejects deletion states and ReadyNow
 * downloads, then maps the download's visibility to a result by whether its state is complete.
 */
package com.amazon.avod.userdownload.filter.internal;

import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Accepts the downloads shown to the customer: not being deleted, not managed by ReadyNow, and
 * visible at their state by their {@link com.amazon.avod.userdownload.DownloadVisibility}.
 */
public class VisibleDownloadsFilter extends UserDownloadFilter {
    private final ReadyNowFacilitator mReadyNowFacilitator;

    public VisibleDownloadsFilter(@Nonnull final ReadyNowFacilitator readyNowFacilitator) {
        mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
    }

    @Override
    public boolean apply(@Nonnull final UserDownload userDownload) {
        final UserDownloadState state = userDownload.getState();
        // This check comes before the visibility switch, so even an ALWAYS download is hidden
        // while in a deletion state or when ReadyNow manages it.
        if (UserDownloadState.DELETION_STATES.contains(state) || mReadyNowFacilitator.isReadyNowDownload(userDownload)) {
            return false;
        }
        final boolean isComplete = UserDownloadState.COMPLETE_STATES.contains(state);
        switch (userDownload.getVisibility()) {
            case ALWAYS:
                return true;
            case ON_COMPLETION:
                return isComplete;
            case DOWNLOADING:
                // A DOWNLOADING download shows only while its state is outside the complete
                // states, so it disappears once finished, the reverse of ON_COMPLETION.
                return !isComplete;
            case NEVER:
            // NEVER, and any visibility value without a case of its own, hide the download.
            default:
                return false;
        }
    }
}
