/*
 * Parses download-type labels from JSON leniently, so every input maps to one of the three
 * constants.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This enum represents the type of object being downloaded (i.e. manifest,
 * fragment, etc).  Failover rules may identify these cases and respond with
 * different failover mechanisms.
 */
public enum DownloadType {
    MANIFEST("manifest"), FRAGMENT("fragment"), ANY("any");
    
    private final String mDownload;
    
    DownloadType(final String download) {
        mDownload = Preconditions.checkNotNull(download, "download");
    }

    @JsonCreator
    @Nonnull
    public static DownloadType forValue(@Nullable final String downloadString) {
        // A missing value is treated as ANY and logs nothing.
        if (null == downloadString) {
            return ANY;
        } else {
            // The input is trimmed and compared, ignoring case, with each lowercase label from
            // toString. So " Manifest " yields MANIFEST.
            final String trimmedDownloadString = downloadString.trim();
            if (trimmedDownloadString.equalsIgnoreCase(MANIFEST.toString())) {
                return MANIFEST;
            } else if (trimmedDownloadString.equalsIgnoreCase(FRAGMENT.toString())) {
                return FRAGMENT;
            } else if (trimmedDownloadString.equalsIgnoreCase(ANY.toString())) {
                return ANY;
            } else {
                // An unknown label is logged and then returns ANY, so it acts the same as an
                // explicit "any".
                DLog.warnf("No matching download type found for: %s, returning default!", downloadString);
                return ANY;
            }
        }
    }

    /**
     * The parser matches against this label, so changing it changes which input strings are
     * accepted.
     */
    @Override
    @Nonnull
    public String toString() {
        return mDownload;
    }
}
