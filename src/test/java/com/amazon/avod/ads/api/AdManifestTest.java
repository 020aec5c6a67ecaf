/*
 * Starts an HttpServer on a free loopback port that records each request path, builds a VMAP
 * document whose beacon URIs point at it, and turns that document into an AdManifest with a
 * DefaultAdHttpClient. One test checks the resulting plan: the kept break, its embedded ad pod,
 * the linear creative and its time-based beacons. The other fires tracking, impression and error
 * beacons and reads back the recorded request URIs. JUnit makes a new instance per test, so each
 * test has its own server, base URI and request list.
 */
package com.amazon.avod.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.ads.parser.vast.VastOffsetType;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.ads.parser.vmap.VmapDocument;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A VMAP document turned into the ad manifest of a playback: its breaks, their ads and creatives,
 * and the tracking beacons those send (to a server on the loopback address).
 */
@RunWith(RobolectricTestRunner.class)
public class AdManifestTest {
    private HttpServer mServer;
    /**
     * The server's handler threads write to this list while the test thread reads it, so it is a
     * copy-on-write list.
     */
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private String mBase;
    private DefaultAdHttpClient mClient;

    @Before
    public void startBeaconServer() throws Exception {
        // Port 0 lets the system choose a free port; mBase reads the chosen port back.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", exchange -> {
            mRequests.add(exchange.getRequestURI().toString());
            // A length of -1 sends headers with no body, so each beacon gets an empty 200.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        // Ad requests get no retry and beacons one, each with a timeout of 2000, so a failed send
        // does not hold the test up for long.
        mClient = new DefaultAdHttpClient(new HttpParameters.Builder()
                .withUserAgent("test")
                .withBeaconRetryCount(1)
                .withBeaconTimeout(2000)
                .withRequestRetryCount(0)
                .withRequestTimeout(2000)
                .build());
    }

    @After
    public void stopBeaconServer() {
        mServer.stop(0);
    }

    /**
     * Built from mBase so every URI reaches this test's server: the preroll embeds its VAST ad,
     * while the midroll only names a tag URI.
     */
    private String vmap() {
        return "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"preroll\">"
                + "<vmap:AdSource id=\"pre\" allowMultipleAds=\"true\"><vmap:VASTAdData>"
                + "<VAST version=\"3.0\"><Ad id=\"ad-1\" sequence=\"1\"><InLine>"
                + "<AdSystem>test-ad-server</AdSystem><AdTitle>Snacks</AdTitle>"
                + "<Error>" + mBase + "/error?code=[ERRORCODE]</Error>"
                + "<Impression>" + mBase + "/impression</Impression>"
                + "<Creatives><Creative id=\"creative-1\"><Linear>"
                + "<Duration>00:00:20</Duration>"
                + "<TrackingEvents>"
                + "<Tracking event=\"start\">" + mBase + "/start?t=[CONTENTPLAYHEAD]</Tracking>"
                + "<Tracking event=\"firstQuartile\">" + mBase + "/q1</Tracking>"
                + "<Tracking event=\"progress\" offset=\"00:00:12\">" + mBase + "/progress</Tracking>"
                + "</TrackingEvents>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"800\""
                + " width=\"640\" height=\"360\">" + mBase + "/ad.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives>"
                + "</InLine></Ad></VAST>"
                + "</vmap:VASTAdData></vmap:AdSource>"
                + "<vmap:TrackingEvents>"
                + "<vmap:Tracking event=\"breakStart\">" + mBase + "/break-start</vmap:Tracking>"
                + "<vmap:Tracking event=\"error\">" + mBase + "/break-error?code=[ERROR_CODE]</vmap:Tracking>"
                + "</vmap:TrackingEvents>"
                + "</vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"00:10:00\" breakType=\"linear\" breakId=\"midroll\">"
                + "<vmap:AdSource id=\"mid\"><vmap:AdTagURI templateType=\"vast3\">" + mBase + "/mid</vmap:AdTagURI>"
                + "</vmap:AdSource></vmap:AdBreak>"
                + "</vmap:VMAP>";
    }

    @Test
    public void breaksWithEmbeddedAdsBecomeThePlanWithTheirCreativesAndTimedBeacons() throws Exception {
        final VmapDocument document = VastVmapParser.loadVmapDocument(vmap());
        final AdManifest manifest = AdManifest.createAdManifest(document.getAdBreaks(), mClient);

        // Only the break whose ads are embedded is kept.
        assertEquals(1, manifest.getAdBreaks().size());
        final AdBreakInfo adBreak = manifest.getAdBreaks().get(0);
        assertEquals("preroll", adBreak.getId());
        assertEquals(VastOffsetType.START, adBreak.getOffset().getType());
        assertTrue(adBreak.hasLinear());
        // The break begins with an unresolved document; retrieveAdInfo resolves it into the ad pod
        // checked below.
        assertTrue(adBreak.hasUnresolvedDocument());

        adBreak.retrieveAdInfo();
        assertFalse(adBreak.hasUnresolvedDocument());
        final AdInfo pod = adBreak.getAdPod();
        assertTrue(pod.isAdPod());
        final List<AdInfo> ads = pod.getDisplayableAds();
        assertEquals(1, ads.size());
        assertEquals("ad-1", ads.get(0).getAdId());
        assertEquals("test-ad-server", ads.get(0).getAdServer());

        final CreativeLinear linear = (CreativeLinear) ads.get(0).getDisplayableCreatives().get(0);
        // The Duration 00:00:20 is 20 seconds, 20000 ms.
        assertEquals(20000L, linear.getDuration().getTotalMilliseconds());
        assertEquals(URI.create(mBase + "/ad.mp4"), linear.getMediaFiles().get(0).getUri());

        // The time based beacons: the first quartile at a quarter of the ad, progress at its offset.
        final List<Beacon> beacons = linear.getTimeBasedBeacons();
        assertEquals(2, beacons.size());
        assertEquals(VastTrackingEventType.firstQuartile, beacons.get(0).getEventType());
        // firstQuartile has no offset of its own, so it sits at a quarter of the 20000 ms ad, 5000
        // ms; progress takes its 00:00:12 offset, 12000 ms. The start event is not among the two
        // time-based beacons.
        assertEquals(5000L, beacons.get(0).getOffset().getDuration(20000L).getTotalMilliseconds());
        assertEquals(VastTrackingEventType.progress, beacons.get(1).getEventType());
        assertEquals(12000L, beacons.get(1).getOffset().getDuration(20000L).getTotalMilliseconds());
    }

    @Test
    public void trackingImpressionAndErrorBeaconsReachTheirUrisWithMacrosFilledIn() throws Exception {
        final AdManifest manifest = AdManifest.createAdManifest(
                VastVmapParser.loadVmapDocument(vmap()).getAdBreaks(), mClient);
        final AdBreakInfo adBreak = manifest.getAdBreaks().get(0);
        adBreak.retrieveAdInfo();
        final AdInfo ad = adBreak.getAdPod().getDisplayableAds().get(0);
        final Creative creative = ad.getDisplayableCreatives().get(0);

        // 61500 ms fills [CONTENTPLAYHEAD] as 00:01:01.500, and URL encoding turns each colon into
        // %3A, as the first recorded request shows.
        creative.sendTrackingEvent(VastTrackingEventType.start, new Duration(61500L), null);
        ad.sendImpression(null, null);
        ad.sendError(AdInfoErrorCode.MEDIA_FILE_NOT_FOUND, null, null);
        adBreak.sendEvent(VmapTrackingEventType.breakStart);
        adBreak.sendError(AdBreakErrorCode.DOCUMENT_RETRIVAL_ERROR, null);

        assertEquals("/start?t=00%3A01%3A01.500", mRequests.get(0));
        assertEquals("/impression", mRequests.get(1));
        // The ad's error beacon is only checked for presence, with MEDIA_FILE_NOT_FOUND written as
        // 401; the break's two beacons must be the last two requests, with DOCUMENT_RETRIVAL_ERROR
        // written as 1008 in [ERROR_CODE].
        assertTrue(mRequests.contains("/error?code=401"));
        assertEquals("/break-start", mRequests.get(mRequests.size() - 2));
        assertEquals("/break-error?code=1008", mRequests.get(mRequests.size() - 1));
    }
}
