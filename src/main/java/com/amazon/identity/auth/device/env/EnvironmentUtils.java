/*
 * Defines an abstract source of service endpoints with one process-wide instance, which can be
 * swapped through the volatile field and is put back to a new ProductionEnvironment by reset().
 * Subclasses supply the concrete endpoints, ports and overrides. This base class combines them
 * into HTTPS URLs and resolves sign-in URLs and marketplace domains from request Bundles.
 */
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
     * Volatile so that an instance swapped in on one thread is seen by every later getInstance()
     * call without locking.
     */
    static volatile EnvironmentUtils instance = new ProductionEnvironment();
    /**
     * One static map shared by every instance; getMappedValue returns null for any key it does not
     * hold.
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

    public abstract String getRegionalEndpoint(String region);

    public abstract String getRegisterEndpoint();

    protected abstract String getEndpointOverride(Bundle bundle);

    public abstract String getServiceEndpoint(Bundle bundle);

    public abstract String getMarketplaceDomain(String domain);

    public abstract String getSignInEndpoint(String domain);

    public abstract String getSignOutEndpoint();

    public abstract String getTokenEndpoint();

    public abstract String getUserInfoEndpoint();

    public URL buildHttpsUrl(String host, String path) throws MalformedURLException {
        // The port is fixed at 443 here and does not come from getHttpsPort(). The path is
        // passed through unchanged.
        return new URL("https", host, 443, path);
    }

    public static EnvironmentUtils getInstance() {
        return instance;
    }

    /**
     * Callers that already hold the old instance keep using it; only later getInstance() calls see
     * the new one.
     */
    public static void reset() {
        instance = new ProductionEnvironment();
    }

    public static boolean isAvailable() {
        return true;
    }

    public String getMappedValue(String key) {
        return sharedEndpointMap.get(key);
    }

    // Falls back to the domain-based sign-in endpoint when no override is supplied.
    public String getSignInUrl(Bundle bundle) {
        String endpointOverride = getEndpointOverride(bundle);
        // TextUtils.isEmpty treats both null and "" as no override, so either one falls through to
        // the domain lookup.
        return TextUtils.isEmpty(endpointOverride) ? getSignInEndpoint(BundleUtils.getDomain(bundle)) : endpointOverride;
    }

    public String getDefaultDomain(String domain) {
        return getMarketplaceDomain(domain);
    }

    /**
     * Returns null, never "", when the bundle is null or the key is absent or empty, so callers
     * need to test just one case.
     */
    protected String getSignInFullEndpoint(Bundle bundle) {
        if (bundle != null) {
            String signInFullEndpoint = bundle.getString("key_sign_in_full_endpoint");
            if (!TextUtils.isEmpty(signInFullEndpoint)) {
                return signInFullEndpoint;
            }
        }
        return null;
    }

    /**
     * A non-empty marketplace_domain in the nested marketplace_bundle wins without asking the
     * subclass at all.
     */
    public String getClientMarketplaceDomain(Bundle bundle) {
        if (bundle != null) {
            Bundle marketplaceBundle = bundle.getBundle("marketplace_bundle");
            if (marketplaceBundle != null) {
                String marketplaceDomain = marketplaceBundle.getString("marketplace_domain");
                if (!TextUtils.isEmpty(marketplaceDomain)) {
                    DcpLog.info(TAG, "Using client passed marketplace domain root: " + marketplaceDomain);
                    return marketplaceDomain;
                }
            }
        }
        // Reached with a null bundle as well, so BundleUtils.getDomain may receive null here.
        return getDefaultDomain(BundleUtils.getDomain(bundle));
    }
}
