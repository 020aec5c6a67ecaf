package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Enum to represent possible causes for pausing a {@link DownloadQueue}.
 */
public enum PauseCause implements Cause {
    /**
     * Each pause cause carries the ResumeCause paired with it, which getResumeCause() returns. The
     * sub-type is the same "DownloadQueuePause" for every constant.
     */
    WAN_CONNECTED_PAUSE("Automatic:WANConnected", "DownloadQueuePause", ResumeCause.WAN_CONNECTED_RESUME),
    WIFI_DISCONNECTED_PAUSE("Automatic:WifiDisconnected", "DownloadQueuePause", ResumeCause.WIFI_CONNECTED_RESUME),
    PLAYBACK_STARTED_PAUSE("Automatic:PlaybackStarted", "DownloadQueuePause", ResumeCause.PLAYBACK_FINISHED_RESUME),
    SYNCHRONOUS_DOWNLOAD_DELETION("Automatic:SynchronousDownloadDeletion",
                                  "DownloadQueuePause",
                                  ResumeCause.SYNCHRONOUS_DOWNLOAD_DELETION),
    EXTERNAL_STORAGE_STATE_UNKNOWN("Automatic:ExternalStorageStateUnknown",
                                   "DownloadQueuePause",
                                   ResumeCause.EXTERNAL_STORAGE_STATE_UNKNOWN),
    MEDIA_SYSTEM_NOT_INITIALIZED("Automatic:MediaSystemNotInitialized",
                                 "DownloadQueuePause",
                                 ResumeCause.MEDIA_SYSTEM_NOT_INITIALIZED);

    /**
     * Must stay a compile-time constant, because an enum constructor may only read static fields
     * that are constant variables.
     */
    private static final String OPERATION_NAME = "DownloadQueuePause";

    private final String mCauseMessage;
    private final String mEventSubType;
    private final ResumeCause mResumeCause;

    /**
     * Constructs a {@code PauseCause} with a given cause name.
     *
     * @param causeName The type of {@code PauseCause}.
     * @param eventSubType The download event sub-type.
     * @param resumeCause The corresponding resume cause.
     */
    PauseCause(@Nonnull final String causeName, final String eventSubType, final ResumeCause resumeCause) {
        Preconditions.checkNotNull(causeName, "causeMessage");
        // For example, WAN_CONNECTED_PAUSE gives "DownloadQueuePause:Automatic:WANConnected".
        mCauseMessage = String.format("%s:%s", OPERATION_NAME, causeName);
        mEventSubType = Preconditions.checkNotNull(eventSubType, "downloadSubtype");
        // A null name, sub-type or resume cause fails while the enum class initializes, which
        // makes every PauseCause unusable.
        mResumeCause = Preconditions.checkNotNull(resumeCause, "resumeCause");
    }

    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }

    @Override
    public String getEventSubType() {
        return mEventSubType;
    }

    /**
     * Get the corresponding resume cause.
     *
     * @return {@link ResumeCause}
     */
    public Cause getResumeCause() {
        // Declared as Cause, so a caller needs a cast to use it as a ResumeCause.
        return mResumeCause;
    }

    @Override
    @Nonnull
    public String toReportableString()  {
        return getCauseMessage();
    }
}
