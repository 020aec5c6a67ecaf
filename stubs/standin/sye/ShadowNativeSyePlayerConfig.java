// Stands in for the Sye engine (the native library "syendk") at NativeSyePlayerConfig's JNI members, in Robolectric
// runs (robolectric.properties names this shadow): the preferred initial bitrate, the value that the player's stand-in
// reads, is kept by handle in SyeEngineStandIn.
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
    protected void setPreferredInitialBitrate(long handle, int bitrate) {
        SyeEngineStandIn.setConfigValue(handle, "preferredInitialBitrate", bitrate);
    }
}
