/*
 * Checks how SubtitleTransformer turns the SubtitleUrlLanguageOption list from the playback
 * resources service into Subtitle objects. Options are built directly through the builder's public
 * fields. The tests show that the first option seen for a track id decides that id and later
 * duplicates are ignored, and that options without an id are dropped. A first option that has no
 * URL leaves its id with no subtitle at all, even when a usable duplicate follows. Language codes
 * come back lower-cased, and the boolean argument is read back as the forced-narrative flag.
 */
package com.amazon.avod.playbackresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.atvplaybackresource.SubtitleUrlLanguageOption;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Which of the subtitle tracks that the playback resources service lists become subtitles of a title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SubtitleTransformerTest {

    /**
     * Builds a complete TTMLv2 dialog subtitle option in which only track id, language and URL
     * vary; the display name is derived from the language code.
     */
    private static SubtitleUrlLanguageOption option(final String trackId, final String languageCode, final String url) {
        final SubtitleUrlLanguageOption.Builder builder = new SubtitleUrlLanguageOption.Builder();
        builder.timedTextTrackId = trackId;
        builder.displayName = languageCode + " subtitles";
        builder.languageCode = languageCode;
        builder.url = url;
        builder.type = "subtitle";
        builder.subtype = "dialog";
        builder.format = "TTMLv2";
        return builder.build();
    }

    @Test
    public void firstTrackOfEachIdIsKeptAndTracksWithoutIdAreDropped() {
        // Four options: t1, t2, a second t1 with another URL, and one with no id; the expected
        // result is t1 then t2, in input order.
        final ImmutableList<SubtitleUrlLanguageOption> options = ImmutableList.of(
                option("t1", "en-US", "https://cdn.example/en.ttml"),
                option("t2", "de-DE", "https://cdn.example/de.ttml"),
                option("t1", "en-US", "https://cdn.example/en-copy.ttml"),
                option(null, "fr-FR", "https://cdn.example/fr.ttml"));

        // The second argument, true, is read back below as isForcedNarrative.
        final ImmutableList<Subtitle> subtitles = new SubtitleTransformer().transform(Optional.of(options), true);

        assertEquals(2, subtitles.size());
        assertEquals("https://cdn.example/en.ttml", subtitles.get(0).getURL());
        // The input en-US comes back lower-cased as en-us.
        assertEquals("en-us", subtitles.get(0).getLanguageCode());
        assertEquals(SubtitleType.SUBTITLE, subtitles.get(0).getType());
        assertEquals(SubtitleFormat.TTMLv2, subtitles.get(0).getFormat());
        assertTrue(subtitles.get(0).isForcedNarrative());
        assertEquals("https://cdn.example/de.ttml", subtitles.get(1).getURL());
    }

    @Test
    public void anUnusableFirstTrackCostsItsIdTheSubtitle() {
        // Left without a url, yet it is the first option for t1.
        final SubtitleUrlLanguageOption.Builder withoutUrl = new SubtitleUrlLanguageOption.Builder();
        withoutUrl.timedTextTrackId = "t1";
        withoutUrl.displayName = "English";
        withoutUrl.languageCode = "en-US";
        withoutUrl.type = "subtitle";
        withoutUrl.subtype = "dialog";
        withoutUrl.format = "DFXP";

        // The usable t1 that follows is shut out because t1 was already claimed, so only t2
        // survives.
        final ImmutableList<Subtitle> subtitles = new SubtitleTransformer().transform(Optional.of(ImmutableList.of(
                withoutUrl.build(),
                option("t1", "en-US", "https://cdn.example/en.ttml"),
                option("t2", "es-ES", "https://cdn.example/es.ttml"))), false);

        assertEquals(1, subtitles.size());
        assertEquals("https://cdn.example/es.ttml", subtitles.get(0).getURL());
    }
}
