/*
 * Chooses the diagnostics controller for a playback session. When the config reports the
 * diagnostics view as available, it builds a SmoothStreamingDiagnosticsController from the stored
 * context, device configuration and the caller's collector. Otherwise it returns a
 * DisabledDiagnosticsController.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.internal.DisabledDiagnosticsController;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.google.common.annotations.VisibleForTesting;

/**
 * Provides a {@link com.amazon.avod.media.diagnostics.DiagnosticsController} based upon configuration settings.
 */
public class DiagnosticsControllerProvider {
    private final DiagnosticsConfig mConfig;
    private final Context mContext;
    private final DeviceConfiguration mDeviceConfig;

    /**
     * @param context Android context.
     * @param deviceConfig Immutable representation of device and screen capabilities
     */
    public DiagnosticsControllerProvider(final Context context, final DeviceConfiguration deviceConfig) {
        // The public path always uses the shared DiagnosticsConfig singleton, while tests can pass
        // their own config through the package-private constructor.
        this(DiagnosticsConfig.getInstance(), context, deviceConfig);
    }

    @VisibleForTesting
    DiagnosticsControllerProvider(final DiagnosticsConfig config, final Context context,
            final DeviceConfiguration deviceConfig) {
        mConfig = config;
        mContext = context;
        mDeviceConfig = deviceConfig;
    }

    public DiagnosticsController newController(DiagnosticDataCollector diagnosticsDataCollector) {
        // The config is read on each call, so a changed knob, server or account value only affects
        // controllers created afterwards.
        return mConfig.isDiagnosticsViewAvailable()
                ? new SmoothStreamingDiagnosticsController(mContext, mDeviceConfig, diagnosticsDataCollector)
                : new DisabledDiagnosticsController();
    }
}
