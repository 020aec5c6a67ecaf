package com.amazon.identity.auth.device.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;

/**
 * The device type of this device and the application's override of it.
 */
public final class DeviceTypeUtils {
    /** Application meta-data that overrides the device type. */
    public static final String META_DATA_DEVICE_TYPE_OVERRIDE = "com.amazon.identity.auth.device.DeviceTypeOverride";
    private static final String TAG = DeviceTypeUtils.class.getName();

    private DeviceTypeUtils() {
    }

    /**
     * @return the device type the device itself registered with, or null when unknown
     */
    public static String getCentralDeviceType(final Context context) {
        try {
            return DeviceDataStore.getInstance(context).getValue("DeviceType");
        } catch (final DeviceDataStoreException e) {
            DcpLog.logException(TAG, "Cannot read the device type", e);
            return null;
        }
    }

    /**
     * @return the device type the application declares in its meta-data, or null
     */
    public static String getOverrideDeviceType(final Context context) {
        return readMetaData(context, META_DATA_DEVICE_TYPE_OVERRIDE);
    }

    static String readMetaData(final Context context, final String key) {
        try {
            final ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
