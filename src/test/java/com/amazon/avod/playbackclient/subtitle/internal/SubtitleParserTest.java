/*
 * Feeds small TTML documents to SubtitleParser.parseXmlStream and queries the resulting
 * SubtitleCollection by time in milliseconds. DOCUMENT lists its captions out of time order, holds
 * an unknown element both in head and inside a caption, and has one cue whose end comes before its
 * begin. The tests check caption text and times, style lookup, ruby annotations, the initial font
 * size, and how a fragment start plus a delay moves every caption.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A small TTML/DFXP document read by {@link SubtitleParser} into timed captions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SubtitleParserTest {

    /**
     * Caption times: "Second line" 5,000 to 7,500 with style s1, "First line" 1,000 to 3,000, and
     * a reversed cue from 9,000 to 8,000.
     */
    private static final String DOCUMENT =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\" xml:lang=\"en\">\n"
            + "  <head>\n"
            + "    <styling><style xml:id=\"s1\" tts:color=\"yellow\"/></styling>\n"
            + "    <foo><bar>not a caption</bar></foo>\n"
            + "  </head>\n"
            + "  <body>\n"
            + "    <div>\n"
            + "      <p begin=\"00:00:05.000\" end=\"00:00:07.500\" style=\"s1\">Second line</p>\n"
            + "      <p begin=\"00:00:01.000\" end=\"00:00:03.000\">First<foo>hidden</foo> line</p>\n"
            + "      <p begin=\"00:00:09.000\" end=\"00:00:08.000\">Ends before it begins</p>\n"
            + "    </div>\n"
            + "  </body>\n"
            + "</tt>\n";

    /**
     * A new stream is returned on each call, since a parse consumes the one it is given.
     */
    private static InputStream document() {
        return new ByteArrayInputStream(DOCUMENT.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void documentBecomesCaptionsOrderedByTimeWithTheirStyle() throws Exception {
        // With delay 0 and fragment start -1 the captions keep the times written in the document,
        // as the 1,000 and 3,000 checks below show.
        final SubtitleCollection collection =
                new SubtitleParser(SubtitleConfig.getInstance(), true).parseXmlStream(document(), 0, -1);

        // Only "First line" spans 2,000.
        final ImmutableList<SubtitleTextElement> at2s = collection.subtitleSearch(2000);
        assertEquals(1, at2s.size());
        // The unknown <foo> element is skipped with its text.
        assertEquals("First line", at2s.get(0).getSubtitleText());
        assertEquals(1000, at2s.get(0).getBeginTimeStamp());
        assertEquals(3000, at2s.get(0).getEndTimeStamp());

        final ImmutableList<SubtitleTextElement> at6s = collection.subtitleSearch(6000);
        assertEquals(1, at6s.size());
        assertEquals("Second line", at6s.get(0).getSubtitleText());
        assertEquals("s1", at6s.get(0).getStyleId());
        // The style id on the caption resolves to the s1 style declared in head.
        assertEquals("s1", collection.getStyleForElement(at6s.get(0)).getId());

        // Nothing shows between the captions, and the reversed cue was dropped.
        assertEquals(0, collection.subtitleSearch(4000).size());
        // 8,500 lies between the reversed cue's end (8,000) and begin (9,000).
        assertEquals(0, collection.subtitleSearch(8500).size());
    }

    @Test
    public void streamFragmentKeepsItsCaptionsSpacingFromTheFragmentStartPlusTheDelay() throws Exception {
        // A fragment starting at 60 s: the earliest caption in document order anchors there.
        final SubtitleCollection collection =
                new SubtitleParser(SubtitleConfig.getInstance(), true).parseXmlStream(document(), 500, 60000);

        // "Second line" (5.0-7.5 s) comes first in the document, so it starts at 60 s + 0.5 s delay.
        final ImmutableList<SubtitleTextElement> anchor = collection.subtitleSearch(61000);
        // The anchor is the first caption in document order, not the earliest in time.
        assertEquals("Second line", anchor.get(0).getSubtitleText());
        assertEquals(60500, anchor.get(0).getBeginTimeStamp());
        // The 2,500 ms length is kept: 60,500 + 2,500 = 63,000.
        assertEquals(63000, anchor.get(0).getEndTimeStamp());

        // "First line" was 4 s before it in the document, so it lands at 56 s + 0.5 s.
        final ImmutableList<SubtitleTextElement> earlier = collection.subtitleSearch(57000);
        assertEquals("First line", earlier.get(0).getSubtitleText());
        assertEquals(56500, earlier.get(0).getBeginTimeStamp());
        // 60,000 - 4,000 + 500 = 56,500 begin, and 56,500 + 2,000 = 58,500 end, keeping the
        // caption's original length.
        assertEquals(58500, earlier.get(0).getEndTimeStamp());
    }

    @Test
    public void rubyTextAnnotatesItsBaseInsteadOfShowingInline() throws Exception {
        final String document = "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\">"
                + "<head><styling><style xml:id=\"rb\" tts:ruby=\"base\"/><style xml:id=\"rt\" tts:ruby=\"text\"/></styling></head>"
                + "<body><div><p begin=\"00:00:01.000\" end=\"00:00:02.000\">"
                + "Read <span style=\"rb\">kanji</span><span style=\"rt\">\u304b\u3093\u3058</span> aloud"
                + "</p></div></body></tt>";

        final SubtitleTextElement caption = new SubtitleParser(SubtitleConfig.getInstance(), true)
                .parseXmlStream(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), 0, -1)
                .subtitleSearch(1500).get(0);

        // The base span stays inline and the ruby text span is left out of the caption text.
        assertEquals("Read kanji aloud", caption.getSubtitleText());
        assertEquals(1, caption.getAnnotationElements().size());
        final SubtitleAnnotationElement ruby = caption.getAnnotationElements().get(0);
        assertEquals("\u304b\u3093\u3058", ruby.getAnnotationText());
        // Over "kanji": characters 5 to 9.
        assertEquals(5, ruby.getStart());
        // The end is the index of the last base character, so the range is inclusive: "kanji"
        // occupies 5 through 9.
        assertEquals(9, ruby.getEnd());
    }

    @Test
    public void initialElementSetsTheDocumentFontSize() throws Exception {
        final String document = "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\">"
                + "<head><styling><initial tts:fontSize=\"120%\"></initial></styling></head>"
                + "<body><div><p begin=\"00:00:01.000\" end=\"00:00:02.000\">Hello</p></div></body></tt>";

        final SubtitleCollection collection = new SubtitleParser(SubtitleConfig.getInstance(), true)
                .parseXmlStream(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), 0, -1);

        // The font size is kept as the raw attribute string, percent sign included.
        assertEquals("120%", collection.getFontSize());
        assertEquals("Hello", collection.subtitleSearch(1500).get(0).getSubtitleText());
    }
}
