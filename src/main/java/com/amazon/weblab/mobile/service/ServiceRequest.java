/*
 * Base request to the weblab service: it captures session, customer and client attributes when
 * constructed and renders them as query parameters and HTTP headers. A caller asks the request to
 * append parameters to a Uri.Builder, supply headers and build a JSON body; this base class
 * supplies no body. The host app label and package name are read from the application context each
 * time the URL is built and cut to 50 characters plus an ellipsis. Failures there are absorbed so
 * the URL is still produced.
 */
package com.amazon.weblab.mobile.service;

import android.content.Context;
import android.net.Uri;

import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;

import java.util.HashMap;
import java.util.Map;

class ServiceRequest {
    private static final String DIRECTED_ID_PARAM = "directed-id";
    private static final String SESSION_ID_PARAM = "session-id";
    private static final String MARKETPLACE_ID_PARAM = "marketplace-id";

    private static final String APP_VERSION_PARAM = "app-version";
    private static final String OS_PARAM = "os";
    private static final String OS_VERSION_PARAM = "os-version";
    private static final String APP_ID_PARAM = "app-id";
    private static final String HOST_APPLICATION_PARAM = "host-app";

    private static final String JSON_CONTENT_TYPE = "application/json";
    private static final String CLIENT_ID_KEY = "x-client-id";
    private static final String ACCEPT_KEY = "accept";
    private static final String STAGE_PARAMETER_NAME = "stage";

    private static final String ANDROID_FAILED_PACKAGE_NAME = "ANDROID_FAILED_PACKAGE_NAME";

    private static final int PACKAGE_NAME_MAX_SIZE = 50;
    private static final int APP_NAME_MAX_SIZE = 50;
    private static final String APP_NAME_TOO_LONG_SUFFIX = "...";

    private String mXClientId;
    private String mMarketplaceId;
    private String mDirectedId;
    private String mSessionId;
    private String mOS;
    private String mOSVersion;
    private String mAppVersion;
    private Map<String, String> mClientAttributes;
    String mClientIdentifier;
    private MobileWeblabDomain mDomainParameterValue;

    /**
     * After these checks the app name, app version and OS version are non-empty and the OS and
     * client attributes are non-null, so appendParamToUrl can use them directly. Customer info is
     * dereferenced without a check, so passing null throws NullPointerException.
     */
    ServiceRequest(IMobileWeblabClientAttributes attributes, SessionInfo info,
                   CustomerInfo cusotmerInfo) {
        if (info == null) {
            throw new IllegalArgumentException("info can't be null.");
        }
        if (attributes == null) {
            throw new IllegalArgumentException("attributes can't be null.");
        }

        if (attributes.getApplicationName() == null || attributes.getApplicationName().isEmpty()) {
            throw new IllegalArgumentException("App name can't be null or empty.");
        }
        if (attributes.getApplicationVersion() == null ||
            attributes.getApplicationVersion().isEmpty()) {
            throw new IllegalArgumentException("App version can't be null or empty.");
        }
        if (attributes.getOSName() == null) {
            throw new IllegalArgumentException("OS can't be null.");
        }
        if (attributes.getOSVersion() == null || attributes.getOSVersion().isEmpty()) {
            throw new IllegalArgumentException("OS version can't be null or empty.");
        }
        if(attributes.getClientAttributes() == null) {
            throw new IllegalArgumentException("client attributes can't be null");
        }

        mSessionId = info.getSessionId();
        mMarketplaceId = info.getMarketplaceId();

        mDirectedId = cusotmerInfo.getDirectedId();
        mXClientId = attributes.getApplicationName();
        mAppVersion = attributes.getApplicationVersion();
        mOS = attributes.getOSName().toString();
        mOSVersion = attributes.getOSVersion();
        mClientAttributes = attributes.getClientAttributes();
        mClientIdentifier = attributes.getIdentifier();
        mDomainParameterValue = attributes.getDomain();
    }

    /**
     * Returns null when the label is empty or anything throws, logging an error metric in either
     * case; appendParamToUrl then leaves out the host-app parameter.
     */
    private String getHostAppName() {
        String hostAppName = null;
        try {
            Context context = ApplicationContextHolder.getApplicationContext();

            String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

            if (label.equals("")) {
                MobileWeblabMetricTask
                    .logErrorMetric("ServiceRequestPackageHostAppEmpty", "Empty String", mClientIdentifier);
            } else {
                // For example, a 60-character label becomes its first 50 characters followed by
                // "...", 53 characters in all.
                if (label.length() > APP_NAME_MAX_SIZE) {
                    label = label.substring(0, APP_NAME_MAX_SIZE) + APP_NAME_TOO_LONG_SUFFIX;
                }
                hostAppName = label;
            }
        } catch (Exception ex) {
            MobileWeblabMetricTask
                .logErrorMetric("ServiceRequestHostAppException", ex.getMessage(), mClientIdentifier);
        }
        return hostAppName;
    }

    /**
     * Never fails: any exception, including a null package name reaching length(), yields the
     * fixed failure marker instead.
     */
    private String getPackageName() {
        String packageName;
        try {
            packageName = ApplicationContextHolder
                .getApplicationContext()
                .getPackageName()
            ;

            if (packageName.length() > PACKAGE_NAME_MAX_SIZE) {
                packageName = packageName.substring(0, PACKAGE_NAME_MAX_SIZE) + APP_NAME_TOO_LONG_SUFFIX;
            }
        } catch (Exception ex) {
            packageName = ANDROID_FAILED_PACKAGE_NAME;
        }
        return packageName;
    }

    void appendParamToUrl(Uri.Builder builder) {
        builder.appendQueryParameter(SESSION_ID_PARAM, mSessionId);
        builder.appendQueryParameter(MARKETPLACE_ID_PARAM, mMarketplaceId);

        // The directed id is optional; a null or empty id is left out rather than sent blank.
        if (mDirectedId != null && !mDirectedId.isEmpty()) {
            builder.appendQueryParameter(DIRECTED_ID_PARAM, mDirectedId);
        }
        builder.appendQueryParameter(APP_VERSION_PARAM, mAppVersion);
        builder.appendQueryParameter(OS_PARAM, mOS);
        builder.appendQueryParameter(OS_VERSION_PARAM, mOSVersion);
        builder.appendQueryParameter(APP_ID_PARAM, getPackageName());

        String hostAppName = getHostAppName();
        if (hostAppName != null) {
            builder.appendQueryParameter(HOST_APPLICATION_PARAM, hostAppName);
        }

        // Client attributes are appended after the standard parameters and may use keys of any
        // name.
        for(Map.Entry<String, String> attribute : mClientAttributes.entrySet()) {
            builder.appendQueryParameter(attribute.getKey(), attribute.getValue());
        }
        // The stage parameter is sent only for a non-production domain; a null domain is handled
        // like production.
        if (mDomainParameterValue != null && mDomainParameterValue != MobileWeblabDomain.PROD) {
            builder.appendQueryParameter(STAGE_PARAMETER_NAME, mDomainParameterValue.getDomainValue());
        }
    }

    /**
     * The base request has no body; subclasses override this to supply one.
     */
    String constructPayload() throws MobileWeblabException {
        return null;
    }

    /**
     * A new map is built on each call, so subclasses can add to it without touching shared state.
     */
    Map<String, String> getHttpHeaders() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(ACCEPT_KEY, JSON_CONTENT_TYPE);
        map.put(CLIENT_ID_KEY, mXClientId);
        return map;
    }
}
