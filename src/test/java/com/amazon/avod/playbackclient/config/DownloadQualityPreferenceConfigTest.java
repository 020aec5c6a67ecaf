/*
 * Checks that DownloadQualityPreferenceConfig reports ALWAYS_ASK while no server default is
 * stored, then the value written under the server config's default key. The same instance is read
 * before and after the write, so the value is looked up at each call rather than fixed when the
 * object is constructed.
 */
package com.amazon.avod.playbackclient.config;

import static org.junit.Assert.assertEquals;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import com.amazon.avod.settings.DownloadQuality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download quality that the user has not chosen follows the server's default.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadQualityPreferenceConfigTest {
    @Test
    public void anUnchosenQualityFollowsTheServerDefaultAsItChanges() {
        // The registry is initialized before the config object is built or read.
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
        final DownloadQualityPreferenceConfig config = new DownloadQualityPreferenceConfig();
        assertEquals(DownloadQuality.ALWAYS_ASK, config.getDownloadQuality());

        // The default is stored as the decimal string of the quality's numeric value, and commit
        // writes it before the next read.
        ConfigRegistry.getInstance().getConfigEditor(ConfigType.SERVER).getSharedPreferences().edit()
                .putString("download_quality_default_value", String.valueOf(DownloadQuality.BETTER.getValue())).commit();

        assertEquals(DownloadQuality.BETTER, config.getDownloadQuality());
    }
}
