package com.amazon.avod.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URL;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.webservice.VideoServiceStandIn;

/**
 * The detector's error path: the fifth failed call on a network starts the ping of the web service's connectivity
 * check (its stand-in, on this machine). The service's answer keeps the network FULL_ACCESS; an answer without the
 * configured ping response marks it LIMITED_ACCESS.
 */
@RunWith(RobolectricTestRunner.class)
public class LimitedConnectivityDetectorTest {
    @Test
    public void fiveFailedCallsStartThePingWhoseAnswerDecidesTheNetworksAccess() throws Exception {
        final NetworkConnectionManager network = wifiNetwork();
        // The server configuration, as GetAppStartupConfig stores it.
        final SharedPreferences server = ConfigRegistry.getInstance().getConfigEditor(ConfigType.SERVER).getSharedPreferences();
        final VideoServiceStandIn service = VideoServiceStandIn.start();
        try {
            server.edit().putString("limitedDetectionPingUrl", service.getBaseUrl() + "/connectivity/ping").commit();
            assertEquals(NetworkState.FULL_ACCESS, pingAfterFiveFailedCalls(network));
            server.edit().putString("limitedDetectionPingResponse", "a text the page lacks").commit();
            assertEquals(NetworkState.LIMITED_ACCESS, pingAfterFiveFailedCalls(network));
        } finally {
            service.stop();
            server.edit().remove("limitedDetectionPingUrl").remove("limitedDetectionPingResponse").commit();
        }
    }

    @Test
    public void aFailedCallAfterTheFirstPingEndedStartsThePingAgain() throws Exception {
        final NetworkConnectionManager network = wifiNetwork();
        final SharedPreferences server = ConfigRegistry.getInstance().getConfigEditor(ConfigType.SERVER).getSharedPreferences();
        final VideoServiceStandIn service = VideoServiceStandIn.start();
        try {
            server.edit().putString("limitedDetectionPingUrl", service.getBaseUrl() + "/connectivity/ping").commit();
            final LimitedConnectivityDetector detector =
                    new LimitedConnectivityDetector(network, LimitedConnectivityConfig.getInstance(), new OkHttpClient());
            final URL call = new URL("http://127.0.0.1/failed-call");
            for (int failed = 1; failed <= 5; failed++) {
                detector.onNetworkCallFailed(call);
            }
            final long end = System.currentTimeMillis() + 10_000;
            while (detector.isPingingActive() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            assertFalse("the first ping did not end", detector.isPingingActive());

            // The calls keep failing on the same network, so the ping must start again.
            detector.onNetworkCallFailed(call);
            assertTrue(detector.isPingingActive());
            detector.onNetworkCallSucceeded(call);
        } finally {
            service.stop();
            server.edit().remove("limitedDetectionPingUrl").commit();
        }
    }

    /** @return the app's network manager on a connected Wi-Fi network, the configuration initialized */
    private static NetworkConnectionManager wifiNetwork() {
        final Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
                .newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        final NetworkConnectionManager network = new NetworkConnectionManager();
        network.initialize(application);
        ConfigRegistry.getInstance().initialize(application);
        return network;
    }

    /** @return the network's state once the ping that five failed calls started has ended or marked it limited */
    private static NetworkState pingAfterFiveFailedCalls(final NetworkConnectionManager network) throws Exception {
        final LimitedConnectivityDetector detector =
                new LimitedConnectivityDetector(network, LimitedConnectivityConfig.getInstance(), new OkHttpClient());
        final URL call = new URL("http://127.0.0.1/failed-call");
        for (int failed = 1; failed < 5; failed++) {
            detector.onNetworkCallFailed(call);
        }
        assertFalse(detector.isPingingActive());
        detector.onNetworkCallFailed(call);
        assertTrue(detector.isPingingActive());
        final long end = System.currentTimeMillis() + 10_000;
        while (detector.isPingingActive() && network.getNetworkState() == NetworkState.FULL_ACCESS
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("the ping neither ended nor marked the network", System.currentTimeMillis() < end);
        final NetworkState state = network.getNetworkState();
        // A call that succeeds stops the ping and clears the limited state.
        detector.onNetworkCallSucceeded(call);
        return state;
    }
}
