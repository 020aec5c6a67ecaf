/*
 * Maps a download's progress milestone and error code to one of three severities through
 * ErrorCategorization.getErrorSeverity. The same code can get a different severity depending on
 * whether the download had completed. A code of a kind the categorisation does not handle is
 * refused with an IllegalArgumentException.
 */
package com.amazon.avod.userdownload;

import static com.amazon.avod.userdownload.ErrorCategorization.BY_DESIGN_SEVERITY;
import static com.amazon.avod.userdownload.ErrorCategorization.KPI_SUPPRESSED_SEVERITY;
import static com.amazon.avod.userdownload.ErrorCategorization.UNEXPECTED_SEVERITY;
import static com.amazon.avod.userdownload.ErrorCategorization.getErrorSeverity;
import static org.junit.Assert.assertEquals;

import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.PurchaseErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A failed download's error code is categorised as by design, unexpected or KPI suppressed. */
@RunWith(RobolectricTestRunner.class)
public class ErrorCategorizationTest {
    @Test
    public void intendedOutcomesAreByDesignAndFaultsUnexpected() {
        // Codes for expected outcomes, such as an expired rental or a blackout, come back as by
        // design even at COMPLETED or READY_TO_WATCH, while licence and network errors come back
        // as unexpected.
        assertEquals(BY_DESIGN_SEVERITY, getErrorSeverity(ProgressMilestone.COMPLETED, DrmErrorCode.LICENSE_EXPIRED_RENTAL));
        assertEquals(BY_DESIGN_SEVERITY, getErrorSeverity(ProgressMilestone.READY_TO_WATCH, ServiceErrorCode.GAME_BLACKOUT));
        assertEquals(BY_DESIGN_SEVERITY, getErrorSeverity(ProgressMilestone.NOT_READY_TO_WATCH, StandardErrorCode.NOT_ENTITLED));
        assertEquals(UNEXPECTED_SEVERITY, getErrorSeverity(ProgressMilestone.NOT_READY_TO_WATCH, DrmErrorCode.LICENSE_ERROR));
        assertEquals(UNEXPECTED_SEVERITY, getErrorSeverity(ProgressMilestone.READY_TO_WATCH, StandardErrorCode.NETWORK_ERROR));
    }

    @Test
    public void aFailureAfterCompletionCountsAsUnexpected() {
        // Before completion a full disk is suppressed from KPIs, or by design for a known storage.
        assertEquals(KPI_SUPPRESSED_SEVERITY, getErrorSeverity(ProgressMilestone.READY_TO_WATCH, DownloadErrorCode.DISK_FULL));
        // Only the internal-storage variant of a full disk is by design; the plain DISK_FULL above
        // is KPI suppressed.
        assertEquals(BY_DESIGN_SEVERITY, getErrorSeverity(ProgressMilestone.NOT_READY_TO_WATCH, DownloadErrorCode.INTERNAL_DISK_FULL));
        assertEquals(KPI_SUPPRESSED_SEVERITY,
                getErrorSeverity(ProgressMilestone.READY_TO_WATCH, ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL));

        // Once the milestone is COMPLETED, the same three codes all come back unexpected, so
        // COMPLETED overrides the suppressed and by-design results seen above.
        assertEquals(UNEXPECTED_SEVERITY, getErrorSeverity(ProgressMilestone.COMPLETED, DownloadErrorCode.DISK_FULL));
        assertEquals(UNEXPECTED_SEVERITY, getErrorSeverity(ProgressMilestone.COMPLETED, DownloadErrorCode.INTERNAL_DISK_FULL));
        assertEquals(UNEXPECTED_SEVERITY,
                getErrorSeverity(ProgressMilestone.COMPLETED, ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aCodeOfAnUncategorisedKindIsRejected() {
        // Purchase error codes belong to none of the three categories, so this call throws.
        getErrorSeverity(ProgressMilestone.NOT_READY_TO_WATCH, PurchaseErrorCode.PURCHASE_CHARGE_ERROR);
    }
}
