package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.UserDownloadType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * A class that aggregates data from {@link AndroidIdentity} and {@link UserDownloadAvailabilityCache} to determine
 * whether the specified {@link User} has access to the particular {@link UserDownload}.
 */
public class DownloadSharing {
    private final UserDownloadAvailabilityCache mUserDownloadAvailabilityCache;
    private final AndroidIdentity mIdentity;
    private final StorageHelper mStorageHelper;

    // CHECKSTYLE:OFF ParameterNumber
    @VisibleForTesting
    DownloadSharing(@Nonnull final UserDownloadAvailabilityCache userDownloadAvailabilityCache,
                    @Nonnull final AndroidIdentity identity,
                    @Nonnull final StorageHelper storageHelper) {
        mUserDownloadAvailabilityCache = Preconditions.checkNotNull(userDownloadAvailabilityCache,
                "userDownloadAvailabilityCache");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
    }
    // CHECKSTYLE:ON: ParameterNumber

    /**
     * Determines whether the {@link UserDownloadLocation} of the {@link UserDownload} instance is currently accessible.
     */
    public boolean isDownloadAccessible(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");

        // Applies to downloads outside internal storage that have progress and are not deleted.
        // One on a detached SD card is accessible only while its error code is MEDIA_EJECTED; any
        // other is accessible when the availability cache reports it available.
        return
                // Downloads in internal storage, without progress or in state DELETED are always treated as accessible
                userDownload.getUserDownloadLocation() != UserDownloadLocation.INTERNAL_STORAGE
                        && userDownload.getPercentage() != 0
                        && userDownload.getState() != UserDownloadState.DELETED
                        ? isDownloadOnDetachedSDCard(userDownload)
                                ? userDownload.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED))
                                : mUserDownloadAvailabilityCache.isDownloadAvailable(userDownload)
                        : true;
    }

    public boolean isDownloadOnDetachedSDCard(@Nonnull final UserDownload userDownload) {
        final UserDownloadState userDownloadState = userDownload.getState();
        final boolean isDownloadOnSDCard = userDownload.getUserDownloadLocation() == UserDownloadLocation.SD_CARD;
        /* A queued, paused or waiting download without progress is not treated as being on a detached SD card,
        *  since the detached broadcast may not have been received for such a download*/
        final boolean validSDCard = (userDownloadState == UserDownloadState.QUEUED
                || userDownloadState == UserDownloadState.PAUSED
                || userDownloadState == UserDownloadState.WAITING)
                && userDownload.getPercentage() == 0;
        final boolean downloadAvailableInCache = mUserDownloadAvailabilityCache.isDownloadAvailable(userDownload);
        // True only for an SD card download that the cache reports unavailable, that is not
        // QUEUEING, and that is not a QUEUED, PAUSED or WAITING download at 0 percent.
        return isDownloadOnSDCard
                && !validSDCard
                && !userDownloadState.equals(UserDownloadState.QUEUEING)
                && !downloadAvailableInCache;
    }

    /**
     * Determines whether the specified {@link UserDownload} may be shared with the specified {@code user}.
     *
     * @param accessor The {@link User} requesting access to the {@link UserDownload} instance.
     * @param userDownload The {@link UserDownload} instance the {@link User} is attempting to access.
     * @return Whether the {@link UserDownload} instance may be shared with the {@link User} instance.
     */
    public boolean isSharingAllowed(@Nonnull final User accessor, @Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(accessor, "accessor");
        Preconditions.checkNotNull(userDownload, "download");

        final String ownerId = userDownload.getOwnerId();
        final boolean isSharingAllowed;

        // The owner always has access, including to rentals and without any household registration
        // check. Objects.equal also treats two null ids as equal.
        if (Objects.equal(accessor.getAccountId(), ownerId)) {
            isSharingAllowed = true;
        } else {
            final Optional<User> optionalOwner = mIdentity.getHouseholdInfo().getRegisteredUser(ownerId);

            // An owner who is not a registered household user shares with nobody else.
            if (!optionalOwner.isPresent()) {
                isSharingAllowed = false;
            } else {
                final User owner = optionalOwner.get();
                final boolean isUserChild = accessor.isChild();
                final boolean isOwnerAdult = owner.isAdult();
                final boolean isDownloadRental = userDownload.getType() == UserDownloadType.RENTAL;

                // Another user's download is only shared with a child accessor, from an adult owner, and never for rentals
                isSharingAllowed = isUserChild && isOwnerAdult && !isDownloadRental;
            }
        }

        return isSharingAllowed;
    }

    // CHECKSTYLE:OFF LineLength
    /**
     * Shares the specified {@link File} location on the device with other applications installed on it.
     */
    // CHECKSTYLE:ON LineLength
    public void shareFile(@Nonnull final File file) {
        // This delegates entirely to StorageHelper and makes no access check.
        mStorageHelper.shareFile(file);
    }
}
