/*
 * Feeds raw text to PlaybackSettingsResponseParser.parseResponse. It reads a JSON object into a
 * map from setting name to text, and rejects a body whose top level is not an object by throwing
 * GetPlaybackResourcesException.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.amazon.avod.service.GetPlaybackResourcesException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The playback settings of a playback resources response become settings by name. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackSettingsResponseParserTest {
    private final PlaybackSettingsResponseParser mParser = new PlaybackSettingsResponseParser();

    @Test
    public void everySettingIsKeptAsText() throws Exception {
        // One value of each JSON kind: number, boolean, string, nested object and null.
        final Map<String, String> settings = mParser.parseResponse(
                "{\"heuristics_ttlMillis\":3600000,\"playback_enabled\":true,"
                        + "\"playback_codec\":\"H265\",\"heuristics_table\":{\"a\":[1,2]},\"unset\":null}");

        assertEquals("3600000", settings.get("heuristics_ttlMillis"));
        assertEquals("true", settings.get("playback_enabled"));
        assertEquals("H265", settings.get("playback_codec"));
        // The nested object is compared against org.json's own rendering, so its key order and
        // spacing match whatever JSONObject.toString produces.
        assertEquals(new JSONObject("{\"a\":[1,2]}").toString(), settings.get("heuristics_table"));
        // The null entry is dropped, which leaves 4 of the 5 keys.
        assertFalse(settings.containsKey("unset"));
        assertEquals(4, settings.size());
    }

    @Test(expected = GetPlaybackResourcesException.class)
    public void aBodyThatIsNotAnObjectIsRejected() throws Exception {
        // A top-level array, even one holding only strings, is rejected before any setting is
        // read.
        mParser.parseResponse("[\"not\", \"settings\"]");
    }
}
