/*
 * Initializes the application with the device decoders registered, signs in a dedicated account
 * and waits for UserDownloadManager to initialize before calling PositanoDownloadManagerImpl. Each
 * wait runs inside PositanoStart.step, whose result must be true. Queueing a title then throws
 * IllegalUserDownloadRequestException with the unsupported-platform message, the listing is empty
 * and the progress of that title reads -1.
 */
package com.amazon.asxr.positano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import amazon.android.di.AppInitializationTracker;

import com.amazon.asxr.positano.download.PositanoDownloadManagerImpl;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Downloads are switched off in this app: once the application has initialized, Unity's download calls answer as
 * the no-op download manager does. The instrumented packages differ from PositanoStartTest's, which gives this
 * application a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PositanoStartApplication.class,
        instrumentedPackages = {"com.amazon.asxr.positano", "com.amazon.avod.userdownload"})
public class PositanoDownloadsTest {
    @Test
    public void queueingIsRefusedAsOnAnUnsupportedPlatformAndNothingIsListed() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        PositanoStart.registerDeviceDecoders();
        assertTrue(PositanoStart.step("application initialized", () -> {
            AppInitializationTracker.getInstance().waitUntilAfterApplicationInitializationUninterruptibly("Test");
            return "done";
        }));
        PositanoStart.signIn(application, "downloads-test@example.com");
        assertTrue(PositanoStart.step("downloads initialized", () -> {
            // Download calls are made only after the download manager has finished initializing.
            UserDownloadManager.getInstance().waitOnInitializationUninterruptibly();
            return "done";
        }));

        final PositanoDownloadManagerImpl downloads = PositanoDownloadManagerImpl.getInstance();
        try {
            // Title, content type ordinal, an offer type string, a zero long and a null last
            // argument; the call is expected to throw before anything is queued.
            downloads.queueSingleDownload("B0EXAMPLE1", ContentType.MOVIE.ordinal(), "PURCHASE", 0L, null);
            // Reached only if queueing returned normally.
            fail("queued");
        } catch (final UserDownloadRequest.IllegalUserDownloadRequestException e) {
            assertEquals("Download queue request on an unsupported platform", e.getMessage());
        }
        // An empty array, not null, when nothing is downloaded.
        assertArrayEquals(new String[0], downloads.getAllDownloadTitleIds());
        // -1 for a title with no download; the zero delta demands exactly -1.
        assertEquals(-1f, downloads.getDownloadPercentage("B0EXAMPLE1"), 0f);
    }
}
