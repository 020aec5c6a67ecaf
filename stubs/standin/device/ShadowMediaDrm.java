// Stands in for the device's DRM (Android's MediaDrm and the vendor's DRM plugin behind it) in Robolectric runs, where
// MediaDrm's natives do nothing: no scheme is supported and openSession hands back null. This plain stand-in is the
// headset's DRM as far as the app reaches it: Widevine and PlayReady are supported and a session opens (the media
// system's DRM check opens one). It decrypts nothing and no key is asked for: the catalog's media is clear and its
// licenses are refused. Named in src/test/resources/robolectric.properties.
package standin.device;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = MediaDrm.class, isInAndroidSdk = false)
public class ShadowMediaDrm {
    /** Widevine's scheme. */
    public static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    /** PlayReady's scheme. */
    public static final UUID PLAYREADY = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");

    private static final AtomicInteger sNextSessionId = new AtomicInteger(1);

    private static boolean isSupported(final byte[] uuid) {
        final ByteBuffer buffer = ByteBuffer.wrap(uuid);
        final UUID scheme = new UUID(buffer.getLong(), buffer.getLong());
        return WIDEVINE.equals(scheme) || PLAYREADY.equals(scheme);
    }

    @Implementation
    protected static boolean isCryptoSchemeSupportedNative(final byte[] uuid, final String mimeType,
            final int securityLevel) {
        return isSupported(uuid);
    }

    @Implementation
    protected void native_setup(final Object mediaDrmThis, final byte[] uuid, final String appPackageName)
            throws UnsupportedSchemeException {
        final ByteBuffer buffer = ByteBuffer.wrap(uuid);
        final UUID scheme = new UUID(buffer.getLong(), buffer.getLong());
        if (!isSupported(uuid)) {
            throw new UnsupportedSchemeException("Failed to instantiate drm object: scheme " + scheme);
        }
    }

    @Implementation
    protected byte[] openSessionNative(final int level) throws NotProvisionedException {
        return ByteBuffer.allocate(4).putInt(sNextSessionId.getAndIncrement()).array();
    }
}
