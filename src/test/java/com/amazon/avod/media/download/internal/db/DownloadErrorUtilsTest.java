/*
 * Checks that DownloadErrorUtils turns a stored error name back into the exact enum constant it
 * came from. Each assertion uses assertSame, so an equal copy would not pass. A name that two
 * categories share resolves to the StandardErrorCode one. A name that no category knows falls back
 * to a fixed default.
 */
package com.amazon.avod.media.download.internal.db;

import static org.junit.Assert.assertSame;

import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.error.PurchaseErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stored download error names map back to the error codes and categories they were saved from. */
@RunWith(RobolectricTestRunner.class)
public class DownloadErrorUtilsTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets its own utility
     * instance.
     */
    private final DownloadErrorUtils mUtils = new DownloadErrorUtils();

    @Test
    public void storedNamesMapBackToTheirCategory() {
        // Each line takes its name from a different error category, so fromErrorName is shown
        // searching all five categories and not only the first.
        assertSame(DrmErrorCode.LICENSE_EXPIRED_RENTAL, mUtils.fromErrorName("LICENSE_EXPIRED_RENTAL"));
        assertSame(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME,
                mUtils.fromErrorName("NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME"));
        assertSame(PurchaseErrorCode.PURCHASE_CHARGE_ERROR, mUtils.fromErrorName("PURCHASE_CHARGE_ERROR"));
        assertSame(DownloadExecutionErrorCode.MISSING_DRM_RECORD, mUtils.fromErrorName("MISSING_DRM_RECORD"));
        assertSame(DownloadErrorCode.EXTERNAL_DISK_FULL, mUtils.fromErrorName("EXTERNAL_DISK_FULL"));
    }

    @Test
    public void aNameSharedByTwoCategoriesResolvesToTheStandardCode() {
        // DISK_FULL exists as a standard code and as a download code; the standard one is searched first.
        assertSame(StandardErrorCode.DISK_FULL, mUtils.fromErrorName(DownloadErrorCode.DISK_FULL.getName()));
    }

    @Test
    public void unknownNamesBecomeTheUnknownDownloadError() {
        // "NOT_A_KNOWN_ERROR" matches nothing, so the lookup returns the unknown-download code
        // instead of null.
        assertSame(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR, mUtils.fromErrorName("NOT_A_KNOWN_ERROR"));
    }

    @Test
    public void everyServiceCodeSurvivesARoundTrip() {
        // The round trip fails if getErrorName gives any service code a name that fromErrorName
        // matches in a category it searches earlier, as happens for DISK_FULL.
        for (final MediaErrorCode code : ServiceErrorCode.values()) {
            assertSame(code, mUtils.fromErrorName(mUtils.getErrorName(code)));
        }
    }
}
