/*
 * Builds a live-streaming VideoSpecification with two audio track ids and splits it with
 * unrollByAudioTrack. It checks that every resulting spec keeps the same Sye URL response and
 * channel schedule objects, compared by identity, along with the VCID.
 */
package com.amazon.avod.media.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.amazon.avod.liveschedule.ChannelScheduleModel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

/**
 * Specifications made from another one, as the cache manager makes them for each audio track.
 */
public class VideoSpecificationTest {
    @Test
    public void aLiveSpecUnrolledByAudioTrackKeepsItsSyeResponseScheduleAndVcid() {
        // The response is built empty, because only its identity is compared.
        final GetSyeUrlResponse syeResponse = new GetSyeUrlResponse.Builder().build();
        final ChannelScheduleModel schedule = ChannelScheduleModel.newEmptyChannelModel("channel");
        final VideoSpecification live = VideoSpecification.newBuilder()
                .setTitleId("B0LIVE0001").setContentType(ContentType.LiveStreaming)
                .setAudioFormat(AudioFormat.STEREO).setMediaQuality(MediaQuality.HIGHEST)
                .setAudioTrackIds(ImmutableList.of("en", "de"))
                .setSyeUrls(syeResponse).setChannelSchedule(schedule).setVCID("vcid").build();

        final ImmutableList<VideoSpecification> unrolled = live.unrollByAudioTrack();

        // The two track ids, "en" and "de", give exactly two specifications.
        assertEquals(2, unrolled.size());
        for (final VideoSpecification spec : unrolled) {
            // assertSame fails if unrolling copies the response instead of passing the same object
            // on.
            assertSame(syeResponse, spec.getSyeResponse());
            assertSame(schedule, spec.getChannelSchedule());
            assertEquals("vcid", spec.getVCID());
        }
    }
}
