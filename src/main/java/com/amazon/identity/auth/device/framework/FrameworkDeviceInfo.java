/*
 * Answers device type and serial number by reading the platform's DeviceDataStore on every call,
 * without caching.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;

import com.amazon.identity.auth.device.api.DeviceDataKeys;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.utils.DcpLog;

/**
 * Device information as the platform's device data store gives it.
 */
public class FrameworkDeviceInfo implements DeviceInfoService {
    private static final String TAG = FrameworkDeviceInfo.class.getName();

    private final Context mContext;

    public FrameworkDeviceInfo(final Context context) {
        mContext = context;
    }

    @Override
    public String getDeviceType() {
        return read(DeviceDataKeys.KEY_DEVICE_TYPE);
    }

    @Override
    public String getDeviceSerialNumber() {
        return read(DeviceDataKeys.KEY_DEVICE_SERIAL_NUMBER);
    }

    /**
     * Both getters go through this helper. A DeviceDataStoreException is logged and becomes null,
     * matching DeviceInfoService's "null when unknown" contract.
     */
    private String read(final String key) {
        try {
            return DeviceDataStore.getInstance(mContext).getValue(key);
        } catch (final DeviceDataStoreException e) {
            DcpLog.logException(TAG, "Cannot read " + key, e);
            return null;
        }
    }
}
