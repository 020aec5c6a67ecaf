/*
 * Turns a raw MediaErrorCode into the code shown to the user, based on the download's type and,
 * for a missing offline license, on whether a data connection exists. The rental license-expiry
 * map links base expiry codes to their rental forms and is also exposed through two static
 * getters. The download overload unwraps the stored error and type and delegates to the
 * code-and-type overload.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

public class UserDownloadErrorConverter {

    /**
     * Keys are the base expiry codes and values their rental forms; getDisplayErrorCode swaps a
     * key for its value only for rental downloads.
     */
    private static ImmutableMap<DrmErrorCode, DrmErrorCode> LICENSE_EXPIRY_FOR_RENTALS =
        ImmutableMap.<DrmErrorCode, DrmErrorCode>builder()
            .put(DrmErrorCode.LICENSE_EXPIRED, DrmErrorCode.LICENSE_EXPIRED_RENTAL)
            .put(DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK, DrmErrorCode.LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK)
            .put(DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK, DrmErrorCode.LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK)
            .build();

    public static ImmutableCollection<DrmErrorCode> getBaseLicenseExpiryCodes() {
        return LICENSE_EXPIRY_FOR_RENTALS.keySet();
    }

    public static ImmutableCollection<DrmErrorCode> getRentalLicenseExpiryCodes() {
        return LICENSE_EXPIRY_FOR_RENTALS.values();
    }

    @Nonnull
    private final NetworkConnectionManager mNetworkConnectionManager;

    public UserDownloadErrorConverter() {
        this(NetworkConnectionManager.getInstance());
    }

    @VisibleForTesting
    public UserDownloadErrorConverter(@Nonnull final NetworkConnectionManager networkConnectionManager) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    /**
     * Codes that match no branch, and a missing offline license while there is no data connection,
     * come back unchanged.
     */
    @Nonnull
    public MediaErrorCode getDisplayErrorCode(@Nonnull final MediaErrorCode errorCode, @Nonnull final UserDownloadType type) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(type, "type");

        if (errorCode == DrmErrorCode.OFFLINE_LICENSE_MISSING) {
            if (mNetworkConnectionManager.hasDataConnection()) {
                return DrmErrorCode.ONLINE_LICENSE_MISSING;
            }
        } else if (LICENSE_EXPIRY_FOR_RENTALS.containsKey(errorCode) && UserDownloadType.isRental(type)) {
            return LICENSE_EXPIRY_FOR_RENTALS.get(errorCode);
        } else if (errorCode == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS) {
            // Checks run in a fixed order: rental, then purchase, then third-party subscription or
            // kids, and any other type falls to the prime form. A type that passes more than one
            // check takes the first one that matches.
            return UserDownloadType.isRental(type) ? ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL
                : UserDownloadType.isPurchase(type) ? ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE
                : UserDownloadType.is3PSub(type) || UserDownloadType.isAmazonForKids(type) ?
                    ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION :
                    ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME;
        } else if (errorCode == ServiceErrorCode.DOWNLOAD_NOT_OWNED) {
            // Any type that is neither rental nor purchase gets the non-TVOD form.
            return UserDownloadType.isRental(type) ? ServiceErrorCode.DOWNLOAD_NOT_OWNED_RENTAL
                : UserDownloadType.isPurchase(type) ? ServiceErrorCode.DOWNLOAD_NOT_OWNED_PURCHASE
                : ServiceErrorCode.DOWNLOAD_NOT_OWNED_NON_TVOD;
        }

        return errorCode;
    }

    @Nonnull
    public MediaErrorCode getDisplayErrorCode(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");
        // The download must carry an error code; if it has none, checkArgument throws
        // IllegalArgumentException with the download in the message.
        Preconditions.checkArgument(download.getErrorCode().isPresent(), "Download %s has no error", download);
        return getDisplayErrorCode(download.getErrorCode().get(), download.getType());
    }
}
