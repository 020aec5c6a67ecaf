package com.amazon.avod.userdownload;

import com.amazon.avod.identity.User;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Told when downloads change. A listener hears only of downloads that pass its filter and that
 * belong to, or are shared with, one of its listening users.
 */
public interface UserDownloadChangeListener {
    /**
     * @return the users whose downloads this listener hears of.
     */
    @Nonnull
    ImmutableSet<User> getListeningUsers();

    /**
     * @return the filter a download must pass to be reported to this listener.
     */
    @Nonnull
    Predicate<UserDownload> getFilterForCallback();

    void onDownloadAvailabilityChanged(@Nonnull UserDownload download);

    /**
     * Called once after a batch of availability changes, with every download of the batch.
     */
    void onDownloadsAvailabilityChanged(@Nonnull ImmutableSet<UserDownload> downloads);

    void onDownloadProgressChanged(@Nonnull UserDownload download);

    void onDownloadStateChanged(@Nonnull UserDownload download);
}
