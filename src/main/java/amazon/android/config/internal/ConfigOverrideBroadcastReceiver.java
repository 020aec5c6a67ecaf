/*
 * Lets broadcasts add, remove, list or clear string overrides held in a SharedPreferences store
 * supplied by the caller. onReceive checks the extras in a fixed order. A key plus value writes an
 * override; otherwise a remove extra deletes one; otherwise an action extra selects print or
 * clear. Every change is followed by logging the full override set. Broadcasts are delivered only
 * after register has been called, and only from senders holding the package-derived permission.
 */
package amazon.android.config.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.amazon.avod.util.DLog;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.Map;

/**
 * Defines a receiver for overriding any config defined in an ConfigBase subclass.
 */
public class ConfigOverrideBroadcastReceiver extends BroadcastReceiver {

    /**
     * The action the IntentFilter in register matches; broadcasts with any other action are not
     * delivered to onReceive.
     */
    public static final String INTENT_COMMAND = "avodoverrideconfig";
    public static final String INTENT_ACTION_PRINT_COMMAND = "print";
    public static final String INTENT_ACTION_CLEAR_COMMAND = "clear";
    /** Appended to the app's package name, the signature permission that a sender of the broadcast must hold. */
    public static final String INTENT_PERMISSION_SUFFIX = ".permission.OVERRIDE_CONFIG";

    /**
     * Both key and value must be present for a write. A key alone falls through to the remove and
     * action checks and is otherwise ignored.
     */
    public static final String INTENT_EXTRA_KEY = "key";
    public static final String INTENT_EXTRA_VALUE = "value";
    public static final String INTENT_EXTRA_REMOVE = "remove";

    public static final String INTENT_EXTRA_ACTION = "action";

    /**
     * Nothing touches SharedPreferences until the first broadcast calls get on this supplier.
     */
    private final Supplier<SharedPreferences> mOverrideSupplier;

    public ConfigOverrideBroadcastReceiver(final Supplier<SharedPreferences> overrideSupplier) {
        // Memoize the shared prefs supplier so it is only resolved once across multiple override updates
        mOverrideSupplier = Suppliers.memoize(overrideSupplier);
    }

    private void clear() {
        DLog.errorf("ConfigOverride removing all overrides");
        // commit persists synchronously on the thread running onReceive, so the change is stored
        // before printOverrides lists what remains.
        mOverrideSupplier.get().edit().clear().commit();
    }

    private void deleteConfig(final String key) {
        DLog.errorf("ConfigOverride removing override for key=%s", key);
        // Removing a key that has no override leaves the store unchanged, but the log line is
        // still written.
        mOverrideSupplier.get().edit().remove(key).commit();
    }

    private void printOverrides() {
        final Map<String, ?> configOverrides = mOverrideSupplier.get().getAll();
        DLog.errorf("------------------------ ConfigOverride Printing all config overrides ------------------------");
        for (Map.Entry<String, ?> configOverride : configOverrides.entrySet()) {
            DLog.errorf("ConfigOverride key: %s value: %s", configOverride.getKey(), configOverride.getValue());
        }
        DLog.errorf("------------------------ ConfigOverride Done printing all config overrides ------------------------");
    }

    private void putConfig(final String key, final String value) {
        DLog.errorf("ConfigOverride adding override for key=%s, value=%s", key, value);
        // Stored as a string; a later put for the same key replaces the earlier value.
        mOverrideSupplier.get().edit().putString(key, value).commit();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Precedence example: extras key=a, value=1, remove=b write a=1 and ignore remove
        // entirely.
        final String key = intent.getStringExtra(INTENT_EXTRA_KEY);
        final String value = intent.getStringExtra(INTENT_EXTRA_VALUE);
        if (key != null && value != null) {
            putConfig(key, value);
            printOverrides();
        } else {
            // Reached when key or value is missing; remove carries the key to delete, not a flag.
            final String remove = intent.getStringExtra(INTENT_EXTRA_REMOVE);
            if (remove != null) {
                deleteConfig(remove);
                printOverrides();
            } else {
                // All recognized actions should have the action string, without brackets, e.g. "clear"
                final String action = intent.getStringExtra(INTENT_EXTRA_ACTION);
                // A broadcast with none of key+value, remove or action changes nothing and logs
                // nothing.
                if (action != null) {
                    switch (action) {
                        case INTENT_ACTION_PRINT_COMMAND:
                            printOverrides();
                            break;
                        case INTENT_ACTION_CLEAR_COMMAND:
                            clear();
                            printOverrides();
                            break;
                        // For an unknown action nothing is changed; the usage text lists the
                        // accepted forms.
                        default:
                            DLog.errorf("ConfigOverride intent action unrecognized. Acceptable action commands are \"%s\" and \"%s\"", INTENT_ACTION_PRINT_COMMAND, INTENT_ACTION_CLEAR_COMMAND);
                            DLog.errorf("ConfigOverride Acceptable key action is --es %s {key} --es %s {value}", INTENT_EXTRA_KEY, INTENT_EXTRA_VALUE);
                            DLog.errorf("ConfigOverride Acceptable remove action is --es %s {key}", INTENT_EXTRA_REMOVE);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the override broadcasts from this app only: not exported, and from a sender holding the app's
     * signature permission.
     */
    public void register(final Context context) {
        // For a package named com.example.app, the required permission is
        // com.example.app.permission.OVERRIDE_CONFIG. A null handler means onReceive, and so each
        // synchronous commit, runs on the main thread.
        context.registerReceiver(this, new IntentFilter(INTENT_COMMAND), context.getPackageName() + INTENT_PERMISSION_SUFFIX,
                null, Context.RECEIVER_NOT_EXPORTED);
    }
}
