/*
 * Matches downloads in ERROR state whose error code is NO_AVAILABLE_DOWNLOAD_RIGHTS, the test the
 * rights-release listener uses to choose a retry.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.google.common.base.Predicate;

class ShouldRetryPredicate implements Predicate<UserDownload> {
    final DefaultDownloadManager.ReleaseRightsForDownloadRetryListener listener;

    ShouldRetryPredicate(DefaultDownloadManager.ReleaseRightsForDownloadRetryListener releaseRightsDownloadCompletionListener) {
        this.listener = releaseRightsDownloadCompletionListener;
    }

    @Override
    public boolean apply(final UserDownload userDownload) {
        // orNull maps an absent error code to null, which fails the comparison.
        return userDownload.getState() == UserDownloadState.ERROR
                && userDownload.getErrorCode().orNull() == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS;
    }
}
