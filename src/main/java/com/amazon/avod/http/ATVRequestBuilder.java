package com.amazon.avod.http;

import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.config.ServiceDebugConfig;
import com.amazon.avod.core.MissingAuthTokenException;
import com.amazon.avod.core.MissingCustomerException;
import com.amazon.avod.debug.EchoHeadersPersistence;
import com.amazon.avod.http.internal.ATVHttpLogger;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.internal.LocalizationConfig;
import com.amazon.avod.location.LocationCoordinator;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.service.StandardOAuthHttpInterceptor;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.bolthttp.HttpInterceptor;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.policy.NetworkContext;
import com.amazon.bolthttp.policy.impl.Retryability;
import com.amazonaws.util.StringUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for building an ATV request and executing it.
 *
 * @param <T> The object representing the parsed response (e.g. JSONObject or ImageResponse)
 */
public class ATVRequestBuilder<T> {
    public static final String APPLICATION_JSON_HEADER_VALUE = "application/json";

    // URL param key for the discovery request priority.
    private static final String DISCOVERY_REQUEST_PRIORITY_PARAM_KEY = "priorityLevel";
    // Request priority header and Swift priority level param key.
    private static final String X_REQUEST_PRIORITY_HEADER = "x-request-priority";
    private static final String SWIFT_PRIORITY_LEVEL_PARAM_KEY = "swiftPriorityLevel";

    // Version parameter being specified in (almost) all ATV service calls
    private static final String VERSION_PARAM = "version";

    /**
     * setRequestPriority looks up every RequestPriority here. A constant without an entry would
     * put a null swiftPriorityLevel value into the URL params.
     */
    private static final ImmutableMap<RequestPriority, String> REQUEST_PRIORITY_SWIFT_PRIORITY_LEVEL = Preconditions2.checkFullKeyMapping(
            RequestPriority.class,
            ImmutableMap.<RequestPriority, String>builder()
                    .put(RequestPriority.BACKGROUND, RequestPriority.BACKGROUND.getPriorityString().toLowerCase(Locale.US))
                    .put(RequestPriority.CRITICAL, RequestPriority.CRITICAL.getPriorityString().toLowerCase(Locale.US))
                    .put(RequestPriority.NOTIFICATION, RequestPriority.BACKGROUND.getPriorityString().toLowerCase(Locale.US))
                    .build());

    /**
     * This is a convenience method for extrapolating purpose of service call from version zero url pattern.
     */
    private static final MetricEventListener.ServiceNameProvider URL_SERVICE_NAME_PROVIDER = new MetricEventListener.ServiceNameProvider() {

        // Checked first because the legacy pattern also matches these URLs but keeps only the last
        // two segments. For example, "//h/getDataByTransform/v1/a/b/c?x=1" gives "a/b/c" here and
        // "b/c" from the legacy pattern.
        private final Pattern mRemoteTransformApiNamePattern = Pattern.compile("//(.*/)?getDataByTransform/v1/([^?]+)/?\\?");
        private final Pattern mApiNamePattern = Pattern.compile("//(.*/)?([^/]+/[^/]+)/?\\?");

        // Grabs api name from standard ATV url.
        @Override
        public String getApiShortName(@Nonnull final Request<?> request) {
            final Matcher remoteTransform = mRemoteTransformApiNamePattern.matcher(request.getUrl().toString());
            final String apiName;
            if (remoteTransform.find()) {
                apiName = remoteTransform.group(2);
            } else {
                final Matcher legacyRequest = mApiNamePattern.matcher(request.getUrl().toString());
                // Null when neither pattern matches, such as a URL without a query string.
                apiName = legacyRequest.find() ? legacyRequest.group(2) : null;
            }
            return apiName;
        }

    };

    /**
     * Network exception that are safe to be retried.
     */
    private static final Set<Class<? extends Exception>> NETWORK_RETRY_SET = new HashSet<>();
    static {
        // Unconditionally add all retryable network exceptions.
        NETWORK_RETRY_SET.addAll(Retryability.SAFE_RETRYABLE_NETWORK_EXCEPTIONS);
        // We know this was a new request so it is ok to retry.
        NETWORK_RETRY_SET.add(MissingAuthTokenException.class);
    }

    /**
     * Guards the lazy, process-wide initialisation of sDefaultUserAgent.
     */
    private static final Object USER_AGENT_LOCK = new Object();
    /**
     * Null means not computed yet. Once set, it is never recomputed.
     */
    private static Optional<String> sDefaultUserAgent = null;

    /**
     * Copies the shared static set so addRetryableExceptions changes only this builder, not
     * NETWORK_RETRY_SET or other builders.
     */
    private final Set<Class<? extends Exception>> mRetryableExceptions = new HashSet<>(NETWORK_RETRY_SET);
    private final HttpRequestBuilder<T> mHttpRequestBuilder;
    private final DeviceIdentity mDeviceProperties;
    private final AndroidIdentity mIdentity;
    private final TokenCache mBearerTokenCache;
    private final HttpClientConfig mHttpClientConfig;
    private final ServiceDebugConfig mServiceDebugConfig;
    private final SessionManager mSessionManager;
    private final MetricEventListener.ServiceNameProvider mServiceNameProvider;
    private final MetricsDebugger mMetricsDebugger;
    private final AndroidLocalization mLocalization;
    private final LocalizationConfig mLocalizationConfig;
    private final LocationCoordinator mLocationCoordinator;
    @Nullable
    private final HttpInterceptor mCustomHttpInterceptor;

    /**
     * Mutable per-request state filled by the setters and read by build(). The builder is not
     * thread-safe.
     */
    private boolean mSupportsEdgeCaching = false;
    private HttpInterceptor mAuthInterceptor;
    private WrongRegionHandler mWrongRegionHandler = WrongRegionHandler.neverRun();
    private Map<String, String> mUrlParamMap = new HashMap<>();
    /**
     * An absent value is kept as an entry rather than removing the key;
     * suppressAcceptLanguageHeader relies on this.
     */
    private Map<String, Optional<String>> mHeaders = new HashMap<>();
    private String mUrlPath;
    @Nullable private String mTerminatorId = null;
    private Optional<String> mOverriddenEndpoint = Optional.absent();
    private boolean mShouldSuppressAcceptLanguageHeader = false;
    private boolean mShouldSuppressAtvUrlParams = false;
    private boolean mShouldRetry = true;

    /**
     * Creates an ATVRequestBuilder. As the ATVRequestBuilder is currently not concurrent, you must not execute
     * more than one AtvRequest via a builder at any one time. Doing so will require thread synchronization.
     *
     * @param httpRequestBuilder the HttpRequestBuilder to wrap around
     * @param deviceProperties {@link DeviceIdentity} for ATV properties and values
     * @param identity The {@link AndroidIdentity} to get the household info from
     * @param bearerTokenCache the {@link TokenCache} in which to find the proper {@code Token} for signing the request
     * @param httpClientConfig {@link HttpClientConfig} for server and other configured values
     * @param debugConfig {@link ServiceDebugConfig} for debug params set on the device
     * @param sessionManager The {@link SessionManager} to get atvSessionId
     * @param serviceNameProvider {@link MetricEventListener.ServiceNameProvider} to sort service call metric generated by {@link
     *            HttpRequestBuilder}
     * @param metricsDebugger {@link MetricEventListener} to plug in temporary metrics.
     * @param localization the {@link AndroidLocalization} to retrieve android locales from
     * @param localizationConfig the {@link LocalizationConfig} to retrieve information about string ids in responses
     * @param locationCoordinator the {@link LocationCoordinator} to retrieve location information
     */
    @VisibleForTesting
    ATVRequestBuilder(@Nonnull final HttpRequestBuilder httpRequestBuilder,
                      @Nonnull final DeviceIdentity deviceProperties,
                      @Nonnull final AndroidIdentity identity,
                      @Nonnull final TokenCache bearerTokenCache,
                      @Nonnull final HttpClientConfig httpClientConfig,
                      @Nonnull final ServiceDebugConfig debugConfig,
                      @Nonnull final SessionManager sessionManager,
                      @Nonnull final MetricEventListener.ServiceNameProvider serviceNameProvider,
                      @Nonnull final MetricsDebugger metricsDebugger,
                      @Nonnull final AndroidLocalization localization,
                      @Nonnull final LocalizationConfig localizationConfig,
                      @Nonnull final LocationCoordinator locationCoordinator) {
        this(httpRequestBuilder,
                deviceProperties,
                identity,
                bearerTokenCache,
                httpClientConfig,
                debugConfig,
                sessionManager,
                serviceNameProvider,
                metricsDebugger,
                localization,
                localizationConfig,
                locationCoordinator,
                /* customInterceptor= */ null);
    }

    /**
     * Creates an ATVRequestBuilder. As the ATVRequestBuilder is currently not concurrent, you must not execute
     * more than one AtvRequest via a builder at any one time. Doing so will require thread synchronization.
     *
     * @param httpRequestBuilder the HTTPRequestBuilder to wrap around
     * @param deviceProperties {@link DeviceIdentity} for ATV properties and values
     * @param identity The {@link AndroidIdentity} to get the household info from
     * @param bearerTokenCache the {@link TokenCache} in which to find the proper {@code Token} for signing the request
     * @param httpClientConfig {@link HttpClientConfig} for server and other configured values
     * @param debugConfig {@link ServiceDebugConfig} for debug params set on the device
     * @param sessionManager The {@link SessionManager} to get atvSessionId
     * @param serviceNameProvider {@link MetricEventListener.ServiceNameProvider} to sort service call metric generated by {@link
     *            HttpRequestBuilder}
     * @param metricsDebugger {@link MetricEventListener} to plug in temporary metrics.
     * @param localization the {@link AndroidLocalization} to retrieve android locales from
     * @param localizationConfig the {@link LocalizationConfig} to retrieve information about string ids in responses
     * @param locationCoordinator the {@link LocationCoordinator} to retrieve location information
     * @param customHttpInterceptor the custom {@link HttpInterceptor} that will use for signing requests
     */
    @VisibleForTesting
    ATVRequestBuilder(@Nonnull final HttpRequestBuilder httpRequestBuilder,
                      @Nonnull final DeviceIdentity deviceProperties,
                      @Nonnull final AndroidIdentity identity,
                      @Nonnull final TokenCache bearerTokenCache,
                      @Nonnull final HttpClientConfig httpClientConfig,
                      @Nonnull final ServiceDebugConfig debugConfig,
                      @Nonnull final SessionManager sessionManager,
                      @Nonnull final MetricEventListener.ServiceNameProvider serviceNameProvider,
                      @Nonnull final MetricsDebugger metricsDebugger,
                      @Nonnull final AndroidLocalization localization,
                      @Nonnull final LocalizationConfig localizationConfig,
                      @Nonnull final LocationCoordinator locationCoordinator,
                      @Nullable final HttpInterceptor customHttpInterceptor) {
        mHttpRequestBuilder = Preconditions.checkNotNull(httpRequestBuilder, "httpRequestBuilder");
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mBearerTokenCache = Preconditions.checkNotNull(bearerTokenCache, "bearerTokenCache");
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "config");
        mServiceDebugConfig = Preconditions.checkNotNull(debugConfig, "debugConfig");
        mSessionManager = Preconditions.checkNotNull(sessionManager, "sessionManager");
        mServiceNameProvider = Preconditions.checkNotNull(serviceNameProvider, "serviceNameProvider");
        mMetricsDebugger = Preconditions.checkNotNull(metricsDebugger, "metricsDebugger");
        mLocalization = Preconditions.checkNotNull(localization, "localization");
        mLocalizationConfig = Preconditions.checkNotNull(localizationConfig, "localizationConfig");
        mLocationCoordinator = Preconditions.checkNotNull(locationCoordinator, "locationCoordinator");
        mCustomHttpInterceptor = customHttpInterceptor;
    }

    /**
     * Accept is added only if the caller has not set it. Session id, location and User-Agent
     * overwrite any caller value with the same name. Edge-cached requests get only Accept.
     */
    private void appendAtvHeaders(final boolean supportsEdgeCaching) {
        if (!mHeaders.containsKey(HttpConstants.Headers.ACCEPT)) {
            mHeaders.put(HttpConstants.Headers.ACCEPT, Optional.of(APPLICATION_JSON_HEADER_VALUE));
        }

        // Edge-cached requests carry no per-session, per-location or per-device headers, and
        // suppressAcceptLanguageHeader has no effect on them.
        if (!supportsEdgeCaching) {
            if (mShouldSuppressAcceptLanguageHeader) {
                mHeaders.put(HttpConstants.Headers.ACCEPT_LANGUAGE, Optional.<String>absent());
            }
            final String atvSessionId = mSessionManager.getSessionId();
            if (atvSessionId != null) {
                mHeaders.put(HttpConstants.Headers.X_ATV_SESSION_ID, Optional.fromNullable(atvSessionId));
            }
            // Add the location if available to the headers of each request.
            final Location lastReportedLocation = mLocationCoordinator.getLastLocation().orNull();
            if (lastReportedLocation != null) {
                mHeaders.put(HttpConstants.Headers.X_ATV_LATITUDE, Optional.of(String.valueOf(lastReportedLocation.getLatitude())));
                mHeaders.put(HttpConstants.Headers.X_ATV_LONGITUDE, Optional.of(String.valueOf(lastReportedLocation.getLongitude())));
            }
            mHeaders.put(HttpConstants.Headers.USER_AGENT, getDefaultUserAgent(mHttpClientConfig));
        }
    }

    /**
     * "format" and "deviceTypeID" always overwrite caller values, while "version" defaults to "1"
     * only when the caller has not set it.
     */
    private void appendAtvUrlParams(final boolean supportsEdgeCaching) {
        mUrlParamMap.put("format", "json");
        if (!mUrlParamMap.containsKey(VERSION_PARAM)) {
            mUrlParamMap.put(VERSION_PARAM, "1");
        }

        if (mLocalizationConfig.shouldAppendStringIds()) {
            mUrlParamMap.put("stringDebug", "true");
        }

        mUrlParamMap.put("deviceTypeID", mDeviceProperties.getDeviceTypeId());

        if (!supportsEdgeCaching) {
            // For example, SDK "28" and client version "5.2" give "fmw:28-app:5.2".
            mUrlParamMap.put("firmware", "fmw:" + Build.VERSION.SDK + "-app:" + mDeviceProperties.getATVClientVersion());
            mUrlParamMap.put("deviceID", mDeviceProperties.getDeviceId());
            mUrlParamMap.put("uxLocale", IETFUtils.toAmazonLocaleString(mLocalization.getCurrentApplicationLocale()));
            mUrlParamMap.put("osLocale", IETFUtils.toAmazonLocaleString(mLocalization.getDeviceOSLocale()));
            mUrlParamMap.put("screenWidth", mDeviceProperties.getScreenWidthBucket());
            mUrlParamMap.put("screenDensity", mDeviceProperties.getScreenDensityBucket());
            mUrlParamMap.put("supportsPKMZ", String.valueOf(mDeviceProperties.isCompressedTextureSupported()));

            // The parameter name comes from config, and its value is the app major version.
            if (mHttpClientConfig.isSoftwareVersionHeaderEnabled()) {
                mUrlParamMap.put(mHttpClientConfig.getSoftwareVersionHeaderKey(), String.valueOf(mDeviceProperties.getAppMajorVersion()));
            }
        }
    }

    /**
     * Uri.getHost() can be null or blank, and then no Host header is set. This runs after
     * getPartnerServiceUrl so the header matches the final URL.
     */
    private void appendHostHeader(@Nullable final String host) {
        if (mHttpClientConfig.shouldUseHostHeader() && !StringUtils.isBlank(host))  {
            mHeaders.put(HttpConstants.Headers.HOST, Optional.of(host));
        }
    }

    @Nonnull
    private static Optional<String> getDefaultUserAgent(@Nonnull final HttpClientConfig httpClientConfig) {
        // Only the first call's config supplies the fallback. Later calls get the cached value
        // whatever config they pass.
        synchronized (USER_AGENT_LOCK) {
            if (sDefaultUserAgent == null) {
                Optional<String> userAgent;
                try {
                    userAgent = Optional.fromNullable(System.getProperty("http.agent"));
                } catch (final Exception ex) {
                    // Fall back to the configured user agent if the property lookup fails.
                    userAgent = Optional.absent();
                }
                // The system "http.agent" property wins. The configured fallback is used only when
                // it is missing or the lookup threw.
                sDefaultUserAgent = userAgent.or(Optional.of(httpClientConfig.getFallbackUserAgent()));
            }
            return sDefaultUserAgent;
        }
    }

    /**
     * Base URL precedence: per-request endpoint, then terminator id (null or empty is skipped),
     * then the debug per-path override, then the edge-cache or regular service URL. The base URL's
     * path is replaced by mUrlPath.
     */
    private Uri getPartnerServiceUrl(final boolean supportsEdgeCaching) throws RequestBuildException {
        final String baseUrl;
        if (mOverriddenEndpoint.isPresent()) {
            baseUrl = mOverriddenEndpoint.get();
        } else if (!Strings.isNullOrEmpty(mTerminatorId)) {
            baseUrl = mHttpClientConfig.getTerminatorServiceCallUrl(mTerminatorId);
        } else if (shouldUseServerApiSpecificOverride()) {
            // The override is present here because shouldUseServerApiSpecificOverride checked
            // isPresent for the same path.
            baseUrl = mServiceDebugConfig.getServerApiSpecificOverride(mUrlPath).get();

            // Persisted echo headers are only attached to requests that are not edge-cached.
            if (!supportsEdgeCaching) {
                // This runs after appendAtvHeaders, so persisted echo headers overwrite ATV
                // headers of the same name.
                mHeaders.putAll(EchoHeadersPersistence.getInstance().get());
            }
        } else {
            baseUrl = supportsEdgeCaching ? mHttpClientConfig.getEdgeCacheCompliantServiceCallUrl() : mHttpClientConfig.getServiceCallUrl();
        }

        return Uri.parse(baseUrl).buildUpon()
                .path(mUrlPath)
                .build();
    }

    /**
     * Blocks until the shared components finish initialising.
     */
    public static <T> ATVRequestBuilder<T> newBuilder() {
        return newBuilder(ServiceClientSharedComponents.getInstance());
    }

    @VisibleForTesting
    static <T> ATVRequestBuilder<T> newBuilder(final ServiceClientSharedComponents sharedComponents) {
        sharedComponents.waitForInitializationUninterruptibly();
        return new ATVRequestBuilder<T>(HttpRequestBuilder.newBuilder(),
                sharedComponents.getDeviceProperties(),
                sharedComponents.getIdentity(),
        sharedComponents.getTokenCache(),
        sharedComponents.getHttpClientConfig(),
        ServiceDebugConfig.getInstance(),
        sharedComponents.getSessionManager(),
                URL_SERVICE_NAME_PROVIDER,
        MetricsDebugger.getInstance(),
        sharedComponents.getLocalization(),
        LocalizationConfig.getInstance(),
                LocationCoordinator.getInstance(),
                sharedComponents.getCustomHttpInterceptor());
    }

    /**
     * @deprecated Do not introduce new usages.
     * Creates a builder whose service call metrics are named by the given provider.
     */
    @Deprecated
    public static <T> ATVRequestBuilder<T> newLibraryTpsRequestBuilder(@Nonnull final MetricEventListener.ServiceNameProvider overrideServiceNameProvider) {
        return newOverrideMetricNameBuilder(ServiceClientSharedComponents.getInstance(), overrideServiceNameProvider);
    }

    @Deprecated
    @VisibleForTesting
    static <T> ATVRequestBuilder<T> newOverrideMetricNameBuilder(@Nonnull final ServiceClientSharedComponents sharedComponents,
                                                                 @Nonnull final MetricEventListener.ServiceNameProvider overrideServiceNameProvider) {
        // Unlike newBuilder, this fails with IllegalStateException instead of waiting for
        // initialisation.
        Preconditions.checkState(sharedComponents.isInitialized(), "SharedComponents not initialized");
        Preconditions.checkNotNull(overrideServiceNameProvider, "overrideServiceNameProvider");

        return new ATVRequestBuilder<T>(
                HttpRequestBuilder.newBuilder(),
                sharedComponents.getDeviceProperties(),
                sharedComponents.getIdentity(),
                sharedComponents.getTokenCache(),
                sharedComponents.getHttpClientConfig(),
                ServiceDebugConfig.getInstance(),
                sharedComponents.getSessionManager(),
                overrideServiceNameProvider,
                MetricsDebugger.getInstance(),
                sharedComponents.getLocalization(),
                LocalizationConfig.getInstance(),
                LocationCoordinator.getInstance(),
                sharedComponents.getCustomHttpInterceptor());
    }

    /**
     * Returns whether there is a request overriding host URL for ATV request.
     */
    private boolean shouldUseServerApiSpecificOverride() {
        // Both the global debug switch and an override for this exact mUrlPath are required.
        return mServiceDebugConfig.shouldUseServerApiSpecificOverride() &&
                mServiceDebugConfig.getServerApiSpecificOverride(mUrlPath).isPresent();
    }

    /**
     * Adds the exceptions that are allowed to be retried for this request.
     *
     * @param retryableExceptions Set of {@link Exception} that are retryable for this request.
     * @return this request builder.
     */
    @Nonnull
    public ATVRequestBuilder<T> addRetryableExceptions(@Nonnull final Collection<Class<? extends Exception>> retryableExceptions) {
        Preconditions.checkNotNull(retryableExceptions, "retryableExceptions");
        // Adds to the defaults from NETWORK_RETRY_SET; there is no way to remove an entry.
        mRetryableExceptions.addAll(retryableExceptions);
        return this;
    }

    /**
     * Builds a request using the builder.
     *
     * @return the built {@link Request}.
     */
    @Nonnull
    public Request<T> build() throws RequestBuildException {
        // Order matters. URL params and ATV headers go first, then the URL, which may add echo
        // headers, and the Host header last. Each call to build() re-applies these into the same
        // maps.
        if (!mShouldSuppressAtvUrlParams) {
            appendAtvUrlParams(mSupportsEdgeCaching);
        }

        appendAtvHeaders(mSupportsEdgeCaching);

        final Uri serviceUrl = getPartnerServiceUrl(mSupportsEdgeCaching);
        mHttpRequestBuilder.setUri(serviceUrl);
        appendHostHeader(serviceUrl.getHost());

        final HttpInterceptor interceptor;
        final WrongRegionHandler wrongRegionHandler;
        // Edge-cached requests are sent unauthenticated, and any auth set on the builder is
        // ignored.
        if (mSupportsEdgeCaching) {
            interceptor = null;
            wrongRegionHandler = WrongRegionHandler.neverRun();
        } else {
            // Non-edge requests need setAuthentication or legacyBuildWithFillerAuth to have run
            // first. Otherwise this throws IllegalStateException.
            Preconditions.checkState(mAuthInterceptor != null,
                    "Authentication method must be explicitly set for requests that are not edge-cached.");
            // A shared custom interceptor takes precedence, but mAuthInterceptor must still be set
            // to pass the check above.
            interceptor = (mCustomHttpInterceptor != null ? mCustomHttpInterceptor : mAuthInterceptor);
            wrongRegionHandler = mWrongRegionHandler;
        }

        mHttpRequestBuilder.setHeaders(mHeaders)
                .setUrlParamMap(mUrlParamMap)
                .addEventListener(new MetricEventListener(mServiceNameProvider))
                .addEventListener(mMetricsDebugger)
                .addEventListener(wrongRegionHandler)
                .setRetryableExceptions(mRetryableExceptions)
                .setHttpInterceptor(interceptor);

        if (mSupportsEdgeCaching) {
            mHttpRequestBuilder.supportsEdgeCaching();
        }

        if (mHttpClientConfig.isRequestResponseLoggingEnabled()) {
            mHttpRequestBuilder.setHttpLogger(new ATVHttpLogger(mServiceNameProvider));
        }

        // Opt-in only; the default keeps the wrapped builder's retry behaviour.
        if (!mShouldRetry) {
            mHttpRequestBuilder.withNoRetryPolicy();
        }

        return mHttpRequestBuilder.build();
    }

    /**
     * Builds the request, authenticating with the current user when no authentication method was set.
     *
     * Never introduce a new caller to this code.
     */
    @Deprecated
    @Nonnull
    public Request<T> legacyBuildWithFillerAuth() throws RequestBuildException {
        // An auth method set earlier is kept. The current user is resolved only when the request
        // executes, and the wrong region handler then always runs.
        if (mAuthInterceptor == null) {
            mAuthInterceptor = new RetrieveCurrentUserInterceptor();
            mWrongRegionHandler = WrongRegionHandler.alwaysRun();
        }
        return build();
    }

    /**
     * Sets the {@link TokenKey} for the request. When {@code tokenKey} is {@code null}, the
     * {@link StandardOAuthHttpInterceptor} is set without a token key and the wrong region handler never runs.
     *
     * @param tokenKey The nullable {@link TokenKey} which is mapped to the OAuth access token which
     *         is attached to the request as in the form of {@value HttpConstants.Headers#AUTHORIZATION}
     *
     * @return This object.
     */
    @Nonnull
    public ATVRequestBuilder<T> setAuthentication(@Nullable final TokenKey tokenKey) {
        // A null key becomes Optional.absent().
        mAuthInterceptor = new StandardOAuthHttpInterceptor(mBearerTokenCache, Optional.fromNullable(tokenKey));
        if (tokenKey == null) {
            mWrongRegionHandler = WrongRegionHandler.neverRun();
        } else {
            // The handler reacts only when the token's account is the current user.
            mWrongRegionHandler = WrongRegionHandler.runOnlyIfCurrentUser(tokenKey.getAccountDirectedId());
        }
        return this;
    }

    /**
     * Sets the request body for this request.
     *
     * @param body the body
     * @return this request builder
     */
    @Nonnull
    public ATVRequestBuilder<T> setBody(@Nullable final Request.Body body) {
        mHttpRequestBuilder.setBody(body);
        return this;
    }

    /**
     * Set the headers for this request.
     *
     * @param headers the headers to use in this request
     * @return this request builder.
     */
    @Nonnull
    public ATVRequestBuilder<T> setHeaders(@Nonnull final Map<String, Optional<String>> headers) {
        Preconditions.checkNotNull(headers, "headers");
        // Merges into existing headers, so later calls overwrite earlier values for the same
        // names. ATV headers added in build() can still overwrite them.
        mHeaders.putAll(headers);
        return this;
    }

    /**
     * Set the HTTP method for this request.
     *
     * @param method {@link Request.HttpMethod} the HTTP method to use for this request.
     * @return this request builder.
     */
    @Nonnull
    public ATVRequestBuilder<T> setHttpMethod(@Nonnull final Request.HttpMethod method) {
        mHttpRequestBuilder.setHttpMethod(method);
        return this;
    }

    /**
     * Set the overridden endpoint on this specific request.
     *
     * @param endpoint the requested endpoint
     * @return this request builder
     */
    @Nonnull
    public ATVRequestBuilder<T> setOverriddenEndpoint(@Nullable final String endpoint) {
        // Null clears an earlier override.
        mOverriddenEndpoint = Optional.fromNullable(endpoint);
        return this;
    }

    /**
     * Sets the request priority for this request.
     *
     * @param priority The {@link RequestPriority}.
     * @return this request builder.
     */
    @Nonnull
    public ATVRequestBuilder<T> setRequestPriority(@Nonnull final RequestPriority priority) {
        // Sets one header and two URL params. CRITICAL maps to DISCOVERY_FOREGROUND and BACKGROUND
        // to DISCOVERY_BACKGROUND. Every other priority maps to DISCOVERY_UNSPECIFIED.
        Preconditions.checkNotNull(priority, "priority");
        // Add the X_REQUEST_PRIORITY_HEADER.
        mHeaders.put(X_REQUEST_PRIORITY_HEADER, Optional.of(priority.getPriorityString()));

        final DiscoveryRequestPriority discoveryPriority;

        if (priority == RequestPriority.CRITICAL) {
            discoveryPriority = DiscoveryRequestPriority.DISCOVERY_FOREGROUND;
        } else if (priority == RequestPriority.BACKGROUND) {
            discoveryPriority = DiscoveryRequestPriority.DISCOVERY_BACKGROUND;
        } else {
            discoveryPriority = DiscoveryRequestPriority.DISCOVERY_UNSPECIFIED;
        }
        mUrlParamMap.put(DISCOVERY_REQUEST_PRIORITY_PARAM_KEY, discoveryPriority.getPriorityString());
        mUrlParamMap.put(SWIFT_PRIORITY_LEVEL_PARAM_KEY, REQUEST_PRIORITY_SWIFT_PRIORITY_LEVEL.get(priority));
        return this;
    }

    /**
     * Sets the responseHandler for an API
     */
    @Nonnull
    public ATVRequestBuilder<T> setResponseHandler(@Nonnull final Optional<HttpResponse.Handler<T>> responseHandler) {
        Preconditions.checkNotNull(responseHandler, "responseHandler");
        mHttpRequestBuilder.setResponseHandler(responseHandler);
        return this;
    }

    /**
     * Sets the responseParser for an API
     */
    @Nonnull
    public ATVRequestBuilder<T> setResponseParser(@Nonnull final Parser<T> parser) {
        Preconditions.checkNotNull(parser, "parser");
        mHttpRequestBuilder.setResponseParser(parser);
        return this;
    }

    /**
     * Specifies a terminator ID.
     *
     * @param terminatorId the terminator ID to use with this request.
     * @return this request builder.
     */
    @Nonnull
    public ATVRequestBuilder<T> setTerminatorId(@Nullable final String terminatorId) {
        // Null or empty leaves base URL selection to the debug override or the default URL.
        mTerminatorId = terminatorId;
        return this;
    }

    /**
     * Sets the URL param map for this request.
     *
     * @param urlParamMap map of url query names and values to use in this request
     * @return this request builder
     */
    @Nonnull
    public ATVRequestBuilder<T> setUrlParamMap(@Nonnull final Map<String, String> urlParamMap) {
        Preconditions.checkNotNull(urlParamMap, "urlParamMap");
        // Merges rather than replaces, and ATV params added in build() overwrite same-named
        // entries.
        mUrlParamMap.putAll(urlParamMap);
        return this;
    }

    /**
     * Sets the URL param string for this request.
     *
     * @param urlParamString the string portion of the request URL query (if any)
     * @return this request builder.
     */
    @Nonnull
    public ATVRequestBuilder<T> setUrlParamString(@Nullable final String urlParamString) {
        mHttpRequestBuilder.setUrlParamString(urlParamString);
        return this;
    }

    /**
     * Specifies the URL path for this request.
     *
     * @param urlPath the URL path to call
     * @return this request builder.
     */
    @Nonnull
    public ATVRequestBuilder<T> setUrlPath(@Nonnull final String urlPath) {
        // Required before build(). The value becomes the URL path and the key for the debug
        // override lookup.
        mUrlPath = Preconditions.checkNotNull(urlPath, "urlPath");
        return this;
    }

    /**
     * Marks this request as supporting edge-caching. Edge-cached requests are sent without authentication
     * and without the device specific parameters and headers.
     *
     * @return this request builder
     */
    @Nonnull
    public ATVRequestBuilder<T> supportsEdgeCaching() {
        // One-way; there is no setter to turn edge caching back off.
        mSupportsEdgeCaching = true;
        return this;
    }

    /**
     * Suppresses sending the Accept-Language Header.
     */
    @Nonnull
    public ATVRequestBuilder<T> suppressAcceptLanguageHeader() {
        // Takes effect only for requests that are not edge-cached.
        mShouldSuppressAcceptLanguageHeader = true;
        return this;
    }

    /**
     * No ATV URL params will be included.
     */
    @Nonnull
    public ATVRequestBuilder<T> suppressAtvUrlParams() {
        // Skips all params from appendAtvUrlParams, including "format" and "version", while ATV
        // headers are still added.
        mShouldSuppressAtvUrlParams = true;
        return this;
    }

    /**
     * Let request use no retry policy as default.
     */
    @Nonnull
    public ATVRequestBuilder<T> withNoRetryPolicy() {
        mShouldRetry = false;
        return this;
    }

    /**
     * Auth interceptor that looks up the current user and signs the request with their token.
     */
    private class RetrieveCurrentUserInterceptor implements HttpInterceptor {
        /**
         * Runs before each execution, so the current user is read at send time. It blocks until
         * identity is initialised and throws MissingCustomerException when no user is signed in.
         */
        @Override
        public void beforeExecute(@Nonnull final Params params,
                                  @Nonnull final NetworkContext state) throws IOException {
            mIdentity.waitOnInitializationUninterruptibly();
            final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
            if (!currentUser.isPresent()) {
                throw new MissingCustomerException("Cannot authenticate call w/o current user");
            }

            // A fresh interceptor is built per execution with the token key for that user.
            new StandardOAuthHttpInterceptor(mBearerTokenCache, Optional.of(TokenKey.forAccount(currentUser.get())))
                    .beforeExecute(params, state);
        }
    }

}
