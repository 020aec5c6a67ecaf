/*
 * Accepts a download only when its location is the SD card and its percentage is above zero. For
 * example, an SD card download at 0 is rejected, and so is an internal-storage download at any
 * percentage.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;

import javax.annotation.Nonnull;

class SdCardDownloadFilter extends UserDownloadFilter {
    final UserDownloadExecutor executor;

    SdCardDownloadFilter(final UserDownloadExecutor executor) {
        this.executor = executor;
    }
    
    @Override
    public boolean apply(@Nonnull final UserDownload download) {
        return download.getUserDownloadLocation() ==  UserDownloadLocation.SD_CARD
          && download.getPercentage() > 0;
    }
}
