package com.amazon.avod.userdownload;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.listeners.SetListenerProxy;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * Manages WAN downloading configuration
 */
public class DownloadWanConfig extends ConfigBase {

    /**
     * Holder idiom: INSTANCE is created on the first getInstance() call, and class initialization
     * makes it thread-safe.
     */
    private static class Holder {
        private static final DownloadWanConfig INSTANCE = new DownloadWanConfig();
    }

    public static final DownloadWanConfig getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * What to do when the download WAN preferences change.
     */
    public interface WanDownloadPreferenceChangeListener {
        public void onWANDownloadPreferenceChanged();
    }

    /**
     * Forwards one preference-change call to every registered listener.
     */
    private static class PreferenceChangeListenerProxy extends
            SetListenerProxy<WanDownloadPreferenceChangeListener> implements
            WanDownloadPreferenceChangeListener {
        @Override
        public void onWANDownloadPreferenceChanged() {
            for (final WanDownloadPreferenceChangeListener listener : getListeners()) {
                listener.onWANDownloadPreferenceChanged();
            }
        }
    }

    private final PreferenceChangeListenerProxy mPreferenceChangeListenerProxy = new PreferenceChangeListenerProxy();

    /** Determines whether WAN downloading is supported */
    private final ConfigurationValue<Boolean> mSupportsWANDownloading = newBooleanConfigValue("isWANDownloadingSupported",
            true, ConfigType.SERVER);

    /** Determines whether WAN downloading has been disabled by the user */
    private final ConfigurationValue<Boolean> mIsWANDownloadingDisabledByUser = newBooleanConfigValue("only_download_on_wifi",
            true, ConfigType.ACCOUNT);

    @VisibleForTesting
    DownloadWanConfig() {
        super(DownloadWanConfig.class.getName());
    }

    /**
     * Attaches a preference change listener if not present
     * @param listener The listener to add
     */
    public void addPreferenceChangeListener(@Nonnull final WanDownloadPreferenceChangeListener listener) {
        mPreferenceChangeListenerProxy.addListener(listener);
    }

    /**
     * Get the WAN downloading user preference setting
     * @return true if the user hasn't explicitly disabled WAN downloading; false otherwise
     */
    public boolean isWANDownloadingEnabledByUser() {
        // Inverts the stored flag: true here means the user has not disabled WAN downloading.
        return !mIsWANDownloadingDisabledByUser.getValue();
    }

    /**
     * Removes a preference change listener
     * @param listener The listener to remove
     */
    public void removePreferenceChangeListener(@Nonnull final WanDownloadPreferenceChangeListener listener) {
        mPreferenceChangeListenerProxy.removeListener(listener);
    }

    /**
     * Enables (true) or disables (false) WAN downloading
     * @param isWANDownloadingEnabled Enable or disable preference
     */
    public void setWANDownloadingEnabledByUser(final boolean isWANDownloadingEnabled) {
        // Listeners are notified on every call, even when the value did not change.
        mIsWANDownloadingDisabledByUser.updateValue(!isWANDownloadingEnabled);

        // tell all interested listeners about the preference change
        mPreferenceChangeListenerProxy.onWANDownloadPreferenceChanged();
    }

    /**
     * Specifies whether WAN downloading is allowed on this target platform
     *
     * @return true if the target platform supports wan downloading; otherwise,
     *         false
     */
    public boolean supportsWANDownloading() {
        // Server-side support only; the user preference is not consulted here.
        return mSupportsWANDownloading.getValue();
    }
}
