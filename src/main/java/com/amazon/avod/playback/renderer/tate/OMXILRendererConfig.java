package com.amazon.avod.playback.renderer.tate;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Configs of the OMXIL (secure path) renderer.
 */
public class OMXILRendererConfig extends MediaConfigBase {
    public static final OMXILRendererConfig INSTANCE = new OMXILRendererConfig();

    /**
     * Whether clear (unencrypted) content is sent down the secure decode path too.
     */
    private final ConfigurationValue<Boolean> mSendClearContentToSecurePath =
            newBooleanConfigValue("omxil_sendClearContentToSecurePath", false, ConfigType.SERVER);

    /**
     * Whether clear interstitials of encrypted content are sent down the secure decode path.
     */
    private final ConfigurationValue<Boolean> mSendClearIntersititalsToSecurePath =
            newBooleanConfigValue("omxil_sendClearIntersititalsToSecurePath", true, ConfigType.SERVER);

    /**
     * Whether the native player is kept alive between sessions.
     */
    private final ConfigurationValue<Boolean> mIsLongLivedAIVPlayEnabled =
            newBooleanConfigValue("omxil_isLongLivedAIVPlayEnabled", false, ConfigType.SERVER);

    private OMXILRendererConfig() {
    }

    public boolean getSendClearContentToSecurePath() {
        return mSendClearContentToSecurePath.getValue();
    }

    public boolean shouldSendClearIntersititalsToSecurePath() {
        return mSendClearIntersititalsToSecurePath.getValue();
    }

    public boolean isLongLivedAIVPlayEnabled() {
        return mIsLongLivedAIVPlayEnabled.getValue();
    }
}
