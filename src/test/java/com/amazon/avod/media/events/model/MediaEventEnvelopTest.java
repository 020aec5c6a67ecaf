/*
 * Serializes a MediaEventEnvelop with the shared Jackson ObjectMapper and reads the JSON back as a
 * tree to check its field layout. VolumeEvent is a minimal MediaEvent: its getVolume getter
 * becomes the body's "volume" field, and its type becomes the envelope's "_type".
 */
package com.amazon.avod.media.events.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.json.JacksonCache;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.annotation.Nonnull;

/** The payload stored for each media event: the envelope's metadata, its type and the event body. */
@RunWith(RobolectricTestRunner.class)
public class MediaEventEnvelopTest {
    /** An audio event whose body holds one value. */
    public static class VolumeEvent implements MediaEvent {
        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Audio;
        }

        public int getVolume() {
            return 7;
        }
    }

    @Test
    public void thePersistedPayloadCarriesTheTypeOnceBesideTheBody() throws Exception {
        // The constructor values 42 and 1000 come back below as "sequence" and "timestamp".
        final MediaEventEnvelop envelop = new MediaEventEnvelop(42, 1000, new VolumeEvent());

        // Writing to a string and parsing it again tests the JSON actually produced, not the Java
        // object.
        final JsonNode payload = JacksonCache.OBJECT_MAPPER.readTree(
                JacksonCache.OBJECT_MAPPER.writeValueAsString(envelop));

        assertEquals(42, payload.get("sequence").asLong());
        assertEquals(1000, payload.get("timestamp").asLong());
        assertEquals("Audio", payload.get("_type").asText());
        assertTrue(payload.has("reltime"));
        assertEquals(7, payload.get("body").get("volume").asInt());
        // VolumeEvent has a getMediaEventType getter, but its value appears only as the top-level
        // "_type". So serialization keeps the type out of the body.
        assertFalse(payload.get("body").has("mediaEventType"));
    }
}
