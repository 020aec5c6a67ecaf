package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.content.ContextWrapper;

import com.amazon.identity.auth.device.devicedata.DeviceDataStoreProvider;

/**
 * The application context as the sign-in library sees it: besides the platform's services it
 * offers the library's own, "dcp_device_info" ({@link DeviceInfoService}) and "sso_platform"
 * ({@link SsoPlatform}).
 */
public class ContextProvider extends ContextWrapper {
    public static final String DEVICE_INFO_SERVICE = "dcp_device_info";
    public static final String SSO_PLATFORM_SERVICE = "sso_platform";

    private SsoPlatform mSsoPlatform;

    private ContextProvider(final Context base) {
        super(base);
    }

    /**
     * @return a new provider over the application context of the given context
     */
    public static ContextProvider create(final Context context) {
        final Context appContext = context.getApplicationContext();
        return new ContextProvider(appContext != null ? appContext : context);
    }

    /**
     * @return the context itself when it is a provider already, else a new one over it
     */
    public static ContextProvider wrap(final Context context) {
        return context instanceof ContextProvider ? (ContextProvider) context : create(context);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public Object getSystemService(final String name) {
        if (DEVICE_INFO_SERVICE.equals(name)) {
            return DeviceDataStoreProvider.getDeviceInfo(getBaseContext());
        }
        if (SSO_PLATFORM_SERVICE.equals(name)) {
            synchronized (this) {
                if (mSsoPlatform == null) {
                    mSsoPlatform = new SsoPlatform(getBaseContext());
                }
                return mSsoPlatform;
            }
        }
        return super.getSystemService(name);
    }
}
