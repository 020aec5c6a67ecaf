/*
 * Feeds VAST and VMAP XML strings to VastVmapParser and checks the object tree it returns: VMAP
 * breaks with their offsets, types, ad sources and tracking events, and inline or wrapper VAST ads
 * with creatives, tracking, media files and icons. It also pins down how parses fail: an Ad with
 * both Wrapper and InLine, an AdSource with no child, and an unknown tracking event each stop the
 * parse, while VMAP extensions are skipped. INLINE_AD is a standalone document and also the
 * embedded data of VMAP's preroll, and two tests derive variants of them by string replacement.
 */
package com.amazon.avod.ads.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.avod.ads.parser.parsers.VastError;
import com.amazon.avod.ads.parser.parsers.VmapError;
import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastDocument;
import com.amazon.avod.ads.parser.vast.VastException;
import com.amazon.avod.ads.parser.vast.VastInline;
import com.amazon.avod.ads.parser.vast.VastInlineCreative;
import com.amazon.avod.ads.parser.vast.VastInlineLinear;
import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.amazon.avod.ads.parser.vast.VastOffsetType;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.ads.parser.vast.VastWrapper;
import com.amazon.avod.ads.parser.vmap.VmapAdBreak;
import com.amazon.avod.ads.parser.vmap.VmapAdTagURITemplateType;
import com.amazon.avod.ads.parser.vmap.VmapDocument;
import com.amazon.avod.ads.parser.vmap.VmapException;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;

import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

/**
 * VAST and VMAP documents parsed with the Android pull parser into their object structure.
 */
@RunWith(RobolectricTestRunner.class)
public class VastVmapParserTest {
    /**
     * One inline ad with a 15.5 second linear creative, four tracking events, a click-through and
     * one progressive MP4 media file.
     */
    static final String INLINE_AD =
            "<VAST version=\"3.0\">"
            + "<Ad id=\"ad-1\" sequence=\"1\"><InLine>"
            + "<AdSystem version=\"2.1\">test-ad-server</AdSystem>"
            + "<AdTitle>Snacks</AdTitle>"
            + "<Error>http://127.0.0.1/error?code=[ERRORCODE]</Error>"
            + "<Impression id=\"imp\">http://127.0.0.1/impression</Impression>"
            + "<Creatives><Creative id=\"creative-1\" sequence=\"1\"><Linear>"
            + "<Duration>00:00:15.500</Duration>"
            + "<TrackingEvents>"
            + "<Tracking event=\"start\">http://127.0.0.1/start</Tracking>"
            + "<Tracking event=\"firstQuartile\">http://127.0.0.1/q1</Tracking>"
            + "<Tracking event=\"progress\" offset=\"00:00:10\">http://127.0.0.1/progress</Tracking>"
            + "<Tracking event=\"complete\">http://127.0.0.1/complete</Tracking>"
            + "</TrackingEvents>"
            + "<VideoClicks><ClickThrough id=\"ct\">http://127.0.0.1/click</ClickThrough></VideoClicks>"
            + "<MediaFiles>"
            + "<MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"800\" width=\"640\" height=\"360\">"
            + "http://127.0.0.1/ad.mp4</MediaFile>"
            + "</MediaFiles>"
            + "</Linear></Creative></Creatives>"
            + "</InLine></Ad></VAST>";

    /**
     * A preroll at start that embeds INLINE_AD and carries two break tracking events, and a
     * midroll at ten minutes whose source is only an AdTagURI in CDATA; the XML declaration leads
     * the string.
     */
    static final String VMAP =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
            + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"preroll\">"
            + "<vmap:AdSource id=\"pre\" allowMultipleAds=\"true\" followRedirects=\"true\">"
            + "<vmap:VASTAdData>" + INLINE_AD + "</vmap:VASTAdData>"
            + "</vmap:AdSource>"
            + "<vmap:TrackingEvents>"
            + "<vmap:Tracking event=\"breakStart\">http://127.0.0.1/break-start</vmap:Tracking>"
            + "<vmap:Tracking event=\"error\">http://127.0.0.1/break-error?code=[ERROR_CODE]</vmap:Tracking>"
            + "</vmap:TrackingEvents>"
            + "</vmap:AdBreak>"
            + "<vmap:AdBreak timeOffset=\"00:10:00.000\" breakType=\"linear,nonlinear\" breakId=\"midroll\">"
            + "<vmap:AdSource id=\"mid\">"
            + "<vmap:AdTagURI templateType=\"vast3\"><![CDATA[http://127.0.0.1/vast?slot=mid]]></vmap:AdTagURI>"
            + "</vmap:AdSource>"
            + "</vmap:AdBreak>"
            + "</vmap:VMAP>";

    @Test
    public void vmapDocumentGivesItsBreaksWithTheirSourcesAndTrackingEvents() throws Exception {
        final VmapDocument document = VastVmapParser.loadVmapDocument(VMAP);

        assertEquals("1.0", document.getVersion());
        final List<VmapAdBreak> breaks = document.getAdBreaks();
        assertEquals(2, breaks.size());

        final VmapAdBreak preroll = breaks.get(0);
        assertEquals("preroll", preroll.getBreakId());
        // The timeOffset "start" maps to START and not to a time span.
        assertEquals(VastOffsetType.START, preroll.getTimeOffset().getOffsetType());
        assertTrue(preroll.getBreakType().hasLinear());
        // Read from the allowMultipleAds="true" attribute.
        assertTrue(preroll.getAdSource().getAllowMultipleAds());
        assertEquals(2, preroll.getTrackingEvents().size());
        assertEquals(VmapTrackingEventType.breakStart, preroll.getTrackingEvents().get(0).getEventType());
        assertEquals(URI.create("http://127.0.0.1/break-start"), preroll.getTrackingEvents().get(0).getUri());
        assertEquals(VmapTrackingEventType.error, preroll.getTrackingEvents().get(1).getEventType());
        // The embedded VAST becomes its own VastDocument with version 3.0, apart from the VMAP's
        // 1.0.
        final VastDocument embedded = preroll.getAdSource().getVastData().getVastDocument();
        assertEquals("3.0", embedded.getVersion());
        assertEquals(1, embedded.getAds().size());

        final VmapAdBreak midroll = breaks.get(1);
        assertEquals(VastOffsetType.TIME_SPAN, midroll.getTimeOffset().getOffsetType());
        // 00:10:00.000 is 10 × 60 × 1000 = 600000 ms.
        assertEquals(600000L, midroll.getTimeOffset().getTimeSpan().getTotalMilliseconds());
        // The breakType "linear,nonlinear" is a comma list, so the midroll has both kinds.
        assertTrue(midroll.getBreakType().hasNonLinear());
        // A source given only by tag URI has no VAST data, and the CDATA wrapper is not part of
        // the parsed URI.
        assertNull(midroll.getAdSource().getVastData());
        assertEquals(VmapAdTagURITemplateType.vast3, midroll.getAdSource().getAdTagURI().getTemplateType());
        assertEquals(URI.create("http://127.0.0.1/vast?slot=mid"), midroll.getAdSource().getAdTagURI().getUri());
    }

    @Test
    public void inlineVastAdGivesItsLinearCreativeWithTrackingEventsAndMediaFiles() throws Exception {
        final VastDocument document = VastVmapParser.loadVastDocument(INLINE_AD);

        final VastAd ad = document.getAds().get(0);
        assertEquals("ad-1", ad.getId());
        // The sequence attribute "1" becomes an Integer; without the attribute it is null, as the
        // wrapper test shows.
        assertEquals(Integer.valueOf(1), ad.getSequence());
        final VastInline inline = (VastInline) ad.getAdData();
        assertEquals("test-ad-server", inline.getAdSystem().getAdServer());
        assertEquals("2.1", inline.getAdSystem().getVersion());
        assertEquals("Snacks", inline.getAdTitle());
        assertEquals(URI.create("http://127.0.0.1/impression"), inline.getImpressions().get(0));
        // Macros are not expanded at parse time: [ERRORCODE] stays literal in the URI.
        assertEquals(URI.create("http://127.0.0.1/error?code=[ERRORCODE]"), inline.getErrors().get(0));

        final VastInlineCreative creative = inline.getCreatives().get(0);
        assertEquals("creative-1", creative.getId());
        final VastInlineLinear linear = (VastInlineLinear) creative.getCreative();
        // 00:00:15.500 gives 15 × 1000 + 500 = 15500 ms.
        assertEquals(15500L, linear.getDuration().getTotalMilliseconds());
        assertEquals(URI.create("http://127.0.0.1/click"), linear.getVideoClicks().getClickThrough().getUri());

        final List<VastTracking> tracking = linear.getTrackingEvents();
        assertEquals(4, tracking.size());
        assertEquals(VastTrackingEventType.start, tracking.get(0).getEventType());
        assertEquals(URI.create("http://127.0.0.1/start"), tracking.get(0).getUri());
        assertEquals(VastTrackingEventType.firstQuartile, tracking.get(1).getEventType());
        assertEquals(VastTrackingEventType.progress, tracking.get(2).getEventType());
        // Only the progress event carries an offset: 00:00:10 is 10000 ms.
        assertEquals(10000L, tracking.get(2).getOffset().getTimeSpan().getTotalMilliseconds());
        assertEquals(VastTrackingEventType.complete, tracking.get(3).getEventType());

        final VastMediaFile mediaFile = linear.getMediaFiles().get(0);
        assertEquals(VastMediaFile.DeliveryType.progressive, mediaFile.getDeliveryType());
        assertEquals("video/mp4", mediaFile.getMimeType());
        assertEquals(Integer.valueOf(800), mediaFile.getBitrate());
        // The width is a plain int, while the bitrate is an Integer.
        assertEquals(640, mediaFile.getWidth());
        assertEquals(URI.create("http://127.0.0.1/ad.mp4"), mediaFile.getUri());
    }

    @Test
    public void adWithoutSequenceIsNotPartOfAPodAndWrapperKeepsItsTagUri() throws Exception {
        final VastDocument document = VastVmapParser.loadVastDocument(
                "<VAST version=\"2.0\"><Ad id=\"w\"><Wrapper>"
                + "<AdSystem>wrapper-server</AdSystem>"
                + "<VASTAdTagURI>http://127.0.0.1/next-vast</VASTAdTagURI>"
                + "<Impression>http://127.0.0.1/wrapper-impression</Impression>"
                + "</Wrapper></Ad></VAST>");

        final VastAd ad = document.getAds().get(0);
        // The Ad has no sequence attribute, so getSequence returns null.
        assertNull(ad.getSequence());
        final VastWrapper wrapper = (VastWrapper) ad.getAdData();
        // The wrapper keeps the URI of the next VAST document and its own impressions.
        assertEquals(URI.create("http://127.0.0.1/next-vast"), wrapper.getVASTAdTagURI());
        assertEquals(URI.create("http://127.0.0.1/wrapper-impression"), wrapper.getImpressions().get(0));
    }

    @Test
    public void adHoldingBothWrapperAndInlineIsRejected() throws Exception {
        try {
            VastVmapParser.loadVastDocument(
                    "<VAST version=\"3.0\"><Ad id=\"both\">"
                    + "<Wrapper><AdSystem>a</AdSystem><VASTAdTagURI>http://127.0.0.1/a</VASTAdTagURI></Wrapper>"
                    + "<InLine><AdSystem>b</AdSystem><AdTitle>b</AdTitle><Creatives/></InLine>"
                    + "</Ad></VAST>");
            // Reached only if the parse returned; the expected outcome is the VastException caught
            // below.
            fail("An Ad with two children must not parse");
        } catch (final VastException e) {
            // The error code names the broken rule: an Ad holds more than one of Wrapper and
            // InLine.
            assertEquals(VastError.AD_MULTIPLE_CHILD_TAGS, e.getError());
        }
    }

    @Test
    public void adSourceWithoutAnyAdDataIsRejected() throws Exception {
        try {
            VastVmapParser.loadVmapDocument(
                    "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                    + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\"><vmap:AdSource id=\"empty\"/>"
                    + "</vmap:AdBreak></vmap:VMAP>");
            fail("An AdSource without data must not parse");
        } catch (final VmapException e) {
            // A self-closing AdSource has neither VASTAdData nor AdTagURI, and the parser reports
            // it with this code.
            assertEquals(VmapError.ADSOURCE_MULTIPLE_CHILD_TAGS, e.getError());
        }
    }

    /**
     * Unlike the VastException and VmapException cases, an unknown event name surfaces as
     * XmlPullParserException.
     */
    @Test(expected = XmlPullParserException.class)
    public void trackingEventOfUnknownTypeFailsTheParse() throws Exception {
        VastVmapParser.loadVastDocument(
                "<VAST version=\"3.0\"><Ad><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle><Creatives>"
                + "<Creative><Linear><Duration>00:00:05</Duration><TrackingEvents>"
                + "<Tracking event=\"launchRocket\">http://127.0.0.1/x</Tracking>"
                + "</TrackingEvents></Linear></Creative></Creatives></InLine></Ad></VAST>");
    }

    @Test
    public void linearIconsWrapperGivesEachOfItsIcons() throws Exception {
        // Inserts an Icons element ahead of Duration in INLINE_AD, so the Linear now opens with
        // two icons.
        final VastDocument document = VastVmapParser.loadVastDocument(INLINE_AD.replace("<Duration>",
                "<Icons>"
                + "<Icon program=\"AdChoices\" width=\"20\" height=\"10\">"
                + "<StaticResource creativeType=\"image/png\">http://127.0.0.1/choices.png</StaticResource></Icon>"
                + "<Icon program=\"Logo\" width=\"30\" height=\"15\">"
                + "<StaticResource creativeType=\"image/png\">http://127.0.0.1/logo.png</StaticResource></Icon>"
                + "</Icons><Duration>"));

        final VastInline inline = (VastInline) document.getAds().get(0).getAdData();
        final VastInlineLinear linear = (VastInlineLinear) inline.getCreatives().get(0).getCreative();
        // Both icons are kept in document order, and the Duration after them still parses to 15500
        // ms.
        assertEquals(2, linear.getIcons().size());
        assertEquals("AdChoices", linear.getIcons().get(0).getProgram());
        assertEquals(20, linear.getIcons().get(0).getWidth());
        assertEquals("Logo", linear.getIcons().get(1).getProgram());
        assertEquals(15500L, linear.getDuration().getTotalMilliseconds());
    }

    @Test
    public void adBreakExtensionsWithTextAreSkippedAndTheBreakStillParses() throws Exception {
        // Inserts an Extensions element with non-VMAP text content ahead of the preroll's
        // TrackingEvents.
        final VmapDocument document = VastVmapParser.loadVmapDocument(VMAP.replace("<vmap:TrackingEvents>",
                "<vmap:Extensions><vmap:Extension type=\"bumper\"><Bumper>yes</Bumper></vmap:Extension>"
                + "</vmap:Extensions><vmap:TrackingEvents>"));

        // The skip consumes the whole Extensions subtree, so the tracking events after it and the
        // second break still parse.
        assertEquals(2, document.getAdBreaks().size());
        final VmapAdBreak preroll = document.getAdBreaks().get(0);
        assertEquals("preroll", preroll.getBreakId());
        assertEquals(2, preroll.getTrackingEvents().size());
        assertEquals(VmapTrackingEventType.breakStart, preroll.getTrackingEvents().get(0).getEventType());
    }
}
