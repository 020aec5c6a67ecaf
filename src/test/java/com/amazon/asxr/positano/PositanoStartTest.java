package com.amazon.asxr.positano;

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

/** Android starts the app: the application initializes, and the launcher activity's window is marked secure. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PositanoApplication.class)
public class PositanoStartTest {
    private static final long INITIALIZATION_TIMEOUT_MILLIS = 60_000;

    @Test
    public void applicationInitializesAndTheActivityLaunchesWithASecureWindow() throws InterruptedException {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PositanoApplication);
        // Injection and the pre- and post-injection steps run in the background; main-thread work is run here.
        final long end = System.currentTimeMillis() + INITIALIZATION_TIMEOUT_MILLIS;
        while (!AppInitializationTracker.getInstance().isInitialized() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(AppInitializationTracker.getInstance().isInitialized());

        final PositanoUnityPlayerActivity activity =
                Robolectric.buildActivity(PositanoUnityPlayerActivity.class).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
