package com.amazon.avod;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.service.HttpCallerBuilder;
import com.amazon.avod.service.HttpCallerBuilderImpl;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.bolthttp.HttpInterceptor;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * {@link ServiceClientSharedComponents} is responsible for initializing and holding the components
 * shared by {@link ServiceClient} callers.
 */
public class ServiceClientSharedComponents {

    /**
     * A helper class to delay the initialization of the singleton.
     */
    private static class SingletonHolder {
        /** Singleton instance. Volatile is used to ensure threads don't see partially initialized objects. */
        public static volatile ServiceClientSharedComponents sInstance = new ServiceClientSharedComponents();
    }

    /**
     * The latch tracks whether initializeServiceClient has finished; isInitialized and
     * waitForInitializationUninterruptibly both read it.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private final HttpClientConfig mHttpClientConfig;
    /**
     * These fields stay null until initializeServiceClient assigns them, so the getters return
     * null before then.
     */
    private DeviceIdentity mDeviceProperties;
    private AndroidIdentity mIdentity;
    private SessionManager mSessionManager;
    private TokenCache mTokenCache;
    private AndroidLocalization mLocalization;
    private HttpInterceptor mCustomHttpInterceptor;

    /**
     * Only the config is read eagerly; everything else waits for initializeServiceClient.
     */
    private ServiceClientSharedComponents() {
        mHttpClientConfig = HttpClientConfig.getInstance();
        mDeviceProperties = null;
        mIdentity = null;
        mSessionManager = null;
        mTokenCache = null;
        mLocalization = null;
        mCustomHttpInterceptor = null;
    }

    /**
     * @return The singleton instance
     */
    public static ServiceClientSharedComponents getInstance() {
        return SingletonHolder.sInstance;
    }

    @OnlyForTesting
    public static void resetInstance() {
        // Callers that already hold the previous instance keep using it; only later getInstance
        // calls see the new one.
        SingletonHolder.sInstance = new ServiceClientSharedComponents();
    }

    @OnlyForTesting
    public static void setInstance(@Nonnull final ServiceClientSharedComponents instance) {
        SingletonHolder.sInstance = instance;
    }

    @Nullable
    public HttpInterceptor getCustomHttpInterceptor() {
        return mCustomHttpInterceptor;
    }

    /**
     * @return the device properties
     */
    public DeviceIdentity getDeviceProperties() {
        return mDeviceProperties;
    }

    /**
     * @return {@link HttpClientConfig}
     */
    public HttpClientConfig getHttpClientConfig() {
        return mHttpClientConfig;
    }

    /**
     * @return The {@link AndroidIdentity}
     */
    public AndroidIdentity getIdentity() {
        return mIdentity;
    }

    /**
     * @return {@link AndroidLocalization}
     */
    public AndroidLocalization getLocalization() {
        return mLocalization;
    }

    /**
     * @return The {@link SessionManager}
     */
    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    /**
     * @return the bearer {@link TokenCache} of the identity
     */
    public TokenCache getTokenCache() {
        return mTokenCache;
    }

    /**
     * Initializes the {@link ServiceClientSharedComponents} with the provided {@link Identity},
     * {@link DeviceProperties}, {@link SessionManager}, {@link Localization}.
     *
     * @param identity The identity implementation
     * @param deviceProperties The device properties implementation
     * @param sessionManager The session manager implementation
     * @param localization The localization implementation
     */
    public void initialize(@Nonnull final Identity identity, @Nonnull final DeviceProperties deviceProperties,
            @Nonnull final SessionManager sessionManager, @Nonnull final Localization localization) {
        // The casts throw ClassCastException unless the arguments are the Android implementations.
        // No custom interceptor is installed on this path.
        initializeServiceClient((AndroidIdentity) identity, (DeviceIdentity) deviceProperties, sessionManager, (AndroidLocalization) localization, null);
    }

    /**
     * Initializes the {@link ServiceClientSharedComponents} with the provided {@link AndroidIdentity},
     * {@link DeviceIdentity}, {@link SessionManager}, {@link AndroidLocalization}.
     *
     * @param identity The identity implementation
     * @param deviceProperties The device properties implementation
     * @param sessionManager The session manager implementation
     * @param localization The localization implementation
     */
    public void initializeServiceClient(@Nonnull final AndroidIdentity identity, @Nonnull final DeviceIdentity deviceProperties,
            @Nonnull final SessionManager sessionManager, @Nonnull final AndroidLocalization localization,
            @Nullable HttpInterceptor customHttpInterceptor) {
        // ServiceClient must be initialized first. Otherwise IllegalStateException is thrown
        // before the latch starts or any field changes.
        checkState(ServiceClient.getInstance().isInitialized(), "serviceClient must be initialized "
                + "before initializing the shared components");

        // The latch is started before any field is assigned and completed only after all of them
        // are set, so isInitialized reports false while the fields are partly filled.
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "ServiceClientSharedComponents:init");
        // A null argument throws NullPointerException partway through. Fields assigned earlier
        // stay set, and the latch and the trace are never completed.
        mDeviceProperties = checkNotNull(deviceProperties, "deviceProperties");
        mIdentity = checkNotNull(identity, "identity");
        mSessionManager = checkNotNull(sessionManager, "sessionManager");
        // This runs after identity passed its null check, so the call cannot hit a null identity.
        mTokenCache = identity.getBearerTokenCache();
        mLocalization = checkNotNull(localization, "localization");
        // Null is allowed here, and getCustomHttpInterceptor then returns null.
        mCustomHttpInterceptor = customHttpInterceptor;
        mInitializationLatch.complete();
        Profiler.endTrace(traceKey);
    }

    /**
     * Clears the cached tokens.
     */
    public void invalidate() {
        // This throws NullPointerException if called before initialization, because mTokenCache is
        // still null.
        mTokenCache.clearCache();
    }

    /**
     * @return True if {@link ServiceClientSharedComponents} has been initialized and false otherwise.
     */
    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }

    /**
     * @return a new {@link HttpCallerBuilder} backed by these shared components
     */
    public <T> HttpCallerBuilder<T> newHttpCallerBuilder() {
        // Each call returns a new builder that reads these shared components.
        return new HttpCallerBuilderImpl<>(this, MetricsDebugger.getInstance());
    }

    /**
     * Blocks until initialization has completed.
     */
    public void waitForInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

}
