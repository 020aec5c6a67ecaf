// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.DeviceDataKeys (no registry serves it).
package com.amazon.identity.auth.device.api;

/**
 * Names of device data values.
 */
public final class DeviceDataKeys {
    public static final String KEY_DEVICE_TYPE = "DeviceType";
    public static final String KEY_DEVICE_SERIAL_NUMBER = "Device Serial Number";

    private DeviceDataKeys() {
    }

    /** @return the key of the device type that a package registers under */
    public static String getDeviceTypeKeyForPackage(final String packageName) {
        return KEY_DEVICE_TYPE + "." + packageName;
    }
}
