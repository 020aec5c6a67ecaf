/*
 * Obtains a Widevine license in three steps. The DRM framework produces a license challenge, which
 * is Base64-encoded and sent through the GetPlaybackResources client. The JSON reply is then
 * validated and turned into a WidevineLicenseResponse. Challenge generation and reset logging both
 * lock on this instance, so they never overlap. Any missing or empty required field in the reply
 * raises DrmLicensingException with the malformed-response error and a message specific to the
 * failed check.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.drm.widevine.WidevineLicenseResponse;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.service.BoltHttpCaller;
import com.amazon.avod.util.Base64;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obtains Widevine licenses for the AVOD service through the GetPlaybackResources request.
 */
public class WidevineAvodLicensingService implements WidevineLicensingService, ResetObserver {
    private final GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;

    @Inject
    public WidevineAvodLicensingService(final PlaybackSupportEvaluator playbackSupportEvaluator) {
        // Injection path: builds a new service client from the evaluator, so each service instance
        // has its own client.
        this(
                new GetPlaybackResourcesServiceClient(
                        playbackSupportEvaluator));
    }

    @VisibleForTesting
    WidevineAvodLicensingService(
            @Nonnull final GetPlaybackResourcesServiceClient getPlaybackResourcesServiceClient) {
        mGetPlaybackResourcesServiceClient = Preconditions.checkNotNull(
                getPlaybackResourcesServiceClient, "getPlaybackResourcesServiceClient");
    }

    @Nonnull
    private String getLicenseChallenge(
            @Nonnull final DrmFramework drmFramework,
            @Nonnull final String contentId,
            final boolean isPersistent)
            throws DrmLicensingException {
        final String challengeBase64;
        //Block this function so only one Widevine operation can take place at a time.
        synchronized (this) {
            // The framework's third argument is the negation of isPersistent, so a persistent
            // challenge passes false. The bytes are encoded inside the lock, and only the
            // resulting string leaves it.
            final byte[] challengeBytes = drmFramework.generateLicenseChallenge(contentId,
                    DrmScheme.WIDEVINE, !isPersistent);
            challengeBase64 = Base64.encodeBytes(challengeBytes);
        }
        return challengeBase64;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    @Nonnull
    public WidevineLicenseResponse getLicenseResponse(
            @Nonnull final DrmFramework drmFramework,
            @Nonnull final String titleId,
            @Nonnull final String contentId,
            @Nonnull final ConsumptionType consumptionType,
            @Nonnull final ContentType contentType,
            final boolean isPersistent,
            @Nullable final String userWatchSessionId,
            @Nullable final BoltHttpCaller.ResponseListener<JSONObject> responseListener,
            @Nonnull final RendererSchemeType rendererSchemeType,
            final boolean isPersistentChallenge,
            @Nullable final String playbackToken) throws DrmLicensingException {
        // The challenge is generated from isPersistentChallenge, while the separate isPersistent
        // flag goes to the service request, so the two can differ.
        final String licenseChallenge = getLicenseChallenge(drmFramework, contentId, isPersistentChallenge);
        // A null watch session becomes an absent Optional. The reply's JSON object is passed on
        // unchanged for validation.
        final JSONObject getWidevine2LicenseResponse = mGetPlaybackResourcesServiceClient.getWidevineLicense(
                titleId, licenseChallenge, isPersistent, Optional.fromNullable(userWatchSessionId),
                false, consumptionType, contentType, responseListener, rendererSchemeType, playbackToken);
        return getParsedResponse(getWidevine2LicenseResponse);
    }

    @Nonnull
    @VisibleForTesting
    WidevineLicenseResponse getParsedResponse(
            final JSONObject getWidevine2LicenseResponse) throws DrmLicensingException {
        // The expected shape is an object with a non-empty license string and a metadata object.
        // Metadata holds keyIds, which holds a non-empty contentKeyIds array of non-empty strings.
        // Checks run in that order, and the first missing piece stops parsing.
        if (getWidevine2LicenseResponse == null) {
            throw new DrmLicensingException(
                    LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "Null JSON response from Widevine server");
        }
        final String licenseResponse = getWidevine2LicenseResponse.optString("license");
        if (Strings.isNullOrEmpty(licenseResponse)) {
            throw new DrmLicensingException(
                    LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetWidevineLicense succeeded but did not return a license response");
        }
        final JSONObject metadata = getWidevine2LicenseResponse.optJSONObject("metadata");
        if (metadata == null) {
            throw new DrmLicensingException(
                    LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetWidevineLicense succeeded but did not return license metadata");
        }
        // Parse metadata for keyIds
        final JSONObject keyIds = metadata.optJSONObject("keyIds");
        if (keyIds == null) {
            throw new DrmLicensingException(
                    LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetWidevineLicense succeeded but license metadata does not have keyIds element");
        }
        final JSONArray contentKeyIdsArray = keyIds.optJSONArray("contentKeyIds");
        if (contentKeyIdsArray == null) {
            throw new DrmLicensingException(
                    LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetWidevineLicense succeeded but license metadata contentKeyIds array is null");
        }
        if (contentKeyIdsArray.length() < 1) {
            throw new DrmLicensingException(
                    LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetWidevineLicense succeeded but license metadata contentKeyIds array is empty");
        }
        // The array has at least one entry here. A single entry read as empty fails the whole
        // response, even if the other ids are valid.
        final String[] contentKeyIds = new String[contentKeyIdsArray.length()];
        for (int i = 0; i < contentKeyIdsArray.length(); ++i) {
            contentKeyIds[i] = contentKeyIdsArray.optString(i);
            if (Strings.isNullOrEmpty(contentKeyIds[i])) {
                throw new DrmLicensingException(
                        LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                        "GetWidevineLicense succeeded but the returned content keyId is null or empty");
            }
        }
        final WidevineLicenseResponse.Builder widevineLicenseResponseBuilder = WidevineLicenseResponse.newBuilder(
                licenseResponse, ImmutableList.copyOf(contentKeyIds));

        // Parse for the hdcp version
        final JSONObject constraints = metadata.optJSONObject("constraints");
        // HDCP constraints are optional. Without constraints, or without the hdcp object, the
        // builder keeps its defaults; once hdcp is present, its version string is required.
        if (constraints != null) {
            final JSONObject hdcp = constraints.optJSONObject("hdcp");
            if (hdcp != null) {
                final String hdcpVersion = hdcp.optString("hdcp");
                if (Strings.isNullOrEmpty(hdcpVersion)) {
                    throw new DrmLicensingException(
                            LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                            "GetWidevineLicense succeeded but did not contain HDCP version");
                }
                widevineLicenseResponseBuilder.setHdcpVersion(hdcpVersion);

                // Defaults to -1 when the pixel count is absent or not a number, and that -1 is
                // passed to the builder as is.
                final int hdcpEnforcementResolutionPixels = hdcp.optInt("hdcpEnforcementResolutionPixels", -1);
                widevineLicenseResponseBuilder.setHdcpEnforcementResolutionPixels(
                        hdcpEnforcementResolutionPixels);
            }
        }

        // The HDCP test key id is optional. When keyIds lacks it, optString gives an empty string,
        // which is still set on the builder.
        final String hdcpTestKeyId = keyIds.optString("hdcpTestKeyId");
        widevineLicenseResponseBuilder.setHdcpTestKeyId(hdcpTestKeyId);

        return widevineLicenseResponseBuilder.build();
    }

    /**
     * Licensing data is maintained by the service, so a reset only logs.
     *
     * {@inheritDoc}
     */
    @Override
    public void notifyReset() {
        // Both reset entry points end in resetState.
        resetState();
    }

    @Override
    public void resetState() {
        // Takes the same lock as challenge generation, so the log waits for any in-progress
        // challenge to finish.
        synchronized (this) {
            DLog.logf("Widevine licensing service does not support challenge replay");
        }
    }
}
