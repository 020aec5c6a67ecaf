package com.amazon.avod.playback.config.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.playback.config.ConfigEditor;
import com.amazon.avod.playback.config.ConfigType;
import com.amazon.avod.playback.core.Framework;
import com.amazon.avod.playback.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A {@link ConfigEditor} factory, singleton, that encapsulates the creation of configuration editors as well as their
 * initialization.
 */
public class ConfigEditorFactory {

    /**
     * The shared preference namespace of the server configuration values.
     */
    public static final String SERVER_PREF_NAMESPACE = "ServerPreferences";

    /**
     * The shared preference namespace of the local override configuration values.
     */
    public static final String OVERRIDE_NAMESPACE = "OverrideServerConfigPreferences";

    /**
     * The shared preference namespace of the persistent configuration values.
     */
    public static final String PERSISTENT_PREF_NAMESPACE = "PersistentPreferences";

    /**
     * The shared preference namespace of the internal configuration values.
     */
    public static final String INTERNAL_PREF_NAMESPACE = "InternalPreferences";

    /**
     * The shared preference namespace of playback heuristics.
     */
    public static final String PLAYBACK_HEURISTICS_NAMESPACE = "PlaybackHeuristicsPreferences";

    /**
     * The shared preference namespace of configuration stored in app level preferences that can be accessed by SDK.
     */
    public static final String SDK_PREF_NAMESPACE = "SDKPreferences";

    /**
     * The broadcast receiver instance that receives override messages and applies them.
     */
    private ConfigOverrideBroadcastReceiver mConfigOverrideBroadcastReceiver;

    /**
     * Singleton reference holder.
     */
    @SuppressLint("StaticFieldLeak")
    private static class SingletonHolder {
        private static volatile ConfigEditorFactory sInstance = new ConfigEditorFactory();
    }

    private Context mContext;

    public static ConfigEditorFactory getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * A supplier of shared preferences that will be used for the local overrides.
     */
    private final Supplier<SharedPreferences> mOverridePreferences = new Supplier<SharedPreferences>() {
        @Override
        public SharedPreferences get() {
            Preconditions.checkNotNull(mContext,
                    "ConfigEditorFactory must be initialized before accessing the config values.");
            return mContext.getSharedPreferences(OVERRIDE_NAMESPACE, Context.MODE_PRIVATE);
        }
    };

    /**
     * The editor for the persistent configuration.
     */
    private final ConfigEditor getPersistentPreferencesEditor() {
        final Supplier<SharedPreferences> sharedPrefSupplier = new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                Preconditions.checkNotNull(mContext,
                        "ConfigEditorFactory must be initialized before accessing the config values.");
                return mContext.getSharedPreferences(PERSISTENT_PREF_NAMESPACE, Context.MODE_PRIVATE);
            }
        };

        return new DefaultConfigEditor(sharedPrefSupplier);
    }

    /**
     * The editor for the internal configuration.
     */
    private final ConfigEditor getInternalPreferencesEditor() {
        final Supplier<SharedPreferences> sharedPrefSupplier = new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                Preconditions.checkNotNull(mContext,
                        "ConfigEditorFactory must be initialized before accessing the config values.");
                return mContext.getSharedPreferences(INTERNAL_PREF_NAMESPACE, Context.MODE_PRIVATE);
            }
        };

        return new DefaultConfigEditor(sharedPrefSupplier);
    }

    /**
     * The editor for the debug override configuration. The server and playback heuristics editors consult the same
     * override preferences.
     */
    private final ConfigEditor getOverridePreferencesEditor() {
        return new DefaultConfigEditor(mOverridePreferences);
    }

    /**
     * Editor for the server configuration values, which takes the local overrides into account.
     */
    private final ConfigEditor getServerPreferencesEditor() {
        final Supplier<SharedPreferences> sharedPrefSupplier = new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                Preconditions.checkNotNull(mContext,
                        "ConfigEditorFactory must be initialized before accessing the config values.");
                return mContext.getSharedPreferences(SERVER_PREF_NAMESPACE, Context.MODE_PRIVATE);
            }
        };

        return new OverrideServerConfigEditor(sharedPrefSupplier, mOverridePreferences);
    }

    /**
     * Editor for the user configuration values, stored in the default shared preferences.
     */
    private final ConfigEditor getUserPreferencesEditor() {
        final Supplier<SharedPreferences> sharedPrefSupplier = new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                Preconditions.checkNotNull(mContext,
                        "ConfigEditorFactory must be initialized before accessing the config values.");
                return PreferenceManager.getDefaultSharedPreferences(mContext);
            }
        };
        return new DefaultConfigEditor(sharedPrefSupplier);
    }

    /**
     * Editor for the playback heuristics, which takes the local overrides into account.
     */
    private final ConfigEditor getPlaybackHeuristicsPreferencesEditor() {
        final Supplier<SharedPreferences> sharedPrefSupplier = new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                Preconditions.checkNotNull(mContext,
                        "ConfigEditorFactory must be initialized before accessing the config values.");
                return mContext.getSharedPreferences(PLAYBACK_HEURISTICS_NAMESPACE, Context.MODE_PRIVATE);
            }
        };
        return new OverrideServerConfigEditor(sharedPrefSupplier, mOverridePreferences);
    }

    /**
     * Editor for app configuration that can be accessed by SDK.
     */
    private final ConfigEditor getSdkPreferencesEditor() {
        return new DefaultConfigEditor(new SdkSharedPreferencesSupplier());
    }

    /**
     * A {@link com.google.common.base.Supplier} for {@link android.content.SharedPreferences} for the SDK preferences.
     */
    private class SdkSharedPreferencesSupplier implements Supplier<SharedPreferences> {
        @SuppressLint("WorldReadableFiles")
        @Override
        public SharedPreferences get() {
            Preconditions.checkState(mContext != null,
                    "ConfigEditorFactory must be initialized before accessing the config values.");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return mContext.getSharedPreferences(SDK_PREF_NAMESPACE, Context.MODE_WORLD_READABLE);
            }
            return mContext.getSharedPreferences(SDK_PREF_NAMESPACE, Context.MODE_PRIVATE);
        }
    }

    /** Map of editors, organized by scope. */
    private final Map<ConfigType, ConfigEditor> mEditors = ImmutableMap.<ConfigType, ConfigEditor>builder()
            .put(ConfigType.SERVER, getServerPreferencesEditor())
            .put(ConfigType.USER, getUserPreferencesEditor())
            .put(ConfigType.INTERNAL, getInternalPreferencesEditor())
            .put(ConfigType.PERSISTENT, getPersistentPreferencesEditor())
            .put(ConfigType.SDK, getSdkPreferencesEditor())
            .put(ConfigType.PLAYBACK_HEURISTICS, getPlaybackHeuristicsPreferencesEditor())
            .put(ConfigType.DEBUG_OVERRIDES, getOverridePreferencesEditor())
            .build();

    /**
     * Gets a {@link ConfigEditor} from the factory based on the scope of the configuration value.
     *
     * @param configType The scope of the configuration value.
     * @return a ConfigEditor instance.
     */
    public ConfigEditor getConfigEditor(final ConfigType configType) {
        Preconditions.checkState(mEditors.containsKey(configType));
        return mEditors.get(configType);
    }

    /**
     * Initialize all {@link ConfigEditor} instances created by this factory and hence all configuration values based
     * on those editors.
     *
     * @param context The application context. Must not be {@code null}.
     */
    public void initialize(final Context context) {
        mContext = Preconditions.checkNotNull(context, "A valid Context must be supplied");
        mConfigOverrideBroadcastReceiver = new ConfigOverrideBroadcastReceiver(mOverridePreferences);

        // only listen for local config override broadcasts if debug configuration is enabled or the server allows it.
        try {
            if (Framework.isDebugConfigurationEnabled() || mEditors.get(ConfigType.SERVER).getSharedPreferences().getString("framework_allowLocalConfigOverride", "false").equals("true")) {
                mConfigOverrideBroadcastReceiver.register(mContext);
            }
        } catch (final Exception exception) {
            DLog.exceptionf(exception, "Exception parsing local override config value");
        }
    }

    @VisibleForTesting
    ConfigEditorFactory() {
    }

    /**
     * Resets the singleton instance. Only for unit and integration tests.
     */
    @OnlyForTesting
    public static void resetInstance() {
        SingletonHolder.sInstance = new ConfigEditorFactory();
    }
}
