package com.amazon.avod.ads.http;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Helper utility for creating the URI for the GetAds request that is sent to the Ad service.
 */
public class AdRequestUriBuilder {

    private static final String GETADS_API_VERSION = "1.0";
    private static final String GETADS_API_ADPOD = "a";
    private static final String GETADS_API_APP = "AIV";
    private static final String GETADS_API_IDFA = "android";
    private static final String DEFAULT_ADS_URL = "http://ads.example/va/getAds";

    /**
     * Declaration order fixes the parameter order in the built query string. Constant names are
     * sent verbatim as parameter names, so renaming one changes the request.
     */
    private static enum ParameterName {
        networkId,
        profileId,
        capabilities,
        customerId,
        referrerId,
        pageId,
        pageViewRandomNumber,
        asin,
        videoPlayRandomNumber,
        videoAdSlotHeight,
        videoAdSlotWidth,
        videoDuration,
        version,
        dvType, // device model
        dvSdk,
        dvApp, // appName
        dvIdfa,
        dvAdpod,
        marketplaceId
    };

    public static enum Capability {
        supportsSlotTemplate,
        expectMultipleCreativeRenditions,
        supportsAdUnitInMultipleSlots,
        supportsSlotCallback,
        supportNullCreative,
        supportAdBundle,
        supportsFallbackAds,
        autoEventTracking,
        requiresRendererManifest,
        requiresVideoCallbackUrl,
        recordVideoView
    };

    /**
     * One value per parameter. Calling a setter again overwrites the earlier value.
     */
    private final Map<ParameterName,String> mParamMap = Maps.newEnumMap(ParameterName.class);
    /**
     * Keeps insertion order and does not remove duplicates, so a capability added twice appears
     * twice in the request.
     */
    private final List<String> mCapabilities = Lists.newLinkedList();
    private String mEndpointUrl = DEFAULT_ADS_URL;

    /**
     * Builder constructor
     *
     * @throws NullPointerException if any of the arguments are null.
     */
    public AdRequestUriBuilder(@Nonnull final String networkId,
                               @Nonnull final String profileId,
                               @Nonnull final String pageId,
                               @Nonnull final String asin,
                               final int videoAdSlotHeight,
                               final int videoAdSlotWidth,
                               @Nonnull final String model) {

        // Required parameters are fixed here, and a null argument throws NullPointerException.
        // Height and width are stored as decimal strings. Version and dvSdk both carry the API
        // version.
        mParamMap.put(ParameterName.networkId, Preconditions.checkNotNull(networkId, "networkId"));
        mParamMap.put(ParameterName.profileId, Preconditions.checkNotNull(profileId, "profileId"));
        mParamMap.put(ParameterName.pageId, Preconditions.checkNotNull(pageId, "pageId"));
        mParamMap.put(ParameterName.asin, Preconditions.checkNotNull(asin, "asin"));
        mParamMap.put(ParameterName.videoAdSlotHeight, String.valueOf(videoAdSlotHeight));
        mParamMap.put(ParameterName.videoAdSlotWidth, String.valueOf(videoAdSlotWidth));
        mParamMap.put(ParameterName.version, GETADS_API_VERSION);
        mParamMap.put(ParameterName.dvType, Preconditions.checkNotNull(model, "model"));
        mParamMap.put(ParameterName.dvSdk, GETADS_API_VERSION);
        mParamMap.put(ParameterName.dvApp, GETADS_API_APP);
        mParamMap.put(ParameterName.dvIdfa, GETADS_API_IDFA);
        mParamMap.put(ParameterName.dvAdpod, GETADS_API_ADPOD);
    }

    /**
     * Add capabilities of the Ad consumption receiving system to the request.
     *
     * @param capabilities The list of capabilities to add.
     * @return a reference to this object.
     */
    public AdRequestUriBuilder addCapabilities(final Capability... capabilities) {
        // Rejects a null array and null elements. Elements before a null one have already been
        // added when the exception is thrown.
        Preconditions.checkNotNull(capabilities);
        for (final Capability cap : capabilities) {
            final String capStr = Preconditions.checkNotNull(cap).name();
            mCapabilities.add(capStr);
        }
        return this;
    }

    /**
     * Add a single capability of the Ad consumption receiving system to the request.
     *
     * @param capability The capability to add.
     * @return a reference to this object.
     * @throws NullPointerException if any of the arguments are null.
     */
    public AdRequestUriBuilder addCapability(final Capability capability) {
        final String capStr = Preconditions.checkNotNull(capability).name();
        mCapabilities.add(capStr);
        return this;
    }

    /**
     * Build the ads request URI from the specified arguments.
     */
    public URI build() throws UnsupportedEncodingException {
        // At least one capability is required; otherwise this throws IllegalStateException.
        Preconditions.checkState(mCapabilities.size() > 0, "No capabilities set.");
        final List<String> paramList = Lists.newLinkedList();
        // We add capabilities separately because we must have a comma separated list of
        // capabilities with NO spaces.
        final String capabilitiesString = Joiner.on(",").join(mCapabilities);
        // The joined list is encoded as a whole, so the commas become %2C. For example,
        // supportsSlotTemplate and autoEventTracking give
        // "capabilities=supportsSlotTemplate%2CautoEventTracking".
        paramList.add(String.format("%s=%s", ParameterName.capabilities.name(), AdHttpClient.urlEncode(capabilitiesString)));
        // Add all parameters we know about that are set.  Unknown parameters will be simply ignored.
        for (final ParameterName paramName : ParameterName.values()) {
            // The capabilities constant is never put into the map, so the loop skips it and the
            // capabilities parameter is not emitted twice.
            if (mParamMap.containsKey(paramName)) {
                final String pval = mParamMap.get(paramName);
                // Note: name() is a non-changing part of the request URI. If
                // we ever localize this, we will want to use a different name.
                paramList.add(String.format("%s=%s", paramName.name(), AdHttpClient.urlEncode(pval)));
            }
        }
        // Build the URL.
        final String params = Joiner.on("&").join(paramList);
        // Parameters are appended after a single "?", so the endpoint is expected to carry no
        // query of its own. A null endpoint makes Joiner throw NullPointerException. An invalid
        // result makes URI.create throw IllegalArgumentException.
        return URI.create(Joiner.on("?").join(mEndpointUrl, params));
    }

    /**
     * Set the target endpoint URL.  By default the built-in Ad service endpoint is used.
     *
     * @param endpointUrl The Url to target.  Replaces the default.
     * @return a reference to this object.
     */
    public AdRequestUriBuilder setApiEndpointUrl(String endpointUrl) {
        // Not validated here. Problems surface only when build() runs.
        mEndpointUrl = endpointUrl;
        return this;
    }

    /**
     * Sets the customerId request parameter.
     *
     * @param customerId The customerId to set.
     * @return a reference to this object.
     */
    public AdRequestUriBuilder setCustomerId(String customerId) {
        mParamMap.put(ParameterName.customerId, Preconditions.checkNotNull(customerId));
        return this;
    }

    /**
     * Marketplace identifier for identifying a client.
     *
     * @param marketplaceId The marketplaceId to set.
     * @return a reference to this object.
     */
    public AdRequestUriBuilder setMarketplaceId(String marketplaceId) {
        mParamMap.put(ParameterName.marketplaceId, Preconditions.checkNotNull(marketplaceId));
        return this;
    }

    /**
     * Random number assistant for identifying the ad request session.
     *
     * @param pageViewRandomNumber The pageViewRandomNumber to use.
     * @return a reference to this object.
     */
    public AdRequestUriBuilder setPageViewRandomNumber(final int pageViewRandomNumber) {
        // Stored as a decimal string, so a negative number is sent with its leading "-".
        mParamMap.put(ParameterName.pageViewRandomNumber, String.valueOf(pageViewRandomNumber));
        return this;
    }

    /**
     * Sets the referrerId request parameter.
     *
     * @param referrerId the referrerId to set.
     * @return a reference to this object.
     */
    public AdRequestUriBuilder setReferrerId(String referrerId) {
        mParamMap.put(ParameterName.referrerId, Preconditions.checkNotNull(referrerId));
        return this;
    }

    /**
     * Duration of the underlying video document.
     *
     * @param videoDuration The duration of the video.
     * @return a reference to this object.
     */
    public AdRequestUriBuilder setVideoDuration(final int videoDuration) {
        mParamMap.put(ParameterName.videoDuration, String.valueOf(videoDuration));
        return this;
    }

    /**
     * Random number assistant for identifying the ad request session and the underlying video playback session.
     *
     * @param videoPlayRandomNumber The videoPlayRandomNumber to use.
     * @return a reference to this object.
     */
    public AdRequestUriBuilder setVideoPlayRandomNumber(final int videoPlayRandomNumber) {
        mParamMap.put(ParameterName.videoPlayRandomNumber, String.valueOf(videoPlayRandomNumber));
        return this;
    }
}
