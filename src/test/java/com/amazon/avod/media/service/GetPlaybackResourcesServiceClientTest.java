/*
 * Checks how GetPlaybackResourcesServiceClient turns a title and a consumption type into request
 * parameters, and how a service answer becomes playback resources, a ContentException or a
 * DrmLicensingException. Service answers are fixed JSON bodies that WrittenResponse feeds through
 * the real PlaybackResourceParser. WrittenResponse also records the consumption type, resource
 * usage, material type and resources it was asked for, so a test can check the request after the
 * call. Each client comes from newClient, over the AVODServiceConfig built in setUp and the fixed
 * HD-and-UHD device, so setUp must run before any client exists. The static categorisers are
 * called directly with AVODRemoteException values that remoteError builds.
 */
package com.amazon.avod.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.PlaybackSupportInfo;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.playbackresource.PlaybackResourceParser;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.playbackresource.PlaybackUrlsTransformer;
import com.amazon.avod.prs.AdditionalParams;
import com.amazon.avod.prs.GetPlaybackResources;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.service.BoltHttpCaller;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.content.smoothstream.quality.HighFrameRateQualityHolder;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.playback.core.AndroidDeviceIdentity;
import org.robolectric.RuntimeEnvironment;

/**
 * A playback resources request carries the title and what it is wanted for, and the service's answer (a
 * written JSON document read by the program's own parser) becomes playback resources or the client's error.
 */
@RunWith(RobolectricTestRunner.class)
public class GetPlaybackResourcesServiceClientTest {
    /**
     * The one title that every request and fixture uses. WrittenResponse asserts that each
     * incoming request names it, and the fixture body echoes it as titleId.
     */
    private static final String TITLE_ID = "amzn1.dv.gti.0000-title";

    /** What the device says it can play: HD and UHD, no HDR. */
    private static final PlaybackSupportEvaluator HD_AND_UHD_DEVICE = new PlaybackSupportEvaluator() {
        // The client joins the adaptation and codec lists with the comma joiner from newClient, so
        // the codec list reaches the request parameters as H264%2CH265.
        @Nonnull @Override public List<String> getDeviceBitrateAdaptationsOverride(@Nullable RendererSchemeType r) { return ImmutableList.of("CVBR", "CBR"); }
        @Nonnull @Override public List<String> getDeviceVideoCodecOverride(@Nullable RendererSchemeType r) { return ImmutableList.of("H264", "H265"); }
        // Throwing here makes any use of this method fail the test, so the client paths driven
        // below must get by without it.
        @Nonnull @Override public PlaybackSupportInfo getPlaybackSupportInfo(@Nullable RendererSchemeType r) { throw new UnsupportedOperationException(); }
        // An empty HDR list, together with isHdrSupported returning false, is what the request
        // shows as the HDR formats value None.
        @Nonnull @Override public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats(@Nullable RendererSchemeType r) { return ImmutableList.of(); }
        @Override public boolean isDolbyDigitalPlusSupported(@Nullable RendererSchemeType r) { return false; }
        // HD and UHD are both true while HDR is false, which is why the best quality asked for is
        // UHD.
        @Override public boolean isHdSupported(@Nullable RendererSchemeType r) { return true; }
        @Override public boolean isHdrSupported(@Nullable RendererSchemeType r) { return false; }
        @Override public boolean isHevcSupported(@Nullable RendererSchemeType r) { return true; }
        @Override public boolean isMultiKeyDecryptionSupported(@Nullable RendererSchemeType r, @Nonnull ContentType c) { return false; }
        @Override public boolean isUhdSupported(@Nullable RendererSchemeType r) { return true; }
    };

    /** Answers every call with the written service response, read by the program's parser, and keeps what was asked. */
    private static final class WrittenResponse implements GetPlaybackResources {
        /**
         * The fixed body, parsed on every call. The four fields below are package-private so a
         * test can read what the client asked for after the call; they stay null until get runs.
         */
        private final String mBody;
        com.amazon.atvplaybackdevice.types.ConsumptionType mConsumptionType;
        ResourceUsage mResourceUsage;
        Set<Resource> mDesiredResources;
        VideoMaterialType mVideoMaterialType;

        WrittenResponse(final String body) {
            mBody = body;
        }

        @Override
        public PlaybackResourcesWrapper get(String titleId, VideoMaterialType videoMaterialType,
                com.amazon.atvplaybackdevice.types.ConsumptionType consumptionType, ResourceUsage resourceUsage,
                Set<Resource> desiredResources, AdditionalParams additionalParams,
                BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> listener) {
            // The check runs inside the client's call, so an unexpected title fails the test at
            // the moment of the request.
            assertEquals(TITLE_ID, titleId);
            mVideoMaterialType = videoMaterialType;
            mConsumptionType = consumptionType;
            mResourceUsage = resourceUsage;
            mDesiredResources = desiredResources;
            // Parsing afresh each time gives every call its own wrapper, made by the same parser
            // the program uses on real responses.
            return parse(mBody);
        }

        @Override
        public PlaybackResourcesWrapper get(String titleId, VideoMaterialType videoMaterialType,
                com.amazon.atvplaybackdevice.types.ConsumptionType consumptionType, ResourceUsage resourceUsage,
                Set<Resource> desiredResources, BoltHttpCaller.ResponseListener<PlaybackResourcesWrapper> listener) {
            // Only the overload with AdditionalParams is answered. A client path that chose this
            // one would throw UnsupportedOperationException instead of the ContentException the
            // tests expect.
            throw new UnsupportedOperationException();
        }
    }

    /** A title the customer is entitled to, whose cuepoint playlist the service could not give. */
    private static final String RESOURCE_REFUSED = "{"
            + "\"returnedTitleRendition\":{\"titleId\":\"" + TITLE_ID + "\",\"asin\":\"B000TITLE\","
            + "  \"selectedEntitlement\":{\"entitlementType\":\"RENTAL\",\"isRentalClockStarted\":false,"
            + "    \"rentalTermHoursToPlayback\":48}},"
            + "\"errorsByResource\":{\"CuepointPlaylist\":{\"type\":\"PRSOwnershipException\","
            + "  \"errorCode\":\"PRS.NoRights.NotOwned\",\"message\":\"Title not owned\"}}"
            + "}";

    /** The whole call refused: the service is shedding load. */
    private static final String CALL_REFUSED = "{\"error\":{\"type\":\"PRSCacheLoadShedException\","
            + "\"errorCode\":\"PRS.CacheLoadShed\",\"message\":\"Try later\"}}";

    /**
     * Rebuilt in setUp before each test, and shared by newClient and the categoriser checks.
     */
    private AVODServiceConfig mConfig;

    @Before
    public void setUp() {
        // The registry is bound to the Robolectric application first, before any of the config
        // objects below are constructed.
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
        // The service config as the program builds it, less the weblab name, which needs a started media system.
        mConfig = new AVODServiceConfig(ExperimentManager.getInstance(), AndroidDeviceIdentity.getInstance(),
                "maker model", "hardware", profileConfig("isDashStreamingOverrideEnabled_2"),
                profileConfig("isDashDownloadOverrideEnabled_2"), null, profileConfig("isVideoFrameRateOverrideEnabled"),
                HighFrameRateQualityHolder.INSTANCE);
    }

    /**
     * Each of the three override flags gets the same profile string, the same default
     * Boolean.FALSE and the same boolean result parser; only the key prefix differs.
     */
    private static WhitelistBlacklistAvailabilityProfileConfig<Boolean> profileConfig(final String prefix) {
        return new WhitelistBlacklistAvailabilityProfileConfig<Boolean>(prefix, ThirdPartyConfigurationProfile.getInstance(),
                "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true", Boolean.FALSE,
                ProfileConfigParser.BooleanProfileResultParser.getResultParser(), false);
    }

    private static PlaybackResourcesWrapper parse(final String body) {
        // try-with-resources closes the parser whether or not parsing succeeds.
        try (JsonParser parser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(body)) {
            // Moves the parser onto the opening brace, so PlaybackResourceParser starts at the
            // top-level object.
            parser.nextToken();
            return new PlaybackResourceParser().parse(parser);
        } catch (final Exception e) {
            // Any failure, checked or not, becomes an AssertionError, so a broken fixture reads as
            // a broken test rather than as one of the client's own errors.
            throw new AssertionError("The written response does not parse", e);
        }
    }

    /**
     * Nests the code as message.body.code. For example, remoteError("PRS.SomethingNew") gives
     * {"message":{"body":{"code":"PRS.SomethingNew"}}}, the shape from which the categorisers read
     * the code they map.
     */
    private static AVODRemoteException remoteError(final String code) throws Exception {
        return new AVODRemoteException(new JSONObject().put("message",
                new JSONObject().put("body", new JSONObject().put("code", code))));
    }

    /**
     * Only the GetPlaybackResources differs between tests. The config, the fixed device, a joiner
     * that writes a null list entry as an empty string, and the remaining null, false and 0
     * arguments stay the same.
     */
    private GetPlaybackResourcesServiceClient newClient(final GetPlaybackResources getPlaybackResources) {
        return new GetPlaybackResourcesServiceClient(mConfig,
                HD_AND_UHD_DEVICE,
                QoSConfig.INSTANCE,
                Joiner.on(",").useForNull(""),
                null,
                false,
                0,
                getPlaybackResources,
                new PlaybackUrlsTransformer(),
                MediaSystemSharedDependencies.getInstance(),
                PlaybackResourceConfig.getInstance());
    }

    @Test
    public void requestCarriesTheTitleAndWhatItIsWantedFor() {
        final GetPlaybackResourcesServiceClient client = newClient(new WrittenResponse(RESOURCE_REFUSED));

        // With true and Download, the resource usage is CacheResources, while the streaming call
        // below with false gets ImmediateConsumption. The material type follows the ContentType
        // passed in.
        final Map<String, String> download = client.getCommonParams(TITLE_ID, true, ConsumptionType.Download,
                ContentType.Feature, null);
        assertEquals(TITLE_ID, download.get("titleId"));
        assertEquals("Download", download.get("consumptionType"));
        assertEquals("CacheResources", download.get("resourceUsage"));
        assertEquals("Feature", download.get("videoMaterialType"));
        // The best quality the device plays is asked for; without HDR the formats say None.
        assertEquals("UHD", download.get("deviceVideoQualityOverride"));
        assertEquals("None", download.get("deviceHdrFormatsOverride"));
        // Values are sent UTF-8 encoded by default, so the list's comma travels as %2C.
        assertEquals("H264%2CH265", download.get("deviceVideoCodecOverride"));

        final Map<String, String> streaming = client.getCommonParams(TITLE_ID, false, ConsumptionType.Streaming,
                ContentType.Trailer, null);
        assertEquals("Streaming", streaming.get("consumptionType"));
        assertEquals("ImmediateConsumption", streaming.get("resourceUsage"));
        assertEquals("Trailer", streaming.get("videoMaterialType"));
    }

    @Test
    public void serviceResponseBecomesPlaybackResources() {
        // Parses the body directly, without a client, so this checks only how the body is read.
        final PlaybackResourcesWrapper wrapper = parse(RESOURCE_REFUSED);

        // A refusal for one resource is not a top-level error, so the wrapper still carries
        // playback resources.
        assertFalse(wrapper.getError().isPresent());
        final PlaybackResources resources = wrapper.getPlaybackResources().get();
        assertEquals(TITLE_ID, resources.getTitleId());
        // The entitlement and the rental term come from selectedEntitlement inside
        // returnedTitleRendition.
        assertEquals(EntitlementType.RENTAL, resources.getEntitlementType().get());
        assertEquals(Integer.valueOf(48), resources.getRentalTermHoursToPlayback().get());
        // The fixture has no audio-video URLs, so the optional is empty rather than the parse
        // failing.
        assertFalse(resources.getAudioVideoUrls().isPresent());
        // The refusal is kept per resource, keyed by the Resource enum value CuepointPlaylist.
        assertEquals("PRS.NoRights.NotOwned",
                resources.getErrorsByResource().get(Resource.CuepointPlaylist).errorCode.get());
    }

    @Test
    public void anErrorForAResourceTheClientDoesNotKnowIsSkippedWhole() {
        // Puts an entry under a key that Resource doesn't know ahead of the known one. To reach
        // CuepointPlaylist, the parser must skip the unknown entry's whole nested object.
        final PlaybackResourcesWrapper wrapper = parse(RESOURCE_REFUSED.replace("\"errorsByResource\":{",
                "\"errorsByResource\":{\"SomeNewResource\":{\"type\":\"PRSOwnershipException\",\"errorCode\":\"PRS.New\"},"));

        // The known entry still parses intact after the skipped one.
        assertEquals("PRS.NoRights.NotOwned", wrapper.getPlaybackResources().get()
                .getErrorsByResource().get(Resource.CuepointPlaylist).errorCode.get());
    }

    @Test
    public void aRefusedResourceBecomesTheClientsError() throws Exception {
        // Kept in a variable so the request fields it recorded can be read after the call.
        final WrittenResponse service = new WrittenResponse(RESOURCE_REFUSED);
        try {
            newClient(service).getCuepointPlaylist(TITLE_ID, false, null, null);
            fail("The playlist was refused");
        } catch (final ContentException e) {
            // A cuepoint playlist is always asked for streaming, so the streaming column applies.
            assertEquals(ContentException.ContentError.STREAMING_NOT_OWNED, e.getErrorCode());
            // The service's message text travels into the exception unchanged.
            assertEquals("Title not owned", e.getMessage());
        }
        // These assertions check the request the client made: streaming, immediate consumption,
        // feature material and the cuepoint playlist alone.
        assertEquals(com.amazon.atvplaybackdevice.types.ConsumptionType.Streaming, service.mConsumptionType);
        assertEquals(ResourceUsage.ImmediateConsumption, service.mResourceUsage);
        assertEquals(VideoMaterialType.Feature, service.mVideoMaterialType);
        assertEquals(java.util.Collections.singleton(Resource.CuepointPlaylist), service.mDesiredResources);
    }

    @Test
    public void aRefusedCallBecomesTheMappedError() throws Exception {
        try {
            // This body has only a top-level error and no returnedTitleRendition, so the whole
            // call fails. Its errorCode PRS.CacheLoadShed picks SERVICE_CALL_LOAD_SHED, and its
            // message is kept.
            newClient(new WrittenResponse(CALL_REFUSED)).getCuepointPlaylist(TITLE_ID, true, null, null);
            fail("The call was refused");
        } catch (final ContentException e) {
            assertEquals(ContentException.ContentError.SERVICE_CALL_LOAD_SHED, e.getErrorCode());
            assertEquals("Try later", e.getMessage());
        }
    }

    @Test
    public void remoteErrorCodesAreCategorisedForContentAndLicences() throws Exception {
        final AVODServiceConfig config = mConfig;

        // These static categorisers take the remote exception, the consumption type and the
        // config; no client is involved.
        assertEquals(ContentException.ContentError.INVALID_GEO_IP, GetPlaybackResourcesServiceClient.toContentException(
                remoteError("PRS.NoRights.InvalidGeoIP"), ConsumptionType.Streaming, config).getErrorCode());
        // The same code maps differently by consumption type: DownloadLimitExceeded becomes
        // NO_AVAILABLE_DOWNLOAD_RIGHTS for a download but only SERVICE_ERROR for streaming.
        assertEquals(ContentException.ContentError.NO_AVAILABLE_DOWNLOAD_RIGHTS,
                GetPlaybackResourcesServiceClient.toContentException(remoteError("PRS.NoRights.DownloadLimitExceeded"),
                        ConsumptionType.Download, config).getErrorCode());
        assertEquals(ContentException.ContentError.SERVICE_ERROR,
                GetPlaybackResourcesServiceClient.toContentException(remoteError("PRS.NoRights.DownloadLimitExceeded"),
                        ConsumptionType.Streaming, config).getErrorCode());
        // A code the table does not know is a plain service error.
        assertEquals(ContentException.ContentError.SERVICE_ERROR, GetPlaybackResourcesServiceClient.toContentException(
                remoteError("PRS.SomethingNew"), ConsumptionType.Streaming, config).getErrorCode());

        // The licence categoriser also takes the DRM scheme. Here a not-owned download becomes the
        // download-specific licence error.
        final DrmLicensingException notOwned = GetPlaybackResourcesServiceClient.toDrmLicensingException(
                remoteError("PRS.NoRights.NotOwned"), ConsumptionType.Download, config, DrmScheme.WIDEVINE);
        assertEquals(LicenseError.AIV_LICENSE_SERVICE_CALL_DOWNLOAD_NOT_OWNED, notOwned.getErrorCode());
        // Each licence error carries a ServiceErrorCode that is reported outward; for this error
        // it is DOWNLOAD_NOT_OWNED.
        assertSame(ServiceErrorCode.DOWNLOAD_NOT_OWNED, notOwned.getErrorCode().getExternalCode());
        // An unknown code falls back to the generic licence call failure, shown here with
        // PlayReady and streaming.
        assertEquals(LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE, GetPlaybackResourcesServiceClient
                .toDrmLicensingException(remoteError("PRS.SomethingNew"), ConsumptionType.Streaming, config,
                        DrmScheme.PLAYREADY).getErrorCode());
    }
}
