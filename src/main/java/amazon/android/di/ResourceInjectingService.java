package amazon.android.di;

import amazon.android.app.SharedPreferencesProxy;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.amazon.avod.locale.stringbundles.StringInjectingResources;

/**
 * A simple {@link Service} that, when instantiated, will be able to return modified values of strings from resources.
 */
public abstract class ResourceInjectingService extends Service {
    private Resources mStringInjectingResources;

    /** {@inheritDoc} */
    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Must follow super.attachBaseContext, because base assets and Resources exist only after
        // attachment. Until this runs, getResources() returns null.
        mStringInjectingResources = new StringInjectingResources(super.getAssets(), super
                .getResources().getDisplayMetrics(), super.getResources().getConfiguration());
    }

    /** {@inheritDoc} */
    @Override
    public Resources getResources() {
        // Returns the string-injecting wrapper in place of the base Resources.
        return mStringInjectingResources;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Wraps the {@link SharedPreferences} in a {@link SharedPreferencesProxy}.
     */
    @Override
    public SharedPreferences getSharedPreferences(final String name, final int mode) {
        return SharedPreferencesProxy.wrap(super.getSharedPreferences(name, mode));
    }

    /**
     * Called by Android when configuration changes.
     *
     * @param newConfiguration The new configuration.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfiguration) {
        // Recreate the string-injecting resources for the new configuration.
        mStringInjectingResources = new StringInjectingResources(
                super.getAssets(), super.getResources().getDisplayMetrics(), super
                .getResources().getConfiguration());
        // The wrapper is rebuilt before super runs. This service does not update
        // ConfigurationCache.
        super.onConfigurationChanged(newConfiguration);
    }
}
