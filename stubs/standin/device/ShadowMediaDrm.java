// Stands in for the device's DRM (Android's MediaDrm and the vendor's DRM plugin behind it) in Robolectric runs, where
// MediaDrm's natives do nothing: no scheme is supported and openSession hands back null. This plain stand-in is the
// headset's Widevine module at security level L1 and PlayReady: it opens and closes sessions, makes a key request
// from the init data it is given, accepts any key response (keeping it as an offline key set that restoreKeys and a
// release request find again), reports the keys of a session as usable and answers the properties the code reads.
// It decrypts nothing: the catalog's media is clear. Named in src/test/resources/robolectric.properties.
package standin.device;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = MediaDrm.class, isInAndroidSdk = false)
public class ShadowMediaDrm {
    /** Widevine's scheme. */
    public static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    /** PlayReady's scheme. */
    public static final UUID PLAYREADY = UUID.fromString("9a04f079-9840-4286-ab92-e65be0885f95");

    private static final AtomicInteger sNextSessionId = new AtomicInteger(1);
    /** Offline key sets by their id, kept across MediaDrm instances as the device keeps them. */
    private static final Map<String, byte[]> sKeySets = new ConcurrentHashMap<>();

    private final Set<String> mOpenSessions = ConcurrentHashMap.newKeySet();
    /** The key response (or restored key set) loaded into each open session. */
    private final Map<String, byte[]> mSessionKeys = new ConcurrentHashMap<>();
    private final Map<String, String> mProperties = new ConcurrentHashMap<>();
    private UUID mScheme;

    @Resetter
    public static void reset() {
        sKeySets.clear();
    }

    private static boolean isSupported(final byte[] uuid) {
        final ByteBuffer buffer = ByteBuffer.wrap(uuid);
        final UUID scheme = new UUID(buffer.getLong(), buffer.getLong());
        return WIDEVINE.equals(scheme) || PLAYREADY.equals(scheme);
    }

    private static String key(final byte[] id) {
        return new String(id, StandardCharsets.ISO_8859_1);
    }

    @Implementation
    protected static boolean isCryptoSchemeSupportedNative(final byte[] uuid, final String mimeType,
            final int securityLevel) {
        return isSupported(uuid);
    }

    @Implementation
    protected static byte[] getSupportedCryptoSchemesNative() {
        final ByteBuffer buffer = ByteBuffer.allocate(32);
        for (final UUID scheme : new UUID[] {WIDEVINE, PLAYREADY}) {
            buffer.putLong(scheme.getMostSignificantBits()).putLong(scheme.getLeastSignificantBits());
        }
        return buffer.array();
    }

    @Implementation
    protected void native_setup(final Object mediaDrmThis, final byte[] uuid, final String appPackageName)
            throws UnsupportedSchemeException {
        final ByteBuffer buffer = ByteBuffer.wrap(uuid);
        mScheme = new UUID(buffer.getLong(), buffer.getLong());
        if (!isSupported(uuid)) {
            throw new UnsupportedSchemeException("Failed to instantiate drm object: scheme " + mScheme);
        }
        final boolean widevine = WIDEVINE.equals(mScheme);
        mProperties.put(MediaDrm.PROPERTY_VENDOR, widevine ? "Google" : "Microsoft");
        mProperties.put(MediaDrm.PROPERTY_VERSION, widevine ? "16.0.0" : "4.4");
        mProperties.put(MediaDrm.PROPERTY_DESCRIPTION, widevine ? "Widevine CDM" : "PlayReady CDM");
        mProperties.put(MediaDrm.PROPERTY_ALGORITHMS, "AES/CBC/NoPadding,HmacSHA256");
        mProperties.put("securityLevel", "L1");
        mProperties.put("systemId", widevine ? "4464" : "0");
    }

    @Implementation
    protected byte[] openSessionNative(final int level) throws NotProvisionedException {
        final byte[] sessionId = ByteBuffer.allocate(4).putInt(sNextSessionId.getAndIncrement()).array();
        mOpenSessions.add(key(sessionId));
        return sessionId;
    }

    @Implementation
    protected void closeSessionNative(final byte[] sessionId) {
        mOpenSessions.remove(key(sessionId));
        mSessionKeys.remove(key(sessionId));
    }

    private void checkOpen(final byte[] sessionId) {
        if (sessionId == null || !mOpenSessions.contains(key(sessionId))) {
            throw new IllegalStateException("Invalid session: not opened");
        }
    }

    /**
     * The license challenge: the scheme, the key type and a SHA-256 digest of the init data (for a release, of the
     * key set), so that the license service can tell one request from another.
     */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(final byte[] scope, final byte[] init, final String mimeType,
            final int keyType, final HashMap<String, String> optionalParameters) throws NotProvisionedException {
        if (keyType == MediaDrm.KEY_TYPE_RELEASE) {
            if (scope == null || !sKeySets.containsKey(key(scope))) {
                throw new IllegalArgumentException("Unknown key set id");
            }
        } else {
            checkOpen(scope);
        }
        final byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(init == null ? scope : init);
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        final byte[] header = String.format("%s;type=%d;", mScheme, keyType).getBytes(StandardCharsets.US_ASCII);
        final byte[] data = Arrays.copyOf(header, header.length + digest.length);
        System.arraycopy(digest, 0, data, header.length, digest.length);

        final MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", data);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", keyType == MediaDrm.KEY_TYPE_RELEASE
                ? MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE : MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    /**
     * Accepts the key response: loads it into the session and, for an offline license, keeps it under a new key set
     * id, which it returns. A response to a release request drops that key set.
     */
    @Implementation
    protected byte[] provideKeyResponse(final byte[] scope, final byte[] response) throws NotProvisionedException {
        if (response == null || response.length == 0) {
            throw new IllegalArgumentException("Empty key response");
        }
        if (scope != null && sKeySets.remove(key(scope)) != null) {
            return new byte[0];
        }
        checkOpen(scope);
        mSessionKeys.put(key(scope), response.clone());
        final byte[] keySetId = ("ks-" + UUID.randomUUID()).getBytes(StandardCharsets.US_ASCII);
        sKeySets.put(key(keySetId), response.clone());
        return keySetId;
    }

    @Implementation
    protected void restoreKeys(final byte[] sessionId, final byte[] keySetId) {
        checkOpen(sessionId);
        final byte[] keys = keySetId == null ? null : sKeySets.get(key(keySetId));
        if (keys == null) {
            throw new IllegalArgumentException("Unknown key set id");
        }
        mSessionKeys.put(key(sessionId), keys);
    }

    @Implementation
    protected void removeKeys(final byte[] sessionIdOrKeySetId) {
        mSessionKeys.remove(key(sessionIdOrKeySetId));
        sKeySets.remove(key(sessionIdOrKeySetId));
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(final byte[] sessionId) {
        checkOpen(sessionId);
        final HashMap<String, String> status = new HashMap<>();
        final boolean loaded = mSessionKeys.containsKey(key(sessionId));
        status.put("LicenseType", loaded ? "Offline" : "");
        status.put("PlayAllowed", String.valueOf(loaded));
        status.put("PersistAllowed", String.valueOf(loaded));
        status.put("RenewAllowed", "false");
        status.put("LicenseDurationRemaining", loaded ? String.valueOf(Long.MAX_VALUE / 1000) : "0");
        status.put("PlaybackDurationRemaining", loaded ? String.valueOf(Long.MAX_VALUE / 1000) : "0");
        return status;
    }

    @Implementation
    protected String getPropertyString(final String propertyName) {
        final String value = mProperties.get(propertyName);
        if (value == null) {
            throw new IllegalArgumentException("Unknown property " + propertyName);
        }
        return value;
    }

    @Implementation
    protected void setPropertyString(final String propertyName, final String value) {
        mProperties.put(propertyName, value);
    }

    @Implementation
    protected byte[] getPropertyByteArray(final String propertyName) {
        if (MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(propertyName)) {
            return ("device-" + mScheme).getBytes(StandardCharsets.US_ASCII);
        }
        throw new IllegalArgumentException("Unknown property " + propertyName);
    }

    /** A headset's display is built in: no digital output to protect. */
    @Implementation
    protected int getMaxHdcpLevel() {
        return MediaDrm.HDCP_NO_DIGITAL_OUTPUT;
    }

    @Implementation
    protected int getConnectedHdcpLevel() {
        return MediaDrm.HDCP_NO_DIGITAL_OUTPUT;
    }

    @Implementation
    protected int getOpenSessionCount() {
        return mOpenSessions.size();
    }

    @Implementation
    protected int getMaxSessionCount() {
        return 16;
    }

    @Implementation
    protected int getSecurityLevel(final byte[] sessionId) {
        checkOpen(sessionId);
        return MediaDrm.SECURITY_LEVEL_HW_SECURE_ALL;
    }

    @Implementation
    protected boolean requiresSecureDecoder(final String mime, final int level) {
        return level >= MediaDrm.SECURITY_LEVEL_HW_SECURE_DECODE;
    }

    @Implementation
    protected void native_release() {
        mOpenSessions.clear();
        mSessionKeys.clear();
    }
}
