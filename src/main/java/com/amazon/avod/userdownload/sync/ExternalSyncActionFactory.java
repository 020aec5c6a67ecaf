/*
 * Builds the metadata-refresh and image-download actions that DownloadSyncManager runs at the end
 * of each sync, passing its default preferences, a reporter tagged with the matching sync type
 * and, for metadata only, the possibly absent current user.
 */
package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.identity.User;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

public interface ExternalSyncActionFactory {

    @Nonnull
    DownloadSyncAction newDownloadImagesSyncAction(@Nonnull final SharedPreferences sharedPreferences,
                                                   @Nonnull final DownloadSyncReporter syncReporter);

    @Nonnull
    DownloadSyncAction newRefreshMetadataSyncAction(@Nonnull final SharedPreferences sharedPreferences,
                                                    @Nonnull final Optional<User> currentUser,
                                                    @Nonnull final DownloadSyncReporter syncReporter);
}
