package com.amazon.avod.client.activity.feature;

import android.content.Intent;

import com.amazon.avod.util.IntentUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Tracks if this Activity was launched directly from an external intent, in which case we will move the task to the back stack before finishing.
 */
@NotThreadSafe
public class AppEntryPointTrackerFeature {

    /**
     * String which will be set as a boolean value on an intent to specify if the intent should be interpreted as an entry point for the navigation back stack.
     */
    private static final String INTENT_BOOLEAN_SETTER_STRING = "isAppEntryPoint";

    /**
     * If the incoming intent is one of these, it represents the beginning of the back stack.
     */
    private static final ImmutableSet<String> APP_ENTRY_POINT_ACTIONS = ImmutableSet.<String>builder()
            .add(Intent.ACTION_MAIN)
            .add("com.amazon.avod.intent.action.SETTINGS")
            .add("com.amazon.avod.intent.action.VIEW_YVL_DEVICE")
            .build();

    /**
     * Stays null until determineAppEntryPointStateFromIntent runs; until then shouldMoveTaskToBack
     * returns false and wasLaunchedInternally returns true.
     */
    private AppEntryPointState mAppEntryPointState;

    /**
     * @see AppEntryPointTrackerFeature#isAppEntryPoint(Intent)
     */
    private boolean isAppEntryDelegate(final Intent intent) {
        return intent.getBooleanExtra("com.amazon.avod.EXTRA_BOOLEAN_ACTIVITY_IS_APP_ENTRY_DELEGATE", false);
    }

    /**
     * @param intent the validated, non-null intent
     * @return if the incoming intent is one of these, it represents the beginning of the back stack.
     */
    private boolean isAppEntryPoint(final Intent intent) {
        // getDataString can return null; substituting an empty string keeps the startsWith check
        // below from throwing, and it never matches.
        final String scheme = intent.getDataString() == null ? "" : intent.getDataString();
        final String appAction = intent.getAction();
        final Set<String> appCategories = intent.getCategories();
        final boolean isAppEntryPoint = intent.getBooleanExtra(INTENT_BOOLEAN_SETTER_STRING, false);

        // Any one test is enough. getCategories returns null when the intent has no categories,
        // hence the null guard before contains.
        return APP_ENTRY_POINT_ACTIONS.contains(appAction)
                || (appCategories != null && appCategories.contains("amazon.intent.category.SETTINGS"))
                || isAppEntryPoint
                || IntentUtils.isDeepLinkIntent(intent)
                || scheme.startsWith("content://com.amazon.avod");
    }

    /**
     * Sets a flag on the intent specifying that the intent should be
     * recognized as limiting the back stack.
     */
    @Nonnull
    public static Intent markIntentForEntryPoint(@Nonnull final Intent intent) {
        Preconditions.checkNotNull(intent);
        // Sets the same key that isAppEntryPoint(Intent) reads, so a marked intent always counts
        // as an entry point. putExtra returns this same intent, which allows chaining.
        return intent.putExtra(INTENT_BOOLEAN_SETTER_STRING, true);
    }

    public void determineAppEntryPointStateFromIntent(@Nonnull final Intent intent) {
        // The entry point check runs first, so an intent that also carries the delegate extra
        // becomes APP_ENTRY_POINT. Only that state makes isAppEntryPoint() true.
        if (isAppEntryPoint(intent)) {
            mAppEntryPointState = AppEntryPointState.APP_ENTRY_POINT;
        } else if (isAppEntryDelegate(intent)) {
            mAppEntryPointState = AppEntryPointState.APP_ENTRY_POINT_DELEGATE;
        } else {
            mAppEntryPointState = AppEntryPointState.IN_APP;
        }
    }

    public boolean isAppEntryPoint() {
        return (mAppEntryPointState == AppEntryPointState.APP_ENTRY_POINT);
    }

    /**
     * A special flag to allow use of the system to move our task to the back stack instead of popping
     * each activity individually off of the task stack.
     *
     * @return Whether we were launched from an external activity.
     */
    public boolean shouldMoveTaskToBack() {
        // True for both APP_ENTRY_POINT and APP_ENTRY_POINT_DELEGATE, but false for IN_APP or
        // before any intent was evaluated.
        return mAppEntryPointState != null && mAppEntryPointState.getWasLaunchedExternally();
    }

    /*
     * Inverse used for consistency with method name, or if call-site is much more readable with negation.
     */
    public boolean wasLaunchedInternally() {
        // This is always the exact negation of shouldMoveTaskToBack, so the two must change
        // together.
        return !(mAppEntryPointState != null && mAppEntryPointState.getWasLaunchedExternally());
    }

    /**
     * Enum to represent the possible AppEntryPointState values.
     */
    private enum AppEntryPointState {
        /**
         * An activity has been directly launched by an external intent.
         */
        APP_ENTRY_POINT(true),

        /**
         * An activity has been launched as a delegate of an APP_ENTRY_POINT activity.
         */
        APP_ENTRY_POINT_DELEGATE(true),

        /**
         * An activity has been launched from an internal source.
         */
        IN_APP(false);

        private final boolean mWasLaunchedExternally;

        AppEntryPointState(final boolean wasLaunchedExternally) {
            mWasLaunchedExternally = wasLaunchedExternally;
        }

        public boolean getWasLaunchedExternally() {
            return mWasLaunchedExternally;
        }
    }

}
