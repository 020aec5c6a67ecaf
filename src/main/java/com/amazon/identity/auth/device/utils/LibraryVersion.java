package com.amazon.identity.auth.device.utils;

public final class LibraryVersion {
    private static final String TAG = LibraryVersion.class.getName();
    private static LibraryVersion instance = null;
    public final int buildNumber;
    public final int majorVersion;
    public final String versionName;
    public final int versionCode;

    public LibraryVersion(final String versionName) {
        this.majorVersion = 13;

        // Must stay below 10000000 so it cannot spill into the major-version digits; here
        // versionCode is 13 * 10000000 + 50002 = 130050002.
        this.buildNumber = 50002;

        this.versionName = versionName;

        // Combines the major version and the build number into a single integer code.
        this.versionCode = majorVersion * 10000000 + buildNumber;
    }

    /**
     * @return the singleton instance of this class
     */
    public static LibraryVersion getInstance() {
        // Locking on the class makes concurrent first calls all get the same instance.
        synchronized (LibraryVersion.class) {
            if (instance == null) {
                instance = new LibraryVersion("MAPAndroidLib-1.1.210506.0");
            }
            return instance;
        }
    }

    /**
     * Returns the versionCode in a String.
     */
    public static String getVersionCodeString() {
        return String.valueOf(getInstance().versionCode);
    }

    @Override
    public String toString() {
        return versionCode + " / " + versionName;
    }
}
