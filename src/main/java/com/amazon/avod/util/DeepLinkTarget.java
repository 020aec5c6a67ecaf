package com.amazon.avod.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents deep link targets to which Intents can be sent to open a
 * particular screen. Note that deep link targets may or may not be installed.
 */
@SuppressWarnings("unused")
public enum DeepLinkTarget {
    /**
     * Deep link target in the {@code com.amazon.avod} package. The Intent
     * specifies this target's package name, as when using
     * {@link #newDeepLinkIntent(Uri)}.
     */
    @Nonnull
    AIV_1P("com.amazon.avod") {
        @Override
        @Nonnull
        public Intent newDeepLinkIntent(@Nonnull final Uri uri) {
            Preconditions.checkNotNull(uri, "uri");
            // setPackage restricts resolution to that single app.
            return newAivDeepLinkIntent(uri).setPackage(getPackageName());
        }
    },

    /**
     * Deep link target in the {@code com.amazon.avod.thirdpartyclient}
     * package. The Intent specifies this target's package name, as when using
     * {@link #newDeepLinkIntent(Uri)}.
     */
    @Nonnull
    AIV_3P("com.amazon.avod.thirdpartyclient") {
        @Override
        @Nonnull
        public Intent newDeepLinkIntent(@Nonnull final Uri uri) {
            Preconditions.checkNotNull(uri, "uri");
            return newAivDeepLinkIntent(uri).setPackage(getPackageName());
        }
    },

    /**
     * FTV Launcher deep link target. The Intent specifies this target's
     * package name, as when using {@link #newDeepLinkIntent(Uri)}.
     */
    @Nonnull
    FTV_LAUNCHER("com.amazon.tv.launcher") {
        @Override
        @Nonnull
        public Intent newDeepLinkIntent(@Nonnull final Uri uri) {
            Preconditions.checkNotNull(uri, "uri");
            // Unlike the other targets, this Intent has no categories and no SINGLE_TOP flag.
            return new Intent(Intent.ACTION_VIEW).setPackage(getPackageName()).setData(uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    };

    /**
     * Returns a deep link intent targeting the first DeepLinkTarget whose
     * intent the device can handle and whose package has the same signature
     * as the application context. Returns {@code null} otherwise.
     */
    @Nullable
    public static Intent firstAvailableDeepLinkIntent(@Nonnull final Context context, @Nonnull final Uri uri) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(uri, "uri");
        // values() is in declaration order, so AIV_1P is preferred over AIV_3P, then FTV_LAUNCHER.
        // Reordering the constants changes which app opens.
        for (final DeepLinkTarget deepLinkTarget : DeepLinkTarget.values()) {
            final Intent deepLinkIntent = deepLinkTarget.newDeepLinkIntent(uri);

            // Both checks must pass. A target whose package resolves the Intent but is signed with
            // a different key is skipped.
            if (IntentUtils.isIntentAvailable(context, deepLinkIntent) && hasAmazonSignature(context, deepLinkTarget.getPackageName())) {
                return deepLinkIntent;
            }
        }
        return null;
    }

    /**
     * Parses the given URI string and returns the result of
     * {@link #firstAvailableDeepLinkIntent(Context, Uri)}.
     */
    @Nullable
    public static Intent firstAvailableDeepLinkIntent(@Nonnull final Context context, @Nonnull final String uriString) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(uriString, "uriString");
        // Uri.parse does not validate its input; a malformed string still produces a Uri.
        return firstAvailableDeepLinkIntent(context, Uri.parse(uriString));
    }

    /**
     * Indicates whether the specified package has the same signature as the
     * application context.
     */
    private static boolean hasAmazonSignature(@Nonnull final Context context, @Nonnull final String packageName) {
        // Only SIGNATURE_MATCH counts. A package that is not installed gives a different result,
        // so this returns false.
        return context.getPackageManager().checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Returns a new deep link Intent without a target package.
     */
    @Nonnull
    public static Intent newAivDeepLinkIntent(@Nonnull final Uri uri) {
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context. SINGLE_TOP reuses
        // the target activity when it is already on top. A receiving activity's filter must list
        // both categories to match.
        return new Intent(Intent.ACTION_VIEW).setData(uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private final String mPackageName;
    private DeepLinkTarget(final String packageName) {
        mPackageName = packageName;
    }

    @Nonnull
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Returns a newly constructed {@link Intent} with the specified target URI,
     * fully qualified with this DeepLinkTarget's package name.
     */
    public abstract Intent newDeepLinkIntent(@Nonnull final Uri uri);
}
