package com.amazon.avod.media.framework.platform;

import android.os.Process;

/**
 * Tells whether the app runs as the device's owner, the primary Android user.
 */
public class AndroidOwnerChecker {
    /**
     * Android gives each user a range of this many uids; the owner is user 0.
     */
    private static final int PER_USER_UID_RANGE = 100000;

    /**
     * @return whether the app runs as the device owner
     */
    public boolean isUserDeviceOwner() {
        return Process.myUid() / PER_USER_UID_RANGE == 0;
    }
}
