package com.amazon.avod.connectivity;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.net.ConnectivityManagerCompat;
import android.telephony.TelephonyManager;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * NetworkConnectionManager allows the client to find out about the state of the network and also to register for
 * changes to the device's connectivity.
 */
public class NetworkConnectionManager {

    public static final int MAX_NUM_WIFI_BARS = 5;
    public static final int INVALID_NETWORK_ID = -1;

    private static final DetailedNetworkInfo DEFAULT_NETWORK_INFO = new DetailedNetworkInfo(
            NetworkType.NO_CONNECTION,
            MobileNetworkClass.NONE,
            NetworkState.NO_ACCESS);

    /**
     * Gates refreshNetworkInfo and getConnectionType until initialize has fetched the system
     * services and the main-thread handler.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private ConnectivityManager mConnectivityManager;
    private WifiManager mWifiManager;
    private TelephonyManager mTelephonyManager;

    private Handler mHandler;
    private final Object mNetworkStateLock = new Object();

    @GuardedBy("mListeners")
    private final Set<ConnectivityChangeListener> mListeners = new HashSet<>();

    private final ExecutorService mEventExecutor;
    /**
     * Volatile so that readers outside mNetworkStateLock see the latest snapshot. It starts as
     * DEFAULT_NETWORK_INFO, so getNetworkInfo never returns null, even before initialize.
     */
    private volatile DetailedNetworkInfo mCurrentNetworkInfo = DEFAULT_NETWORK_INFO;

    private final NetworkConnectionManagerConfig mNetworkConnectionManagerConfig;

    public static NetworkConnectionManager getInstance() {
        return SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        /**
         * Volatile because resetInstance and setInstance replace the instance after class loading.
         */
        private static volatile NetworkConnectionManager sInstance = new NetworkConnectionManager();
    }

    @OnlyForTesting
    public static void resetInstance() {
        SingletonHolder.sInstance = new NetworkConnectionManager();
    }

    @OnlyForTesting
    public static void setInstance(@Nonnull final NetworkConnectionManager networkConnectionManager) {
        SingletonHolder.sInstance = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    /**
     * One worker thread that may expire when idle. It is handed to every ConnectionChangeListener
     * at registration.
     */
    NetworkConnectionManager() {
        this(NetworkConnectionManagerConfig.getInstance(),
                ExecutorBuilder.newBuilder(NetworkConnectionManager.class.getSimpleName()).withFixedThreadPoolSize(1).allowCoreThreadExpiry().build());
    }

    @VisibleForTesting
    NetworkConnectionManager(@Nonnull final NetworkConnectionManagerConfig networkConnectionManagerConfig,
                                    @Nonnull final ExecutorService eventExecutor) {
        mNetworkConnectionManagerConfig = Preconditions.checkNotNull(networkConnectionManagerConfig, "networkConnectionManagerConfig");
        mEventExecutor = Preconditions.checkNotNull(eventExecutor, "eventExecutor");
    }

    /**
     * Fetches the system services, registers for connectivity changes and loads the current network state.
     */
    public void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "application");

        // The latch starts before the system services are fetched and completes before the
        // receiver registers and the first refresh runs. Both of those reach refreshNetworkInfo,
        // which calls checkInitialized.
        mInitializationLatch.start(30, TimeUnit.SECONDS);

        // The application context is used so that the receiver and the services do not hold on to
        // a short-lived caller context.
        final Context appContext = context.getApplicationContext();
        mConnectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        mWifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);

        // All listener callbacks are posted here, so listeners are always notified on the main
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
        mInitializationLatch.complete();

        // Registered after the latch completes because a broadcast may arrive at once and call
        // refreshNetworkInfo.
        new ConnectivityChangeReceiver().register(appContext);

        refreshNetworkInfo();
    }

    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    public void logDnsServerInfo() {
        // Requires initialize to have run, because mWifiManager is only set there.
        final DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();

        // There are two DNS servers. One is the primary and the other is the secondary, which will be used
        // in case there is a failure connecting to the primary.
        if (dhcpInfo != null) {
            final InetAddress dns1Address = intToInetAddress(dhcpInfo.dns1);
            if (dns1Address != null) {
                DLog.logf("DNS1 server address is %s", dns1Address.toString());
            }

            final InetAddress dns2Address = intToInetAddress(dhcpInfo.dns2);
            if (dns2Address != null) {
                DLog.logf("DNS2 server address is %s", dns2Address.toString());
            }
        }
   }

    /**
     * Anything short of full access, including LIMITED_ACCESS, counts as disconnected. Ethernet or
     * other types with full access fire no event.
     */
    public void refreshConnectionStatus(final ConnectionEventListener connectionEventListener) {
        final DetailedNetworkInfo networkInfo = getNetworkInfo();
        if (!networkInfo.hasFullNetworkAccess()) {
            connectionEventListener.runDisconnectedEvent();
        } else if (networkInfo.hasWifiConnection()) {
            connectionEventListener.runWifiConnectedEvent();
        } else if (networkInfo.hasWanConnection()) {
            connectionEventListener.runWanConnectedEvent();
        }
    }

    public void refreshNetworkInfo() {
        mInitializationLatch.checkInitialized();

        // Serializes the broadcast thread and setLimitedState callers, so reading, comparing and
        // replacing mCurrentNetworkInfo happen as one step.
        synchronized (mNetworkStateLock) {
            final DetailedNetworkInfo networkInfo;

            final NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            // No active network maps to NO_CONNECTION / NONE / NO_ACCESS.
            if (activeNetworkInfo == null) {
                networkInfo = DEFAULT_NETWORK_INFO;
            } else {
                networkInfo = DetailedNetworkInfo.createFromNetworkInfo(activeNetworkInfo);
            }

            // Don't notify that the network state changed if the new state isn't actually any different than what
            // we already had.
            if (!mCurrentNetworkInfo.equalsIgnoreState(networkInfo)) {
                final DetailedNetworkInfo previousNetworkInfo = mCurrentNetworkInfo;
                mCurrentNetworkInfo = networkInfo;

                // This only posts the notification. Listeners run later and may find
                // mCurrentNetworkInfo already newer than the "to" value they receive.
                notifyListeners(previousNetworkInfo, mCurrentNetworkInfo);
            }
        }
    }

    private void notifyListeners(final DetailedNetworkInfo from, final DetailedNetworkInfo to) {
        DLog.logf("Network Change: %s --> %s", from, to);
        // Posting keeps listener code off the caller's thread and outside mNetworkStateLock.
        mHandler.post(new NotifyListenersRunnable(from, to));
    }

    /**
     * Convert a IPv4 address from an integer to an InetAddress.
     * @param hostAddress an int corresponding to the IPv4 address in little-endian order.
     * @return an InetAddress corresponding to the IP address or null if the conversion could not be performed for any reason
     */
    @Nullable
    private static InetAddress intToInetAddress( final int hostAddress ) {
        // The lowest byte becomes the first octet. For example, 0x0100A8C0 gives bytes C0, A8, 00,
        // 01, which is 192.168.0.1.
        final byte[] address = new byte[4];
        address[0] = (byte) (hostAddress & 0xff);
        address[1] = (byte) ((hostAddress >> 8) & 0xff);
        address[2] = (byte) ((hostAddress >> 16) & 0xff);
        address[3] = (byte) ((hostAddress >> 24) & 0xff);

        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByAddress(address);
        } catch ( final UnknownHostException e ) {
            // log and return null
            DLog.logf("UnknownHostException when trying to parse an integer to an InetAddress, e = %s", e.getMessage());
        }
        return inetAddress;
    }

    /**
     * Returns true if this device has WAN support, or false otherwise.
     */
    public boolean canDeviceSupportWAN() {
        // A positive result is persisted and never rechecked. A negative result is not stored, so
        // every call repeats the check.
        if (mNetworkConnectionManagerConfig.hasWANSupportBeenDetected()) {
            return true;
        } else {
            final boolean deviceSupportsWan = checkForWANSupport();
            if (deviceSupportsWan) {
                mNetworkConnectionManagerConfig.onWANSupportDetected();
            }

            return deviceSupportsWan;
        }
    }

    private boolean checkForWANSupport() {
        final int simState = mTelephonyManager.getSimState();
        DLog.devf("SIM card state: %s", simState);

        // With any other state we should do our own check to see if WAN is supported or not
        if (simState == TelephonyManager.SIM_STATE_READY
                || simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED
                || simState == TelephonyManager.SIM_STATE_PUK_REQUIRED
                || simState == TelephonyManager.SIM_STATE_PIN_REQUIRED) {
            return true;
        }

        // Fallback when the SIM state is inconclusive: a mobile NetworkInfo exists, or the current
        // network is already WAN.
        final NetworkInfo simNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        DLog.devf("SIM card network info: %s", simNetworkInfo);

        return simNetworkInfo != null || mCurrentNetworkInfo.getNetworkType() == NetworkType.WAN;
    }

    public String getConnectionType() {
        mInitializationLatch.checkInitialized();

        final NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();

        // Returns null when there is no active network, and callers must handle that.
        if (netInfo == null) {
            return null;
        }
        // If this is a cellular network, include the class as part of the connection type.
        else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // For example, "MOBILE-" followed by the class short name.
            return String.format("%s-%s", netInfo.getTypeName(), getMobileNetworkClass());

        // If it's Wi-Fi show a Metered tag for metered connections
        } else if (netInfo.getType() == ConnectivityManager.TYPE_WIFI
                && ConnectivityManagerCompat.isActiveNetworkMetered(mConnectivityManager)) {
            // For example, "WIFI-Metered".
            return String.format("%s-%s", netInfo.getTypeName(), "Metered");
        } else {
            return netInfo.getTypeName();
        }
    }

    @Deprecated
    @Nonnull
    public NetworkType getNetworkType() {
        return mCurrentNetworkInfo.getNetworkType();
    }

    /**
     * Get Wifi signal strength. Only call when on Wifi.
     * The signal strength ranges between 0 and MAX_NUM_WIFI_BARS - 1
     *
     * @return Wifi signal strength or -1
     */
    public int getSignalStrength() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // With MAX_NUM_WIFI_BARS = 5, the level falls in 0..4. The result is -1 only when there is
        // no connection info.
        return wifiInfo == null ? -1 : WifiManager.calculateSignalLevel(wifiInfo.getRssi(), MAX_NUM_WIFI_BARS);
    }

    /**
     * Get the raw RSSI for the current Wifi connection.
     * Only call when on Wifi. Returns -1 if there is no Wifi connection.
     */
    public int getSignalStrengthRssi() {
        final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // INVALID_NETWORK_ID (-1) doubles as the "no Wi-Fi" result. A WifiInfo without an
        // associated network reports network id -1.
        return (wifiInfo == null || wifiInfo.getNetworkId() == INVALID_NETWORK_ID) ? INVALID_NETWORK_ID : wifiInfo.getRssi();
    }

    private String getMobileNetworkClass() {
        return MobileNetworkClass.getClassByTelephonyManager(mTelephonyManager).getShortName();
    }

    @Nonnull
    public DetailedNetworkInfo getNetworkInfo() {
        return mCurrentNetworkInfo;
    }

    @Deprecated
    @Nonnull
    public NetworkState getNetworkState() {
        return mCurrentNetworkInfo.getNetworkState();
    }

    public boolean hasWANConnection() {
        // The volatile field is read once so that both checks use the same snapshot.
        final DetailedNetworkInfo networkInfo = mCurrentNetworkInfo;
        return networkInfo.hasWanConnection() && networkInfo.hasFullNetworkAccess();
    }

    /**
     * There must be full network access in order for the following connection query methods to return true.
     */
    public boolean hasWifiConnection() {
        final DetailedNetworkInfo networkInfo = mCurrentNetworkInfo;
        return networkInfo.hasWifiConnection() && networkInfo.hasFullNetworkAccess();
    }

    /**
     * If full (non-limited) network access is available.
     */
    public boolean hasDataConnection() {
        return mCurrentNetworkInfo.hasFullNetworkAccess();
    }

    /**
     * Like {@link #hasDataConnection()} but fetches the latest state before returning.
     */
    public boolean hasDataConnectionWithRefresh() {
        refreshNetworkInfo();
        // Another thread may replace the snapshot between the refresh and this read.
        return mCurrentNetworkInfo.hasFullNetworkAccess();
    }

    public boolean hasEthernetConnection() {
        final DetailedNetworkInfo networkInfo = mCurrentNetworkInfo;
        return networkInfo.hasEthernetConnection() && networkInfo.hasFullNetworkAccess();
    }

    /**
     * When the network state is set to LIMITED_ACCESS (connected but no access) by this method,
     * further calls to this method with limited == true will have no effect on the state unless the resulting state
     * is also different than the current one. This ensures that {@link ConnectivityChangeListener} instances are only
     * updated once until their state has been toggled by either this method or
     * {@link #refreshNetworkInfo()}.
     */
    public void setLimitedState(final boolean limited) {
        synchronized (mNetworkStateLock) {
            DetailedNetworkInfo detailedNetworkInfo = null;

            // Only FULL to LIMITED and LIMITED to FULL transitions happen here. NO_ACCESS is never
            // changed, and a repeated call leaves the snapshot as it is and sends no notification.
            if (limited && mCurrentNetworkInfo.hasFullNetworkAccess()) {
                detailedNetworkInfo = new DetailedNetworkInfo(
                        mCurrentNetworkInfo.getNetworkType(),
                        mCurrentNetworkInfo.getMobileNetworkClass(),
                        NetworkState.LIMITED_ACCESS,
                        mCurrentNetworkInfo.getExtraInfo());
            } else if (!limited && mCurrentNetworkInfo.hasLimitedNetworkAccess()) {
                detailedNetworkInfo = new DetailedNetworkInfo(
                        mCurrentNetworkInfo.getNetworkType(),
                        mCurrentNetworkInfo.getMobileNetworkClass(),
                        NetworkState.FULL_ACCESS,
                        mCurrentNetworkInfo.getExtraInfo());
            }

            if (detailedNetworkInfo != null) {
                final DetailedNetworkInfo previousNetworkInfo = mCurrentNetworkInfo;
                mCurrentNetworkInfo = detailedNetworkInfo;
                notifyListeners(previousNetworkInfo, mCurrentNetworkInfo);
            }
        }
    }

    /**
     * If the given network information is the current information the state of object is guarded:
     *  - if limited is true, and the object is in FULL access state, it changes its state to LIMITED access
     *  - if limited is false, and the object is in LIMITED access state, it changes its state to FULL access
     *  and the method returns true.
     *
     * If the given network information is not the current one, the method returns false.
     */
    public boolean setLimitedStateIfSameNetwork(final boolean limited, @Nonnull final DetailedNetworkInfo detailedNetworkInfo) {
        synchronized (mNetworkStateLock) {
            if (!mCurrentNetworkInfo.equalsIgnoreState(detailedNetworkInfo)) {
                return false;
            }
            // Java monitors are reentrant, so taking mNetworkStateLock again inside
            // setLimitedState is allowed. The network check and the state change stay atomic.
            setLimitedState(limited);
            return true;
        }
    }

    public void registerListener(@Nonnull final ConnectionChangeListener listener) {
        Preconditions.checkNotNull(listener, "listener");

        synchronized (mListeners) {
            // initialize runs even when the listener is already in the set, so registering it
            // twice calls initialize twice.
            listener.initialize(mEventExecutor);
            // A duplicate (by equals/hashCode) is not added again, and only a warning is logged.
            if (!mListeners.add(listener)) {
                DLog.warnf("Couldn't re-register listener: %s", listener.getClass().getSimpleName());
            }
        }
    }

    public void registerListener(@Nonnull final ConnectivityChangeListener listener) {
        Preconditions.checkNotNull(listener, "listener");

        synchronized (mListeners) {
            if (!mListeners.add(listener)) {
                DLog.warnf("Couldn't re-register listener: %s", listener.getClass().getSimpleName());
            }
        }
    }

    public void unregisterListener(@Nonnull final ConnectivityChangeListener listener) {
        Preconditions.checkNotNull(listener, "listener");

        synchronized (mListeners) {
            // Removing a listener that was never registered has no effect.
            mListeners.remove(listener);
        }
    }

    private void notifyListenersFromMainThread(final DetailedNetworkInfo from, final DetailedNetworkInfo to) {
        // The set is iterated while its lock is held. A listener must not register or unregister
        // from inside onConnectionChange, because that would change the set during iteration.
        synchronized (mListeners) {
            for (final ConnectivityChangeListener listener : mListeners) {
                listener.onConnectionChange(from, to);
            }
        }
    }

    private class ConnectivityChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                DLog.logf("Received CONNECTIVITY_ACTION intent. Refreshing network info.");
                // Runs on the main thread. refreshNetworkInfo only notifies if the snapshot
                // changed.
                NetworkConnectionManager.this.refreshNetworkInfo();
            }
        }

        public void register(final Context context) {
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private class NotifyListenersRunnable implements Runnable {

        private final DetailedNetworkInfo mFrom;
        private final DetailedNetworkInfo mTo;

        private NotifyListenersRunnable(final DetailedNetworkInfo from, final DetailedNetworkInfo to) {
            mFrom = from;
            mTo = to;
        }

        @Override
        public void run() {
            notifyListenersFromMainThread(mFrom, mTo);
        }
    }

    /**
     * Persisted flag recording that WAN support was seen once on this device.
     */
    static class NetworkConnectionManagerConfig extends ConfigBase {
        private static class SingletonHolder {
            public static final NetworkConnectionManagerConfig INSTANCE = new NetworkConnectionManagerConfig();
        }

        /**
         * Defaults to false. PERSISTENT keeps a detected value across process restarts.
         */
        private final ConfigurationValue<Boolean> mHasWANSupportBeenDetected = newBooleanConfigValue(
                "hasWANSupportBeenDetected", false, ConfigType.PERSISTENT);

        public static NetworkConnectionManagerConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        NetworkConnectionManagerConfig() {
            super("NetworkConnectionManagerConfig");
        }

        public boolean hasWANSupportBeenDetected() {
            return mHasWANSupportBeenDetected.getValue();
        }

        public void onWANSupportDetected() {
            mHasWANSupportBeenDetected.updateValue(true);
        }
    }
}
