package com.amazon.identity.auth.device.dependency;

import android.content.Context;

import com.amazon.identity.auth.device.framework.ContextProvider;
import com.amazon.identity.auth.device.framework.DeviceInfoService;

/**
 * Base class for pluggable dependencies.
 */
public abstract class DependencyBase {
    private final ContextProvider mFramework;
    private final DeviceInfoService mDeviceInfo;

    /**
     * Creates a new instance using the supplied {@code context}.
	 *
     * @param context The context in which this library is running.
     */
    public DependencyBase(final Context context) {
        // Both fields are fixed at construction; the getters below never change them.
        mFramework = ContextProvider.create(context);
        // A service of another type here makes the cast throw ClassCastException; a null result is
        // stored as is.
        mDeviceInfo = (DeviceInfoService) mFramework.getSystemService("dcp_device_info");
    }

    /**
     * Gets the name of this dependency.
	 *
     * @return A {@link String} containing the name.
     */
    public abstract String getName();


    public ContextProvider getFramework() {
        return mFramework;
    }

    public DeviceInfoService getDeviceInfo() {
        return mDeviceInfo;
    }
}
