package com.amazon.identity.auth.device.devicedata;

import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.framework.ContextProvider;

/**
 * Device data read straight from the platform's device data store, each time it is asked for.
 */
public class DeviceDataConfig implements DeviceDataStore2 {
    /** Flag (application meta-data) that lets the application override device data. */
    public static final String IDC_OVERRIDE = "com.amazon.identity.platform.IDCOverride";

    private final ContextProvider mContext;

    public DeviceDataConfig(final ContextProvider context) {
        mContext = context;
    }

    /**
     * @throws DeviceDataStoreException when the platform has no such value
     */
    @Override
    public DeviceDataValue getDeviceData(final String deviceDataType) throws DeviceDataStoreException {
        final String value = DeviceDataStore.getInstance(mContext).getValue(deviceDataType);
        if (value == null) {
            throw new DeviceDataStoreException("No device data for " + deviceDataType);
        }
        return new DeviceDataValue(value, false);
    }
}
