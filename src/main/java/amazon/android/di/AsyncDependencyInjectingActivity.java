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
import amazon.android.di.feature.LifecycleGlobalTracking;
import amazon.android.di.internal.AsyncDependencyInjectingActivityLifecycle;
import amazon.android.di.internal.AsyncThreadSynchronizationHelper;
import amazon.android.di.internal.DependencyInjectingInitializer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;

import com.amazon.avod.lifetime.ResourceScope;
import com.amazon.avod.lifetime.ResourceScopeTracker;
import com.amazon.avod.locale.stringbundles.LayoutInflaterFactoryHelper;
import com.amazon.avod.locale.stringbundles.StringInjectingResources;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.IntentUtils;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.ReflectionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Activity base class that starts dependency injection asynchronously in onCreate and queues
 * lifecycle events, which are delivered to the matching "AfterInject" callbacks.
 *
 * When injection is done, {@link #onInitializationComplete()} releases the queued events.
 */
public abstract class AsyncDependencyInjectingActivity extends AppCompatActivity implements AsyncDependencyInjectingActivityLifecycle,
        ResourceScope {

    /**
     * Simple name of the runtime subclass, used in trace labels such as "HomeActivity:onStart".
     */
    private final String mComponentName = this.getClass().getSimpleName();

    private final Watchdog mWatchdog;

    private final DependencyInjectingInitializer mDependencyInjectingInitializer;

    /**
     * Holds lifecycle events until injection completes, then delivers them to the matching
     * AfterInject callbacks.
     */
    private final AsyncThreadSynchronizationHelper<AsyncDependencyInjectingActivity> mInjectionQueue;

    private final ActivityLifecycleDispatcher mLifecycleDispatcher;

    /*
     * Custom String Resources for dynamic string overriding
     */
    private Resources mStringInjectingResources;

    /*
     * Set by setToFinishEarly().
     */
    private boolean mIsFinishingEarly;

    /**
     * Set by recreate() and never cleared.
     */
    private boolean mIsRecreating;

    /**
     * Null until onCreate runs, so acquireResource and releaseResource throw IllegalStateException
     * before then.
     */
    @VisibleForTesting
    ResourceScopeTracker mResourceTracker;

    /*
     * The following code assumes that the base ContextThemeWrapper object in the derived Activity has internal member
     * mTheme.
     */
    private final ReflectionUtils.FieldWrapper<Resources.Theme> mThemeFieldWrapper = new ReflectionUtils.FieldWrapper<>(
            ContextThemeWrapper.class, this, "mTheme");

    /*
     * Activity-generic constructor.
     */
    public AsyncDependencyInjectingActivity() {
        final TraceKey t = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "AsyncDIActivity:Constructor");
        this.mWatchdog = Watchdog.getInstance();
        // Passes this while it is still being constructed, before the queue and dispatcher fields
        // are assigned.
        this.mDependencyInjectingInitializer = DependencyInjectingInitializer.forComponent(this);

        this.mInjectionQueue = new AsyncThreadSynchronizationHelper<>();
        this.mLifecycleDispatcher = new ActivityLifecycleDispatcher();
        Profiler.endTrace(t);
    }

    /**
     * Constructor used for testing.
     */
    @VisibleForTesting
    AsyncDependencyInjectingActivity(@Nonnull final Watchdog watchdog,
                                     @Nonnull final AsyncThreadSynchronizationHelper<AsyncDependencyInjectingActivity> injectionQueue,
                                     @Nonnull final DependencyInjectingInitializer dependencyInjectingInitializer,
                                     @Nonnull final ActivityLifecycleDispatcher lifecycleDispatcher) {
        this.mWatchdog = watchdog;
        this.mInjectionQueue = injectionQueue;
        this.mDependencyInjectingInitializer = dependencyInjectingInitializer;
        this.mLifecycleDispatcher = lifecycleDispatcher;
    }

    private TraceKey beginTraceForLifecycleEvent(@Nonnull final String event) {
        return Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "%s:%s", mComponentName, event);
    }

    /**
     * Logs an Activity lifecycle event. An example usage:
     *  logActivityLifecycleEvent("OnCreate");
     * @param event an activity lifecycle event
     */
    private void logActivityLifecycleEvent(@Nonnull final String event) {
        DLog.logf("LifecycleLogFeature: %s: %s. %s", event, this,
                LifecycleGlobalTracking.getInstance().getActivityTypeRecord(this.getClass()));
    }

    /**
     * Removes the cached Theme from {@link ContextThemeWrapper} on SDK 24 and above, so that
     * {@link #getTheme()} regenerates the theme for the current {@link Configuration}.
     */
    private void removeCachedTheme() {
        // Only done on API 24 (N) and later. Older SDKs keep the cached theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Clears the cached theme, then getTheme() rebuilds it now instead of on first use.
            mThemeFieldWrapper.set(null);
            getTheme();
        }
    }

    @Override
    public void acquireResource(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        Preconditions.checkState(mResourceTracker != null,
                "Resources cannot be acquired before the start of onCreate for an activity (%s)", this);

        mResourceTracker.acquire(resource);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // super must run first, because getAssets() and super.getResources() depend on the base
        // context. registerActivityMetrics runs before the wrapper below exists, so getResources()
        // returns null inside it.
        super.attachBaseContext(newBase);
        registerActivityMetrics();

        // Uses super.getResources(), because this.getResources() returns this wrapper.
        this.mStringInjectingResources = new StringInjectingResources(super.getAssets(), super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());
    }

    /**
     * @return additional features; none by default
     */
    protected ImmutableList<Object> getAdditionalFeatures() {
        return ImmutableList.of();
    }

    @Override
    public Resources getResources() {
        // Returns null until attachBaseContext has run.
        return mStringInjectingResources;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Every call wraps the preferences again.
        return SharedPreferencesProxy.wrap(super.getSharedPreferences(name, mode));
    }

    @Override
    public void injectInBackground() { }

    @Override
    public boolean isFinishingEarly() {
        return mIsFinishingEarly;
    }

    @Override
    public boolean isInitializationComplete() {
        return mInjectionQueue.isInjectionComplete();
    }

    /**
     * @return true once {@link #recreate()} has been called on this activity
     */
    public boolean isRecreating() {
        return mIsRecreating;
    }

    /**
     * @param requestCode The integer request code originally supplied to startActivityForResult().
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller.
     */
    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Order: platform first, then before-inject listeners synchronously, then the event is
        // queued for onActivityResultAfterInject.
        super.onActivityResult(requestCode, resultCode, data);

        mLifecycleDispatcher.onActivityResult(this, requestCode, resultCode, data);
        mInjectionQueue.queue(this, new OnActivityResult(this, requestCode, resultCode, data));
    }

    @Override
    public void onActivityResultAfterInject(final int requestCode, final int resultCode, final Intent data) {
        logActivityLifecycleEvent("OnActivityResult");
    }

    @Override
    public final void onBackPressed() {
        // The handler is chosen by the injection state at the moment of the press; back presses
        // are never queued.
        if (mInjectionQueue.isInjectionComplete()) {
            onBackPressedAfterInject();
        } else {
            onBackPressedBeforeInject();
        }
    }

    /**
     * Overridable back press handler called after injection has been completed.
     */
    public void onBackPressedAfterInject() {
        super.onBackPressed();
    }

    /**
     * Overridable back press handler called before injection has been completed.
     */
    public void onBackPressedBeforeInject() {
        super.onBackPressed();
    }

    /**
     * Method that will be called before injection of the DependencyInjected class has started
     * @param savedInstanceState
     */
    protected void onBeforeInject(final Bundle savedInstanceState) { }

    /**
     * @param newConfig
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Rebuilt from the base resources' current configuration before the theme is regenerated
        // and the callbacks run, so they see matching resources.
        this.mStringInjectingResources = new StringInjectingResources(super.getAssets(), super.getResources().getDisplayMetrics(), super.getResources().getConfiguration());

        // Regenerate the theme for the new configuration.  See {@link #removeCachedTheme()}.
        removeCachedTheme();

        // Configuration changes are delivered immediately rather than queued, and only the
        // after-inject path is logged.
        if (mInjectionQueue.isInjectionComplete()) {
            logActivityLifecycleEvent("OnConfigurationChanged");
            onConfigurationChangedAfterInject(newConfig);
        } else {
            onConfigurationChangedBeforeInject(newConfig);
        }
    }

    /**
     * A callback method that will be called when the configuration changes after the component was
     * injected. Called on main thread.
     *
     * @param newConfig new configuration
     */
    @Override
    public void onConfigurationChangedAfterInject(final Configuration newConfig) {
        // Overrides must still call super.onConfigurationChanged, or the framework throws
        // SuperNotCalledException.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * A callback method that will be called when the configuration changes before the component
     * was injected. Called on main thread.
     *
     * @param newConfig new configuration
     */
    public void onConfigurationChangedBeforeInject(final Configuration newConfig) {
        // Same super requirement as onConfigurationChangedAfterInject.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final TraceKey t1 = beginTraceForLifecycleEvent("onCreate");

        try {
            final TraceKey t2 = Profiler.beginTrace(Profiler.TraceLevel.INFO, "AsyncDIActivity:SuperOnCreate");
            super.onCreate(savedInstanceState);
            Profiler.endTrace(t2);

            final TraceKey t3 = Profiler.beginTrace(Profiler.TraceLevel.INFO, "InstallCustomLayoutInflaterFactory");
            // A weak check, so a failed installation does not stop onCreate.
            Preconditions2.checkStateWeakly(
                    LayoutInflaterFactoryHelper.getInstance().setLayoutInflaterFactory(this),
                    "Custom layout inflater installation failed, we will not receive service-vended string overrides."
            );
            Profiler.endTrace(t3);

            final TraceKey t4 = Profiler.beginTrace(Profiler.TraceLevel.INFO, "CreateResourceScopeTracker");
            // From here on resources can be acquired, including inside onBeforeInject.
            mResourceTracker = new ResourceScopeTracker(this);
            mWatchdog.onActivityCreation();
            Profiler.endTrace(t4);

            final TraceKey t5 = Profiler.beginTrace(Profiler.TraceLevel.INFO, "Activity:OnBeforeInject");
            // Runs on the main thread after the tracker exists and before injection starts.
            onBeforeInject(savedInstanceState);
            Profiler.endTrace(t5);

            final TraceKey t6 = Profiler.beginTrace(Profiler.TraceLevel.INFO, "AsyncDI:QueueAsync:OnCreate");
            // Before-inject listeners receive onCreate synchronously, ahead of the queued event.
            mLifecycleDispatcher.onCreate(this, savedInstanceState);
            // Queued before startInjection, so OnCreate is already first in the queue when
            // injection finishes.
            mInjectionQueue.queue(this, new OnCreate(this, savedInstanceState));
            mDependencyInjectingInitializer.startInjection(this);
            Profiler.endTrace(t6);
        } finally {
            // Ends the outer trace even if a step above throws.
            Profiler.endTrace(t1);
        }
    }

    /**
     * Overridable Activity lifecycle function called after injection has completed.
     */
    @Override
    public void onCreateAfterInject(final Bundle savedInstanceState) {
        LifecycleGlobalTracking.getInstance().trackOnCreate(this.getClass());
        logActivityLifecycleEvent("OnCreate");
        IntentUtils.logActivityStartAdbCommandIfEnabled(getIntent());
    }

    /**
     * Queues the destroy event and tears down the injection queue. If no queued lifecycle
     * events will run, the resource tracker is shut down here instead of in
     * {@link #onDestroyAfterInject()}.
     */
    @Override
    protected void onDestroy() {
        final TraceKey t = beginTraceForLifecycleEvent("onDestroy");
        try {
            super.onDestroy();

            mLifecycleDispatcher.onDestroy(this);

            // Queued before destroy() so it can still run once injection completes.
            mInjectionQueue.queue(this, new OnDestroy(this));
            mInjectionQueue.destroy();

            // If queued events will never run, onDestroyAfterInject will not shut the tracker
            // down, so it is done here. The tracker is shut down on exactly one of the two paths.
            if (!mInjectionQueue.willLifecycleEventsRun()) {
                mResourceTracker.shutdown();
            }
        } finally {
            Profiler.endTrace(t);
        }
    }

    /**
     * Overridable Activity lifecycle function called after injection has been completed
     * and if any lifecycle methods will be run.
     */
    @Override
    public void onDestroyAfterInject() {
        LifecycleGlobalTracking.getInstance().trackOnDestroy(this.getClass());

        logActivityLifecycleEvent("OnDestroy");
        mResourceTracker.shutdown();
    }

    @Override
    public void onInitializationComplete() {
        // Releases the queued lifecycle events to their AfterInject callbacks.
        mInjectionQueue.onInjectionComplete(this);
    }

    @Override
    protected final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Same order as onActivityResult: listeners first, then the queued event.
        mLifecycleDispatcher.onNewIntent(this, intent);
        mInjectionQueue.queue(this, new OnNewIntent(this, intent));
    }

    @Override
    public void onNewIntentAfterInject(final Intent intent) {
        logActivityLifecycleEvent("OnNewIntent");
        IntentUtils.logActivityStartAdbCommandIfEnabled(intent);
    }

    @Override
    protected void onPause() {
        final TraceKey t = beginTraceForLifecycleEvent("onPause");
        try {
            super.onPause();
            mLifecycleDispatcher.onPause(this);
            // Pause, resume, start, stop and restart all follow the same order: platform,
            // listeners, then queue.
            mInjectionQueue.queue(this, new OnPause(this));
        } finally {
            Profiler.endTrace(t);
        }
    }

    @Override
    public void onPauseAfterInject() { }

    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mLifecycleDispatcher.onPostCreate(this, savedInstanceState);
        mInjectionQueue.queue(this, new OnPostCreate(this, savedInstanceState));
    }

    @Override
    public void onPostCreateAfterInject(final Bundle savedInstanceState) {
        logActivityLifecycleEvent("PostOnCreate");
    }

    @Override
    public void onRestart() {
        final TraceKey t = beginTraceForLifecycleEvent("onRestart");
        try {
            super.onRestart();
            mLifecycleDispatcher.onRestart(this);
            mInjectionQueue.queue(this, new OnRestart(this));
        } finally {
            Profiler.endTrace(t);
        }
    }

    @Override
    public void onRestartAfterInject() {
        logActivityLifecycleEvent("OnRestart");
    }

    @Override
    protected final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mLifecycleDispatcher.onRestoreInstanceState(this, savedInstanceState);
        mInjectionQueue.queue(this, new OnRestoreInstanceState(this, savedInstanceState));
    }

    @Override
    public void onRestoreInstanceStateAfterInject(Bundle savedInstanceState) {
        logActivityLifecycleEvent("OnRestoreInstanceState");
    }

    @Override
    protected void onResume() {
        final TraceKey t = beginTraceForLifecycleEvent("onResume");
        try {
            super.onResume();
            mLifecycleDispatcher.onResume(this);
            mInjectionQueue.queue(this, new OnResume(this));
        } finally {
            Profiler.endTrace(t);
        }
    }

    @Override
    public void onResumeAfterInject() { }

    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        mLifecycleDispatcher.onSaveInstanceState(this, outState);
        mInjectionQueue.queue(this, new OnSaveInstanceState(this, outState));
    }

    @Override
    public void onSaveInstanceStateAfterInject(final Bundle outState) {
        logActivityLifecycleEvent("OnSaveInstanceState");
    }

    /**
     * Queues the start event so that {@link #onStartAfterInject()} is called once the component
     * has been injected. Called on the main thread.
     */
    @Override
    protected final void onStart() {
        final TraceKey t = beginTraceForLifecycleEvent("onStart");
        try {
            super.onStart();
            mLifecycleDispatcher.onStart(this);
            mInjectionQueue.queue(this, new OnStart(this));
        } finally {
            Profiler.endTrace(t);
        }
    }

    /**
     * A callback method that will be called after the component has been injected
     * for a queued start event.
     */
    @Override
    public void onStartAfterInject() {
        logActivityLifecycleEvent("OnStart");
    }

    @Override
    protected void onStop() {
        final TraceKey t = beginTraceForLifecycleEvent("onStop");
        try {
            super.onStop();
            mLifecycleDispatcher.onStop(this);
            mInjectionQueue.queue(this, new OnStop(this));
        } finally {
            Profiler.endTrace(t);
        }
    }

    @Override
    public void onStopAfterInject() {
        logActivityLifecycleEvent("OnStop");
    }

    /**
     * Called in a background thread after injection.
     */
    @Override
    public void postInjectionInitializeInBackground() { }

    /**
     * Called in a background thread before injection.
     */
    @Override
    public void preInjectionInitializeInBackground() { }

    /**
     * Recreates the activity and marks it as recreating.
     */
    @Override
    public void recreate() {
        super.recreate();
        // Set only after super.recreate() returns.
        mIsRecreating = true;
    }

    /**
     * Subscribes to activity metrics
     */
    protected void registerActivityMetrics() { }

    public void registerBeforeInjectLifecycleListener(@Nonnull final ActivityLifecycleListener listener) {
        // Registered listeners receive lifecycle events synchronously, before injection completes.
        mLifecycleDispatcher.register(listener);
    }

    @Override
    public void releaseResource(@Nonnull final Object resource) {
        Preconditions.checkNotNull(resource, "resource");
        Preconditions.checkState(mResourceTracker != null,
                "Resources cannot be released before the start of onCreate for an activity (%s)", this);

        mResourceTracker.release(resource);
    }

    /**
     * Marks the activity as finishing early.
     */
    @Override
    public void setToFinishEarly() {
        // Only sets the flag; nothing in this class reads it.
        mIsFinishingEarly = true;
    }

    public void unregisterBeforeInjectLifecycleListener(@Nonnull final ActivityLifecycleListener listener) {
        mLifecycleDispatcher.unregister(listener);
    }
}
