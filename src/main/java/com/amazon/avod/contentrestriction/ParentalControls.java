package com.amazon.avod.contentrestriction;

import android.app.Activity;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public abstract class ParentalControls {

    /**
     * This is volatile so a value written by initialize on one thread is visible to getInstance on
     * others.
     */
    private static volatile ParentalControls sParentalControls;
    
    /** The default timeout for how long to wait to confirm the latch initialization. */
    private static final long LATCH_TIMEOUT_SECONDS = 30;
    
    /** Time unit for the latch timeout (seconds). */
    private static final TimeUnit LATCH_TIMEOUT_UNIT = TimeUnit.SECONDS;
    
    /**
     * The initialization latch. This prevents race conditions by forcing {@link #initialize}
     * to be called before {@link #getInstance}.
     */
    private static volatile InitializationLatch sInitializationLatch = new InitializationLatch("ParentalControls");

    /**
     * Gets the global instance of {@link ParentalControls}.
     *
     * @return The global instance of {@link ParentalControls}.
     */
    @Nonnull
    public static ParentalControls getInstance() {
        // This goes through the latch before returning, so getInstance is not meant to hand out
        // the instance before initialize finishes.
        sInitializationLatch.checkInitialized();
        return sParentalControls;
    }
    
    /**
     * Initializes the global {@link ParentalControls}.
     * This must be called before {@link #getInstance}.
     */
    public static void initialize(@Nonnull final ParentalControls parentalControls) {
        // The order matters: the latch is started, then the instance is stored, then the latch is
        // completed. The instance is set before completion, so a caller released by the latch sees
        // it.
        sInitializationLatch.start(LATCH_TIMEOUT_SECONDS, LATCH_TIMEOUT_UNIT);
        sParentalControls = Preconditions.checkNotNull(parentalControls, "parentalControls");
        sInitializationLatch.complete();
    }

    @OnlyForTesting
    public static void resetInstance() {
        // A fresh latch is installed along with the null instance, so the next getInstance waits
        // on a new initialize call.
        sInitializationLatch = new InitializationLatch("ParentalControls");
        sParentalControls = null;
    }


    /**
    * Indicates where there is a provider that manages content restrictions
    *
    * @return true, if parental controls are supported
    */
    public abstract boolean hasRestrictionsProvider();

    /**
     * Indicates whether the parental controls PIN is on.
     *
     * @return true, if the PIN is on.
     */
    public abstract boolean isPinOn();
    
    /**
     * Checks if the parental controls are active for a restricted action.
     *
     * @param restrictedAction An enum for user actions we restrict with parental Controls.
     * @return true, if a Pin check should be shown for the given restricted action.
     */
    public abstract boolean isParentalControlled(final RestrictedActionType restrictedAction);

    /**
     * Starts an activity for a particular restricted action.
     *
     * @param activity The Activity attempting to start another Activity.
     * @param restrictedAction An enum for user actions we restrict with parental Controls.
     */
    public abstract void startActivity(final Activity activity, final RestrictedActionType restrictedAction);

}
