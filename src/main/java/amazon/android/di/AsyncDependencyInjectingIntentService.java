package amazon.android.di;

import amazon.android.app.SharedPreferencesProxy;
import amazon.android.di.internal.DependencyInjectingInitializer;
import amazon.android.di.internal.InitializingAndroidComponent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.IBinder;

import com.amazon.avod.lifetime.ResourceScope;
import com.amazon.avod.lifetime.ResourceScopeTracker;
import com.amazon.avod.locale.stringbundles.StringInjectingResources;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A simple {@link IntentService} that can use Dependency Injection and that will handle
 * any intents that come in before Dependency Injection has completed.
 * <p>
 * All intents will be processed in the order in which they were received, and all intents received
 * prior to Dependency Injection completing will be deferred until Dependency Injection has
 * completed.
 * <p>
 * Subclasses should override {@link #onCreateAfterInject()} rather than {@link #onCreate()} and
 * {@link #onHandleNonnullIntentAfterInject(Intent)} rather than {@link #onHandleIntent(Intent)}.
 * <p>
 * NOTE: If this intent service receives repeated nonnull {@link Intent}s prior to injection being
 * completed, the {@link android.os.Bundle} contained in each {@link Intent} will be kept in
 * memory. Be sure to not place too much data in each {@link Intent}!
 */
public abstract class AsyncDependencyInjectingIntentService extends IntentService
        implements InitializingAndroidComponent, ResourceScope {
    /**
     * Holds intents received before injection completes, in arrival order. Null intents are queued
     * too and later go to onHandleNullIntentAfterInject.
     */
    private final Deque<Intent> mUnhandledIntents = new ArrayDeque<>();
    private final DependencyInjectingInitializer mInitializer;
    /**
     * Changes from false to true once, after the queued intents have been replayed. From then on,
     * onHandleIntent dispatches directly instead of queueing. Guarded by mUnhandledIntents.
     */
    private boolean mHasInjectionCompleted;
    /**
     * Null until onCreate. acquireResource and releaseResource throw IllegalStateException while
     * it is null.
     */
    private ResourceScopeTracker mResourceTracker;

    private Resources mStringInjectingResources;

    /**
     * Creates a new {@link AsyncDependencyInjectingIntentService} with the given thread name.
     * @param threadName {@link String} name for the background thread the intent will run on.
     */
    public AsyncDependencyInjectingIntentService(final String threadName) {
        super(threadName);
        // The public constructor builds its own initializer. The test constructor takes one.
        mInitializer = DependencyInjectingInitializer.forComponent(this);
    }

    /**
     * This constructor is only called by tests.
     */
    @VisibleForTesting
    AsyncDependencyInjectingIntentService(final String threadName,
            final DependencyInjectingInitializer initializer) {
        super(threadName);
        mInitializer = initializer;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Acquiring a resource before onCreate() is called is not allowed.
     */
    @Override
    public void acquireResource(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        // Before onCreate this throws IllegalStateException rather than acquiring anything.
        Preconditions.checkState(mResourceTracker != null, "Resources cannot be acquired before the start of "
                + "onCreate for an activity (%s)", this);
        mResourceTracker.acquire(resource);
    }

    /** {@inheritDoc} */
    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        mStringInjectingResources = new StringInjectingResources(super.getAssets(), super
                .getResources().getDisplayMetrics(), super.getResources().getConfiguration());
    }

    /** {@inheritDoc} */
    @Override
    public Resources getResources() {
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
     * happens. Subclasses of {@link amazon.android.di.AsyncDependencyInjectingIntentService}
     * should override this method to perform critical prerequisites. If there is no critical
     * prerequisites needed to be performed, then subclasses should override
     * {@link #preInjectionInitializeInBackground()} instead to perform non-critical work concurrently
     * before injection.
     */
    protected void onBeforeInject() {
    }

    /** {@inheritDoc} */
    @Override
    public final IBinder onBind(final Intent intent) {
        // Returning null means clients cannot bind; the service is used only through started
        // intents. The method is final so subclasses cannot enable binding.
        return null;
    }

    /**
     * Called by Android when configuration changes.
     *
     * @param newConfiguration The new configuration.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfiguration) {
        // Recreate the string-injecting resources for the new configuration.
        mStringInjectingResources = new StringInjectingResources(
                super.getAssets(), super.getResources().getDisplayMetrics(), super
                .getResources().getConfiguration());
        // Unlike the Application, this does not update ConfigurationCache. It only rebuilds the
        // wrapper and then calls super.
        super.onConfigurationChanged(newConfiguration);
    }

    /**
     * Called by Android when the service is created.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        // Created after super.onCreate and before onBeforeInject, so onBeforeInject and everything
        // after it may acquire resources.
        mResourceTracker = new ResourceScopeTracker(this);

        onBeforeInject();
        // Injection starts last. Any intent delivered before it completes is queued by
        // onHandleIntent.
        mInitializer.startInjection(this);
    }

    /**
     * Called once injection has completed, before any queued {@link Intent}s are handled.
     */
    protected void onCreateAfterInject() {
        // Do nothing by default, but make available.
    }

    /**
     * Shuts down the resource tracker.
     */
    @Override
    public void onDestroy() {
        // Resources acquired through acquireResource are released here, before the framework tears
        // the service down.
        mResourceTracker.shutdown();
        super.onDestroy();
    }

    /**
     * If the injection is NOT complete, the intent will be queued and handled as soon as the
     * injection completes. Otherwise, the intent will be handled immediately.
     */
    @Override
    public final void onHandleIntent(final Intent intent) {
        // Before injection, the intent is only stored. It is handled later by
        // HandleIntentsAfterInject.
        synchronized (mUnhandledIntents) {
            if (!mHasInjectionCompleted) {
                mUnhandledIntents.add(intent);
                return;
            }
        }
        onHandleIntentAfterInject(intent);
    }

    /**
     * Redirects to either {@link #onHandleNonnullIntentAfterInject(Intent)} or
     * {@link #onHandleNullIntentAfterInject()} depending on if the given {@link Intent} is
     * nonnull.
     */
    protected final void onHandleIntentAfterInject(@Nullable final Intent intent) {
        // Throws when called on the main thread, unless shouldEnforceBackgroundThread is
        // overridden to return false.
        if (shouldEnforceBackgroundThread()) {
            Preconditions2.checkNotMainThread();
        }

        if (intent == null) {
            onHandleNullIntentAfterInject();
        } else {
            onHandleNonnullIntentAfterInject(intent);
        }
    }

    /**
     * Handles the nonnull sent to the service after injection completes. Will be passed to this method in the order in which
     * {@link #onHandleIntent(Intent)} was called.
     * <p>
     * Note this is called in a background thread.
     *
     * @param intent {@link Intent} to handle.
     */
    protected abstract void onHandleNonnullIntentAfterInject(@Nonnull final Intent intent);

    /**
     * Handles the null intent sent to the service after injection completes. Will be dispatched to this method in the order in which
     * {@link #onHandleIntent(Intent)} was called.
     * <p>
     * Note this is called in a background thread.
     */
    protected void onHandleNullIntentAfterInject() {
        // Do nothing by default, but make available
    }

    /**
     * Intercepts when the injector has been initialized so it can handle queued {@link Intent}s.
     */
    @Override
    public void onInitializationComplete() {
        // Intents keep being queued until the replay thread has drained the queue and set the flag.
        // onCreateAfterInject runs before the queued intents are handed to their own thread.
        // Call the child implementation of onCreate() before handling any of the Intents waiting
        // for injection.
        onCreateAfterInject();

        // Handle the Intents that arrived before injection on a separate thread.
        ProfiledThread.startFor(new HandleIntentsAfterInject(), "HandleIntentsAfterInject");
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
     * Releases the given resource from this service's tracker.
     */
    @Override
    public void releaseResource(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        Preconditions.checkState(mResourceTracker != null, "Resources cannot be released before the start of "
                + "onCreate for an activity (%s)", this);
        mResourceTracker.release(resource);
    }

    /**
     * Whether intent handling must run off the main thread.
     *
     * @return If background thread should be enforced or not.
     */
    @VisibleForTesting
    protected boolean shouldEnforceBackgroundThread() {
        // Defaults to true. Tests override it so handlers can run on the main thread.
        return true;
    }

    /**
     * A {@link Runnable} that processes the {@link Intent}s that were not handled prior to injection completing.
     */
    private class HandleIntentsAfterInject implements Runnable {
        /**
         * Handles all of the {@link Intent}s that were waiting for injection to complete via {@link #onHandleIntent(Intent)}.
         */
        @Override
        public void run() {
            // Replays the queue in insertion order. Each intent goes through
            // onHandleIntentAfterInject, so the thread check and the null/nonnull split still
            // apply.
            while (true) {
                final Intent intent;
                synchronized (mUnhandledIntents) {
                    if (mUnhandledIntents.isEmpty()) {
                        mHasInjectionCompleted = true;
                        return;
                    }
                    intent = mUnhandledIntents.poll();
                }
                onHandleIntentAfterInject(intent);
            }
        }
    }
}
