package com.amazon.avod.sdk;

/**
 * How the system notification of a download is shown.
 */
public enum DownloadNotificationVisibility {
    /** Shown while the download runs. */
    VISIBLE(0),
    /** Shown while the download runs and after it completed. */
    VISIBLE_NOTIFY_COMPLETED(1),
    /** Not shown. */
    HIDDEN(2);

    private final int mValue;

    DownloadNotificationVisibility(final int value) {
        mValue = value;
    }

    /**
     * @return the value sent to the download service.
     */
    public int intValue() {
        return mValue;
    }
}
