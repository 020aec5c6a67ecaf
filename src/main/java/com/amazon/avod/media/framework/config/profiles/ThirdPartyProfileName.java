package com.amazon.avod.media.framework.config.profiles;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.json.NamedEnum;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A type safe enum containing the named profiles that the 3P Configuration Server is able to
 * send results down for.
 */
public enum ThirdPartyProfileName implements NamedEnum {
    /**
     * Constant names are the config format: the server profile map is keyed by them and getValue
     * returns name(), so renaming a constant changes what the server must send.
     */
    SD,
    SD_MEDIACODEC_SOFTWARE_PLAYREADY,
    HD,
    HD_HEVC,
    HDR,
    UHD_HDR;

    /**
     * Converts a String representation of a profile name (for example "SD" or "HD") and returns
     * it in the form of a ThirdPartyProfileName, or null if there is no matching profile.
     */
    @Nullable
    public static ThirdPartyProfileName fromProfileString(@Nullable final String profileString){
        ThirdPartyProfileName profileName = null;
        if (profileString != null) {
            try {
                // Trims and upper-cases with Locale.US, so " hd " resolves to HD on any device
                // locale. An unknown name is logged and gives null instead of throwing.
                profileName = ThirdPartyProfileName.valueOf(profileString.trim().toUpperCase(Locale.US));
            } catch (final IllegalArgumentException e) {
                DLog.warnf("No matching Profile found for: %s", profileString);
            }
        }
        return profileName;
    }

    /*
     * @inheritDoc
     */
    @Override
    @Nonnull
    public String getValue() {
        return name();
    }
}
