/*
 * Exposes one client weblab, looked up by a fixed key, alongside the config prefix passed to the
 * base class, as a single lazily built instance. Callers ask whether the current treatment turns
 * Charon sync on, read the treatment or weblab name, and can set or clear a debug override or
 * record a trigger.
 */
package com.amazon.avod.userdownload.sync;

import amazon.android.config.ConfigBase;

import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Defines weblab and static config relevant to Charon Sync  
 */
public class CharonSyncConfig extends ConfigBase {
    /**
     * Singleton holder class so that the Singleton instance gets initialized lazily.
     */
    private static class SingletonHolder {
        /**
         * Built on the first getInstance call, since the holder class is loaded only then.
         */
        public static final CharonSyncConfig sInstance = new CharonSyncConfig();
    }
    
    private CharonSyncConfig() {
        super("aiv.CharonSyncConfig");
    }
    
    public static CharonSyncConfig getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Looked up once when the instance is built; isCharonSyncEnabled treats null as off, while
     * every other method here requires it to be non-null.
     */
    private final MobileWeblab mMobileWeblab = ActiveWeblabs.getClientSdkWeblabs().get("AV_ANDROID_CHARON_SYNC_INTEGRATION_198672");

    /*
     * Whether Charon sync integration is enabled (weblab treatment T1)
     */
    public boolean isCharonSyncEnabled() {
        // Any current treatment other than T1, or a missing weblab, gives false.
        return mMobileWeblab != null && mMobileWeblab.getCurrentTreatment().equals(WeblabTreatment.T1);
    }
    
    public WeblabTreatment getTreatment() {
        return mMobileWeblab.getCurrentTreatment();
    }
    
    public String getWeblabName() {
        return mMobileWeblab.getName();
    }
    
    public boolean isDebugOverrideEnabled() {
        return mMobileWeblab.isDebugOverrideEnabled();
    }
    
    public void resetDebugStyleOverride() {
        mMobileWeblab.resetDebugOverride();
    }
    
    public void setDebugStyleOverride(@Nonnull final WeblabTreatment debugStyleTreatment) {
        Preconditions.checkNotNull(debugStyleTreatment, "treatment");
        mMobileWeblab.setDebugOverride(debugStyleTreatment);
    }
    
    public void triggerWeblab() {
        mMobileWeblab.trigger();
    }
}
