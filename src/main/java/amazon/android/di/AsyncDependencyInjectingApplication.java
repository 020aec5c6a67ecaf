package amazon.android.di;

import amazon.android.app.SharedPreferencesProxy;
import amazon.android.di.internal.DependencyInjectingInitializer;
import amazon.android.di.internal.InitializingAndroidComponent;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.amazon.avod.lifetime.ResourceScope;
import com.amazon.avod.locale.stringbundles.StringInjectingResources;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playbackclient.ApplicationMetadata;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An environment where Dependency Injection can be performed in background.
 * Non-critical path initialization can be performed in the background in preInjectionInitializeInBackground(),
 * postInjectionInitializeInBackground() and injectInBackground() methods.
 */
public abstract class AsyncDependencyInjectingApplication extends Application
implements ApplicationMetadata, InitializingAndroidComponent, ResourceScope {
    /**
     * Bound to this component by the default constructor and never replaced, so onCreate always
     * starts injection on the same initializer.
     */
    private final DependencyInjectingInitializer mInitializer;
    private ConfigurationCache mConfigurationCache;
    private Resources mStringInjectingResources;

    public AsyncDependencyInjectingApplication() {
        mInitializer = DependencyInjectingInitializer.forComponent(this);
        // The default constructor takes the shared cache singleton. The test constructor takes
        // both collaborators instead.
        mConfigurationCache = ConfigurationCache.getInstance();
    }

    /**
     * This constructor is only called from tests.
     */
    @VisibleForTesting
    public AsyncDependencyInjectingApplication(final DependencyInjectingInitializer initializer,
                                               final ConfigurationCache configurationCache) {
        mInitializer = initializer;
        mConfigurationCache = configurationCache;
    }

    /**
     * Resources should not be scoped to the application; acquiring one here only logs a warning.
     */
    @Override
    public void acquireResource(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        // Only logs a warning. Nothing is recorded, so releaseResource has nothing to undo for
        // resources acquired here.
        DLog.warnf("Resource %s (%s) should not be scoped to the application! Find a different " +
                        "ResourceScope",
                resource.getClass().getSimpleName(), resource.toString());
    }

    /** {@inheritDoc} */
    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext, because the base assets and Resources exist only
        // once the base context is attached. Until this runs, getResources() returns null.
        mStringInjectingResources = new StringInjectingResources(super.getAssets(), super
                .getResources().getDisplayMetrics(), super.getResources().getConfiguration());
    }

    /** {@inheritDoc} */
    @Override
    public Resources getResources() {
        // Every caller, including onCreate, gets the string-injecting wrapper, not the base
        // Resources.
        return mStringInjectingResources;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Wraps the {@link SharedPreferences} in a {@link SharedPreferencesProxy}.
     */
    @Override
    public SharedPreferences getSharedPreferences(final String name, final int mode) {
        return SharedPreferencesProxy.wrap(super.getSharedPreferences(name, mode));
    }

    @Override
    public void injectInBackground() {
        // Do nothing by default, but make available.
    }

    /**
     * Subclasses will override this method to perform critical operations just before injection
     * happens. Subclasses of {@link amazon.android.di.AsyncDependencyInjectingApplication}
     * should override this method to perform critical prerequisites. If there is no critical
     * prerequisites needed to be performed, then subclasses should override
     * {@link #preInjectionInitializeInBackground()} instead to perform non-critical work concurrently
     * before injection.
     */
    protected void onBeforeInject() {
    }

    /**
     * Called by Android when configuration changes.
     *
     * @param newConfiguration The new configuration.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfiguration) {
        // This updates ConfigurationCache.getInstance(), not mConfigurationCache. A cache passed
        // to the test constructor therefore only sees the update made in onCreate.
        ConfigurationCache.getInstance().updateCache(newConfiguration);
        // Recreate the string-injecting resources for the new configuration.
        mStringInjectingResources = new StringInjectingResources(
                super.getAssets(), super.getResources().getDisplayMetrics(), super
                .getResources().getConfiguration());
        // The wrapper is rebuilt before super runs, so code reached from super already sees the
        // new wrapper.
        super.onConfigurationChanged(newConfiguration);
    }

    /**
     * Called by Android when the app is created.
     */
    @Override
    public final void onCreate() {
        // The order is fixed: super.onCreate, then onBeforeInject, then the cache update, then
        // injection. Each step gets its own CRITICAL trace. onBeforeInject runs on this thread and
        // finishes before injection starts.
        TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "AsyncDIApplication:SuperOnCreate");
        super.onCreate();
        Profiler.endTrace(traceKey);
        traceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL,  "AsyncDIApplication:OnBeforeInject");
        onBeforeInject();
        Profiler.endTrace(traceKey);
        traceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL,  "AsyncDIApplication:UpdateConfigurationCache");
        // The configuration is read through the overridden getResources(), so it comes from the
        // string-injecting wrapper.
        final Configuration currentConfig = getResources().getConfiguration();
        mConfigurationCache.updateCache(currentConfig);
        Profiler.endTrace(traceKey);
        traceKey = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL,  "AsyncDIApplication:StartInjection");
        // Injection starts last. onCreateAfterInject runs only when the initializer calls
        // onInitializationComplete.
        mInitializer.startInjection(this);
        Profiler.endTrace(traceKey);
    }

    /**
     * Called once injection has completed.
     * <p>
     * {@link #onBeforeInject()} will be called before injection is performed.
     */
    protected void onCreateAfterInject() {
        // Do nothing by default, but make available.
    }

    /**
     * Called when dependency injection has been initialized.
     */
    @Override
    public void onInitializationComplete() {
        // This is the only place onCreateAfterInject is invoked.
        onCreateAfterInject();
    }

    @Override
    public void postInjectionInitializeInBackground() {
        // Do nothing by default, but make available.
    }

    @Override
    public void preInjectionInitializeInBackground() {
        // Do nothing by default, but make available.
    }

    /**
     * A resource scoped to the application shouldn't be released since it is coming down
     * with it anyway.
     */
    @Override
    public void releaseResource(@Nonnull final Object resource) {
        // Only the null check happens here; there is no tracking to undo.
        Preconditions.checkNotNull(resource, "resource");
    }

    @Override
    public abstract String topLevelClient();

}
