package com.amazon.avod.ads.parser.vast;

/**
 * The values of the {@code event} attribute of a VAST {@code Tracking} element. The constant names
 * are the attribute values, as the parser matches them exactly. The last three are not VAST events
 * but name the beacons that live ad tracking sends.
 */
public enum VastTrackingEventType {
    creativeView,
    start,
    firstQuartile,
    midpoint,
    thirdQuartile,
    complete,
    mute,
    unmute,
    pause,
    rewind,
    resume,
    fullscreen,
    exitFullscreen,
    expand,
    collapse,
    acceptInvitation,
    acceptInvitationLinear,
    close,
    closeLinear,
    skip,
    progress,
    impression,
    auditPingEvent,
    unSpecifiedLiveAdTrackingEvent
}
