package com.amazon.identity.auth.device.env;

import android.os.Bundle;
import android.text.TextUtils;

import com.amazon.identity.auth.device.utils.BundleUtils;
import com.amazon.identity.auth.device.utils.DcpLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class EnvironmentUtils {
    /**
     * Volatile so that a swap made by reset() is seen by other threads without locking. It starts
     * on the production environment.
     */
    static volatile EnvironmentUtils instance = new ProductionEnvironment();
    /**
     * Static, so it is shared by every environment and kept across reset(). A key with no mapping
     * yields null.
     */
    static final Map<String, String> sharedEndpointMap = new HashMap<>();
    private static final String TAG = EnvironmentUtils.class.getName();

    public enum Environment {
        prod
    }

    public abstract String getAccountEndpoint();

    public abstract String getAuthorizeEndpoint();

    public abstract String getDeviceEndpoint();

    public abstract String getFrcEndpoint();

    public abstract int getHttpsPort();

    public abstract int getMaxVersion();

    public abstract String getProfileEndpoint();

    public abstract String getRegionalEndpoint(String str);

    public abstract String getRegisterEndpoint();

    protected abstract String getEndpointOverride(Bundle bundle);

    public abstract String getServiceEndpoint(Bundle bundle);

    public abstract String getMarketplaceDomain(String str);

    public abstract String getSignInEndpoint(String str);

    public abstract String getSignOutEndpoint();

    public abstract String getTokenEndpoint();

    public abstract String getUserInfoEndpoint();

    public URL buildHttpsUrl(String str, String str2) throws MalformedURLException {
        // The port is fixed at 443 here and does not come from getHttpsPort(). The path in str2 is
        // passed through unchanged.
        return new URL("https", str, 443, str2);
    }

    public static EnvironmentUtils getInstance() {
        return instance;
    }

    public static void reset() {
        Environment prod = Environment.prod;
        instance = new ProductionEnvironment();
    }

    public static boolean isAvailable() {
        return true;
    }

    public String getMappedValue(String str) {
        return sharedEndpointMap.get(str);
    }

    // Falls back to the domain-based sign-in endpoint when no override is supplied.
    public String getSignInUrl(Bundle bundle) {
        String endpointOverride = getEndpointOverride(bundle);
        return TextUtils.isEmpty(endpointOverride) ? getSignInEndpoint(BundleUtils.getDomain(bundle)) : endpointOverride;
    }

    public String getDefaultDomain(String str) {
        return getMarketplaceDomain(str);
    }

    /**
     * Returns null, never an empty string, so callers need only test for null.
     */
    protected String getSignInFullEndpoint(Bundle bundle) {
        if (bundle != null) {
            String string = bundle.getString("key_sign_in_full_endpoint");
            if (!TextUtils.isEmpty(string)) {
                return string;
            }
        }
        return null;
    }

    /**
     * A non-empty domain under "marketplace_bundle" takes precedence. An empty string is treated
     * as absent.
     */
    public String getClientMarketplaceDomain(Bundle bundle) {
        if (bundle != null) {
            Bundle bundle2 = bundle.getBundle("marketplace_bundle");
            if (bundle2 != null) {
                String string = bundle2.getString("marketplace_domain");
                if (!TextUtils.isEmpty(string)) {
                    DcpLog.info(TAG, "Using client passed marketplace domain root: " + string);
                    return string;
                }
            }
        }
        // Reached for a null bundle too, which is passed on to getDomain.
        return getDefaultDomain(BundleUtils.getDomain(bundle));
    }
}
