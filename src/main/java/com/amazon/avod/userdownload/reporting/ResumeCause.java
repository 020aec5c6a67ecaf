package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Enum to represent possible causes for resuming a {@link DownloadQueue}.
 */
public enum ResumeCause implements Cause {
    /**
     * PauseCause constants hold references to these values, so renaming or removing one also
     * breaks the pairing there.
     */
    WAN_CONNECTED_RESUME("Automatic:WANConnected", "DownloadQueueResume"),
    WIFI_CONNECTED_RESUME("Automatic:WifiConnected", "DownloadQueueResume"),
    PLAYBACK_FINISHED_RESUME("Automatic:PlaybackFinished", "DownloadQueueResume"),
    /**
     * These three share names with PauseCause constants, but they are distinct values of a
     * different type.
     */
    SYNCHRONOUS_DOWNLOAD_DELETION("Automatic:SynchronousDownloadDeletion", "DownloadQueueResume"),
    EXTERNAL_STORAGE_STATE_UNKNOWN("Automatic:ExternalStorageStateUnknown", "DownloadQueueResume"),
    MEDIA_SYSTEM_NOT_INITIALIZED("Automatic:MediaSystemNotInitialized", "DownloadQueueResume");

    private static final String OPERATION_NAME = "DownloadQueueResume";

    private final String mCauseMessage;
    private final String mEventSubType;

    /**
     * Constructs a {@code ResumeCause} with a given cause name.
     *
     * @param causeName The type of {@code ResumeCause}.
     * @param eventSubType The download event sub-type.
     */
    ResumeCause(final String causeName, final String eventSubType) {
        Preconditions.checkNotNull(causeName, "causeMessage");
        // For example, WIFI_CONNECTED_RESUME gives "DownloadQueueResume:Automatic:WifiConnected".
        // Every sub-type repeats the operation name.
        mCauseMessage = String.format("%s:%s", OPERATION_NAME, causeName);
        mEventSubType = Preconditions.checkNotNull(eventSubType, "downloadSubtype");
    }

    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }

    @Override
    public String getEventSubType() {
        return mEventSubType;
    }

    @Override
    @Nonnull
    public String toReportableString()  {
        return getCauseMessage();
    }
}
