// Stands in for the device's Wi-Fi lock (android.net.wifi.WifiManager.WifiLock) in Robolectric runs: Robolectric's
// WifiManager makes its locks without calling their constructor, so the lock has no binder and its toString, which
// the platform synchronizes on that binder, throws. As on the device, the lock describes itself by its tag, its type
// and whether it is held. Named in src/test/resources/robolectric.properties.
package standin.device;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = WifiManager.WifiLock.class, isInAndroidSdk = false)
public class ShadowDeviceWifiLock extends ShadowWifiManager.ShadowWifiLock {
    @RealObject
    private WifiManager.WifiLock mRealLock;

    @Override
    @Implementation
    public String toString() {
        final String tag = ReflectionHelpers.getField(mRealLock, "mTag");
        final int type = ReflectionHelpers.getField(mRealLock, "mLockType");
        return "WifiLock{ " + tag + "; type=" + type + "; held=" + isHeld() + "; }";
    }
}
