// Stands in for the Sye engine (the native library "syendk") at NativeSyePlayerConfig's JNI members, in Robolectric
// runs (robolectric.properties names this shadow): the values are kept by handle in SyeEngineStandIn.
package standin.sye;

import com.valvovik.sye.syeClient.NativeSyePlayerConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeSyePlayerConfig.class, isInAndroidSdk = false)
public class ShadowNativeSyePlayerConfig {
    @Implementation
    protected long create() {
        return SyeEngineStandIn.createConfig();
    }

    @Implementation
    protected void setAllowSuperBurst(long handle, boolean allow) {
        SyeEngineStandIn.setConfigValue(handle, "allowSuperBurst", allow ? 1 : 0);
    }

    @Implementation
    protected int getLoadingStallHoldOffDurationMillis(long handle) {
        return SyeEngineStandIn.getConfigValue(handle, "loadingStallHoldOffDurationMillis");
    }

    @Implementation
    protected void setLoadingStallHoldOffDurationMillis(long handle, int millis) {
        SyeEngineStandIn.setConfigValue(handle, "loadingStallHoldOffDurationMillis", millis);
    }

    @Implementation
    protected int getPlayingStallHoldOffDurationMillis(long handle) {
        return SyeEngineStandIn.getConfigValue(handle, "playingStallHoldOffDurationMillis");
    }

    @Implementation
    protected void setPlayingStallHoldOffDurationMillis(long handle, int millis) {
        SyeEngineStandIn.setConfigValue(handle, "playingStallHoldOffDurationMillis", millis);
    }

    @Implementation
    protected int getPlayingStallThresholdMillis(long handle) {
        return SyeEngineStandIn.getConfigValue(handle, "playingStallThresholdMillis");
    }

    @Implementation
    protected void setPlayingStallThresholdMillis(long handle, int millis) {
        SyeEngineStandIn.setConfigValue(handle, "playingStallThresholdMillis", millis);
    }

    @Implementation
    protected int getPreferredInitialBitrate(long handle) {
        return SyeEngineStandIn.getConfigValue(handle, "preferredInitialBitrate");
    }

    @Implementation
    protected void setPreferredInitialBitrate(long handle, int bitrate) {
        SyeEngineStandIn.setConfigValue(handle, "preferredInitialBitrate", bitrate);
    }

    @Implementation
    protected int getPresentationDelayMillis(long handle) {
        return SyeEngineStandIn.getConfigValue(handle, "presentationDelayMillis");
    }

    @Implementation
    protected void setPresentationDelayMillis(long handle, int millis) {
        SyeEngineStandIn.setConfigValue(handle, "presentationDelayMillis", millis);
    }

    @Implementation
    protected int getStallPlayingThresholdMillis(long handle) {
        return SyeEngineStandIn.getConfigValue(handle, "stallPlayingThresholdMillis");
    }

    @Implementation
    protected void setStallPlayingThresholdMillis(long handle, int millis) {
        SyeEngineStandIn.setConfigValue(handle, "stallPlayingThresholdMillis", millis);
    }
}
