package com.amazon.identity.auth.device.devicedata;

import android.content.Context;

import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.framework.DeviceInfoService;
import com.amazon.identity.auth.device.framework.FrameworkDeviceInfo;

/**
 * The device data store of the data-store-factory profile: the default store, with the
 * application's overrides in front of it when those are allowed.
 */
public final class DeviceDataStoreFactory implements DeviceDataStore2 {
    private final DeviceDataStore2 mStore;
    private final DeviceInfoService mDeviceInfo;

    private DeviceDataStoreFactory(final DeviceDataStore2 store, final DeviceInfoService deviceInfo) {
        mStore = store;
        mDeviceInfo = deviceInfo;
    }

    /**
     * @param overrideEnabled whether the application's device type and serial overrides apply
     */
    public static DeviceDataStoreFactory create(final Context context, final boolean overrideEnabled) {
        final DeviceDataStore2 base = DeviceDataStoreBuilder.build(context);
        return new DeviceDataStoreFactory(overrideEnabled ? new DeviceTypeOverrideStore(base, context) : base,
                new FrameworkDeviceInfo(context));
    }

    public DeviceInfoService getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public DeviceDataValue getDeviceData(final String deviceDataType) throws DeviceDataStoreException {
        return mStore.getDeviceData(deviceDataType);
    }
}
