/*
 * Works out which refMarker an activity was entered with by running a small state machine over its
 * lifecycle callbacks. Callers first set the incoming fallbacks and the default back-press
 * refMarker, then call initialize once; a guard listener registered in the constructor throws on
 * any callback before that. After initialize, the current state object is the registered listener
 * and replaces itself through transitionTo. Each state reads the intent, the refMarker mailed by
 * the back button tracker, or the first-visit, revisit or after-sleep fallback.
 * getRefMarkerOrFallback reports whatever refMarker the current state holds.
 */
package com.amazon.avod.client.activity.clickstream;

import amazon.android.di.activity.ActivityLifecycleDispatcher;
import amazon.android.di.activity.ActivityLifecycleListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.util.RefDataUtils;
import com.amazon.avod.clickstream.util.RefMarkerUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks the incoming refMarker of an activity across its lifecycle.
 * <p>
 * The refMarker is taken, in order of precedence, from the activity's {@link Intent}, from the
 * refMarker mailed by the previous activity on back press, or from the configured fallbacks.
 * <p>
 * The fallbacks must be configured before {@link #initialize(Context)} is called.
 * <p>
 * THIS CLASS IS NOT THREAD-SAFE.
 */
public class ActivityRefMarkerTracker extends ActivityLifecycleDispatcher {
    private static final String MULTIPLE_ON_PAUSE_COUNT = "ActivityRefMarkerTracker-onPauseError";

    /**
     * Current state, null until initialize. Only the state held here is registered with the
     * dispatcher, so lifecycle callbacks reach just that one state.
     */
    private RefDataReceiptState mReceiptState;
    /**
     * Set in initialize and read only when PausedState is entered, to tell whether the screen was
     * off at that moment.
     */
    private PowerManager mPowerManager = null;
    /**
     * Null until configured; initialize throws while this field or any of the three fallback
     * fields below is still null.
     */
    private RefData mRefDataForFirstVisit = null;
    private RefData mRefDataForRevisit = null;
    private RefData mRefDataForRevisitAfterSleep = null;
    /**
     * Sent by onBackPressedWithDefaultMarker; after initialize it is non-null because
     * ensureFullyConfigured checks it.
     */
    private RefData mRefDataForBackPress = null;
    private boolean mIsInitialized = false;
    /**
     * Mails this activity's outgoing back-press refMarker on pause and receives the one mailed by
     * the previous activity; that received value is the "memory" tier of the lookup.
     */
    private final BackButtonRefMarkerTracker mBackButtonTracker;

    /**
     * Construct a default instance with a default sub-listener.
     */
    public ActivityRefMarkerTracker() {
        this(new BackButtonRefMarkerTracker());
    }

    @VisibleForTesting
    ActivityRefMarkerTracker(@Nonnull final BackButtonRefMarkerTracker backButtonTracker) {
        mBackButtonTracker = Preconditions.checkNotNull(backButtonTracker);

        /*
         * Registered first so that any lifecycle callback received before initialize()
         * fails fast.
         */
        register(new SingleActionActivityLifecycleListener() {
            @Override
            protected void runAction() {
                ensureInitialized();
            }
        });
    }

    /**
     * A refMarker mailed on back press wins over both revisit fallbacks, and only without one does
     * the sleep flag choose. For example, returning after the screen went off with nothing mailed
     * yields the after-sleep fallback. The getter called here throws unless the receiver has
     * already retrieved its mail in the current lifecycle.
     */
    @Nonnull
    private RefData determineRevisitFallbackRefData(final boolean wasSleeping) {
        final RefData refDataFromMemory = mBackButtonTracker.getReceivedRefData();
        return refDataFromMemory != null
                ? refDataFromMemory
                : (wasSleeping)
                    ? mRefDataForRevisitAfterSleep
                    : mRefDataForRevisit;
    }

    /**
     * Called only by initialize, so an unconfigured tracker fails there rather than later, when a
     * state first needs a missing fallback.
     */
    private void ensureFullyConfigured() {
        Preconditions.checkState(mRefDataForFirstVisit != null,
                "fallback for first visit not configured");
        Preconditions.checkState(mRefDataForRevisit != null,
                "fallback for revisit not configured");
        Preconditions.checkState(mRefDataForRevisitAfterSleep != null,
                "fallback for revisit after device sleep not configured");
        Preconditions.checkState(mRefDataForBackPress != null,
                "Default back press refMarker not configured");
    }

    private void ensureInitialized() {
        Preconditions.checkState(mIsInitialized, "Not initialized");
    }

    private void ensureNotInitialized() {
        Preconditions.checkState(!mIsInitialized, "Already initialized");
    }

    @Nonnull
    private static RefData readFromIntent(
            @Nullable final Intent resultIntent,
            @Nonnull final RefData defaultRefData) {
        // A null intent, or one in which RefDataUtils finds no refData, gives the default; callers
        // pass a non-null default, so firstNonNull has a value to return.
        final RefData refDataFromIntent = resultIntent != null
                ? RefDataUtils.getRefData(resultIntent)
                : null;
        return MoreObjects.firstNonNull(refDataFromIntent, defaultRefData);
    }

    /**
     * Constructs the incoming fallback refMarkers by joining the given suffix to the
     * "atv_visit", "atv_revisit" and "atv_wakeup" prefixes.
     *
     * @param refMarkerSuffix the suffix of the refMarker.
     * @see {@link #configureIncomingFallbacks(String, String, String)}
     */
    public void configureIncomingFallbackSuffix(@Nonnull final String refMarkerSuffix) {
        configureIncomingFallbacks(
                RefMarkerUtils.join("atv_visit", refMarkerSuffix),
                RefMarkerUtils.join("atv_revisit", refMarkerSuffix),
                RefMarkerUtils.join("atv_wakeup", refMarkerSuffix));
    }

    /**
     * Sets the fallback refMarkers used when no refMarker is found in the intent or in memory,
     * for a first visit, a revisit, and a revisit after the device slept.
     * This should be called before {@link #initialize(Context)}.
     *
     * @see {@link #configureIncomingFallbackSuffix(String)}
     */
    public void configureIncomingFallbacks(
            @Nonnull final String fallbackForFirstVisit,
            @Nonnull final String fallbackForRevisit,
            @Nonnull final String fallbackForRevisitAfterSleep) {
        // Throws after initialize, because the configuration is checked only once, in initialize,
        // and the states read these fields directly afterwards.
        ensureNotInitialized();
        mRefDataForFirstVisit = RefData.fromRefMarker(fallbackForFirstVisit);
        mRefDataForRevisit = RefData.fromRefMarker(fallbackForRevisit);
        mRefDataForRevisitAfterSleep = RefData.fromRefMarker(fallbackForRevisitAfterSleep);
    }

    /**
     * Sets the default refMarker sent on back press, used by {@link #onBackPressedWithDefaultMarker()}.
     * This should be called before {@link #initialize(Context)}.
     *
     * @see {@link #configureOutgoingBackPressPagePrefix(String)}
     */
    public void configureOutgoingBackPressDefault(@Nonnull final String externalBackButtonPressRefMarker) {
        ensureNotInitialized();
        mRefDataForBackPress = RefData.fromRefMarker(externalBackButtonPressRefMarker);
    }

    /**
     * Joins the page prefix with "back" to form the default refMarker sent on back press.
     * This should be called before {@link #initialize(Context)}.
     *
     * @see {@link #configureOutgoingBackPressDefault(String)}
     */
    public void configureOutgoingBackPressPagePrefix(@Nonnull final String pagePrefix) {
        configureOutgoingBackPressDefault(RefMarkerUtils.join(pagePrefix, "back"));
    }

    /** Gives the incoming refMarker in the order of precedence: Intent > Memory > Fallback. */
    @Nonnull
    public RefData getRefMarkerOrFallback() {
        ensureInitialized();
        // Throws while in EntryState, before the first onCreate; in PausedState it returns the
        // refMarker resolved before the pause.
        return mReceiptState.getFallbackRefData();
    }

    /**
     * Returns the resolved incoming refMarker; throws if the current state has none.
     */
    @Nonnull
    @VisibleForTesting
    RefData getRefMarkerOrThrow() {
        ensureInitialized();
        // Throws in EntryState and PartiallyReceivedState, where at most a fallback is known.
        return mReceiptState.getResolvedRefData();
    }

    /**
     * Starts tracking. Must be called once, after all fallbacks have been configured.
     */
    public void initialize(@Nonnull final Context applicationContext) {
        ensureNotInitialized();
        ensureFullyConfigured();

        // Kept for PausedState.onEnter, which asks whether the screen is on.
        final Object powerService = applicationContext.getSystemService(Context.POWER_SERVICE);
        mPowerManager = (PowerManager) powerService;

        // The first state is entered by hand, since transitionTo needs an existing state to leave
        // and unregister.
        mReceiptState = new EntryState();
        mReceiptState.onEnter();
        // The back button tracker is registered ahead of the state, whose handlers read the
        // receiver's value through determineRevisitFallbackRefData; that getter throws unless the
        // receiver has already handled the current lifecycle.
        register(mBackButtonTracker);
        register(mReceiptState);
        // Set last: if a check above throws, the tracker stays uninitialized and can still be
        // configured.
        mIsInitialized = true;
    }

    /**
     * Tell the tracker to use the given refMarker as the outgoing refMarker for the activity
     * that is shown next after this one is left.
     *
     * @param refData the refData to send.
     */
    public void onBackPressed(@Nonnull final RefData refData) {
        ensureInitialized();
        // The sender holds this refMarker until its onPause mails it, so this call has effect only
        // if it comes before the activity pauses.
        mBackButtonTracker.onBackPressed(refData);
    }

    public void onBackPressed(@Nonnull final String refMarker) {
        onBackPressed(RefData.fromRefMarker(refMarker));
    }

    /** @see #configureOutgoingBackPressDefault(String) */
    public void onBackPressedWithDefaultMarker() {
        // Goes through the refData overload, which checks initialization; once initialized, this
        // field is non-null.
        onBackPressed(mRefDataForBackPress);
    }

    /**
     * Initial state that expects only the first onCreate. onStart, onDestroy, onPostCreate and the
     * instance-state callbacks fall through to the base class and are ignored; the other callbacks
     * below throw.
     */
    private class EntryState extends RefDataReceiptState {
        @Override
        public void onActivityResult(
                final Activity activity,
                final int requestCode,
                final int resultCode,
                final Intent resultIntent) {
            throw new IllegalStateException(
                    String.format("Unsupported transition from [%s]", this));
        }

        @Override public void onCreate(
                final Activity activity,
                @Nullable final Bundle savedInstanceState) {
            // No saved state means a fresh launch: the launching intent is read, and the
            // first-visit fallback is used if the intent has no refData. A saved bundle means
            // recreation: the refMarker stays unsettled, holding a revisit fallback until a
            // result, new intent or resume decides. The after-sleep fallback is never chosen on
            // this path.
            if (savedInstanceState == null) {
                // cold start.
                final RefData refDataFromIntent =
                        readFromIntent(activity.getIntent(), mRefDataForFirstVisit);
                transitionTo(new ResolvedState(refDataFromIntent));
            } else {
                // recreated from a saved instance state.
                transitionTo(new PartiallyReceivedState(
                        determineRevisitFallbackRefData(false)));
            }
        }

        @Override
        public void onNewIntent(final Activity activity, final Intent newIntent) {
            throw new IllegalStateException(
                    String.format("Unsupported transition from [%s]", this));
        }

        @Override
        public void onPause(@Nonnull final Activity activity) {
            throw new IllegalStateException(
                    String.format("Unsupported transition from [%s]", this));
        }

        @Override public void onRestart(final Activity activity) {
            throw new IllegalStateException(
                    String.format("Unsupported transition from [%s]", this));
        }

        @Override public void onResume(final Activity activity) {
            throw new IllegalStateException(
                    String.format("Unsupported transition from [%s]", this));
        }

        @Override public void onStop(@Nonnull final Activity activity) {
            throw new IllegalStateException(
                    String.format("Unsupported transition from [%s]", this));
        }
    }

    /**
     * Holds a fallback but no resolved refMarker. A following onActivityResult or onNewIntent
     * resolves from its intent, and onResume resolves to the fallback itself; onStop moves to
     * PausedState carrying the fallback.
     */
    private class PartiallyReceivedState extends RefDataReceiptState {
        private final RefData mFallbackRefData;

        public PartiallyReceivedState(final RefData fallbackRefData) {
            mFallbackRefData = Preconditions.checkNotNull(fallbackRefData);
        }

        @Override
        public RefData getFallbackRefData() {
            return mFallbackRefData;
        }

        @Override
        public void onActivityResult(
                final Activity activity,
                final int requestCode,
                final int resultCode,
                final Intent resultIntent) {
            final RefData refDataFromIntent =
                    readFromIntent(resultIntent, mFallbackRefData);
            transitionTo(new ResolvedState(refDataFromIntent));
        }

        @Override
        public void onCreate(final Activity activity, final Bundle savedInstanceState) {
            throw new IllegalStateException(
                    String.format("Unsupported transition from [%s]", this));
        }

        @Override
        public void onNewIntent(final Activity activity, final Intent intent) {
            final RefData refDataFromIntent =
                    readFromIntent(intent, mFallbackRefData);
            transitionTo(new ResolvedState(refDataFromIntent));
        }

        @Override
        public void onPause(@Nonnull final Activity activity) {
            throw new IllegalStateException(
                    String.format("Unsupported transition from [%s]", this));
        }

        /**
         * No-op: the state keeps waiting for a result, a new intent or a resume.
         */
        @Override public void onRestart(final Activity activity) { }

        @Override public void onResume(final Activity activity) {
            transitionTo(new ResolvedState(mFallbackRefData));
        }

        @Override public void onStop(@Nonnull final Activity activity) {
            transitionTo(new PausedState(mFallbackRefData));
        }

        @Override
        public String toString() {
            return super.toString() + "; fallback=" + mFallbackRefData;
        }
    }

    /**
     * Entered on pause or stop, keeping the last resolved refMarker so both getters still answer.
     * Leaving it recomputes the refMarker from the mailbox and the sleep flag, since the user is
     * returning to the activity, not arriving for the first time.
     */
    private class PausedState extends RefDataReceiptState {
        private boolean mWasSleepingOnEntry = false;
        private final RefData mResolvedRefData;

        public PausedState(final RefData resolvedRefData) {
            mResolvedRefData = Preconditions.checkNotNull(resolvedRefData);
        }

        @Override
        public RefData getFallbackRefData() {
            return mResolvedRefData;
        }

        @Override
        public RefData getResolvedRefData() {
            return mResolvedRefData;
        }

        @Override
        public void onActivityResult(
                final Activity activity,
                final int requestCode,
                final int resultCode,
                final Intent resultIntent) {
            // A refData in the result intent wins; otherwise the revisit fallback is picked as in
            // determineRevisitFallbackRefData.
            final RefData refDataFromIntent =
                    readFromIntent(resultIntent, determineRevisitFallbackRefData(mWasSleepingOnEntry));
            transitionTo(new ResolvedState(refDataFromIntent));
        }

        @Override
        public void onCreate(final Activity activity, final Bundle savedInstanceState) {
            throw new IllegalStateException(
                    String.format("Unsupported transition from [%s]", this));
        }

        /**
         * Runs inside transitionTo just after this state is installed, so the screen is sampled at
         * pause time rather than when the user comes back.
         */
        @Override
        protected void onEnter() {
            // Take note if the device went to sleep, to pick the matching revisit fallback.
            mWasSleepingOnEntry = !mPowerManager.isScreenOn();
        }

        @Override public void onNewIntent(final Activity activity, final Intent newIntent) {
            final RefData refDataFromIntent =
                    readFromIntent(newIntent, determineRevisitFallbackRefData(mWasSleepingOnEntry));
            transitionTo(new ResolvedState(refDataFromIntent));
        }

        @Override
        public void onPause(@Nonnull final Activity activity) {
            // A repeated onPause() is reported without throwing.
            Preconditions2.failWeakly(String.format("Unsupported transition from [%s]", this));
        }

        /**
         * A restart does not settle the refMarker, because a result or new intent may still
         * follow; only a fallback is held for now.
         */
        @Override public void onRestart(final Activity activity) {
            final RefData refDataOrDefault = determineRevisitFallbackRefData(mWasSleepingOnEntry);
            transitionTo(new PartiallyReceivedState(refDataOrDefault));
        }

        /**
         * A resume with no result or new intent in between resolves straight to the mailed
         * refMarker or the matching revisit fallback. With nothing mailed and the screen off at
         * pause, it resolves to the after-sleep fallback.
         */
        @Override public void onResume(final Activity activity) {
            final RefData refDataOrDefault = determineRevisitFallbackRefData(mWasSleepingOnEntry);
            transitionTo(new ResolvedState(refDataOrDefault));
        }

        /**
         * A stop after a pause changes nothing, as the activity is already in PausedState.
         */
        @Override public void onStop(@Nonnull final Activity activity) {
            // no-op;
        }

        @Override
        public String toString() {
            return super.toString() + "; resolved=" + mResolvedRefData;
        }
    }

    /**
     * Base for the states. Both getters throw unless a subclass holds a refMarker. onStart,
     * onDestroy, onPostCreate and the instance-state callbacks are ignored by every state.
     */
    private abstract class RefDataReceiptState implements ActivityLifecycleListener {
        @Nonnull
        public RefData getFallbackRefData() {
            throw new IllegalStateException(
                    String.format("Fallback refMarker not present in [%s]", this));
        }

        @Nonnull
        public RefData getResolvedRefData() {
            throw new IllegalStateException(
                    String.format("Resolved refMarker not present in [%s]", this));
        }

        @Override public void onDestroy(@Nonnull final Activity activity) {
            // no-op
        }
        /**
         * Hooks run by transitionTo; only PausedState overrides onEnter, and no state overrides
         * onExit.
         */
        protected void onEnter() { }
        protected void onExit() { }
        @Override
        public void onPostCreate(
                @Nonnull final Activity activity,
                @Nullable final Bundle savedInstanceState) {
            // no-op;
        }

        @Override
        public void onRestoreInstanceState(
                @Nonnull final Activity activity,
                @Nullable final Bundle savedInstanceState) {
            // no-op;
        }

        @Override
        public void onSaveInstanceState(
                @Nonnull final Activity activity,
                @Nullable final Bundle outState) {
            // no-op;
        }

        @Override
        public void onStart(@Nonnull final Activity activity) {
            // no-op;
        }

        /**
         * Used in the transition log and the exception messages; subclasses append their
         * refMarker.
         */
        @Override
        public String toString() {
            return this.getClass().getSimpleName();
        }

        /**
         * Updates mReceiptState before swapping the listeners, so the public getters already see
         * the new state when its onEnter runs. Unregistering the old state keeps it from getting
         * later callbacks.
         */
        protected void transitionTo(@Nonnull final RefDataReceiptState nextState) {
            final RefDataReceiptState oldState = mReceiptState;
            DLog.devf("[%s] ==> [%s]", oldState, nextState);
            mReceiptState = Preconditions.checkNotNull(nextState);
            unregister(oldState);
            register(nextState);
            oldState.onExit();
            nextState.onEnter();
        }
    }

    /**
     * Holds the settled refMarker until the activity pauses or stops. Later results and new
     * intents are logged and ignored instead of replacing it.
     */
    private class ResolvedState extends RefDataReceiptState {
        private final RefData mResolvedRefData;

        public ResolvedState(final RefData resolvedRefData) {
            mResolvedRefData = Preconditions.checkNotNull(resolvedRefData);
        }

        @Override
        public RefData getFallbackRefData() {
            return mResolvedRefData;
        }

        @Override
        public RefData getResolvedRefData() {
            return mResolvedRefData;
        }

        @Override
        public void onActivityResult(
                final Activity activity,
                final int requestCode,
                final int resultCode,
                final Intent resultIntent) {
            // Tolerated: the refMarker is already resolved.
            DLog.warnf("Already resolved; ignoring.");
        }

        @Override
        public void onCreate(final Activity activity, final Bundle savedInstanceState) {
            throw new IllegalStateException(
                    String.format("Unsupported transition from [%s]", this));
        }

        @Override
        public void onNewIntent(final Activity activity, final Intent intent) {
            // Tolerated: the refMarker is already resolved.
            DLog.warnf("Already resolved; ignoring.");
        }

        @Override
        public void onPause(@Nonnull final Activity activity) {
            // Carries the resolved refMarker into PausedState, so getRefMarkerOrFallback keeps
            // answering while paused.
            transitionTo(new PausedState(mResolvedRefData));
        }

        @Override public void onRestart(final Activity activity) {
            // no-op
        }

        @Override public void onResume(final Activity activity) {
            // no-op
        }

        /**
         * A stop that reaches this state without an onPause in between is handled the same as a
         * pause.
         */
        @Override
        public void onStop(@Nonnull final Activity activity) {
            transitionTo(new PausedState(mResolvedRefData));
        }

        @Override
        public String toString() {
            return super.toString() + "; resolved=" + mResolvedRefData;
        }
    }
}
