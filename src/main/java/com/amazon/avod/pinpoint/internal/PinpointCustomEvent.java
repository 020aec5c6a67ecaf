package com.amazon.avod.pinpoint.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * The custom analytics events the app sends; the constant name is the event's name.
 */
public enum PinpointCustomEvent implements MetricParameter {
    ActivityNotStopped,
    AppInit,
    DeviceCapabilities,
    Error,
    LocaleChange,
    PauseSession,
    PriceChangeDialog,
    PriceChangeDialogUserAction,
    PushNotification,
    ResumeSession,
    SamsungBixbyHomeCard,
    WebViewLoadFailNoNetwork;

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }
}
