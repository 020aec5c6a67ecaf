/*
 * Lists the places a reactive cache request can start from. Each constant carries a string name
 * equal to its constant name, and fromName maps a string back to its constant.
 */
package com.amazon.asxr.positano.reactivecache;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum ReactiveCacheEntryPoint {
    DetailPage("DetailPage"),
    PurchaseDialog("PurchaseDialog"),
    SearchPage("SearchPage"),
    SDK("SDK"),
    SecondScreen("SecondScreen"),
    Alexa("Alexa"),
    VideoLaunchScreen("VideoLaunchScreen"),
    PreviewRollsActivity("PreviewRollsActivity"),
    PreviewRollsCarousel("PreviewRollsCarousel");

    private final String mName;

    ReactiveCacheEntryPoint(@Nonnull final String name) {
        mName = Preconditions.checkNotNull(name);
    }

    @Nonnull
    public String getName() {
        return mName;
    }

    @Nullable
    public static ReactiveCacheEntryPoint fromName(@Nonnull final String lookUpName) {
        Preconditions.checkNotNull(lookUpName, "Look-up name must not be null");
        // Scans all nine constants with a case-sensitive equals. For example, "Alexa" returns
        // Alexa, while "alexa" or an unknown name falls through to null.
        for (final ReactiveCacheEntryPoint reactiveCacheEntryPoint : ReactiveCacheEntryPoint.values()) {
            if (reactiveCacheEntryPoint.getName().equals(lookUpName)) {
                return reactiveCacheEntryPoint;
            }
        }
        return null;
    }
}
