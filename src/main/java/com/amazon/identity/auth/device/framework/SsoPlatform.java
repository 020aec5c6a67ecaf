package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.os.Build;

import com.amazon.identity.auth.device.utils.AppUtils;

/**
 * What the sign-in platform of this device supports. Reached as the "sso_platform" service of a
 * {@link ContextProvider}.
 */
public class SsoPlatform {
    private final Context mContext;

    public SsoPlatform(final Context context) {
        mContext = context;
    }

    /**
     * @return true where cookies can be kept per account (API 21 and later)
     */
    public boolean supportsModernCookieStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Registration checks are for applications that host sign-in themselves; where another package
     * of the device hosts it, that package checks.
     */
    public boolean shouldSkipRegistrationCheck() {
        return !mContext.getPackageName().equals(AppUtils.getCentralApk(mContext));
    }
}
