/*
 * Packages a rights release for one deleted download as a Runnable that uses the executor's shared
 * media initialization latch and license helper. When run, it first waits for that initialization
 * and only then asks the helper to release rights, passing the whole download set along with the
 * single download.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.RightsOperationCause;
import com.google.common.collect.ImmutableSet;

class ReleaseRightsRunnable implements Runnable {
    final UserDownloadExecutor executor;
    final UserDownload download;
    final ImmutableSet allDownloads;
    
    ReleaseRightsRunnable(final UserDownloadExecutor executor, final UserDownload download, final ImmutableSet allDownloads) {
    	this.executor = executor;
    	this.download = download;
    	this.allDownloads = allDownloads;
    }
    
    @Override
    public void run() {
        this.executor.mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        // Both causes are fixed to download deletion, so every release made through this runnable
        // is reported as caused by a deleted download.
        this.executor.mUserDownloadLicenseHelper.releaseRights(this.download, this.allDownloads,  LicenseOperationCause.LICENSE_REMOVED_DOWNLOAD_DELETED, RightsOperationCause.RIGHTS_RELEASED_DOWNLOAD_DELETED);
    }
}
