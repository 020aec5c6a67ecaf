package com.amazon.avod.ads.api;

/**
 * How a {@link Resource} is given: the URL of a static file, the URL of an iframe, or HTML text.
 */
public enum ResourceType {
    STATIC_URL,
    IFRAME_URL,
    HTML
}
