package com.amazon.identity.auth.device.utils;

import android.os.Bundle;

/**
 * Reads the sign-in options that callers pass in Bundles.
 */
public final class BundleUtils {
    /** The domain of the sign-in site the caller asks for, e.g. "amazon.de". */
    public static final String KEY_DOMAIN = "com.amazon.identity.ap.domain";

    private BundleUtils() {
    }

    /**
     * @return the requested sign-in domain, or null when the bundle is null or names none
     */
    public static String getDomain(final Bundle options) {
        return options == null ? null : options.getString(KEY_DOMAIN);
    }
}
