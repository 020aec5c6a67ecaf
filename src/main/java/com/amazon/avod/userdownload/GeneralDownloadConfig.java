package com.amazon.avod.userdownload;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Server configuration that applies to every download.
 */
public class GeneralDownloadConfig extends ConfigBase {

    private static class Holder {
        private static final GeneralDownloadConfig INSTANCE = new GeneralDownloadConfig();
    }

    public static GeneralDownloadConfig getInstance() {
        return Holder.INSTANCE;
    }

    /** Whether new downloads are stored as one file rather than as fragments. */
    private final ConfigurationValue<Boolean> mIsSingleFileDownloadEnabled = newBooleanConfigValue("isSingleFileDownloadEnabled",
            false, ConfigType.SERVER);

    private GeneralDownloadConfig() {
        super(GeneralDownloadConfig.class.getName());
    }

    public boolean isSingleFileDownloadEnabled() {
        return mIsSingleFileDownloadEnabled.getValue();
    }
}
