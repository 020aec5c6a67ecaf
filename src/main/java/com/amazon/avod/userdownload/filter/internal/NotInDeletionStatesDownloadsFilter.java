package com.amazon.avod.userdownload.filter.internal;

import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;

import javax.annotation.Nonnull;

/**
 * Accepts the downloads that are not being, or have not been, deleted.
 */
public class NotInDeletionStatesDownloadsFilter extends UserDownloadFilter {
    @Override
    public boolean apply(@Nonnull final UserDownload userDownload) {
        return !UserDownloadState.DELETION_STATES.contains(userDownload.getState());
    }
}
