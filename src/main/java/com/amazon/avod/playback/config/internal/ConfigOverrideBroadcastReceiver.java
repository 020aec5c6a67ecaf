package com.amazon.avod.playback.config.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.amazon.avod.playback.util.DLog;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

/**
 * ConfigOverrideBroadcastReceiver responds to specific broadcasts, and overrides the value of any config key
 * value stored in our shared prefs with the value received within the broadcast.
 * This class is only registered when debug configuration is enabled or local overrides are allowed by the server.
 */
public class ConfigOverrideBroadcastReceiver extends BroadcastReceiver {

    /** The broadcast intent command received within the app. */
    public static final String INTENT_COMMAND = "avodoverrideconfig";
    /** Key to specify a key-value pair in intent shared preference. */
    public static final String INTENT_EXTRA_KEY = "key";
    /** Key to specify a value in intent shared preference. */
    public static final String INTENT_EXTRA_VALUE = "value";
    /** Key to specify an action in intent shared preference. */
    public static final String INTENT_EXTRA_ACTION = "action";
    /** Key to delete a key remotely. */
    public static final String INTENT_EXTRA_REMOVE = "remove";
    public static final String INTENT_ACTION_PRINT_COMMAND = "print";
    public static final String INTENT_ACTION_CLEAR_COMMAND = "clear";
    /** Appended to the app's package name, the signature permission that a sender of the broadcast must hold. */
    public static final String INTENT_PERMISSION_SUFFIX = ".permission.OVERRIDE_CONFIG";

    /**
     * The shared preference supplier is the source of all overrides that were set.
     */
    private final Supplier<SharedPreferences> mOverrideSupplier;

    /**
     * Creates a {@link ConfigOverrideBroadcastReceiver} that defers the loading of its {@link SharedPreferences}
     * file until it is needed.
     *
     * @param overrideSupplier the supplier of a non-null {@link SharedPreferences} which will be referenced every time
     * a broadcast message is received.
     */
    public ConfigOverrideBroadcastReceiver(final Supplier<SharedPreferences> overrideSupplier) {
       mOverrideSupplier = Suppliers.memoize(overrideSupplier);
    }

    /**
     * Registers this broadcast receiver with the Android system, to receive intents meant for config overrides
     * from this app only: not exported, and from a sender holding the app's signature permission.
     * @param context the context used to register the receiver.
     */
    public void register(final Context context) {
        context.registerReceiver(this, new IntentFilter(INTENT_COMMAND), context.getPackageName() + INTENT_PERMISSION_SUFFIX,
                null, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Called when this receives a broadcast intent matching its INTENT_COMMAND.
     * The intent is used to add an override, per the INTENT_EXTRA_KEY flag and the INTENT_EXTRA_VALUE flag,
     * to remove one, per the INTENT_EXTRA_REMOVE flag, or to run an INTENT_EXTRA_ACTION.
     *
     * @param ctx the context of the broadcast, unused in this implementation.
     * @param intent the intent received from the broadcast.
     */
    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        // Get the key and value
        final String key = intent.getStringExtra(INTENT_EXTRA_KEY);
        final String value = intent.getStringExtra(INTENT_EXTRA_VALUE);
        if (key != null && value != null) {
            putConfig(key, value);
            printOverrides();
        } else {
            final String removeKey = intent.getStringExtra(INTENT_EXTRA_REMOVE);
            if (removeKey != null) {
                deleteConfig(removeKey);
                printOverrides();
            } else {
                final String action = intent.getStringExtra(INTENT_EXTRA_ACTION);
                if (action != null) {
                    switch (action) {
                        case INTENT_ACTION_PRINT_COMMAND:
                            printOverrides();
                            break;
                        case INTENT_ACTION_CLEAR_COMMAND:
                            clear();
                            printOverrides();
                            break;
                        default:
                            DLog.errorf("ConfigOverride intent action unrecognized. Acceptable action commands are \"%s\" and \"%s\"",
                                    INTENT_ACTION_PRINT_COMMAND, INTENT_ACTION_CLEAR_COMMAND);
                            DLog.errorf("ConfigOverride Acceptable key action is --es %s {key} --es %s {value}", INTENT_EXTRA_KEY, INTENT_EXTRA_VALUE);
                            DLog.errorf("ConfigOverride Acceptable remove action is --es %s {key}", INTENT_EXTRA_REMOVE);
                            break;
                    }

                }
            }
        }
    }

    /**
     * Overrides this key.
     */
    private void putConfig(final String key, final String value) {
        DLog.errorf("ConfigOverride adding override for key=%s, value=%s", key, value);
        mOverrideSupplier.get().edit().putString(key, value).commit();
    }

    /**
     * Deletes an override for this key.
     */
    private void deleteConfig(final String key) {
        DLog.errorf("ConfigOverride removing override for key=%s", key);
        mOverrideSupplier.get().edit().remove(key).commit();
    }

    /**
     * Loops through all existing overrides, and logs them.
     */
    private void printOverrides() {
        final Map<String, ?> items = mOverrideSupplier.get().getAll();
        DLog.errorf("------------------------ ConfigOverride Printing all config overrides ------------------------");
        for (final Map.Entry<String, ?> entry : items.entrySet()) {
                DLog.errorf("ConfigOverride key: %s value: %s", entry.getKey(), entry.getValue());
            }
        DLog.errorf("------------------------ ConfigOverride Done printing all config overrides ------------------------");
    }

    /**
     * Clears all previous local overrides.
     */
    private void clear() {
        DLog.errorf("ConfigOverride removing all overrides");
        mOverrideSupplier.get().edit().clear().commit();
    }
}
