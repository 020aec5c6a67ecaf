package com.amazon.avod.media.service;

import android.util.Xml;

import com.amazon.avod.drm.playready.PlayReadyContentIdentifier;
import com.amazon.avod.drm.playready.PlayReadyHeader;
import com.amazon.avod.drm.playready.PlayReadyLicenseChallenge;
import com.amazon.avod.drm.playready.PlayReadyLicenseResponse;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.media.framework.config.LicensingConfig;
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
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An implementation of {@link PlayReadyLicensingService}.
 */
public class PlayReadyAvodLicensingService implements PlayReadyLicensingService, ResetObserver {

    /**
     * Only GRANTED yields a license string. The other three map to specific LicenseErrors, and any
     * unlisted status maps to a malformed-response error.
     */
    private static final String LICENSE_STATUS_GRANTED = "GRANTED";
    private static final String LICENSE_STATUS_DENIED = "DENIED";
    private static final String LICENSE_STATUS_ERROR = "ERROR";
    private static final String LICENSE_STATUS_DEGRADED = "DEGRADED";

    /**
     * {@link PlayReadyHeader} to use for content-independent license requests.
     */
    private static final PlayReadyHeader mFixedPlayReadyHeader = PlayReadyHeader.fromBase64(
            "EAMAAAEAAQAGAzwAVwBSAE0ASABFAEEARABFAFIAIAB4AG0AbABuAHMAPQAiAGgAdAB0AHAAOgAvAC8Ac"
          + "wBjAGgAZQBtAGEAcwAuAG0AaQBjAHIAbwBzAG8AZgB0AC4AYwBvAG0ALwBEAFIATQAvADIAMAAwADcALwAwAD"
          + "MALwBQAGwAYQB5AFIAZQBhAGQAeQBIAGUAYQBkAGUAcgAiACAAdgBlAHIAcwBpAG8AbgA9ACIANAAuADAALgA"
          + "wAC4AMAAiAD4APABEAEEAVABBAD4APABQAFIATwBUAEUAQwBUAEkATgBGAE8APgA8AEsARQBZAEwARQBO"
          + "AD4AMQA2ADwALwBLAEUAWQBMAEUATgA+ADwAQQBMAEcASQBEAD4AQQBFAFMAQwBUAFIAPAAvAEEATABHAEkAR"
          + "AA+ADwALwBQAFIATwBUAEUAQwBUAEkATgBGAE8APgA8AEsASQBEAD4ANgBnADYARABEAFUAUwBkAHYAVQB5A"
          + "G0AMQB5AGYARgBmADIAagBrACsAQQA9AD0APAAvAEsASQBEAD4APABDAEgARQBDAEsAUwBVAE0APgBLAGEAT"
          + "wBzAGMASwB4AE4AagA2ADQAPQA8AC8AQwBIAEUAQwBLAFMAVQBNAD4APABMAEEAXwBVAFIATAA+AGgAdAB0AH"
          + "AAcwA6AC8ALwBwAHIAbABzAC4AYQB0AHYALQBwAHMALgBhAG0AYQB6AG8AbgAuAGMAbwBtAC8AYwBkAHAAPAA"
          + "vAEwAQQBfAFUAUgBMAD4APABDAFUAUwBUAE8ATQBBAFQAVABSAEkAQgBVAFQARQBTAD4APABJAEkAUwBfAEQA"
          + "UgBNAF8AVgBFAFIAUwBJAE8ATgA+ADcALgAxAC4AMQA0ADMAOQAuADAAPAAvAEkASQBTAF8ARABSAE0AXwBWA"
          + "EUAUgBTAEkATwBOAD4APAAvAEMAVQBTAFQATwBNAEEAVABUAFIASQBCAFUAVABFAFMAPgA8AC8ARABBAFQAQ"
          + "QA+ADwALwBXAFIATQBIAEUAQQBEAEUAUgA+AA==");

    /** {@link LicensingConfig} instance used to set up this service. */
    private final LicensingConfig mLicensingConfig;

    /** Android XML pull-parser used to validate licensing server responses. */
    private final XmlPullParser mXmlParser;

    /**
     * Sends the license challenge to GetPlaybackResources and returns the parsed JSON body that
     * extractPlaybackResourcesLicenseResponse reads.
     */
    private final GetPlaybackResourcesServiceClient mGetPlaybackResourcesServiceClient;

    /**
     * Pre-generated challenge corresponding to the content-independent {@link PlayReadyHeader}
     * (i.e. {@link #mFixedPlayReadyHeader}).
     */
    private PlayReadyLicenseChallenge mFixedLicenseChallenge;

    /**
     * Lets tests supply the parser and service client. Production code goes through the injected
     * constructor below.
     */
    @VisibleForTesting
    PlayReadyAvodLicensingService(final LicensingConfig licensingConfig,
            final XmlPullParser xmlParser,
            final GetPlaybackResourcesServiceClient getPlaybackResourcesServiceClient) {
        // Null means no fixed challenge has been built yet. The first request from a
        // replay-capable framework builds it.
        mFixedLicenseChallenge = null;

        mLicensingConfig = licensingConfig;
        mXmlParser = xmlParser;
        mGetPlaybackResourcesServiceClient = getPlaybackResourcesServiceClient;
    }

    /**
     * Constructs an {@link PlayReadyAvodLicensingService} for use on Android.
     */
    @Inject
    public PlayReadyAvodLicensingService(final PlaybackSupportEvaluator supportEvaluator) {
        this(LicensingConfig.getInstance(), Xml.newPullParser(), new
                GetPlaybackResourcesServiceClient(supportEvaluator));
    }

    /**
     * Generates a new license challenge from the given PlayReadyContentIdentifier.
     *
     * @return A PlayReadyLicenseChallenge containing the generated license challenge.
     */
    private PlayReadyLicenseChallenge getLicenseChallenge(@Nonnull final DrmFramework framework,
            @Nonnull final PlayReadyContentIdentifier contentIdentifier,
            final boolean isTemporary) throws DrmLicensingException {
        PlayReadyLicenseChallenge licenseChallenge;
        // The lock guards mFixedLicenseChallenge against concurrent generation and against
        // resetState. Both branches generate inside the lock, so challenge generation on one
        // instance is serialized.
        synchronized (this) {
            // Replay-capable frameworks get a challenge built from the fixed header, not the
            // title's header. The same bytes are then sent for every title until resetState clears
            // them.
            if (framework.supportsChallengeReplay()) {
                // If we've already generated a fixed license challenge for the fixed PlayReady header, reuse it
                if (mFixedLicenseChallenge == null) {
                    // isTemporary is inverted into the flag passed to the framework. The cached
                    // challenge keeps the flag of the call that created it, and later calls reuse
                    // it unchanged until reset.
                    byte[] generatedChallenge =
                            framework.generateLicenseChallenge(mFixedPlayReadyHeader.asBase64(), DrmScheme.PLAYREADY,
                                    !isTemporary);
                    // Throwing here leaves the cache null, so the next call tries generation
                    // again.
                    if (generatedChallenge == null) {
                        throw new DrmLicensingException(
                                LicenseError.GENERATE_CHALLENGE_FAILURE,
                                "PlayReady returned a null license challenge for the fixed PlayReady header object");
                    }
                    mFixedLicenseChallenge = new PlayReadyLicenseChallenge(generatedChallenge);
                }
                licenseChallenge = mFixedLicenseChallenge;
            } else {
                // Built from this title's own header and never cached, so each call generates
                // anew.
                byte[] generatedChallenge = framework.generateLicenseChallenge(
                        contentIdentifier.getHeader().asBase64(), DrmScheme.PLAYREADY, !isTemporary);
                licenseChallenge = new PlayReadyLicenseChallenge(generatedChallenge);
            }
        }
        return licenseChallenge;
    }

    /**
     * Processes a JSON response to a GetPlaybackResources licensing service request, validating
     * the response if key ID mismatch detection is enabled and the response is a success.
     */
    private PlayReadyLicenseResponse getValidatedResponse(ImmutableList<PlayReadyContentIdentifier> contentIdentifiers,
                                                          @Nonnull final JSONObject jsonResponse)
                                          throws DrmLicensingException {
        // Validation runs only when the config enables it and a license string exists. Non-granted
        // responses carry a null string and skip it.
        boolean performKeyIdMismatchDetection = mLicensingConfig.getKeyIdMismatchDetectionEnabled();
        PlayReadyLicenseResponse.Builder licenseResponse = extractPlaybackResourcesLicenseResponse(jsonResponse);

        // If the call was a success, then validate the contents of the response to check for
        // mismatches if necessary
        if (performKeyIdMismatchDetection && licenseResponse.getResponseString() != null) {
            licenseResponse = validateLicenseResponse(licenseResponse, contentIdentifiers);
        }

        return licenseResponse.build();
    }

    /**
     * Determines if a small piece of base64 encoded PSSH data contains one of a supplied set of PlayReady key IDs (by
     * looking for a 128-bit match), and if so, returns the corresponding PlayReadyContentIdentifier.
     *
     * @param base64Pssh a small chunk of BASE64 PSSH data.
     * @param contentIdentifiers the set of PlayReady content IDs to search for within the supplied PSSH data.
     * @return The content ID corresponding to a supplied key ID found in the supplied PSSH data, or null if no match
     * was found.
     * @throws IOException If the supplied PSSH data could not be decoded.
     */
    @VisibleForTesting
    PlayReadyContentIdentifier extractKeyId(
            String base64Pssh, List<PlayReadyContentIdentifier> contentIdentifiers) throws IOException {
        // Null input, input under 16 characters, and a null or empty list return null without
        // decoding anything. Longer input that decodes to fewer than 16 bytes also returns null,
        // because the scan loop below never runs.
        if (base64Pssh == null || base64Pssh.length() < 16 || contentIdentifiers == null) {
            return null;
        }
        if (contentIdentifiers.isEmpty()) {
            return null;
        }

        // In order to avoid doing a potentially large number of byte array comparisons, we create
        // a map of the hash codes of the key IDs to the corresponding content IDs and hope for no
        // collisions.
        HashMap<Integer, PlayReadyContentIdentifier> keyIdMap =
            Maps.newHashMapWithExpectedSize(contentIdentifiers.size());
        // Identifiers without a base64 key ID are skipped. If two key IDs share a hash, the later
        // identifier overwrites the earlier one.
        for (PlayReadyContentIdentifier contentIdentifier : contentIdentifiers) {
            if (contentIdentifier.getKeyIdBase64() != null) {
                keyIdMap.put(
                    Arrays.hashCode(Base64.decode(contentIdentifier.getKeyIdBase64())),
                    contentIdentifier);
            }
        }

        if (keyIdMap.isEmpty()) {
            return null;
        }

        // Decode the PSSH into bytes and then walk along it looking for byte arrays which match
        // the hash codes of one of our provided content IDs.
        byte[] psshBytes = Base64.decode(base64Pssh);
        // Slides a 16-byte (128-bit) window one byte at a time. For example, 20 decoded bytes give
        // offsets 0 to 4, so five windows. The first match in byte order wins. Matching compares
        // hashes only and never compares the window bytes with the key ID.
        for (int i = 0; i <= psshBytes.length - 16; i++) {
            int hashCode = Arrays.hashCode(Arrays.copyOfRange(psshBytes, i, i + 16));
            if (keyIdMap.containsKey(hashCode)) {
                return keyIdMap.get(hashCode);
            }
        }

        return null;
    }

    /**
     * Extracts the encoded playback resources license response from the given JSON object, transforming
     * error responses into equivalent {@link DrmLicensingException}.
     */
    @VisibleForTesting
    PlayReadyLicenseResponse.Builder extractPlaybackResourcesLicenseResponse(
                                                            @Nonnull final JSONObject jsonResponse)
                                                            throws DrmLicensingException {

        // Explicit check despite @Nonnull, so a null body becomes a licensing error rather than a
        // NullPointerException.
        if (jsonResponse == null) {
            throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                        "Null JSON response from server");
        }

        try {
            // optJSONObject yields null both when the key is absent and when its value is not an
            // object.
            JSONObject asinResponse = jsonResponse.optJSONObject("asinResponse");

            if (asinResponse == null) {
                throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                    "GetPlayReadyLicense succeeded but returned no request responses");
            }

            final PlayReadyLicenseResponse.Builder request = PlayReadyLicenseResponse.newBuilder();

            // getString throws JSONException when asin or statusCode is missing. The catch below
            // turns that into a malformed-response error.
            final String responseASIN = asinResponse.getString( "asin" );
            final String licenseStatus = asinResponse.getString( "statusCode" );
            // Defaults to "none" and becomes the exception message for non-granted statuses.
            final String licenseMessage = asinResponse.optString( "message", "none" );

            DLog.logf( "Response: ASIN %s, status %s, message \"%s\"", responseASIN, licenseStatus, licenseMessage );

            final PlayReadyLicenseResponse.Builder result;

            // Get response string or error code
            if( !licenseStatus.equals( LICENSE_STATUS_GRANTED ) ) {
                LicenseError error;

                if( licenseStatus.equals( LICENSE_STATUS_DEGRADED ) ) {
                    error = LicenseError.AIV_PLAYREADY_SERVICE_REQUEST_DEGRADED;
                } else if( licenseStatus.equals( LICENSE_STATUS_DENIED ) ) {
                    error = LicenseError.AIV_PLAYREADY_SERVICE_REQUEST_DENIED;
                } else if( licenseStatus.equals( LICENSE_STATUS_ERROR ) ) {
                    error = LicenseError.AIV_PLAYREADY_SERVICE_REQUEST_ERROR;
                } else {
                    error = LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE;
                }

                // Add to error map and continue
                request.addToErrorMap( responseASIN, new DrmLicensingException( error, licenseMessage ) );
                result = request.setResponseString( null );

            } else {
                // Valid response, so return encoded license
                String licenseResponse = jsonResponse.getString( "encodedLicenseResponse" );
                if( licenseResponse == null || licenseResponse.isEmpty() ) {
                    throw new DrmLicensingException(LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                        "GetPlayReadyLicense succeeded but did not return a license response");
                }
                result = request.setResponseString( licenseResponse );
            }

            return result;

        } catch( JSONException jsonException ) {
            throw new DrmLicensingException( LicenseError.AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE,
                                             "JSONException: " + jsonException.getMessage() );
        }
    }


    /**
     * Generates the challenge, sends it, then validates the reply against this single identifier.
     * A challenge-generation failure propagates before any network call is made.
     */
    @Override
    @Nonnull
    public PlayReadyLicenseResponse getLicenseResponse(
                                        @Nonnull final DrmFramework framework,
                                        @Nonnull final PlayReadyContentIdentifier contentIdentifier,
                                        @Nonnull final ConsumptionType consumptionType,
                                        @Nonnull final ContentType playbackContentType,
                                        final boolean hasTimeCodeLicense,
                                        @Nullable final String dID,
                                        final boolean isPreload,
                                        @Nullable final BoltHttpCaller.ResponseListener<JSONObject> responseListener,
                                        @Nonnull RendererSchemeType rendererSchemeType,
                                        final boolean isTemporary,
                                        @Nullable String transactionId) throws DrmLicensingException {

        final PlayReadyLicenseChallenge licenseChallenge =
                getLicenseChallenge(framework, contentIdentifier, isTemporary);

        JSONObject jsonResponse = mGetPlaybackResourcesServiceClient.getPlayReadyLicense(
                contentIdentifier,
                licenseChallenge.asBase64(),
                hasTimeCodeLicense,
                Optional.fromNullable(dID),
                false,
                consumptionType,
                playbackContentType,
                isPreload,
                responseListener,
                rendererSchemeType, transactionId);

        return getValidatedResponse(ImmutableList.of(contentIdentifier), jsonResponse);
    }

   @Override
    public void notifyReset() {
        resetState();
    }

    /**
     * The next replay-capable request regenerates the fixed challenge. The lock keeps this from
     * interleaving with getLicenseChallenge.
     */
    @Override
    public void resetState() {
        // Clear the cached challenge so that a new one is generated on the next request
        synchronized (this) {
            DLog.logf("Clearing cached license challenge to force a new one to be generated");
            mFixedLicenseChallenge = null;
        }
    }

    /**
     * Inspects the XML of a provided PlayReadyLicenseResponse, identifying any license KIDs. It
     * then checks the KIDs in the XML against the contents of the provided PlayReadyContentIdentifiers.
     * If the contents don't match, the provided PlayReadyLicenseResponse's errorMap is updated with
     * a DrmLicensingException containing an appropriate error.
     */
    @VisibleForTesting
    PlayReadyLicenseResponse.Builder validateLicenseResponse(
            PlayReadyLicenseResponse.Builder licenseResponse, List<PlayReadyContentIdentifier> contentIdentifiers) {
        // Copy, so removals never touch the caller's list. After parsing, it holds only the
        // identifiers whose key ID was not found.
        List<PlayReadyContentIdentifier> foundIdentifiers = Lists.newArrayList(contentIdentifiers);
        String responseStr = licenseResponse.getResponseString();
        PlayReadyContentIdentifier matchedIdentifier;
        String textContent;

        try {
            // The response string is base64 of XML. The decoded bytes become a String with the
            // platform default charset.
            mXmlParser.setInput(
                    new StringReader(new String(Base64.decode(responseStr))));

            // This is true only for the event directly after a License start tag. Any other
            // non-text event, including a child or end tag, clears it. So only the License node's
            // leading text is searched.
            boolean walkingLicense = false;
            for (int eventType = mXmlParser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = mXmlParser.next()) {
                if (eventType == XmlPullParser.TEXT && walkingLicense) {
                    // Look for one of the expected key IDs in the text content of the License node
                     matchedIdentifier = extractKeyId(mXmlParser.getText(), foundIdentifiers);

                     // A matched identifier is removed and not searched for again in later text
                     // nodes.
                     if (matchedIdentifier != null) {
                        foundIdentifiers.remove(matchedIdentifier);
                     }
                } else {
                    // getName is null for non-tag events, which Objects.equal treats as no match.
                    textContent = mXmlParser.getName();
                    walkingLicense = Objects.equal(textContent, "License") && eventType == XmlPullParser.START_TAG;
                }
            }
        } catch (XmlPullParserException e) {
            // On a parse failure the builder is returned unchanged. No mismatch errors are
            // recorded, even for identifiers already checked.
            DLog.exceptionf(e, "Unable to parse licensing server response XML. Cancelling response validation.");
            return licenseResponse;
        } catch (IOException e) {
            DLog.exceptionf(e, "Unable to parse licensing server response XML. Cancelling response validation.");
            return licenseResponse;
        }

        StringBuilder keyIdMismatchMessages = new StringBuilder();

        // Identifiers without a key ID are never reported as mismatches.
        for (PlayReadyContentIdentifier id : foundIdentifiers) {
            if (null != id.getKeyId()) {
                String keyIdMismatchMsg = String.format(
                        " KeyID mismatch detected for %s: expected %s",
                        id.getTitleId(),
                        id.getKeyId());
                keyIdMismatchMessages.append(keyIdMismatchMsg);
                // The error is keyed by title ID, alongside any status errors keyed by ASIN.
                licenseResponse.addToErrorMap(
                        id.getTitleId(),
                        new DrmLicensingException(LicenseError.AIV_PLAYREADY_SERVICE_CALL_KEYID_MISMATCH, keyIdMismatchMsg)
                );
            }
        }

        // All mismatches are logged as one line, and nothing is logged when there are none.
        String allKeyIdMismatches = keyIdMismatchMessages.toString();
        if (!Strings.isNullOrEmpty(allKeyIdMismatches)) {
            DLog.logf(allKeyIdMismatches);
        }
        return licenseResponse;
    }
}
