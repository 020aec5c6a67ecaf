package com.amazon.avod.perf.internal;

/**
 * Switches for QA runs: defaults, or read from the QA override file when it exists.
 */
interface QAHookSettings {
    boolean areLaunchScreensDisabled();

    /**
     * @return whether weak precondition failures crash (debug builds only)
     */
    boolean areWeakCrashesEnabled();

    int getDownloadProgressIntervalInSeconds();

    boolean isAdbCommandLogEnabled();

    boolean isCastToolTipDisabled();

    boolean isForceSdCardFailureEnabled();

    boolean isNotificationsDisabled();

    boolean isQABroadcastsEnabled();

    boolean isQAHooksDisabled();

    boolean isQALogDisabled();

    boolean isVideoWizardDisabled();
}
