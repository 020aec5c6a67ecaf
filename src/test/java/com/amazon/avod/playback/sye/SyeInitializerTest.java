package com.amazon.avod.playback.sye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.valvovik.sye.syeClient.SyeAPI;
import com.valvovik.sye.syeClient.SyeAPIConfig;
import com.valvovik.sye.syeClient.exception.SyeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Setting Sye up on a device that gives no ANDROID_ID. SyeInitializer is instrumented here only to give this test
 * a sandbox of its own, in which no earlier test of the JVM has set Sye up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.amazon.avod.playback.sye.SyeInitializer")
public class SyeInitializerTest {

    @Test
    public void aFailedSetupLeavesSyeUnsetAndIsTriedAgainOnTheNextPlayback() {
        final Context context = RuntimeEnvironment.getApplication();
        for (int playback = 0; playback < 2; playback++) {
            try {
                SyeInitializer.setup(context, new SyeAPIConfig());
                fail("the device gives no ANDROID_ID");
            } catch (final NullPointerException expected) {
                // each playback tries the setup again
            }
        }

        try {
            SyeAPI.Companion.getDeviceInfo();
            fail("Sye is not set up");
        } catch (final SyeException expected) {
            assertEquals("SyeAPI was not initialized!", expected.getMessage());
        }
    }
}
