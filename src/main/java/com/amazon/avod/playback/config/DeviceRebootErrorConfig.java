/*
 * Maps a media error to a playback error code, returning a device-reboot code when the error's
 * integer code is in a configurable set, and exposes one boolean flag. Both values live on a
 * single instance that is created lazily and returned by getInstance.
 */
package com.amazon.avod.playback.config;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.error.MediaException;

import java.util.Set;

public class DeviceRebootErrorConfig extends MediaConfigBase {

    private static final String OMX_MEDIA_SERVER_DIED = "0xBAD00003";
    private static final String ANDROID_UNKNOWN_ERROR = "0x80000000";
    private static final String OMX_TIMEOUT = "0x80001011";

    /**
     * The three codes above are the default when the key has no configured value. They are held as
     * strings and turned into an integer set only when read.
     */
    private final amazon.android.config.ConfigurationValue<Set<String>> mErrorsToSuggestDeviceReboot
            = newSemicolonDelimitedStringSetConfigurationValue("errorsToSuggestDeviceReboot",
                new String[]{OMX_MEDIA_SERVER_DIED, ANDROID_UNKNOWN_ERROR, OMX_TIMEOUT});

    private final amazon.android.config.ConfigurationValue<Boolean> mForwardPlaybackMetadataAvailableEventDuringRestart
            = newBooleanConfigValue("playback_forwardPlaybackMetadataAvailableEventDuringRestart", true);

    private DeviceRebootErrorConfig() { }

    private Set<Integer> getErrorsToSuggestDeviceReboot() {
        return createIntegerSetFromConfigurationValueStringSet(mErrorsToSuggestDeviceReboot);
    }

    public static DeviceRebootErrorConfig getInstance() {
        return Holder.INSTANCE;
    }

    public MediaErrorCode getPlaybackError(final MediaException mediaException) {
        MediaErrorCode playbackErrorToReturn;
        // A matching integer code yields DEVICE_REBOOT_REQUIRED. Any other code falls back to the
        // external form of the exception's own error code.
        if (getInstance().getErrorsToSuggestDeviceReboot().contains(mediaException.getIntegerErrorCode())) {
            playbackErrorToReturn = StandardErrorCode.DEVICE_REBOOT_REQUIRED;
        } else {
            playbackErrorToReturn = mediaException.getErrorCode().getExternalCode();
        }
        return playbackErrorToReturn;
    }

    public boolean shouldForwardPlaybackMetadataAvailableEventDuringRestart() {
        return mForwardPlaybackMetadataAvailableEventDuringRestart.getValue();
    }

    /**
     * The JVM initializes Holder once, on the first getInstance call, so the instance is created
     * lazily without explicit locking.
     */
    private static class Holder {
        private static final DeviceRebootErrorConfig INSTANCE = new DeviceRebootErrorConfig();
    }
}
