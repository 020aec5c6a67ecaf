package com.amazon.avod.qos;

/**
 * Keeps track of how many fragments were downloaded over WAN.
 */
public class WanFragmentDownloadCounter {

    /**
     * How many fragments were downloaded over WAN so far.
     */
    private int mFragmentsDownloadedOnWan = 0;

    /**
     * The total number of fragments downloaded.
     */
    private int mFragmentsDownloadedTotal = 0;

    /**
     * @return a summary of WAN downloads, or null if no fragment was downloaded over WAN.
     */
    public String getNotes() {
        // This returns null whenever no fragment came over WAN, even if the total is nonzero.
        // Otherwise it returns text such as "Downloaded 3 out of 10 fragments over WAN".
        return (mFragmentsDownloadedOnWan == 0)? null :
            String.format("Downloaded %s out of %s fragments over WAN",
                mFragmentsDownloadedOnWan,
                mFragmentsDownloadedTotal);
    }

    public void onFragmentDownloaded(final boolean isWanDownload) {
        if (isWanDownload) {
            ++mFragmentsDownloadedOnWan;
        }

        // Every fragment, WAN or not, counts toward the total, so the WAN count never exceeds it.
        ++mFragmentsDownloadedTotal;
    }
}
