package com.amazon.avod.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.amazon.avod.sdk.internal.AivPackageDetector;

import java.util.ArrayList;
import java.util.List;

import static com.amazon.avod.sdk.internal.ArgUtils.verifyNotNull;

/**
 * This is the entry point to the APIs
 */
public class AmazonInstantVideo {
    public static final String TAG = "AmazonInstantVideoSDK";
    private static final String SDK_PERMISSION = "com.amazon.avod.SDK_ACCESS";
    /**
     * This value is passed to every VideoPlaybackStarter that AivPlayback builds.
     */
    public static final String SDK_VERSION = "###";

    /**
     * @return An object through which downloads can be managed.
     */
    public static Downloads getDownloads(
            final Context context, final ConnectionListener connectionListener,
            final DownloadEventListener eventListener) {
        // Arguments are checked here and again in the constructors, so a null fails before any
        // connection is built.
        return new AivDownloads(
                verifyNotNull(context, "context"),
                verifyNotNull(connectionListener, "connectionListener"),
                verifyNotNull(eventListener, "eventListener"));
    }

    /**
     * @param context The origin of the request.
     * @return A list containing the buttons that are enabled in the AIV app's SDK preferences,
     * each as a particular side of the viewport (left/right). The list is empty if the AIV app
     * is not installed or its package context cannot be obtained.
     */
    public static List<AivLauncherButton> getLauncherButtons(final Context context) {
        verifyNotNull(context, "context cannot be null");
        // Loading another package's context and preferences reads from disk, so this is refused on
        // the main thread.
        checkOffMainThread();

        final List<AivLauncherButton> availableButtons = new ArrayList<AivLauncherButton>();

        final String aivPackageName =
                new AivPackageDetector(context.getPackageManager()).getAIVPackageName();

        if (aivPackageName == null) {
            Log.e(TAG, "AIV is not installed, returning an empty list");
        }
        else {
            try {
                // CONTEXT_IGNORE_SECURITY lets the AIV package context load into this process.
                // Only its preferences are read.
                final Context aivContext = context.createPackageContext(
                        aivPackageName,
                        Context.CONTEXT_IGNORE_SECURITY);
                // MODE_MULTI_PROCESS is deprecated, hence the suppression. It asks for the
                // preferences to be reloaded if the AIV process changed them.
                @SuppressWarnings("deprecation")
                final SharedPreferences sdkPreferences = aivContext
                        .getSharedPreferences(
                                "SDKPreferences",
                                Context.MODE_MULTI_PROCESS);
                // A missing key counts as enabled, so both buttons are listed if AIV has never
                // written them. LEFT always comes before RIGHT.
                if (sdkPreferences.getBoolean("left_button_enabled", true)) {
                    availableButtons.add(new AivLauncherButton(AivLauncherButtonPosition.LEFT));
                }
                if (sdkPreferences.getBoolean("right_button_enabled", true)) {
                    availableButtons.add(new AivLauncherButton(AivLauncherButtonPosition.RIGHT));
                }
            } catch (final PackageManager.NameNotFoundException e) {
                // The failure is only logged, and the caller gets the empty list.
                Log.e(TAG, "Exception when attempting to get package context ", e);
            }
        }
        return availableButtons;
    }

    /**
     * @return An object through which playback can be managed.
     */
    public static AivPlayback getPlayback(
            final Context context, final ConnectionListener connectionListener) {
        return new AivPlayback(
                verifyNotNull(context, "context"),
                verifyNotNull(connectionListener, "connectionListener"));
    }

    /**
     * @return An object through which purchases can be managed.
     */
    public static AivPurchasing getPurchasing(
            final Context context, final ConnectionListener connectionListener) {
        return new AivPurchasing(
                verifyNotNull(context, "context"),
                verifyNotNull(connectionListener, "connectionListener"));
    }

    /**
     * Throws an exception if being called from the main thread.
     */
    private static void checkOffMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Can't call on main thread");
        }
    }
}
