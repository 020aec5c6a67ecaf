package com.amazon.asxr.positano;

import android.content.Context;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.config.internal.AppStartupConfigNames;

import java.io.IOException;
import java.net.URI;

import javax.annotation.Nonnull;

import standin.webservice.VideoServiceStandIn;

/**
 * {@link PositanoApplication} as the start runs it (README, "Start"). Before the application's onCreate, the machine's
 * part is set up: the web service stand-in runs on a loopback port, and the server configuration override
 * ({@code customerConfig_affinityUrl} in {@code OverrideServerConfigPreferences}) points the app at it. The
 * application's own code does all the rest. The stand-in stops when the application terminates.
 */
public class PositanoStartApplication extends PositanoApplication {
    private static VideoServiceStandIn sWebService;

    /** @return the web service stand-in that the running application is pointed at */
    @Nonnull
    public static synchronized VideoServiceStandIn getWebService() {
        return sWebService;
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // The device's part: its decoders and secure display, there before the media system resolves its scheme.
        PositanoStart.registerDeviceDecoders();
        synchronized (PositanoStartApplication.class) {
            try {
                sWebService = VideoServiceStandIn.start();
            } catch (final IOException e) {
                throw new IllegalStateException("The web service stand-in does not start", e);
            }
        }
        // The limited-connectivity detector pings the stand-in's connectivity check (LimitedConnectivityConfig).
        base.getSharedPreferences(ConfigRegistry.OVERRIDE_NAMESPACE, Context.MODE_PRIVATE).edit()
                .putString("limitedDetectionPingUrl", sWebService.getBaseUrl() + "/connectivity/ping")
                .commit();
        base.getSharedPreferences(ConfigRegistry.OVERRIDE_NAMESPACE, Context.MODE_PRIVATE).edit()
                .putString(AppStartupConfigNames.ClientNames.AFFINITY_URL, sWebService.getBaseUrl())
                .commit();
        // The media events client (BoltMediaReportClient's protocol and domain) reports to the same stand-in.
        base.getSharedPreferences(ConfigRegistry.OVERRIDE_NAMESPACE, Context.MODE_PRIVATE).edit()
                .putString("playback.aloysius.endpoint.protocol", URI.create(sWebService.getBaseUrl()).getScheme())
                .putString("playback.aloysius.endpoint.domain", URI.create(sWebService.getBaseUrl()).getAuthority())
                .commit();
    }

    @Override
    public void onTerminate() {
        getWebService().stop();
        super.onTerminate();
    }
}
