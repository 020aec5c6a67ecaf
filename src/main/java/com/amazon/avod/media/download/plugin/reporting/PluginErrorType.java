package com.amazon.avod.media.download.plugin.reporting;

import javax.annotation.Nonnull;

/**
 * Why a content fetcher plugin failed to load its data. Each type names the subtype that is
 * appended to the plugin name when the error is reported.
 */
public enum PluginErrorType {
    /** Fetching the data failed. */
    DOWNLOAD("DownloadError"),
    /** The fetched data could not be parsed. */
    PARSE("ParseError"),
    /** Any other failure while the plugin ran. */
    RUNTIME("RuntimeError");

    private final String mEventSubtype;

    PluginErrorType(@Nonnull final String eventSubtype) {
        mEventSubtype = eventSubtype;
    }

    @Nonnull
    public String getEventSubtype() {
        return mEventSubtype;
    }
}
