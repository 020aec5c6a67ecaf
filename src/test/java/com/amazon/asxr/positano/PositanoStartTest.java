package com.amazon.asxr.positano;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import amazon.android.di.AppInitializationTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Android starts the app: the application initializes, and the launcher activity's window is marked secure. The
 * app's package is instrumented here, which gives this test a sandbox of its own: the application's singletons and
 * its initialization threads (which wait on the web services) stay out of the other tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PositanoApplication.class, instrumentedPackages = "com.amazon.asxr.positano")
public class PositanoStartTest {
    private static final long INJECTION_TIMEOUT_MILLIS = 60_000;

    @Test
    public void applicationInitializesAndTheActivityLaunchesWithASecureWindow() throws InterruptedException {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PositanoApplication);
        // The application's pre-injection initialization runs in the background and ends with injection.
        final Thread injected = new Thread(() -> AppInitializationTracker.getInstance()
                .waitUntilAfterApplicationInjectionUninterruptibly("PositanoStartTest"));
        injected.setDaemon(true);
        injected.start();
        final long end = System.currentTimeMillis() + INJECTION_TIMEOUT_MILLIS;
        while (injected.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            injected.join(50);
        }
        assertFalse("application injection not done", injected.isAlive());

        final PositanoUnityPlayerActivity activity =
                Robolectric.buildActivity(PositanoUnityPlayerActivity.class).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
