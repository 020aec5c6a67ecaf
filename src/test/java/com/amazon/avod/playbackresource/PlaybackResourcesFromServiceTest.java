/*
 * Runs an end-to-end check of PlaybackResourceParser against the HTTP service that
 * VideoServiceStandIn starts on this machine once for the whole class. Each test signs an account
 * in through MAPAccountManager and fetches its access token. It then calls GetPlaybackResources
 * over HTTP with that token as a bearer header and parses the JSON body into a
 * PlaybackResourcesWrapper. The account is deregistered in a finally block, so a test's sign-in
 * never carries over to the next. One test checks a catalog title's parsed resources, down to the
 * Base64 VMAP ad playlist; the other checks that an unknown title yields only the service's error
 * code.
 */
package com.amazon.avod.playbackresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.ads.parser.vmap.VmapDocument;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.identity.auth.device.api.TokenManagement;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.io.ByteStreams;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nullable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.webservice.VideoServiceStandIn;

/**
 * The playback resources that the web service (its stand-in, on this machine) answers, read by the program's own
 * parser: a catalog title's resources become playback resources, and an unknown title becomes the service's error.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackResourcesFromServiceTest {
    /**
     * Comma-joined names sent as the desiredResources query parameter; the URL is built by plain
     * concatenation, so these names must stay free of characters that need URL escaping.
     */
    private static final String RESOURCES = "PlaybackUrls,PlaybackSettings,CatalogMetadata,TransitionTimecodes,"
            + "SubtitleUrls,ForcedNarratives,SubtitlePresets,TrickplayUrls,CuepointPlaylist,Widevine2License";
    /**
     * Started once for the class; call() builds every request URL from its base URL.
     */
    private static VideoServiceStandIn sService;

    @BeforeClass
    public static void startService() throws Exception {
        // Started before any test so getBaseUrl is ready for every call, and stopped in
        // stopService after the last one.
        sService = VideoServiceStandIn.start();
    }

    @AfterClass
    public static void stopService() {
        sService.stop();
    }

    @Before
    public void setUp() {
        // Each test runs with a fresh Robolectric application, so the registry is initialized
        // again before any call.
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aCatalogTitleBecomesItsPlaybackResources() throws Exception {
        // The token reaches call() only through signedIn, so the request runs while the account is
        // registered; the final get() requires the service to have answered with resources, not an
        // error.
        final PlaybackResources feature = signedIn(token -> call("B0EXAMPLE1", "Feature", token)).getPlaybackResources().get();

        assertEquals("B0EXAMPLE1", feature.getTitleId());
        assertTrue(feature.isEntitled());
        assertEquals(EntitlementType.AD_SUPPORTED, feature.getEntitlementType().get());
        // The runtime is 6000 ms, and the credits timecode of 5000 falls inside it.
        assertEquals(6000, feature.getRuntimeMillis());
        assertEquals(5000L, (long) feature.getCreditsTimecode().get());
        // The manifest URL comes back under the service's own base URL, so the expected value is
        // built from getBaseUrl instead of a fixed host.
        assertEquals(sService.getBaseUrl() + "/media/dash/manifest.mpd",
                feature.getAudioVideoUrls().get().getContentUrls().get(0).getUrl());
        // The manifest URL's duration (seconds) reaches the ContentUrl in milliseconds.
        assertEquals(6000, feature.getAudioVideoUrls().get().getContentUrls().get(0).getDurationMillis());
        assertEquals(2, feature.getAudioVideoUrls().get().getAudioTrackMetadataList().size());
        assertEquals(2, feature.getSubtitles().size());
        assertEquals(1, feature.getForcedNarratives().size());
        // Trickplay URLs are looked up by the key "720" and read as a list; only the first entry
        // is compared.
        assertEquals(sService.getBaseUrl() + "/media/trickplay/720.bif", feature.getTrickplayUrls().get("720").asList().get(0));
        // The ads: a VMAP with one break, an inline VAST ad, as the program's ad parser reads it.
        final VmapDocument vmap = VastVmapParser.loadVmapDocument(new String(
                Base64.getDecoder().decode(feature.getCuepointPlaylist().get().encodedManifest), StandardCharsets.UTF_8));
        // get(0) on the next line relies on there being exactly one break.
        assertEquals(1, vmap.getAdBreaks().size());
        // The VAST document reached through that break's ad source must list a single ad.
        assertEquals(1, vmap.getAdBreaks().get(0).getAdSource().getVastData().getVastDocument().getAds().size());
    }

    @Test
    public void anUnknownTitleIsTheServicesError() throws Exception {
        // getInputStream throws on an HTTP error status, so the unknown title's error must come
        // back in a successful response for the parser to reach it.
        final PlaybackResourcesWrapper missing = signedIn(token -> call("B0MISSING0", "Feature", token));
        assertFalse(missing.getPlaybackResources().isPresent());
        // The wrapper holds no resources, only an error; errorCode is itself an Optional, hence
        // the second get().
        assertEquals("PRS.InvalidRequest.TitleNotFound", missing.getError().get().errorCode.get());
    }

    /** A call of the signed-in user: an account registered on the device and its token. */
    private static PlaybackResourcesWrapper signedIn(final Signed call) throws Exception {
        // Registration goes through the account manager of the Robolectric application context.
        final Context context = RuntimeEnvironment.getApplication();
        final MAPAccountManager accounts = new MAPAccountManager(context);
        final Bundle attributes = new Bundle();
        attributes.putString("COR", "US");
        attributes.putString("PFM", "ATVPDKIKX0DER");
        final Bundle account = new Bundle();
        account.putString("authAccount", "service-test@example.com");
        account.putString("password", "secret");
        account.putBundle(MAPAccountManager.KEY_INITIAL_ATTRIBUTES, attributes);
        // get() blocks until registration completes, so the account exists before its token is
        // asked for.
        accounts.registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, account, null).get();
        try {
            final String directedId = accounts.getAccount();
            // The token is fetched for the registered account and handed to the call; the finally
            // block runs whether the call returns or throws.
            return call.with(new TokenManagement(context).getValue(directedId,
                    "com.amazon.dcp.sso.token.oauth.amazon.access_token", null, 10000));
        } finally {
            // The device's accounts outlive a test class: leave it signed out for the others.
            for (final String registered : accounts.getAccounts()) {
                // Each registered account is deregistered and waited on, so no sign-in is left
                // behind even when the call failed.
                accounts.deregisterAccount(registered, null).get();
            }
        }
    }

    /**
     * A null token sends no Authorization header; titleId and materialType are concatenated
     * unescaped into the query.
     */
    private static PlaybackResourcesWrapper call(final String titleId, final String materialType, @Nullable final String token)
            throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(sService.getBaseUrl()
                + "/cdp/catalog/GetPlaybackResources?titleId=" + titleId + "&videoMaterialType=" + materialType
                + "&consumptionType=Streaming&resourceUsage=ImmediateConsumption&desiredResources=" + RESOURCES)
                .openConnection();
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        final String body;
        // The whole body is read into a string before parsing, and try-with-resources closes the
        // stream even if reading fails.
        try (InputStream in = connection.getInputStream()) {
            body = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
        try (JsonParser parser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(body)) {
            // Advances to the first token so parsing starts at the body's top-level value rather
            // than before it.
            parser.nextToken();
            return new PlaybackResourceParser().parse(parser);
        }
    }

    /**
     * Lets signedIn run a call that needs the token and may throw checked exceptions, which
     * java.util.function.Function cannot.
     */
    private interface Signed {
        PlaybackResourcesWrapper with(String token) throws Exception;
    }
}
