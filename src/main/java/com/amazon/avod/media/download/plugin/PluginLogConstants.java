package com.amazon.avod.media.download.plugin;

import javax.annotation.Nonnull;

/**
 * Values that content fetcher plugins write in their logs.
 */
public final class PluginLogConstants {
    private PluginLogConstants() {
    }

    /**
     * Why a plugin could not get or use a file it downloads.
     */
    public enum DownloadError {
        /** There was no data connection to download with. */
        NO_DATA_CONNECTION("NoDataConnection"),
        /** There was no URL to download from. */
        NULL_URL("NullUrl"),
        /** The download gave no file. */
        NULL_FILE("NullFile"),
        /** The downloaded file could not be used. */
        INVALID_FILE("InvalidFile");

        private final String mError;

        DownloadError(@Nonnull final String error) {
            mError = error;
        }

        /**
         * @return the text logged for this error
         */
        @Nonnull
        public String getError() {
            return mError;
        }
    }
}
