/*
 * Hands JSON configuration strings to AndroidPlayer.setConfiguration, prepares the player with a
 * loopback URL, and reads private fields by reflection. The assertions show which settings reached
 * the track selector parameters, the renderers factory's audio processor and the buffer fields.
 * Every test except the last prepares the player, so those settings are read after prepare. The
 * last test shows what a parse error leaves behind without preparing.
 */
package com.lanrira.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.android.exoplayer2.trackselection.PixvanaTrackSelector;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The configuration Unity hands over as JSON reaches the track selector and the renderers when the
 * player is prepared.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPlayerConfigurationTest {

    /**
     * JUnit creates a new test instance for each test, so every test gets its own player; release
     * disposes of it.
     */
    private final AndroidPlayer mPlayer = new AndroidPlayer();

    @After
    public void release() {
        mPlayer.dispose();
    }

    /**
     * Reads a private field by name and returns it boxed. Renaming the field in AndroidPlayer
     * makes this throw NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        Field field = AndroidPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(mPlayer);
    }

    private void prepare() {
        Context context = RuntimeEnvironment.getApplication();
        mPlayer.setContext(context);
        mPlayer.setGameObjectName("Player");
        // The assertions only look at objects set up during prepare, so the URL is not expected to
        // serve anything.
        mPlayer.prepare("http://127.0.0.1:9/stream.mpd", 0, false);
    }

    @Test
    public void videoCapsAndLanguageReachTheTrackSelector() throws Exception {
        mPlayer.setConfiguration("{\"PreferredLanguage\": \"de\", \"MaxVideoWidth\": 1920,"
                + " \"MaxVideoHeight\": 1080, \"MaxVideoBitrate\": 6000000}");

        prepare();

        PixvanaTrackSelector.Parameters parameters = ((PixvanaTrackSelector) field("mTrackSelector")).getParameters();
        assertEquals("de", parameters.preferredAudioLanguage);
        assertEquals(1920, parameters.maxVideoWidth);
        assertEquals(1080, parameters.maxVideoHeight);
        assertEquals(6000000, parameters.maxVideoBitrate);
    }

    @Test
    public void aWidthWithoutAHeightLeavesTheSizeUncapped() throws Exception {
        mPlayer.setConfiguration("{\"MaxVideoWidth\": 1280}");

        prepare();

        PixvanaTrackSelector.Parameters parameters = ((PixvanaTrackSelector) field("mTrackSelector")).getParameters();
        // Only a width was given, so neither dimension is capped: both stay at Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, parameters.maxVideoWidth);
        assertEquals(Integer.MAX_VALUE, parameters.maxVideoHeight);
    }

    @Test
    public void fourSpatialChannelsBuildTheSpatialAudioProcessor() throws Exception {
        mPlayer.setConfiguration("{\"SpatialChannels\": 4, \"HeadLockedChannels\": 2, \"SpatialFormat\": \"ambiX\"}");

        prepare();

        LanriraRenderersFactory renderersFactory = (LanriraRenderersFactory) field("mRenderersFactory");
        // Four spatial channels, two head-locked channels and a format together lead to a non-null
        // audio processor.
        assertNotNull(renderersFactory.audioProcessor);
    }

    @Test
    public void spatialKeysLeftOutFallBackToNoSpatialAudio() throws Exception {
        // SpatialChannels is given alone here, and HeadLockedChannels and SpatialFormat are never
        // given.
        mPlayer.setConfiguration("{\"SpatialChannels\": 4}");
        mPlayer.setConfiguration("{\"MinBufferMs\": 1500, \"MaxBufferMs\": 3000}");

        prepare();

        LanriraRenderersFactory renderersFactory = (LanriraRenderersFactory) field("mRenderersFactory");
        assertNull(renderersFactory.audioProcessor);
        // The field comes back as an Integer, so 3000 is boxed and compared by equals; the later
        // call's MaxBufferMs did take effect.
        assertEquals(3000, field("mMaxBufferMs"));
    }

    @Test
    public void malformedConfigurationKeepsTheValuesReadBeforeTheError() throws Exception {
        // MinBufferMs is read before the string value for MaxBufferMs causes the error.
        mPlayer.setConfiguration("{\"MinBufferMs\": 1500, \"MaxBufferMs\": \"lots\"}");

        // 1500 was applied before the error; MaxBufferMs stays at 1000, the value it held before
        // this call.
        assertEquals(1500, field("mMinBufferMs"));
        assertEquals(1000, field("mMaxBufferMs"));
    }
}
