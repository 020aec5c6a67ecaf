/*
 * Registers ConfigOverrideBroadcastReceiver on the Robolectric application over the
 * SharedPreferences it is given. It then broadcasts an override for the same key from this app and
 * from a second installed package, and after the main looper delivers both, only this app's value
 * is stored.
 */
package com.amazon.avod.playback.config.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.common.base.Suppliers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Local config overrides come in by broadcast from this app alone.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigOverrideBroadcastReceiverTest {
    /**
     * Every override sets the same key, test_key, so a later broadcast would overwrite an earlier
     * one if it were accepted.
     */
    private static Intent override(final String value) {
        return new Intent(ConfigOverrideBroadcastReceiver.INTENT_COMMAND)
                .putExtra(ConfigOverrideBroadcastReceiver.INTENT_EXTRA_KEY, "test_key")
                .putExtra(ConfigOverrideBroadcastReceiver.INTENT_EXTRA_VALUE, value);
    }

    @Test
    public void anOverrideFromThisAppIsKeptAndOneFromAnotherAppIsNot() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final SharedPreferences overrides = app.getSharedPreferences("OverrideServerConfigPreferences", Context.MODE_PRIVATE);
        new ConfigOverrideBroadcastReceiver(Suppliers.ofInstance(overrides)).register(app);
        final PackageInfo otherApp = new PackageInfo();
        otherApp.packageName = "com.example.other";
        // Installing the package lets createPackageContext below return a context for it instead
        // of failing.
        shadowOf(app.getPackageManager()).installPackage(otherApp);

        app.sendBroadcast(override("from this app"));
        app.createPackageContext("com.example.other", 0).sendBroadcast(override("from another app"));
        // Broadcasts are delivered on the main looper, so it is run until idle before the
        // preference is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The other app's broadcast was sent second; had it been kept, the value would read "from
        // another app".
        assertEquals("from this app", overrides.getString("test_key", null));
    }
}
