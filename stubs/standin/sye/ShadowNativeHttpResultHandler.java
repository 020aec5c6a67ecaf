// Stands in for the Sye engine (the native library "syendk") at NativeHttpResultHandler's JNI member, in Robolectric
// runs (robolectric.properties names this shadow): the HTTP transport's result goes back to the engine's stand-in
// request that waits under the callback pointer.
package standin.sye;

import com.valvovik.sye.syeClient.NativeHttpResultHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeHttpResultHandler.class, isInAndroidSdk = false)
public class ShadowNativeHttpResultHandler {
    @Implementation
    protected void onResult(long callbackPointer, String responseBody, int responseCode) {
        SyeEngineStandIn.onHttpResult(callbackPointer, responseBody, responseCode);
    }
}
