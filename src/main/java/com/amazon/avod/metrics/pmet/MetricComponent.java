/*
 * Top-level namespaces that group metrics; each metric template passes exactly one of these to
 * ValidatedCounterMetric, for example LOCALIZATION, PINPOINT, WEBVIEW or IN_APP_BILLING.
 */
package com.amazon.avod.metrics.pmet;

/**
 * Namespace top level classification used for grouping metrics together.
 */
public enum MetricComponent {
    @SuppressWarnings("unused")
    ALEXA,
    BOTTOM_NAVIGATION,
    @SuppressWarnings("unused")
    CARD_VIEW,
    CHARON,
    CUSTOMER_SESSION,
    DEAD_CODE_CHECKER,
    DETAIL_PAGE,
    @SuppressWarnings("unused")
    DOWNLOADS,
    DOWNLOADS_ACTIVITY,
    FONT_OVERRIDE,
    GENERIC_ACTIVITY,
    GLIDE_IMAGES,
    HERO_PLAYBACK,
    IN_APP_BILLING,
    LAUNCHER,
    LIBRARY,
    LOCALIZATION,
    LOCATION,
    @SuppressWarnings("unused")
    OVERFLOW_MENU,
    PAYMENT_STATUS,
    PINPOINT,
    PLAYBACK,
    PRELOADS,
    PREVIEW_ROLLS,
    PURCHASING,
    REFINE_PANEL,
    RICH_MEDIA_PUSH_NOTIFICATION,
    SEARCH_QUERY,
    SECOND_SCREEN,
    SERVICE_RESPONSE_CACHE,
    VIDEO_LAUNCH_SCREEN,
    VIDEO_WIZARD,
    WATCHLIST,
    WEBVIEW,
    PUSH_SCREEN,
    IN_APP_UPDATE,
    @SuppressWarnings("unused")
    MOUSE,
    @SuppressWarnings("unused")
    FOLLOWING,
    @SuppressWarnings("unused")
    FIND,
    PRIME_TOGGLE,
    /**
     * Declaration order sets each constant's ordinal(), so adding new constants at the end keeps
     * existing ordinals unchanged.
     */
    END_POINT_EXPERIMENT
}
