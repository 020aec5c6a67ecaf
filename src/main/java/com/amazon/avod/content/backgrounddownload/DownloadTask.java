package com.amazon.avod.content.backgrounddownload;

/**
 * The download of a title's content as whole media files in the background, between start() and
 * stop(), and how far it has got.
 */
interface DownloadTask {
    void start();

    void stop();

    long getDownloadedSizeBytes();

    long getTotalSizeBytes();

    /**
     * @return the part of the content, from 0 to 1, that can be played from what is downloaded.
     */
    float getPlayableDownloadRatio();
}
