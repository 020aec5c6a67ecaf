package amazon.android.di;

import amazon.android.app.SharedPreferencesProxy;
import amazon.android.di.activity.ActivityLifecycleDispatcher;
import amazon.android.di.activity.ActivityLifecycleListener;
import amazon.android.di.events.OnActivityResult;
import amazon.android.di.events.OnCreate;
import amazon.android.di.events.OnDestroy;
import amazon.android.di.events.OnNewIntent;
import amazon.android.di.events.OnPause;
import amazon.android.di.events.OnPostCreate;
import amazon.android.di.events.OnRestart;
import amazon.android.di.events.OnRestoreInstanceState;
import amazon.android.di.events.OnResume;
import amazon.android.di.events.OnSaveInstanceState;
import amazon.android.di.events.OnStart;
import amazon.android.di.events.OnStop;
import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;
import amazon.android.di.internal.AsyncThreadSynchronizationHelper;
import amazon.android.di.internal.DependencyInjectingInitializer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.amazon.avod.lifetime.ResourceScope;
import com.amazon.avod.lifetime.ResourceScopeTracker;
import com.amazon.avod.locale.stringbundles.LayoutInflaterFactoryHelper;
import com.amazon.avod.locale.stringbundles.StringInjectingResources;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.IntentUtils;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A {@link PreferenceActivity} that can use Dependency Injection and that will queue its lifecycle
 * events until Dependency Injection has completed.
 * <p>
 * Subclasses should override {@link #onCreateAfterInject(Bundle)} rather than {@link #onCreate(Bundle)},
 * and the other *AfterInject lifecycle methods depending on need.
 */
public abstract class AsyncDependencyInjectingPreferenceActivity extends PreferenceActivity implements
        AsyncDependencyInjectingActivityLifecycle, ResourceScope {

    /**
     * Captured once at construction and used as the trace prefix. For a subclass named Foo,
     * onCreate is traced as "Foo:onCreate".
     */
    private final String mComponentName = getClass().getSimpleName();
    private final Watchdog mWatchdog = Watchdog.getInstance();
    /**
     * Holds lifecycle events raised before injection completes. onInitializationComplete tells it
     * to fire them through the *AfterInject methods.
     */
    private final AsyncThreadSynchronizationHelper<AsyncDependencyInjectingPreferenceActivity>
            mInjectionQueue = new AsyncThreadSynchronizationHelper<AsyncDependencyInjectingPreferenceActivity>();
    private final DependencyInjectingInitializer mDependencyInjectingInitializer;
    /**
     * Listeners registered here receive every lifecycle event immediately, without waiting for
     * injection.
     */
    private final ActivityLifecycleDispatcher mLifecycleDispatcher = new ActivityLifecycleDispatcher();
    /**
     * Null until onCreate. It is package-visible only so tests can inspect or replace it.
     */
    @VisibleForTesting
    ResourceScopeTracker mResourceTracker;
    /**
     * Set by setToFinishEarly, or by onCreateAfterInject when the activity is already finishing.
     * This class never clears it.
     */
    private boolean mIsFinishingEarly;
    /**
     * Set only after super.recreate() returns. This class never clears it.
     */
    private boolean mIsRecreating;

    private Resources mStringInjectingResources;

    /**
     * Sole constructor.
     */
    public AsyncDependencyInjectingPreferenceActivity() {
        mDependencyInjectingInitializer = DependencyInjectingInitializer.forComponent(this);
    }

    /**
     * A convenience method that will call {@link Profiler#beginTrace(Profiler.TraceLevel, String, Object...)}
     * with {@link Profiler.TraceLevel#CRITICAL}, the simple class name and the 'eventName'.
     *
     * @param eventName The event name to pass for the trace key name.
     * @return The {@link TraceKey}.
     */
    private TraceKey beginTraceForLifecycleEvent(@Nonnull final String eventName) {
        // The "%s:%s" format joins the class name and the event name.
        return Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s:%s", mComponentName, eventName);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Acquiring a resource before onCreate() is not allowed.
     */
    @Override
    public void acquireResource(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        // Before onCreate this throws IllegalStateException rather than acquiring anything.
        Preconditions.checkState(mResourceTracker != null,
                "Resources cannot be acquired before the start of onCreate for an activity (%s)",
                this);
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

    @Override
    public boolean isFinishingEarly() {
        return mIsFinishingEarly;
    }

    @Override
    public boolean isInitializationComplete() {
        return mInjectionQueue.isInjectionComplete();
    }

    /**
     * @return whether or not this Activity is currently in the process of being recreated.
     */
    public boolean isRecreating() {
        return mIsRecreating;
    }

    /**
     * Dispatches the result to the before-inject lifecycle listeners and queues
     * {@link #onActivityResultAfterInject(int, int, Intent)} with the same parameters.
     */
    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The pattern for every queued callback: super first, then the before-inject listeners,
        // then queue the after-inject event.
        super.onActivityResult(requestCode, resultCode, data);
        mLifecycleDispatcher.onActivityResult(this, requestCode, resultCode, data);
        mInjectionQueue.queue(this,
                new OnActivityResult(this, requestCode, resultCode, data));
    }

    /* {@inheritDoc}
     * This is equivalent to {@link #onActivityResult(int, int, Intent)}, but is
     * deferred until after injection is complete.
     */
    @Override
    public void onActivityResultAfterInject(final int requestCode, final int resultCode,
            final Intent data) { }

    /**
     * Dispatches the back press depending on whether dependency injection has finished.
     */
    @Override
    public final void onBackPressed() {
        // Back presses are never queued. They go at once to one of two handlers, and both default
        // to super.onBackPressed().
        if (mInjectionQueue.isInjectionComplete()) {
            onBackPressedAfterInject();
        } else {
            onBackPressedBeforeInject();
        }
    }

    /**
     * Override not required! Handles the back button after injection occurs.
     */
    protected void onBackPressedAfterInject() {
        super.onBackPressed();
    }

    /**
     * Override not required! Handles the back button before injection occurs.
     */
    protected void onBackPressedBeforeInject() {
        super.onBackPressed();
    }

    /**
     * Override not required! Called from {@link #onCreate(Bundle)} before injection starts.
     * <p>
     * {@link #onCreateAfterInject(Bundle)} will be called after injection completes.
     */
    protected void onBeforeInject(final Bundle savedInstanceState) {
    }

    /**
     * Handles the configuration changed event.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        // Recreate the string-injecting resources for the new configuration.
        mStringInjectingResources = new StringInjectingResources(super.getAssets(), super.getResources().getDisplayMetrics(),
                super.getResources().getConfiguration());

        // Configuration changes are not queued either. They go at once to the before- or
        // after-inject handler, after the wrapper has been rebuilt.
        if (mInjectionQueue.isInjectionComplete()) {
            onConfigurationChangedAfterInject(newConfig);
        } else {
            onConfigurationChangedBeforeInject(newConfig);
        }
    }

    /**
     * Handles a configuration change after injection has completed.
     */
    @Override
    public void onConfigurationChangedAfterInject(final Configuration newConfig) {
        // Only this default calls through to the framework. An override must call
        // super.onConfigurationChanged, or the platform rejects the callback.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Handles a configuration change before injection has completed.
     */
    protected void onConfigurationChangedBeforeInject(final Configuration newConfig) {
        // The same rule applies here: an override must still reach super.onConfigurationChanged.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called by Android when the Activity is created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onCreate");
        try {
            // The framework onCreate must run before the inflater factory, the tracker and the
            // dispatches below.
            super.onCreate(savedInstanceState);

            // A failed install does not stop creation. As the message states, strings inflated
            // from layouts then lack the service overrides.
            Preconditions2.checkStateWeakly(LayoutInflaterFactoryHelper.getInstance().setLayoutInflaterFactory
                    (this), "Custom layout inflater installation failed, " +
                    "we will not receive service-vended string overrides.");

            // Created before onBeforeInject and the listener dispatch, so both may acquire
            // resources.
            mResourceTracker = new ResourceScopeTracker(this);

            // The Watchdog watches Activity creation, so we notify it of creation.
            mWatchdog.onActivityCreation();

            // Runs before the listeners, the queued OnCreate and the start of injection.
            onBeforeInject(savedInstanceState);

            mLifecycleDispatcher.onCreate(this, savedInstanceState);
            // OnCreate enters the queue before injection starts, so it is queued ahead of any
            // later lifecycle event.
            mInjectionQueue.queue(this, new OnCreate(this, savedInstanceState));

            // Injection starts last, once OnCreate is already queued.
            mDependencyInjectingInitializer.startInjection(this);
        } finally {
            // Runs in finally, so the trace closes even if a step above throws.
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * {@inheritDoc} Called once injection has completed.
     */
    @Override
    public void onCreateAfterInject(final Bundle savedInstanceState) {
        IntentUtils.logActivityStartAdbCommandIfEnabled(getIntent());

        // Flags an activity whose finish() was called before injection completed.
        if (isFinishing()) {
            mIsFinishingEarly = true;
        }
    }

    /**
     * Called by Android just before the Activity is destroyed.
     */
    @Override
    protected final void onDestroy() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onDestroy");
        try {
            // super.onDestroy runs before the dispatch and queueing, as in the other callbacks.
            super.onDestroy();

            mLifecycleDispatcher.onDestroy(this);
            mInjectionQueue.queue(this, new OnDestroy(this));

            // OnDestroy is queued before the queue is destroyed, so it is the last event in the
            // queue.
            mInjectionQueue.destroy();

            // If queued events will not run, onDestroyAfterInject never runs, so the tracker is
            // shut down here instead. Otherwise onDestroyAfterInject does it.
            if (!mInjectionQueue.willLifecycleEventsRun()) {
                mResourceTracker.shutdown();
            }
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * By default this will simply clear any resources owned to ensure we won't leak by holding
     * onto them.  Override as necessary.
     */
    @Override
    public void onDestroyAfterInject() {
        // An override that does not call super leaves every acquired resource held.
        mResourceTracker.shutdown();
    }

    /**
     * Called after dependency injection has completed.
     */
    @Override
    public void onInitializationComplete() {
        // Let the mInjectionQueue know that injection is complete and to fire any queued lifecycle events
        // that could run now that injection is complete.
        mInjectionQueue.onInjectionComplete(this);
    }

    /**
     * Called when a new {@link Intent} is sent to this Activity. Subclasses should override
     * {@link #onNewIntentAfterInject(Intent)} instead.
     */
    @Override
    protected final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        mLifecycleDispatcher.onNewIntent(this, intent);
        // The new intent reaches listeners now and reaches onNewIntentAfterInject after injection.
        mInjectionQueue.queue(this, new OnNewIntent(this, intent));
    }

    @Override
    public void onNewIntentAfterInject(final Intent intent) {
        // Logs the new intent, just as onCreateAfterInject logs the starting intent.
        IntentUtils.logActivityStartAdbCommandIfEnabled(intent);
    }

    /**
     * Called by Android when the activity pauses.
     */
    @Override
    protected final void onPause() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onPause");
        try {
            super.onPause();

            this.mLifecycleDispatcher.onPause(this);
            this.mInjectionQueue.queue(this, new OnPause(this));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void onPauseAfterInject() {
        // noop by default, but make available.
    }

    /**
     * This callback method implements the same methodology as
     * {@link #onActivityResult(int, int, Intent)}: it dispatches to the before-inject listeners
     * and queues the after-inject call.
     */
    @Override
    protected final void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        this.mLifecycleDispatcher.onPostCreate(this, savedInstanceState);
        this.mInjectionQueue.queue(this, new OnPostCreate(this, savedInstanceState));
    }

    @Override
    public void onPostCreateAfterInject(final Bundle savedInstanceState) {
        // ...and do nothing by default, but make available.
    }

    /**
     * Called by Android after the activity is stopped.
     */
    @Override
    public final void onRestart() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onRestart");
        try {
            super.onRestart();

            this.mLifecycleDispatcher.onRestart(this);
            this.mInjectionQueue.queue(this, new OnRestart(this));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void onRestartAfterInject() {
        // Do nothing by default, but make available.
    }

    /**
     * Called by Android when the saved instance state is restored.
     */
    @Override
    protected final void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mLifecycleDispatcher.onRestoreInstanceState(this, savedInstanceState);
        mInjectionQueue.queue(this, new OnRestoreInstanceState(this, savedInstanceState));
    }

    @Override
    public void onRestoreInstanceStateAfterInject(final Bundle savedInstanceState) {
        // Do nothing by default, but make available.
    }

    /**
     * Called by Android when the activity resumes.
     */
    @Override
    protected final void onResume() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onResume");
        try {
            super.onResume();

            this.mLifecycleDispatcher.onResume(this);
            this.mInjectionQueue.queue(this, new OnResume(this));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void onResumeAfterInject() {
        // Do nothing by default, but make available.
    }

    /**
     * Called by Android when the instance state should be saved.
     */
    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        mLifecycleDispatcher.onSaveInstanceState(this, outState);
        mInjectionQueue.queue(this, new OnSaveInstanceState(this, outState));
    }

    @Override
    public void onSaveInstanceStateAfterInject(final Bundle outState) {
        // Do nothing by default, but make available.
    }

    /**
     * Called by Android when the activity starts.
     */
    @Override
    protected final void onStart() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onStart");
        try {
            super.onStart();

            this.mLifecycleDispatcher.onStart(this);
            this.mInjectionQueue.queue(this, new OnStart(this));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void onStartAfterInject() {
        // Do nothing by default, but make available.
    }

    /**
     * Called by Android when the activity stops.
     */
    @Override
    protected final void onStop() {
        final TraceKey traceKey = beginTraceForLifecycleEvent("onStop");
        try {
            super.onStop();

            this.mLifecycleDispatcher.onStop(this);
            this.mInjectionQueue.queue(this, new OnStop(this));
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public void onStopAfterInject() {
        // noop by default, but make available.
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
     * {@inheritDoc}
     * <p>
     * This will allow us to keep track if we are in the middle of recreating ourselves.
     */
    @Override
    public void recreate() {
        super.recreate();

        // The flag is set only after super.recreate() returns without throwing.
        mIsRecreating = true;
    }

    /**
     * Registers a lifecycle listener that receives lifecycle events directly, even before
     * dependency injection has completed.
     * @param listener The before-inject lifecycle listener to register.
     */
    public void registerBeforeInjectLifecycleListener(final @Nonnull ActivityLifecycleListener
            listener) {
        // A listener receives only lifecycle events raised after it is registered.
        mLifecycleDispatcher.register(listener);
    }

    /**
     * {@inheritDoc}
     * <p>
     * Calls to {@link #acquireResource(Object)} and this one should be matched to prevent
     * holding onto things indefinitely.
     */
    @Override
    public void releaseResource(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        Preconditions.checkState(mResourceTracker != null,
                "Resources cannot be released before the start of onCreate for an activity (%s)",
                this);
        mResourceTracker.release(resource);
    }

    /**
     * Marks the Activity as finishing early.
     */
    @Override
    public void setToFinishEarly() {
        // This is one of two places that set the flag. Nothing in this class clears it.
        mIsFinishingEarly = true;
    }

    /**
     * Unregisters a before-inject lifecycle listener.
     * @param listener The before-inject lifecycle listener to unregister.
     */
    public void unregisterBeforeInjectLifecycleListener(final @Nonnull ActivityLifecycleListener
            listener) {
        // After this call the listener receives no further lifecycle events from this activity.
        mLifecycleDispatcher.unregister(listener);
    }
}
