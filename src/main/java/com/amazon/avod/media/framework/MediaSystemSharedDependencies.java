package com.amazon.avod.media.framework;

import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data holder that contains the references to platform specific dependencies and will be available to all media experiences layers.
 */
public class MediaSystemSharedDependencies {

    public static final String SDK_PLAYER_NAME = "Android Player SDK";
    public static final String PV_PLAYER_NAME = "Android Player";

    private AndroidIdentity mIdentity;
    private DeviceIdentity mDeviceIdentity;
    private AndroidLocalization mLocalization;
    private String mTerminatorId;
    private String mPlayerName;

    /**
     * Private, so only SingletonHolder creates an instance, lazily on the first getInstance()
     * call.
     */
    private MediaSystemSharedDependencies() {
        // Eagerly initialize dependencies with defaults.
        mIdentity = Identity.getInstance();
        // Defaults come from other singletons, so the getters return usable values even if
        // initialize() is never called.
        mDeviceIdentity = DeviceProperties.getInstance();
        mLocalization = Localization.getInstance();

        // Default player name. Can be overridden via initialize().
        mPlayerName = PV_PLAYER_NAME;
    }

    @Nonnull
    public static MediaSystemSharedDependencies getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public DeviceIdentity getDeviceIdentity() {
        return mDeviceIdentity;
    }

    public AndroidIdentity getIdentity() {
        return mIdentity;
    }

    public AndroidLocalization getLocalization() {
        return mLocalization;
    }

    public String getTerminatorId() {
        return mTerminatorId;
    }

    /**
     * Set the platform specific dependencies using the initialized values.
     *
     * @param androidIdentity The provided instance of the AndroidIdentity.
     * @param deviceIdentity The provided instance of the DeviceIdentity.
     * @param localization The provided instance of AndroidLocalization.
     * @param terminatorId The set of terminator id if exists.
     * @param playerName The player name identifies the player.
     */
    public void initialize(@Nonnull final AndroidIdentity androidIdentity, @Nonnull final DeviceIdentity deviceIdentity,
            @Nullable final AndroidLocalization localization, @Nullable final String terminatorId, @Nonnull final String playerName) {
        // initialize() has no once-only guard. Each call replaces the identity values.
        mIdentity = Preconditions.checkNotNull(androidIdentity, "AndroidIdentity");
        mDeviceIdentity = Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        // A null localization keeps the current one instead of clearing it.
        if (localization != null) {
            mLocalization = localization;
        }

        // Unlike localization, a null terminatorId overwrites any previous value. It is also null
        // until initialize() runs.
        mTerminatorId = terminatorId;
        mPlayerName = playerName;
    }

    /**
     * This is an exact, case-sensitive match. Before any initialize(), it is false because the
     * default is PV_PLAYER_NAME. A null playerName passed to initialize() makes this throw
     * NullPointerException.
     */
    public boolean isSDKPlayer() {
        return mPlayerName.equals(SDK_PLAYER_NAME);
    }

    /**
     * Holder idiom: the JVM runs class initialization once, so INSTANCE is created exactly once
     * without explicit locking.
     */
    static class SingletonHolder {
        private static final MediaSystemSharedDependencies INSTANCE = new MediaSystemSharedDependencies();
    }
}
