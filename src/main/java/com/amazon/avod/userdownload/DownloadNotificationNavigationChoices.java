package com.amazon.avod.userdownload;

/**
 * Where a download notification takes the customer when tapped.
 */
public enum DownloadNotificationNavigationChoices {
    /** The detail page of the downloaded title or season. */
    DETAIL,
    /** The download library page. */
    DLP
}
