package com.amazon.avod.inappupdate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.amazon.avod.inappupdate.GooglePlayInAppUpdateConfig.InAppUpdateMode;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Prompts the user to update the app, as {@link GooglePlayInAppUpdateConfig} says: never when the feature is off
 * or in {@link InAppUpdateMode#NO_ACTION}, on every call in {@link InAppUpdateMode#BLOCKING}, and at most once per
 * configured interval in {@link InAppUpdateMode#NON_BLOCKING}. The prompt opens the configured redirect URL.
 */
public class GooglePlayInAppUpdateInitiator {
    private final GooglePlayInAppUpdateConfig mConfig;

    public GooglePlayInAppUpdateInitiator() {
        this(GooglePlayInAppUpdateConfig.getInstance());
    }

    @VisibleForTesting
    GooglePlayInAppUpdateInitiator(@Nonnull final GooglePlayInAppUpdateConfig config) {
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    /**
     * @return true if the update prompt is due now
     */
    public boolean shouldPromptForUpdate() {
        if (!mConfig.getIsInAppUpdateEnabled()) {
            return false;
        }
        switch (mConfig.getInAppUpdateMode()) {
            case BLOCKING:
                return true;
            case NON_BLOCKING:
                final long nowSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                final long intervalSeconds = TimeUnit.HOURS.toSeconds(mConfig.geNonBlockingDialogIntervalHours());
                return nowSeconds - mConfig.getNonBlockingDialogLastDisplayedSeconds() >= intervalSeconds;
            default:
                return false;
        }
    }

    /**
     * Opens the update page from the given activity if the prompt is due.
     *
     * @param activity the activity to start the update page from
     * @return true if the update page was opened
     */
    public boolean initiateUpdateIfNeeded(@Nonnull final Activity activity) {
        Preconditions.checkNotNull(activity, "activity");
        if (!shouldPromptForUpdate()) {
            return false;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mConfig.getRedirectUrl()));
        try {
            activity.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            DLog.exceptionf(e, "No activity can open the in-app update page %s", mConfig.getRedirectUrl());
            return false;
        }
        if (mConfig.getInAppUpdateMode() == InAppUpdateMode.NON_BLOCKING) {
            mConfig.updateNonBlockingDialogLastDisplayedSeconds();
        }
        return true;
    }
}
