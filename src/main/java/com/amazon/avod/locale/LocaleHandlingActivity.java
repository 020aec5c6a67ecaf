package com.amazon.avod.locale;

/**
 * An activity that updates itself when the application's locale changes, instead of being
 * recreated.
 */
public interface LocaleHandlingActivity {
    /**
     * Called on the main thread after the activity's context was given the new locale.
     */
    void onLocaleChanged();
}
