package com.amazon.avod.playback.perf.internal;

/**
 * Settings that let QA tests and automation turn off or force behaviours of the app.
 */
interface QAHookSettings {
    boolean areLaunchScreensDisabled();

    int getDownloadProgressIntervalInSeconds();

    boolean isAdbCommandLogEnabled();

    boolean isForceColdStartEnabled();

    boolean isForceSdCardFailureEnabled();

    boolean isNotificationsDisabled();

    boolean isQABroadcastsEnabled();

    boolean isQAHooksDisabled();

    boolean isQALogDisabled();

    boolean isVideoWizardDisabled();

    boolean isWeakCrashesEnabled();
}
