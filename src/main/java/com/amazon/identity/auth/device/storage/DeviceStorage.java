package com.amazon.identity.auth.device.storage;

/**
 * Naming of the keys the device's account storage keeps data under.
 */
public final class DeviceStorage {
    private DeviceStorage() {
    }

    /**
     * @return the key scoped to the package that stores it, as "package/key"; the bare key when no
     *         package is given
     */
    public static String qualifyKey(final String packageName, final String key) {
        return packageName == null ? key : packageName + "/" + key;
    }
}
