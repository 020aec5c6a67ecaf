package com.amazon.avod.util;

/**
 * Describes the current visibility of the Application.
 */
public enum ApplicationVisibility {
    //An app can be in the foreground while the device is inactive.
    DEVICE_ACTIVE_IN_FOREGROUND(true, true),
    DEVICE_ACTIVE_IN_BACKGROUND(false, true),
    DEVICE_INACTIVE_IN_FOREGROUND(true, false),
    DEVICE_INACTIVE_IN_BACKGROUND(false, false);

    private boolean mIsAppInForeground;
    private boolean mIsDeviceActive;

    ApplicationVisibility(final boolean isAppInForeground, final boolean isDeviceActive) {
        mIsAppInForeground = isAppInForeground;
        mIsDeviceActive = isDeviceActive;
    }

    /**
     * Gets the current ApplicationVisibility based on the several parameters
     * describing the current state of the app and device.
     */
    public static ApplicationVisibility fromValues(final boolean isAppInForeground,
                                                   final boolean isDeviceActive) {
        // Maps each of the four flag combinations to the constant built with the same flags, for
        // example (true, false) gives DEVICE_INACTIVE_IN_FOREGROUND.
        return (isAppInForeground && isDeviceActive) ? DEVICE_ACTIVE_IN_FOREGROUND
                : (isAppInForeground && !isDeviceActive) ? DEVICE_INACTIVE_IN_FOREGROUND
                : (!isAppInForeground && isDeviceActive) ? DEVICE_ACTIVE_IN_BACKGROUND
                : DEVICE_INACTIVE_IN_BACKGROUND;
    }

    public boolean isAppInForeground() {
        return mIsAppInForeground;
    }

    public boolean isDeviceActive() {
        return mIsDeviceActive;
    }
}
