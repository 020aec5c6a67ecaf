package com.amazon.asxr.positano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.WindowManager;

import amazon.android.di.AppInitializationTracker;

import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.google.common.base.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Android starts the app as the start does: the application, pointed at the web service stand-in, initializes; a
 * user signs in on the device and the app's Identity learns of it; the launcher activity's window is marked secure.
 * The app's package is instrumented here, which gives this test a sandbox of its own: the application's singletons
 * and its initialization threads stay out of the other tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PositanoStartApplication.class, instrumentedPackages = "com.amazon.asxr.positano")
public class PositanoStartTest {
    private static final long INITIALIZATION_TIMEOUT_MILLIS = 60_000;

    @Test
    public void applicationInitializesAndTheUserSignedInOnTheDeviceIsIdentitysCurrentUser() throws InterruptedException {
        final Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof PositanoApplication);
        // The application's initialization runs in the background and ends after injection.
        final Thread initialized = new Thread(() -> AppInitializationTracker.getInstance()
                .waitUntilAfterApplicationInitializationUninterruptibly("PositanoStartTest"));
        initialized.setDaemon(true);
        initialized.start();
        final long end = System.currentTimeMillis() + INITIALIZATION_TIMEOUT_MILLIS;
        while (initialized.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            initialized.join(50);
        }
        assertFalse("application initialization not done", initialized.isAlive());
        assertFalse(Identity.getInstance().getHouseholdInfo().getCurrentUser().isPresent());

        PositanoStart.signIn(application, PositanoStart.DEFAULT_ACCOUNT);
        final Optional<User> user = Identity.getInstance().getHouseholdInfo().getCurrentUser();
        assertTrue("no signed-in user", user.isPresent());
        assertEquals(new MAPAccountManager(application).getAccount(), user.get().getAccountId());

        final PositanoUnityPlayerActivity activity =
                Robolectric.buildActivity(PositanoUnityPlayerActivity.class).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
