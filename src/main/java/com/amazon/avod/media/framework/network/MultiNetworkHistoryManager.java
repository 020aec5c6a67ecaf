/*
 * Chooses a key for the active network and uses it to load and save bandwidth history through
 * NetworkHistoryPersistence. getCurrentNetworkName reads the ConnectivityManager's active network
 * and builds the key from the network type: a fixed name for ethernet, SSID and BSSID for Wi-Fi,
 * or mobile class and operator name for cellular. getCurrentNetworkHistory and setNetworkInfo each
 * rebuild that key on every call, so a read and a later write reach the same stored row only while
 * the same network stays active. No state is kept besides the system services and the persistence
 * object.
 */
package com.amazon.avod.media.framework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.amazon.avod.connectivity.MobileNetworkClass;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementation of NetworkHistoryManager that is capable of keeping track of network conditions
 * automatically based on the current access point.
 */
@Singleton
public class MultiNetworkHistoryManager implements NetworkHistoryManager {
    
    /**
     * Compared with the active network's type code; a match is reported under ETHERNET_NAME, so
     * all wired connections share one stored history row.
     */
    private static final int TYPE_ETHERNET = 9;
    private static final String ETHERNET_NAME = "ethernet";
    
    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;
    private final TelephonyManager mTelephonyManager;
    private final NetworkHistoryPersistence mPersistence;

    @Inject
    public MultiNetworkHistoryManager(final Context context) {
        this(
                new NetworkHistoryPersistence(context),
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE),
                (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE),
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @VisibleForTesting
    MultiNetworkHistoryManager(
            final NetworkHistoryPersistence persistence,
            final ConnectivityManager connectivityManager,
            final WifiManager wifiManager,
            final TelephonyManager telephonyManager) {
        mPersistence = persistence;
        mConnectivityManager = connectivityManager;
        mWifiManager = wifiManager;
        mTelephonyManager = telephonyManager;
    }

    @Override
    @Nullable
    public NetworkHistory getCurrentNetworkHistory() {
        // Stays null when no key can be built, or when persistence finds no row or fails to read
        // one, so callers must handle a null result.
        NetworkHistory networkHistory = null;
        final String networkName = getCurrentNetworkName();
        if (networkName != null) {
            networkHistory = mPersistence.getNetworkHistory(networkName);
        } else {
            DLog.logf("There is currently no active network, so NetworkHistory cannot be loaded.");
        }
        return networkHistory;
    }

    /**
     * Get the name of the current network
     *
     * @return  May be null, if current network is not present or not known
     */
    @Override
    @Nullable
    public String getCurrentNetworkName() {

        if (mConnectivityManager == null) {
            return null;
        }

        // getActiveNetworkInfo can return null when nothing is connected; that case and any type
        // not matched below fall through to the final null.
        final NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            final int networkType = activeNetwork.getType();

            if (networkType == TYPE_ETHERNET) {

                return ETHERNET_NAME;

            } else if (networkType == ConnectivityManager.TYPE_WIFI) {

                if (mWifiManager != null) {
                    final WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
                    if (connectionInfo != null) {
                        // The key is the SSID and BSSID joined by '#', so two access points that
                        // broadcast the same SSID keep separate histories.
                        return String.format("%s#%s", connectionInfo.getSSID(), connectionInfo.getBSSID());
                    }
                }

            } else if (networkType == ConnectivityManager.TYPE_MOBILE
                    || networkType == ConnectivityManager.TYPE_MOBILE_DUN
                    || networkType == ConnectivityManager.TYPE_MOBILE_HIPRI
                    || networkType == ConnectivityManager.TYPE_MOBILE_MMS
                    || networkType == ConnectivityManager.TYPE_MOBILE_SUPL) {

                // Every mobile subtype is keyed by network class short name plus operator name,
                // e.g. class "X" on operator "Op" gives "X#Op", so a change of radio class on the
                // same carrier starts a separate history.
                return String.format("%s#%s", MobileNetworkClass.getClassByTelephonyManager(mTelephonyManager).getShortName(),
                        mTelephonyManager.getNetworkOperatorName());

            }
        }

        return null;
    }

    @Override
    public void setNetworkInfo(final int averageBandwidth,
                               @Nullable final ByteBuffer heuristicsState,
                               final long heuristicAverageBandwidth,
                               final long heuristicStdevBandwidth) {
        // The key is taken at save time, not when the figures were measured, so if the network
        // changed in between, the figures are stored under the new network.
        final String networkName = getCurrentNetworkName();
        // Unlike getCurrentNetworkHistory, an empty name is also rejected here, so nothing is ever
        // stored under an empty key.
        if(!Strings.isNullOrEmpty(networkName)) {
            final NetworkHistory networkHistory
                    = new NetworkHistory(networkName,
                                         averageBandwidth,
                                         heuristicsState,
                                         heuristicAverageBandwidth,
                                         heuristicStdevBandwidth);
            // Written straight to the database; persistence overwrites or inserts the row for this
            // key and then prunes stale rows.
            mPersistence.putNetworkHistory(networkHistory);
        } else {
            DLog.warnf("There is currently no active network, so NetworkHistory can not be saved.");
        }
    }
}
