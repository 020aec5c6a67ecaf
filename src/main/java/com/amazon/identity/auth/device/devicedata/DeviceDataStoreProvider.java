/*
 * Picks the device info service and device data store for the current profile from platform
 * settings read from a Context, and keeps both in one lazily built singleton. getDataStore and
 * getDeviceInfo read from the same instance, so the pair comes from one constructor branch.
 * generateNewInstance rebuilds both.
 */
package com.amazon.identity.auth.device.devicedata;

import android.content.Context;

import com.amazon.identity.auth.device.framework.DeviceInfoService;
import com.amazon.identity.auth.device.framework.ContextProvider;
import com.amazon.identity.auth.device.framework.FrameworkDeviceInfo;
import com.amazon.identity.platform.util.PlatformUtil;

/**
 * Provider for getting DeviceInfoService and DeviceDataStore across different profiles of the SDK.
 */
public final class DeviceDataStoreProvider {
	private DeviceInfoService mDeviceInfo;
	private DeviceDataStore2 mDataStore;

	private static volatile DeviceDataStoreProvider instance = null;

	private DeviceDataStoreProvider(final Context context) {
		// The flag is read once. The override branch wins over every profile but also needs
		// permission. When permission is refused, the flag still reaches the factory.
		final boolean isIDCOverride = PlatformUtil.isEnabled(context, DeviceDataConfig.IDC_OVERRIDE);
		if (isIDCOverride && PlatformUtil.isOverridePermitted(context)) {
			mDeviceInfo = new FrameworkDeviceInfo(context);
			// Only DeviceType and Device Serial Number can be overridden; other types fall through
			// to the DeviceDataConfig store.
			mDataStore = new DeviceTypeOverrideStore(new DeviceDataConfig(ContextProvider.create(context)), context);
		} else if (PlatformUtil.isDataStoreFactoryProfile(context)) {
            final DeviceDataStoreFactory tokenFactory = DeviceDataStoreFactory.create(context, isIDCOverride);
            mDeviceInfo = tokenFactory.getDeviceInfo();
            // Here one factory object serves as both the store and the device info source.
            mDataStore = tokenFactory;
        } else if (PlatformUtil.isAlternateProfile(context)) {
			mDeviceInfo =  new ProfileDeviceInfo.Service(context);
			mDataStore = DeviceDataStoreBuilder.build(context);
		} else {
			mDeviceInfo = new FrameworkDeviceInfo(context);
			mDataStore = DeviceDataStoreBuilder.build(context);
		}
	}

	public static void generateNewInstance(final Context context) {
		instance = new DeviceDataStoreProvider(context);
	}

	/**
	 * The context matters only when no instance exists yet; after that it is ignored.
	 */
	static DeviceDataStoreProvider getInstance(final Context context) {
		if (instance == null) {
			synchronized(DeviceDataStoreProvider.class){
				if (instance == null) {
					generateNewInstance(context);
				}
			}
		}

		return instance;
	}

	/**
	 * @return singleton data store instance corresponding to the current profile.
	 */
	public static DeviceDataStore2 getDataStore(final Context context) {
		return DeviceDataStoreProvider.getInstance(context).mDataStore;
	}

	/**
	 * @return An appropriate device information service implementation for the current profile.
	 */
	public static DeviceInfoService getDeviceInfo(final Context context) {
		return DeviceDataStoreProvider.getInstance(context).mDeviceInfo;
	}
}
