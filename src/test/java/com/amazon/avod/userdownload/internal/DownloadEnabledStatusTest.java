package com.amazon.avod.userdownload.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloads are enabled or disabled per app package, and each package's flag is read back after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEnabledStatusTest {
    private static DownloadEnabledStatus start() {
        final DownloadEnabledStatus status = new DownloadEnabledStatus();
        status.initialize(RuntimeEnvironment.getApplication());
        return status;
    }

    @Test
    public void disablingOneAppsDownloadsLeavesAnotherAppsEnabledAfterARestart() throws Exception {
        start().setDownloadEnabledFlag("com.example.one", false);

        // The flag is written on a thread of its own; a new start reads what has been written.
        final long deadline = System.currentTimeMillis() + 10_000L;
        DownloadEnabledStatus restarted = start();
        while (restarted.isDownloadEnabled("com.example.one") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            restarted = start();
        }

        assertFalse(restarted.isDownloadEnabled("com.example.one"));
        assertTrue(restarted.isDownloadEnabled("com.example.two"));
    }
}
