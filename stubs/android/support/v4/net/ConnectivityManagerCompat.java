// Stand-in for android.support.v4.net.ConnectivityManagerCompat of the Android support library
// (support-compat), which comes only as an AAR. On the API levels this app runs on, the platform
// call does the work.
package android.support.v4.net;

import android.net.ConnectivityManager;

public final class ConnectivityManagerCompat {
    private ConnectivityManagerCompat() {
    }

    /**
     * @return whether the active network is metered (paid by the amount of data)
     */
    public static boolean isActiveNetworkMetered(ConnectivityManager connectivityManager) {
        return connectivityManager.isActiveNetworkMetered();
    }
}
