package com.amazon.avod.media.download.plugin;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginAction;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles the execution of content fetcher plugins. Plugins are run one after another on a single background
 * thread, and listeners are notified when each plugin starts and completes.
 */
public class ContentFetcherPluginExecutor {
    /**
     * Guarded by synchronizing on the list itself; add, remove and both notification loops all
     * take this lock. Listener callbacks run while the lock is held, so a callback that adds or
     * removes a listener modifies the list mid-iteration.
     */
    private final List<ContentFetcherPluginExecutorListener> mPluginListeners = Lists.newLinkedList();
    private final List<ContentFetcherPlugin> mPlugins;

    /**
     * Holds the runnable of the most recent start(). getAndSet lets start() and cancel() swap it
     * atomically, so each run is cancelled by at most one caller.
     */
    private AtomicReference<StartPluginsRunnable> mCurrentStartPluginsRunnable
            = new AtomicReference<StartPluginsRunnable>();

    private AtomicReference<ExecutorService> mExecutorService = new AtomicReference<ExecutorService>();
    private final Runnable mPluginClear = new ClearPluginsRunnable();
    private Thread mClearPluginsThread;

    /**
     * Instantiates a new Content fetcher plugin executor.
     *
     * @param plugins the plugins
     */
    public ContentFetcherPluginExecutor(final List<ContentFetcherPlugin> plugins) {
        mPlugins = plugins;
    }

    /**
     * An absent cleanup action does nothing. Exceptions are logged and swallowed so one plugin's
     * cleanup cannot stop the caller.
     */
    private static void cleanupPlugin(@Nonnull final ContentFetcherPlugin plugin) {
        final Optional<ContentFetcherPluginAction> cleanupAction = plugin.getCleanupAction();
        try {
            if (cleanupAction.isPresent()) {
                cleanupAction.get().call();
            }
        } catch (final Exception ex) {
            DLog.exceptionf(ex, "Could not run CleanupAction action: %s", cleanupAction);
        }
    }

    /**
     * Exceptions from call() are logged, not rethrown. A null return from next() ends the plugin's
     * chain.
     */
    @Nullable
    private static ContentFetcherPluginAction performAction(@Nonnull final ContentFetcherPluginAction action) {
        try {
            action.call();
        } catch (final Exception ex) {
            DLog.exceptionf(ex, "Could not run action: %s", action);
        }

        // We return the result of next() even if there was an exception - the plugin is allowed to continue even if
        // one call is bad.
        return action.next();
    }

    /**
     * Adds a plugin result listener.
     *
     * @param listener the listener
     */
    public void addPluginListener(final ContentFetcherPluginExecutorListener listener) {
        if (listener != null) {
            synchronized (mPluginListeners) {
                if (!mPluginListeners.contains(listener)) {
                    mPluginListeners.add(listener);
                }
            }
        }
    }

    /**
     * Cancels the current execution of plugins
     */
    public void cancel() {
        // Only sets the cancel flag and returns at once. A running action finishes, and the chain
        // stops before the next one. Does nothing if no run is registered.
        final StartPluginsRunnable currentParser
                = mCurrentStartPluginsRunnable.getAndSet(null);
        if (currentParser != null) {
            currentParser.cancel();
        }
    }

    /**
     * Cancels the current execution and clears out the plugins on a separate thread.
     */
    public void clear() {
        // Cancelling first stops later plugins from starting. The clear thread takes each plugin's
        // lock, which processPlugin holds for a whole chain, so clearing a plugin waits for its
        // in-flight chain to return.
        cancel();
        mClearPluginsThread = new ProfiledThread(mPluginClear,
            String.format("%s:%s", getClass().getSimpleName(), "Clear"));
        mClearPluginsThread.start();
    }

    /**
     * Removes a plugin result listener.
     *
     * @param listener the listener
     */
    public void removePluginListener(final ContentFetcherPluginExecutorListener listener) {
        if (listener != null) {
            synchronized (mPluginListeners) {
                mPluginListeners.remove(listener);
            }
        }
    }

    /**
     * Start plugin execution on the plugins provided to the constructor.
     */
    public void start() {
        // Notify listeners that we are starting the plugins
        for (final ContentFetcherPlugin plugin : mPlugins) {
            synchronized (mPluginListeners) {
                for (final ContentFetcherPluginExecutorListener listener : mPluginListeners) {
                    listener.onDownloadStart(plugin);
                }
            }
        }

        final StartPluginsRunnable newStartRunnable = new StartPluginsRunnable();
        ExecutorService newExecutorService;
        // Cancel any in progress run
        final StartPluginsRunnable currentParser =  mCurrentStartPluginsRunnable.getAndSet(newStartRunnable);
        if (currentParser != null) {
            // Stops the previous run before its next action; a running action is not interrupted.
            currentParser.cancel();
        }
        // A fresh single-thread executor per start keeps plugins strictly sequential, and the new
        // run does not queue behind the cancelled one.
        newExecutorService = ExecutorBuilder.newBuilderFor(this, "PluginStart")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.INFO)
                .build();

        // shutdown() lets the old run keep going; it stops at its next cancel check because it was
        // cancelled above.
        final ExecutorService parserService = mExecutorService.getAndSet(newExecutorService);
        if (parserService != null) {
            // Shut down the previous executor service
            parserService.shutdown();
        }

        try {
            newExecutorService.submit(newStartRunnable);
        } finally {
            // Shutting down right after submit lets the thread exit once the single task ends. The
            // finally block also shuts down if submit throws.
            newExecutorService.shutdown();
        }
    }

    private class ClearPluginsRunnable implements Runnable {
        @Override
        public void run() {
            // Synchronize access to the plugin objects
            for (final ContentFetcherPlugin plugin : mPlugins) {
                synchronized (plugin.getLock()) {
                    plugin.clear();
                }
            }
        }
    }

    private class StartPluginsRunnable implements Runnable {
        /**
         * Written by cancel() on another thread and read on the executor thread, hence volatile.
         */
        private volatile boolean mIsCanceled = false;

        private void notifyListeners(final List<ContentFetcherPluginExecutorListener> listeners,
                                     @Nonnull final ContentFetcherPlugin plugin,
                                     @Nonnull final TimeSpan executionDuration) {
            // Notify listeners of timer value

            // Synchronize list iteration since the list might be be modified on another thread
            synchronized (listeners) {
                for (final ContentFetcherPluginExecutorListener listener : listeners) {
                    listener.onDownloadComplete(plugin, executionDuration);
                }
            }
        }

        /**
         * Returns true when next() returned null, including a null first action. A cancelled chain
         * with actions left gets its cleanup action and returns false. A chain whose last action
         * ends while cancel arrives still counts as complete.
         */
        private boolean performActionChain(@Nullable ContentFetcherPluginAction action,
                                           @Nonnull final ContentFetcherPlugin plugin) {
            while (action != null && !mIsCanceled) {
                action = ContentFetcherPluginExecutor.performAction(action);
            }
            // If we've canceled mid-stream, we may have a valid action, but this action chain is incomplete,
            // and the cleanup action is in order.
            if (mIsCanceled && action != null) {
                cleanupPlugin(plugin);
            }
            return action == null;
        }

        private Optional<TimeSpan> processPlugin(@Nonnull final ContentFetcherPlugin plugin) {
            synchronized (plugin.getLock()) {
                // An already complete plugin is not rerun but still reports a zero duration, so
                // listeners get onDownloadComplete for it.
                if (plugin.isComplete()) {
                    return Optional.of(TimeSpan.ZERO);
                }
                // Timing covers only the action chain. A cancelled chain yields absent, so no
                // completion is reported for that plugin.
                final Stopwatch pluginStopwatch = Stopwatch.createStarted(Tickers.androidTicker());
                if (performActionChain(plugin.getFirstAction(), plugin)) {
                    final TimeSpan executionDuration = new TimeSpan(pluginStopwatch.stop());
                    return Optional.of(executionDuration);
                }
                return Optional.absent();
            }
        }

        private void startPlugins(final List<ContentFetcherPlugin> plugins,
                                  final List<ContentFetcherPluginExecutorListener> listeners) {
            for (final ContentFetcherPlugin plugin : plugins) {
                // Cancellation is checked between plugins as well as between actions.
                if (mIsCanceled) {
                    break;
                }

                final Optional<TimeSpan> pluginRunDuration = processPlugin(plugin);
                if (pluginRunDuration.isPresent()) {
                    notifyListeners(listeners, plugin, pluginRunDuration.get());
                }
            }
        }

        public void cancel() {
            mIsCanceled = true;
        }

        @Override
        public void run() {
            // A run cancelled before the executor picks it up does nothing at all.
            if (!mIsCanceled) {
                // Passes the listener list itself, so notifyListeners locks the same object as
                // addPluginListener and removePluginListener.
                startPlugins(mPlugins, mPluginListeners);
            }
        }
    }
}
