package com.amazon.avod.contentrestriction;

import android.app.Activity;

import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * During the course of restriction logic, the app often need to prompt the user to enter their PIN, and then based
 * on the results of that, rerun the restriction logic. This class encapsulates that behavior in a way that all
 * activities can use that react to the results of the PIN check.
 * <p/>
 * Instances of this class should be created as members to any Activity that needs to prompt the user for their PIN
 * before continuing its logic. The following are required to be implemented:
 * <p/>
 * 1) Pass this object's AUTHENTICATE_PARENTAL_CONTROL_REQUEST_CODE to the ParentalControl.startActivity(...) call so
 * that this class will receive results back.
 * <p/>
 * 2) Call {@link #onActivityResult(int, int)} from the Activity's onActivityResult(...) so that this class can
 * process PIN results correctly.
 * <p/>
 * 3) Call {@link #onActivityStart(android.app.Activity)} from the Activity's onActivityStart(...) so that this class
 * tack onto the automatic pin prompting behavior.
 * <p/>
 * 4) Implement the PinCheckListener to react to results of the PIN check appropriately.
 */
public class PinCheckFeature {

    /** Declared request code for the request to authenticate with ParentalControls. */
    public static final int AUTHENTICATE_PARENTAL_CONTROL_REQUEST_CODE = 8;
    /** The listener that will be handed the results of the PIN check. */
    private PinCheckListener mPinCheckListener;
    /** Delegation to the {@link com.amazon.avod.contentrestriction.ParentalControls} object. */
    private ParentalControls mParentalControls;
    /** Listener used when no one is waiting for the results of the PIN check. */
    private static final PinCheckListener NO_OP_LISTENER = new NoopPinCheckListener();

    /**
     * Uses the shared ParentalControls instance. Tests pass their own through the package-private
     * constructor.
     */
    public PinCheckFeature() {
        this(ParentalControls.getInstance());
    }

    @VisibleForTesting
    PinCheckFeature(@Nonnull final ParentalControls parentalControls) {
        // Starting from the no-op listener means mPinCheckListener is never null. Results that
        // arrive before setPinCheckListener are only logged.
        mPinCheckListener = NO_OP_LISTENER;
        mParentalControls = Preconditions.checkNotNull(parentalControls, "parentalControls");
    }

    /**
     * This also removes a PersistantPinCheckListener, which onActivityResult never clears on its
     * own.
     */
    public void clearPinCheckListener() {
        mPinCheckListener = NO_OP_LISTENER;
    }

    /**
     * Called by the Activity when the onActivityResult(...) is called in that activity.
     */
    public void onActivityResult(final int requestCode, final int resultCode) {
        // Grab the listener as a local variable and then clear it. After the listener has received the
        //  result, we want it to be removed to reduce the chance of a second set of results getting
        //  handled by a pin listener.
        final PinCheckListener listener = mPinCheckListener;
        // The listener is copied before any clearing, so this call still reports to it. A one-shot
        // listener is dropped before it runs, so a listener it sets from inside its callback
        // survives. This clearing happens only for the PIN request code.
        if (requestCode == AUTHENTICATE_PARENTAL_CONTROL_REQUEST_CODE
                && !(mPinCheckListener instanceof PersistantPinCheckListener)) {
            mPinCheckListener = NO_OP_LISTENER;
        }

        // Results carrying any other request code reach no listener.
        if (requestCode == AUTHENTICATE_PARENTAL_CONTROL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                listener.onPinCheckSucceeded();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                listener.onPinCheckFailed();
            } else {
                // Any result code other than OK or CANCELED counts as a failed check, so a PIN
                // request always ends in exactly one callback.
                DLog.errorf("Unexpected result code from ParentalControls authentication activity: %s", resultCode);
                listener.onPinCheckFailed();
            }
        }
    }

    /**
     * Called by the Activity when the onActivityStart(...) is called in that activity.
     */
    public void onActivityStart(@Nonnull final Activity thisActivity) {
        // Block the app behind the PIN when the application lock is enabled.
        if (mParentalControls.isPinOn() && mParentalControls.isParentalControlled(RestrictedActionType.APPLICATION_LOCK)) {
            // Both the PIN and the application lock must be on. The lock prompt is launched from
            // this activity, and then this activity finishes so it is not left running behind the
            // prompt.
            DLog.logf("Application Lock is turned on; blocking app from starting");
            mParentalControls.startActivity(thisActivity, RestrictedActionType.APPLICATION_LOCK);
            thisActivity.finish();
        }
    }

    /**
     * Sets the listener that will receive the results of the next PIN check.
     */
    public void setPinCheckListener(@Nonnull final PinCheckListener listener) {
        // Replaces any earlier listener, persistent or not, so only one listener receives each
        // result. A null listener throws NullPointerException.
        mPinCheckListener = Preconditions.checkNotNull(listener);
    }

    /**
     * Delegate that wishes to be informed of the results of the PIN check will get information through this listener.
     */
    public static interface PinCheckListener {
        void onPinCheckSucceeded();

        void onPinCheckFailed();
    }

    /**
     * Convenience interface to mark that this listener should be persisted across multiple PIN requests. If not specified,
     * the listener will be removed after it receives the first PIN result.
     */
    public static interface PersistantPinCheckListener extends PinCheckListener {
        // No extra capabilities added by this interface.
    }

    /**
     * Marker interface denoting an Activity that hooks up the care and feedings of a {@link PinCheckFeature}.
     * <p/>
     * To use this, implement getPinCheckFeature() and have it return an initialized PinCheckFeature instance.
     */
    public static interface PinCheckingActivity {
        @Nonnull
        PinCheckFeature getPinCheckFeature();
    }

    /**
     * NoPin implementation of the listener for returning back the results of the PIN check.
     */
    private static class NoopPinCheckListener implements PinCheckListener {
        /**
         * Only logs. A result with no registered listener is otherwise ignored.
         */
        @Override
        public void onPinCheckSucceeded() {
            DLog.logf("No transition available to handle successful PIN response. The PIN result must be"
                    + " getting handled elsewhere as it's not part of a StageChain");
        }

        @Override
        public void onPinCheckFailed() {
            DLog.logf("No transition available to handle failed PIN response. The PIN result must be"
                    + " getting handled elsewhere as it's not part of a StageChain");
        }
    }
}
