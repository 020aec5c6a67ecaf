/*
 * Checks that DeviceProperties takes its device type and device id from values stored in the
 * internal config, takes its device kind from the app's resources, and takes its screen buckets
 * and top-level client from the init params. A post-initialization task registered before
 * initialize waits until initialize runs it.
 */
package com.amazon.avod.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.content.Context;

import com.amazon.avod.app.InstallationSource;
import com.amazon.avod.app.VersionProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Device properties: the device type and id last seen, the device kind from the app's resources, and the
 * tasks waiting for initialization.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicePropertiesTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The registry must be initialized before the test writes to the internal config.
        ConfigRegistry.getInstance().initialize(mContext);
        // Version properties outlive a single test in the same process, so they are initialized
        // only if no earlier test has done so.
        if (!VersionProperties.getInstance().isInitialized()) {
            VersionProperties.getInstance().initialize(InstallationSource.GOOGLE_PLAY, 1);
        }
        // Drops any instance an earlier test built, so getInstance returns one that is not yet
        // initialized.
        DeviceProperties.resetInstance();
    }

    @Test
    public void initializesFromLastSeenValuesAndResources() throws Exception {
        final ConfigEditor internal = ConfigRegistry.getInstance().getConfigEditor(ConfigType.INTERNAL);
        // Stored under the keys that DeviceProperties reads back on initialize; the asserts
        // compare against these same strings.
        internal.setStringConfig("aiv.DevicePropertiesConfig:deviceTypeId", "A2Z1NVLU6LCAUO");
        internal.setStringConfig("aiv.DevicePropertiesConfig:deviceId", "TESTDSN0001");

        final DeviceProperties deviceProperties = DeviceProperties.getInstance();
        final AtomicBoolean postInitTaskRan = new AtomicBoolean();
        // Registered before initialize, so it must not run yet; the asserts check that initialize
        // then runs it.
        deviceProperties.addPostInitializationTask(() -> postInitTaskRan.set(true));
        assertFalse(postInitTaskRan.get());

        // The params carry the screen width bucket, the density bucket, a flag and the top-level
        // client, and the asserts read each string back.
        deviceProperties.initialize(new DeviceProperties.InitParams(mContext, "large", "xhdpi", true, "Positano"));

        assertTrue(deviceProperties.isInitialized());
        assertTrue(postInitTaskRan.get());
        assertEquals("A2Z1NVLU6LCAUO", deviceProperties.getDeviceTypeId());
        assertEquals(Device.ThirdParty_Positano, deviceProperties.getDevice());
        assertEquals("TESTDSN0001", deviceProperties.getDeviceId());
        // The device kind comes from the app's resources (res/values/bools.xml).
        assertTrue(deviceProperties.isThirdParty());
        assertTrue(deviceProperties.isPositanoClient());
        assertFalse(deviceProperties.isFireTv());
        assertFalse(deviceProperties.isFireTablet());
        assertEquals("large", deviceProperties.getScreenWidthBucket());
        assertEquals("xhdpi", deviceProperties.getScreenDensityBucket());
        assertEquals("Positano", deviceProperties.getTopLevelClient());
    }
}
