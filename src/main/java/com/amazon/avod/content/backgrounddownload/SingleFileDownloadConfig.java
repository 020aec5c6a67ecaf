package com.amazon.avod.content.backgrounddownload;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * Settings of downloading titles as whole media files in the background: how the files are split
 * into ranged requests, how many run at once, their timeout and retries, and the disk space kept
 * free.
 */
public class SingleFileDownloadConfig extends MediaConfigBase {
    private static final SingleFileDownloadConfig INSTANCE = new SingleFileDownloadConfig();

    private final ConfigurationValue<Integer> mVideoConcurrentRequests =
            newIntConfigValue("singleFileDownload_videoConcurrentRequests", 2);
    private final ConfigurationValue<Integer> mAudioConcurrentRequests =
            newIntConfigValue("singleFileDownload_audioConcurrentRequests", 1);
    private final ConfigurationValue<Long> mMaxChunkSizeBytes =
            newLongConfigValue("singleFileDownload_maxChunkSizeBytes", 4L * 1024 * 1024);
    private final ConfigurationValue<Long> mCheckPointStepBytes =
            newLongConfigValue("singleFileDownload_checkPointStepBytes", 1024L * 1024);
    private final TimeConfigurationValue mDownloadRequestTimeout =
            newTimeConfigurationValue("singleFileDownload_downloadRequestTimeoutSeconds", TimeSpan.fromSeconds(60), TimeUnit.SECONDS);
    private final ConfigurationValue<Integer> mMaxDownloadRetries =
            newIntConfigValue("singleFileDownload_maxDownloadRetries", 5);
    private final ConfigurationValue<Boolean> mFasterSdCardDownload =
            newBooleanConfigValue("singleFileDownload_fasterSdCardDownload", false);
    private final ConfigurationValue<Integer> mReservedSizeMegaBytes =
            newIntConfigValue("singleFileDownload_reservedSizeMegaBytes", 100);

    private SingleFileDownloadConfig() {
    }

    public static SingleFileDownloadConfig getInstance() {
        return INSTANCE;
    }

    public int getVideoConcurrentRequests() {
        return mVideoConcurrentRequests.getValue();
    }

    public int getAudioConcurrentRequests() {
        return mAudioConcurrentRequests.getValue();
    }

    /**
     * @return the largest byte range one request asks for.
     */
    public long getMaxChunkSizeBytes() {
        return mMaxChunkSizeBytes.getValue();
    }

    /**
     * @return after how many more bytes downloaded the progress of a request is saved again.
     */
    public long getCheckPointStepBytes() {
        return mCheckPointStepBytes.getValue();
    }

    public TimeSpan getDownloadRequestTimeout() {
        return mDownloadRequestTimeout.getValue();
    }

    public int getMaxDownloadRetries() {
        return mMaxDownloadRetries.getValue();
    }

    /**
     * @return whether files that are not on an SD card are written the faster way.
     */
    public boolean getFasterSdCardDownload() {
        return mFasterSdCardDownload.getValue();
    }

    /**
     * @return the disk space, in megabytes, kept free beyond what the download needs.
     */
    public int getReservedSizeMegaBytes() {
        return mReservedSizeMegaBytes.getValue();
    }
}
