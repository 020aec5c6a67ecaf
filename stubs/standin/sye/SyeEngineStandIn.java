// Stands in for the Sye live player's native engine (the library "syendk", which no registry serves), at the JNI
// members that the Kotlin client calls (NativeSyeAPI, NativeSyePlayerConfig, NativeSyePlayer,
// NativeHttpResultHandler). The Robolectric shadows Shadow* in stubs/standin/sye hand those calls to
// this class and to SyeStandInPlayer. It keeps the players' configurations by handle, sends the engine's requests to
// a Sye frontend through the HTTP transport that the client hands to NativeSyeAPI.initialize, and takes their results
// back from NativeHttpResultHandler. No media is streamed: a player follows its channel's live edge by the clock.
package standin.sye;

import com.google.common.base.Preconditions;
import com.valvovik.sye.syeClient.IBazPlayerCallbackWrapper;
import com.valvovik.sye.syeClient.IHTTPTransportFactoryWrapper;
import com.valvovik.sye.syeClient.JNISyeSystem;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * The engine's process-wide part: the HTTP transport factory and device id given at initialization, the handles of
 * configurations and players, the requests waiting for their HTTP result, and the clock.
 */
public final class SyeEngineStandIn {
    /** The protocol version that this stand-in speaks with its frontend. */
    static final int PROTOCOL_VERSION = 1;

    /** An HTTP result as the transport hands it back: code 0 when no response came. */
    interface HttpResultListener {
        void onResult(@Nonnull String body, int code);
    }

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Map<String, Integer>> sConfigs = new ConcurrentHashMap<>();
    private static final Map<Long, SyeStandInPlayer> sPlayers = new ConcurrentHashMap<>();
    private static final Map<Long, HttpResultListener> sPendingRequests = new ConcurrentHashMap<>();
    private static volatile IHTTPTransportFactoryWrapper sTransportFactory;
    private static volatile String sDeviceId = "";

    private SyeEngineStandIn() {
    }

    /** NativeSyeAPI.initialize: keeps the transport factory and the device's (hashed) id. */
    public static void initialize(@Nonnull final String deviceId, @Nonnull final IHTTPTransportFactoryWrapper factory) {
        sDeviceId = Preconditions.checkNotNull(deviceId, "deviceId");
        sTransportFactory = Preconditions.checkNotNull(factory, "factory");
    }

    @Nonnull
    static String getDeviceId() {
        return sDeviceId;
    }

    /** The engine's local clock, in microseconds; samples would be timed on it. */
    public static long getLocalTimeMicros() {
        return System.nanoTime() / 1000L;
    }

    /** The wall clock that positions on a channel are given in. */
    static long nowUtcMillis() {
        return System.currentTimeMillis();
    }

    /** @return a new configuration handle, every value unset (0) */
    public static long createConfig() {
        final long handle = sNextHandle.getAndIncrement();
        sConfigs.put(handle, new ConcurrentHashMap<>());
        return handle;
    }

    public static void setConfigValue(final long handle, @Nonnull final String name, final int value) {
        config(handle).put(name, value);
    }

    @Nonnull
    private static Map<String, Integer> config(final long handle) {
        final Map<String, Integer> config = sConfigs.get(handle);
        Preconditions.checkArgument(config != null, "no player configuration %s", handle);
        return config;
    }

    /** @return the handle of a new player with the frontends of {@code system} and the configuration {@code configHandle} */
    public static long createPlayer(@Nonnull final JNISyeSystem system, @Nonnull final IBazPlayerCallbackWrapper callbacks,
            final long configHandle) {
        final long handle = sNextHandle.getAndIncrement();
        sPlayers.put(handle, new SyeStandInPlayer(handle, frontends(system), callbacks, new HashMap<>(config(configHandle))));
        return handle;
    }

    @Nonnull
    public static SyeStandInPlayer player(final long handle) {
        final SyeStandInPlayer player = sPlayers.get(handle);
        Preconditions.checkArgument(player != null, "no player %s (not created, or torn down)", handle);
        return player;
    }

    static void removePlayer(final long handle) {
        sPlayers.remove(handle);
    }

    /**
     * The frontends of a system as the client flattens them: its parallel arrays {@code urls} and
     * {@code credentials}, each entry {url, credential}.
     */
    @Nonnull
    static List<String[]> frontends(@Nonnull final JNISyeSystem system) {
        final String[] urls = (String[]) read(system, "urls");
        final String[] credentials = (String[]) read(system, "credentials");
        final List<String[]> frontends = new ArrayList<>(urls.length);
        for (int i = 0; i < urls.length; i++) {
            frontends.add(new String[] {urls[i], credentials[i]});
        }
        return frontends;
    }

    /** Reads a field of one of the client's JNI-safe objects, as the native side does. */
    @Nonnull
    static Object read(@Nonnull final Object jniObject, @Nonnull final String fieldName) {
        try {
            final Field field = jniObject.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(jniObject);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("no field " + fieldName + " in " + jniObject.getClass().getName(), e);
        }
    }

    /**
     * Sends a POST request through a transport of the client's factory; its result comes back through
     * {@link #onHttpResult} under the pointer given here.
     */
    static void send(@Nonnull final String url, @Nonnull final Map<String, String> headers, @Nonnull final String body,
            @Nonnull final HttpResultListener listener) {
        final IHTTPTransportFactoryWrapper factory = sTransportFactory;
        Preconditions.checkState(factory != null, "NativeSyeAPI.initialize was not called");
        final long pointer = sNextHandle.getAndIncrement();
        sPendingRequests.put(pointer, listener);
        factory.createHttpTransport().doPOST(url, new JSONObject(headers).toString(), body, pointer);
    }

    /** NativeHttpResultHandler.onResult: hands the result to the request waiting under {@code pointer}. */
    public static void onHttpResult(final long pointer, @Nonnull final String body, final int code) {
        final HttpResultListener listener = sPendingRequests.remove(pointer);
        Preconditions.checkArgument(listener != null, "no request waits under %s", pointer);
        listener.onResult(body, code);
    }
}
