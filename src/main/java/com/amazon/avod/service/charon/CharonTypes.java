/*
 * Maps an Android package name to the owner-application type Charon recognises, by trying
 * AppUidManager's package tests one after another.
 */
package com.amazon.avod.service.charon;

import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Utilities to work with Charon's complex types.
 */
public class CharonTypes {

    private CharonTypes() {
    }

    /**
     * Translates from the Android package name into its distinct 'application owner' type, as recognized by Charon.
     */
    @Nonnull
    public static OwnerApplicationType toOwnerApplication(@Nonnull final String androidPackage) {
        Preconditions.checkNotNull(androidPackage, "packageName");

        final OwnerApplicationType result;
        // The tests run in this order, so a name that passes more than one of them gets the first
        // match.
        if (AppUidManager.isAIVPackageUnchecked(androidPackage)) {
            result = OwnerApplicationType.DEFAULT_ANDROID;
        } else if (AppUidManager.isFreetimePackage(androidPackage)) {
            result = OwnerApplicationType.KFT_ANDROID;
        } else if (AppUidManager.isReadyNowPackage(androidPackage)) {
            result = OwnerApplicationType.READY_NOW_ANDROID;
        } else {
            // An unrecognised name is flagged through failWeakly and, if that returns, is mapped
            // to UNKNOWN_ANDROID.
            Preconditions2.failWeakly("Unrecognized package name: %s", androidPackage);
            result = OwnerApplicationType.UNKNOWN_ANDROID;
        }
        return result;
    }
}
