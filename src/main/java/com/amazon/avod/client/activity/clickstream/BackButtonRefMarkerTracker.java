/*
 * Hands a back-press refMarker from the activity being left to the one shown next, using a
 * process-wide mailbox shared by every tracker built with the default constructor. The Sender
 * keeps the refMarker given to onBackPressed and mails it when its activity pauses, stamped with
 * SystemClock.elapsedRealtime; on stop, it removes its own mail if no one took it. The Receiver
 * takes and clears the mailbox on the first of several lifecycle callbacks after creation or a
 * pause. It drops mail older than the configured maximum age and keeps the result until the next
 * onPause.
 */
package com.amazon.avod.client.activity.clickstream;

import amazon.android.di.activity.ActivityLifecycleDispatcher;
import amazon.android.di.activity.BaseActivityLifecycleListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Passes the refMarker of a back button press from the current activity to the next
 * activity through a static mailbox.
 */
class BackButtonRefMarkerTracker extends ActivityLifecycleDispatcher {
    /**
     * One mail entry. A null mRefData means the sender paused without a back press; the timestamp
     * is elapsed realtime, so time the device spent asleep counts toward the age.
     */
    @VisibleForTesting
    static class RefDataHolder {
        public final RefData mRefData;
        public final long mTimestampMillis;

        public RefDataHolder(@Nullable final RefData refData, final long timestampMillis) {
            mRefData = refData;
            mTimestampMillis = timestampMillis;
        }
    }

    /**
     * Static, so the activity that pauses and the one shown next share it; getAndSet and
     * compareAndSet make reading and clearing a single step.
     */
    private static final AtomicReference<RefDataHolder> sRefMailbox =
            new AtomicReference<>(null);

    private final Sender mSender;
    private final Receiver mReceiver;

    public BackButtonRefMarkerTracker() {
        this(ClickstreamConfig.getInstance(), sRefMailbox);
    }

    @VisibleForTesting
    BackButtonRefMarkerTracker(
            @Nonnull final ClickstreamConfig config,
            @Nonnull final AtomicReference<RefDataHolder> refMailbox) {
        // Both parts watch the same activity: the sender posts what this activity sends, and the
        // receiver reads what the previous one sent.
        mSender = new Sender(refMailbox);
        mReceiver = new Receiver(config, refMailbox);
        register(mSender);
        register(mReceiver);
    }

    /** Returns the back button refMarker received by the current activity. */
    @Nullable
    public RefData getReceivedRefData() {
        return mReceiver.getReceivedRefData();
    }

    public void onBackPressed(@Nonnull final RefData refData) {
        mSender.onBackPressed(refData);
    }

    private static class Receiver extends BaseActivityLifecycleListener {
        private final ClickstreamConfig mConfig;
        private final AtomicReference<RefDataHolder> mRefMailbox;
        /**
         * Null means not yet retrieved since construction or the last onPause; an absent Optional
         * means retrieved, but with nothing usable.
         */
        private Optional<RefData> mReceivedRefData = null;

        public Receiver(
                @Nonnull final ClickstreamConfig config,
                @Nonnull final AtomicReference<RefDataHolder> refMailbox) {
            mConfig = Preconditions.checkNotNull(config);
            mRefMailbox = Preconditions.checkNotNull(refMailbox);
        }

        /** Discards mailed refData older than the configured maximum age. */
        private RefData readRefData(@Nullable final RefDataHolder mailedRefDataHolder) {
            RefData refData = null;
            if (mailedRefDataHolder == null) {
                DLog.devf("Nothing in mailbox - likely a first or external launch.");
            } else {
                // Example: mail stamped at 10,000 ms, read at 10,800 with a maximum of 1,000, has
                // age 800 and is kept; read at 11,500, its age of 1,500 gets it discarded. An age
                // equal to the maximum is kept.
                final long refMarkerAge =
                        SystemClock.elapsedRealtime() - mailedRefDataHolder.mTimestampMillis;
                final long maxAllowedAge = mConfig.getBackButtonMaxAgeMillis();

                final boolean refMarkerTimedOut = refMarkerAge > maxAllowedAge;
                refData = refMarkerTimedOut ? null : mailedRefDataHolder.mRefData;

                // Logs only when the holder carried a refMarker; a holder from a plain pause still
                // gives null.
                if (mailedRefDataHolder.mRefData != null) {
                    final String verdict = refMarkerTimedOut ? "Discarding" :"Keeping";
                    DLog.devf("Ref age %dms, max allowed age %dms. %s.", refMarkerAge, maxAllowedAge, verdict);
                }
            }
            return refData;
        }

        /**
         * Clears the global state and stores it locally.
         * Subsequent calls to the method are a no-op until the next onPause().
         */
        private void retrieveRefDataOnce(final String eventName) {
            if (mReceivedRefData == null) {
                // getAndSet clears the mailbox while reading it, so only one receiver can take a
                // given mail.
                final RefDataHolder mailedRefDataHolder = mRefMailbox.getAndSet(null);
                final RefData refData = readRefData(mailedRefDataHolder);
                mReceivedRefData = Optional.fromNullable(refData);
                DLog.devf("%s: received ref marker [%s]", eventName, refData);
            }
        }

        /**
         * Only use this after the refMarker was retrieved and before the next onPause() call.
         *
         * @return the received refMarker for this lifecycle instance of the activity.
         */
        @Nullable
        public RefData getReceivedRefData() {
            // Throws before the first retrieval, and again after each onPause until the next
            // retrieval.
            Preconditions.checkState(
                    mReceivedRefData != null,
                    "This method should only be called between onResume() and onPause()");
            return mReceivedRefData.orNull();
        }

        @Override
        public void onActivityResult(
                final Activity activity,
                final int requestCode,
                final int resultCode,
                final Intent resultIntent) {
            retrieveRefDataOnce("onActivityResult");
        }

        @Override
        public void onCreate(final Activity activity, final Bundle savedInstanceState) {
            retrieveRefDataOnce("onCreate");
        }

        @Override
        public void onNewIntent(Activity activity, Intent intent) {
            retrieveRefDataOnce("onNewIntent");
        }

        @Override
        public void onPause(@Nonnull final Activity activity) {
            // Resetting lets the next restart, start or resume retrieve fresh mail.
            mReceivedRefData = null;
        }

        @Override
        public void onRestart(final Activity activity) {
            retrieveRefDataOnce("onRestart");
        }

        @Override
        public void onResume(@Nonnull final Activity activity) {
            retrieveRefDataOnce("onResume");
        }

        @Override
        public void onStart(final Activity activity) {
            retrieveRefDataOnce("onStart");
        }
    }

    private static class Sender extends BaseActivityLifecycleListener {
        private final AtomicReference<RefDataHolder> mRefMailbox;
        private RefData mOutgoingRefData = null;
        private RefDataHolder mMailedRefData = null;

        public Sender(@Nonnull final AtomicReference<RefDataHolder> refMailbox) {
            mRefMailbox = Preconditions.checkNotNull(refMailbox);
        }

        /** Must be called before onPause(). */
        public void onBackPressed(@Nonnull final RefData refData) {
            // Replaces any earlier value, so the last refMarker given before onPause is the one
            // mailed.
            mOutgoingRefData = Preconditions.checkNotNull(refData);
        }

        @Override
        public void onPause(@Nonnull final Activity activity) {
            // Mails on every pause, even without a back press, so older mail from a previous
            // activity is replaced by a holder with null refData.
            final RefDataHolder refMarkerHolder =
                    new RefDataHolder(mOutgoingRefData, SystemClock.elapsedRealtime());
            mRefMailbox.set(refMarkerHolder);
            mMailedRefData = refMarkerHolder;
            // Cleared so that a later pause does not send the same refMarker again.
            mOutgoingRefData = null;
        }

        @Override
        public void onStop(@Nonnull final Activity activity) {
            /*
             * If our mailed refMarker is still in the mailbox, no other activity took it;
             * erase it so it does not leak into later activities.
             */
            mRefMailbox.compareAndSet(mMailedRefData, null);
            // Forgets the holder, so a later stop cannot remove mail posted by a different pause.
            mMailedRefData = null;
        }
    }
}
