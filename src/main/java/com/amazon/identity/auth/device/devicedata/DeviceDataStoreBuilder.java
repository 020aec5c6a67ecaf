/*
 * Builds a device data store that checks the shared DeviceDataCache first and falls back to the
 * platform store, caching each value it reads.
 */
package com.amazon.identity.auth.device.devicedata;

import android.content.Context;

import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.framework.ContextProvider;

/**
 * Builds the default device data store: platform values, kept in {@link DeviceDataCache} once read.
 */
public final class DeviceDataStoreBuilder {
    private DeviceDataStoreBuilder() {
    }

    public static DeviceDataStore2 build(final Context context) {
        return new CachingStore(new DeviceDataConfig(ContextProvider.create(context)));
    }

    private static final class CachingStore implements DeviceDataStore2 {
        private final DeviceDataStore2 mSource;

        private CachingStore(final DeviceDataStore2 source) {
            mSource = source;
        }

        @Override
        public DeviceDataValue getDeviceData(final String deviceDataType) throws DeviceDataStoreException {
            final DeviceDataCache cache = DeviceDataCache.getInstance();
            final String cached = cache.get(deviceDataType);
            if (cached != null) {
                // Cache hits are built with true as the second argument, where DeviceDataConfig
                // passes false for its own reads.
                return new DeviceDataValue(cached, true);
            }
            final DeviceDataValue fresh = mSource.getDeviceData(deviceDataType);
            // Only non-null values go into the cache. If the source throws, the exception
            // propagates and nothing is cached.
            if (fresh.value != null) {
                cache.put(deviceDataType, fresh.value);
            }
            return fresh;
        }
    }
}
