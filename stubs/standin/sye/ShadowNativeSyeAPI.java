// Stands in for the Sye engine (the native library "syendk") at NativeSyeAPI's JNI members, in Robolectric runs
// (robolectric.properties names this shadow): SyeEngineStandIn does the work.
package standin.sye;

import com.valvovik.sye.syeClient.IHTTPTransportFactoryWrapper;
import com.valvovik.sye.syeClient.NativeSyeAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeSyeAPI.class, isInAndroidSdk = false)
public class ShadowNativeSyeAPI {
    /**
     * Takes what SyeAPI.setup hands over, in its order: the device's hashed id, its manufacturer, model, OS version
     * and name, the SDK version, the HTTP transport factory and the caption font metrics.
     */
    @Implementation
    protected static void initialize(String deviceId, String manufacturer, String model, String osVersion,
            String deviceName, String sdkVersion, IHTTPTransportFactoryWrapper transportFactory, String fontMetrics) {
        SyeEngineStandIn.initialize(deviceId, transportFactory);
    }
}
