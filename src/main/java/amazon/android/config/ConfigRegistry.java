package amazon.android.config;

import amazon.android.config.internal.ConfigOverrideBroadcastReceiver;
import amazon.android.config.internal.DefaultConfigEditor;
import amazon.android.config.internal.OverrideServerConfigEditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.avod.core.Framework;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Singleton that holds the {@link ConfigEditor} of each {@link ConfigType}. Each type is stored in a
 * shared preferences file of its own; SERVER and PLAYBACK_HEURISTICS values are read through the
 * local overrides (DEBUG_OVERRIDES). The editors can be handed out before {@link #initialize(Context)},
 * but reading or writing through them before it fails.
 */
public class ConfigRegistry {
    /** Shared preference file of the server configuration values. */
    public static final String SERVER_PREF_NAMESPACE = "ServerPreferences";
    /** Shared preference file of the local overrides of server values. */
    public static final String OVERRIDE_NAMESPACE = "OverrideServerConfigPreferences";
    public static final String PERSISTENT_PREF_NAMESPACE = "PersistentPreferences";
    public static final String INTERNAL_PREF_NAMESPACE = "InternalPreferences";
    public static final String PLAYBACK_HEURISTICS_NAMESPACE = "PlaybackHeuristicsPreferences";
    public static final String SDK_PREF_NAMESPACE = "SDKPreferences";
    public static final String ACCOUNT_PREF_NAMESPACE = "AccountPreferences";
    public static final String LOCALIZATION_PREF_NAMESPACE = "LocalizationPreferences";
    public static final String CACHE_PERSISTENCE_PREF_NAMESPACE = "CachePersistencePreferences";

    /** Server key that lets local override broadcasts in on a release build. */
    private static final String ALLOW_LOCAL_OVERRIDE_KEY = "framework_allowLocalConfigOverride";

    private static final ConfigRegistry sInstance = new ConfigRegistry();

    private volatile Context mContext;

    private final Supplier<SharedPreferences> mOverridePreferences = preferencesSupplier(OVERRIDE_NAMESPACE);

    private final Map<ConfigType, ConfigEditor> mEditors = ImmutableMap.<ConfigType, ConfigEditor>builder()
            .put(ConfigType.SERVER, new OverrideServerConfigEditor(preferencesSupplier(SERVER_PREF_NAMESPACE), mOverridePreferences))
            .put(ConfigType.USER, new DefaultConfigEditor(new Supplier<SharedPreferences>() {
                @Override
                public SharedPreferences get() {
                    return PreferenceManager.getDefaultSharedPreferences(getContext());
                }
            }, "User"))
            .put(ConfigType.INTERNAL, newDefaultEditor(INTERNAL_PREF_NAMESPACE))
            .put(ConfigType.PERSISTENT, newDefaultEditor(PERSISTENT_PREF_NAMESPACE))
            .put(ConfigType.SDK, newDefaultEditor(SDK_PREF_NAMESPACE))
            .put(ConfigType.PLAYBACK_HEURISTICS,
                    new OverrideServerConfigEditor(preferencesSupplier(PLAYBACK_HEURISTICS_NAMESPACE), mOverridePreferences))
            .put(ConfigType.DEBUG_OVERRIDES, new DefaultConfigEditor(mOverridePreferences, OVERRIDE_NAMESPACE))
            .put(ConfigType.ACCOUNT, newDefaultEditor(ACCOUNT_PREF_NAMESPACE))
            .put(ConfigType.LOCALIZATION, newDefaultEditor(LOCALIZATION_PREF_NAMESPACE))
            .put(ConfigType.CACHE_PERSISTENCE, newDefaultEditor(CACHE_PERSISTENCE_PREF_NAMESPACE))
            .build();

    @Nonnull
    public static ConfigRegistry getInstance() {
        return sInstance;
    }

    ConfigRegistry() {
    }

    /**
     * Binds every editor to the application's preferences. Local override broadcasts are listened
     * for on a debug configuration, or when the server allows it.
     *
     * @param context the application context
     */
    public void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "A valid Context must be supplied");
        final Context applicationContext = context.getApplicationContext();
        mContext = applicationContext != null ? applicationContext : context;
        try {
            if (Framework.isDebugConfigurationEnabled()
                    || "true".equals(getConfigEditor(ConfigType.SERVER).getStringConfig(ALLOW_LOCAL_OVERRIDE_KEY, "false"))) {
                new ConfigOverrideBroadcastReceiver(mOverridePreferences).register(mContext);
            }
        } catch (final RuntimeException e) {
            DLog.exceptionf(e, "Could not set up local config overrides");
        }
    }

    /**
     * @return the editor of the given type's values
     */
    @Nonnull
    public ConfigEditor getConfigEditor(@Nonnull final ConfigType configType) {
        Preconditions.checkNotNull(configType, "configType");
        return Preconditions.checkNotNull(mEditors.get(configType), "no editor for %s", configType);
    }

    @Nonnull
    private Context getContext() {
        return Preconditions.checkNotNull(mContext, "ConfigRegistry must be initialized before accessing the config values.");
    }

    @Nonnull
    private Supplier<SharedPreferences> preferencesSupplier(@Nonnull final String name) {
        return new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                return getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
            }
        };
    }

    @Nonnull
    private ConfigEditor newDefaultEditor(@Nonnull final String name) {
        return new DefaultConfigEditor(preferencesSupplier(name), name);
    }
}
