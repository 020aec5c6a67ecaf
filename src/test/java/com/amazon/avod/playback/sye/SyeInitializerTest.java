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

/**
 * Setting Sye up where its native library can't be loaded, as on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SyeInitializerTest {

    @Test
    public void aFailedSetupLeavesSyeUnsetAndIsTriedAgainOnTheNextPlayback() {
        final Context context = RuntimeEnvironment.getApplication();
        for (int playback = 0; playback < 2; playback++) {
            try {
                SyeInitializer.setup(context, new SyeAPIConfig());
                fail("the native library is not on this machine");
            } catch (final UnsatisfiedLinkError expected) {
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
