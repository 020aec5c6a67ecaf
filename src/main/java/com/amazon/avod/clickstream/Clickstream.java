package com.amazon.avod.clickstream;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.View.OnClickListener;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.clickstream.logger.ClickstreamProfiler;
import com.amazon.avod.clickstream.logger.event.ClickstreamBatchedEventConfig;
import com.amazon.avod.clickstream.logger.event.ClickstreamBatchedEventFactory;
import com.amazon.avod.clickstream.logger.event.ClickstreamEventFactory;
import com.amazon.avod.clickstream.page.PageInfo;
import com.amazon.avod.clickstream.page.PageInfoSource;
import com.amazon.avod.clickstream.ui.ClickstreamDataUIBuilder;
import com.amazon.avod.clickstream.ui.ClickstreamUILogger;
import com.amazon.avod.clickstream.util.RefMarkerUtils;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.MemoizingEventModelFactory;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Clickstream root. Handles the initialization and obtaining reference to {@link ClickstreamUILogger}.
 */
public class Clickstream {

    /**
     * The holder class builds the instance on the first getInstance() call. The field is volatile
     * so that a replacement made by resetInstance() is seen by other threads.
     */
    private static class SingletonHolder {
        // CHECKSTYLE:OFF VisibilityModifier|StaticVariableName
        private static volatile Clickstream sInstance = new Clickstream();
        // CHECKSTYLE:ON VisibilityModifier|StaticVariableName
    }

    private final InitializationLatch mInitLatch = new InitializationLatch(this);
    private final Supplier<BatchedEventConfig> mBatchConfig;
    private final ClickstreamUILogger mDefaultUiLogger;
    /**
     * This is atomic so that resetLogger() can swap the logger while other threads read it through
     * getLogger().
     */
    private final AtomicReference<ClickstreamUILogger> mUiLogger;
    
    @Nonnull
    public static Clickstream getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Creates a new event builder for sending a clickstream event.
     * <p>
     * This builder must be further customized with the appropriate page elements
     * before report() should be called to send the click stream event.
     *
     * @return New event builder for sending a clickstream event.
     */
    @Nonnull
    public static ClickstreamDataUIBuilder newEvent() {
        // This uses whichever logger is current at call time. A later resetLogger() affects only
        // events created after it.
        return Clickstream.getInstance().getLogger().newEvent();
    }

    /**
     * @deprecated Avoid wrapping all click listeners.
     *     Clickstream will automatically find the refMarker propagated to click-able elements by
     *     traversing the view's parents looking for a view with a ref marker set.
     */
    @Nonnull
    @Deprecated
    public static OnClickListener newOnClickListener(final OnClickListener clickListener) {
        return new ClickstreamAwareViewClickListener(clickListener);
    }

    /**
     * Resets the Clickstream logger to default
     * Only use this for testing as there could be a potential risk of data loss
     * if we reset the logger before all clickstream events are flushed
     * This method would recreate the loggers
     * #{@link #getInstance()}
     */
    @OnlyForTesting
    public static void resetInstance() {
        // Only later getInstance() calls see the new instance. Anything that already holds the old
        // one keeps using it, such as ClickstreamApplicationMonitor, which captures it once at
        // construction.
        SingletonHolder.sInstance = new Clickstream();
    }
    
    private Clickstream() {
        // The memoized supplier reads ClickstreamConfig on the first get() rather than here. Every
        // later get() returns that same config object.
        this(
            new ClickstreamUILogger(),
            Suppliers.memoize(() -> new ClickstreamBatchedEventConfig(ClickstreamConfig.getInstance()))
        );
    }

    @VisibleForTesting
    Clickstream(@Nonnull final ClickstreamUILogger uiLogger, @Nonnull final Supplier<BatchedEventConfig> batchConfig) {
        mDefaultUiLogger = Preconditions.checkNotNull(uiLogger, "uiLogger");
        mBatchConfig = Preconditions.checkNotNull(batchConfig, "batchConfig");
        mUiLogger = new AtomicReference<>(mDefaultUiLogger);
    }

    /**
     * Flushes the batched Clickstream events. Requires {@link #initialize(Context)} to have been called.
     */
    public void flushEventsAsync(@Nullable final Runnable onComplete) {
        // Flushing needs the CLSM event types, which initialize() registers, so it is only allowed
        // after initialization.
        mInitLatch.checkInitialized();

        EventManager.getInstance().flush(mBatchConfig.get(), onComplete);
    }

    /**
     * Flushes the Clickstream profiler.
     */
    public void flushProfiler() {
        ClickstreamProfiler.getInstance().flush();
    }

    /**
     * @return The configuration used to batch Clickstream events.
     */
    @Nonnull
    public BatchedEventConfig getBatchConfig() {
        return mBatchConfig.get();
    }

    /**
     * @return the configured {@link ClickstreamUILogger} for all clickstream events.
     */
    @Nonnull
    public ClickstreamUILogger getLogger() {
        return mUiLogger.get();
    }

    /**
     * Initializes Clickstream with the {@code context} provided as well as registering
     * appropriate {@link EventType}s.
     *
     * @param context Context to use for any Clickstream work.
     */
    public void initialize(final Context context) {
        // The latch is started before registration and completed only after the logger is
        // initialized. A flush can therefore never pass the initialized check while the event
        // types or the logger are still being set up.
        mInitLatch.start(30, TimeUnit.SECONDS);
        
        // Both factories are built lazily and read the same memoized batch config.
        EventManager.getInstance().registerEventType(EventType.CLSM,
                new MemoizingEventModelFactory(() -> new ClickstreamEventFactory(mBatchConfig.get())));
        EventManager.getInstance().registerEventType(EventType.CLSM_BATCH,
                new MemoizingEventModelFactory(() -> new ClickstreamBatchedEventFactory(mBatchConfig.get())));

        // Only the logger current at this moment is initialized. A logger set later through
        // resetLogger() is not initialized here.
        mUiLogger.get().initialize(context);

        mInitLatch.complete();
    }

    /**
     * Resets the UI logger. If 'null' is passed in, the logger will be reset back to the default, initial one.
     */
    @VisibleForTesting
    public void resetLogger(@Nullable final ClickstreamUILogger clickstreamUILogger) {
        // Passing null restores the logger created in the constructor.
        mUiLogger.set(clickstreamUILogger == null ? mDefaultUiLogger : clickstreamUILogger);
    }

    /**
     * <p>Wraps original click listener and does instrumentation (Clickstream reporting) without the client
     * doing anything else. This allows for reporting at the potential of no new implementation.
     *
     * <p>Client code doesn't have to implement any clickstream reporting.
     */
    @VisibleForTesting
    static class ClickstreamAwareViewClickListener implements OnClickListener {
        private final OnClickListener mOriginalClickListener;
        private final ClickstreamReporter mReporter;

        ClickstreamAwareViewClickListener(final OnClickListener origListener) {
            // The reporter captures the current logger once, so a listener that is already wrapped
            // ignores later resetLogger() calls.
            this(new ClickstreamReporter(Clickstream.getInstance().getLogger()), origListener);
        }

        @VisibleForTesting
        ClickstreamAwareViewClickListener(
                final ClickstreamReporter reporter,
                final OnClickListener origListener) {
            mReporter = reporter;
            mOriginalClickListener = origListener;
        }

        @Override
        public void onClick(@Nonnull final View clickedView) {
            // The finally block keeps the per-thread counter balanced even when the original
            // listener or the report throws.
            try {
                // Report ClickStream
                mReporter.reportIfNecessary(clickedView);

                // Execute original on-click listener
                this.mOriginalClickListener.onClick(clickedView);
            } finally {
                mReporter.afterClickCleanup();
            }
        }
    }

    /**
     * <p>Utility class to determine the appropriate information from the event that was triggered and
     * reports to the clickstream endpoint according to the required data.
     *
     * <p>Does the following:
     * <ul>
     * <li>Reads the reference marker from the view.</li>
     * <li>Finds the page info source among the view's context and its base contexts, and reads the page info.</li>
     * <li>Reports the click stream.</li>
     * </ul>
     *
     * <p>Client code doesn't have to implement any clickstream reporting.
     */
    @VisibleForTesting
    static class ClickstreamReporter {

        /**
         * This is the per-thread nesting depth of wrapped onClick calls. Nested wrappers on the
         * same thread share it, so one click reports at most once, from the outermost wrapper that
         * finds a ref marker.
         */
        private static final ThreadLocal<Integer> mRefCounter = new ThreadLocal<Integer>() {
            @Override
            protected Integer initialValue() {
                return 0;
            }
        };
        /**
         * This records whether the current click chain on this thread has already reported. It is
         * reset only when the depth returns to zero.
         */
        private static final ThreadLocal<Boolean> mReportSuccess = new ThreadLocal<Boolean>() {
            @Override
            protected Boolean initialValue() {
                return false;
            }
        };

        private final ClickstreamUILogger mClickstreamUILogger;

        ClickstreamReporter(@Nonnull final ClickstreamUILogger clickstreamUILogger) {
            mClickstreamUILogger = clickstreamUILogger;
        }

        private void afterClickCleanup() {
            // reduce the current one
            mRefCounter.set(mRefCounter.get() - 1);
            // A cleanup without a matching reportIfNecessary() would drive the count negative.
            // That throws IllegalStateException.
            Preconditions.checkState(mRefCounter.get() >= 0,
                    "RefCounter mismatch - should never be negative. Value = ", mRefCounter.get());
            // The outermost call has finished, so the flag is cleared to let the next independent
            // click report.
            if (mRefCounter.get() == 0) {
                // if all the onClick calls hit the end then let's free the thread local
                if (!mReportSuccess.get()) {
                    DLog.devf("Unable to report - most likely missing refMarker");
                }

                // reset back the report success before calling onClick of the outer instance
                mReportSuccess.set(false);
            }

            DLog.devf("After:  refCounter=%d, reportSuccess=%b", mRefCounter.get(), mReportSuccess.get());
        }

        /**
         * Returns the expected hit type for the page action.
         *
         * @deprecated It's not our job to determine the hit type. Clients are expected to pick the correct hit type
         *              directly see {@link ClickstreamDataUIBuilder}.
         */
        @Deprecated
        @Nonnull
        private static HitType extractDefaultHitType(@Nonnull final PageAction clientPageAction) {
            // Equality is by reportable string, so any PageAction("Click") maps to PAGE_TOUCH.
            // Every other action gets PAGE_HIT.
            if (PageAction.CLICK.equals(clientPageAction)) {
                return HitType.PAGE_TOUCH;
            } else {
                DLog.devf("HitType not defined for action [%s]; falling back to safe default", clientPageAction);
                return HitType.PAGE_HIT;
            }
        }

        private void reportIfNecessary(@Nonnull final View clickedView) {
            DLog.devf("Before: refCounter=%d, reportSuccess=%b", mRefCounter.get(), mReportSuccess.get());
            // The increment comes before every early return, so the cleanup in finally always has
            // a matching increment.
            mRefCounter.set(mRefCounter.get() + 1);
            if (!mReportSuccess.get()) {

                final String refMarker = RefMarkerUtils.getRefMarker(clickedView);
                // With a null or empty ref marker the flag stays false, so an inner wrapper in the
                // same chain may still report.
                if (Strings.isNullOrEmpty(refMarker)) {
                    DLog.devf("Not reporting the click stream as the refMarker is not present");
                    return;
                }

                // Find the activity related to the click event.
                Context context = clickedView.getContext();
                // This walks down the base contexts and stops at the first PageInfoSource or at
                // the first context that is not a wrapper.
                while (context instanceof ContextWrapper && !PageInfoSource.class.isInstance(context)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }

                // cast the activity to that specific type
                final PageInfoSource pageInfoSrc = CastUtils.castTo(context, PageInfoSource.class);
                // With no page info source this throws IllegalArgumentException out of onClick.
                // The original listener is then not called, though cleanup still runs.
                Preconditions.checkArgument(pageInfoSrc != null,
                        "Bad argument - context was null or doesn't wrap a PageInfoSource instance.");
                final PageInfo pageInfo = pageInfoSrc.getPageInfo();

                final PageAction curPageAction = RefMarkerUtils.getPageAction(clickedView);
                DLog.devf("Reporting clickstream for clickedView = %s for action = %s", clickedView, curPageAction.getReportableString());

                mClickstreamUILogger
                        .newEvent()
                        .withRefMarker(refMarker)
                        .withPageInfo(pageInfo)
                        .withPageAction(curPageAction)
                        .withHitType(extractDefaultHitType(curPageAction))
                        .report();

                // Set the success flag so we'll stop processing till this value is reset
                mReportSuccess.set(true);
            }
        }
    }
}
