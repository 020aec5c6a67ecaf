package com.amazon.identity.auth.device.utils;

import android.content.Context;

/**
 * The application's override of the device serial number.
 */
public final class DeviceSerialUtils {
    /** Application meta-data that overrides the device serial number. */
    public static final String META_DATA_SERIAL_NUMBER_OVERRIDE = "com.amazon.identity.auth.device.DeviceSerialNumberOverride";

    private DeviceSerialUtils() {
    }

    /**
     * @return the serial number the application declares in its meta-data, or null
     */
    public static String getOverrideSerialNumber(final Context context) {
        return DeviceTypeUtils.readMetaData(context, META_DATA_SERIAL_NUMBER_OVERRIDE);
    }
}
