package com.amazon.avod.readynow;

/**
 * Told of each ReadyNow download deleted to give its license back, and when the whole operation
 * ended.
 */
public interface ReleaseLicenseCallback {
    /**
     * @param id ReadyNow's id of the download
     * @param wasSuccessful whether ReadyNow deleted it
     */
    void onItemDeleteComplete(long id, boolean wasSuccessful);

    void onDeleteOperationComplete();
}
