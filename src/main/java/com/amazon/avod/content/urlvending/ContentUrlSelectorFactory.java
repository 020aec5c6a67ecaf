/*
 * Builds the object that picks and rotates content URLs during playback, and rewrites http URLs to
 * https. The selector method reads the CDN switch limits from the config singletons, packs them
 * into one switching policy, and then returns one of two selector kinds. The selector that uses
 * the failover manager is chosen only when playback starts from the beginning, the config allows
 * it and the URLs carry a failover manager. Otherwise the plain URL-list selector is returned.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory to create the ContentUrl Selector that cycles through the content URLs.
 */
public class ContentUrlSelectorFactory {
    /**
     * Only the length of this prefix is used for the size checks. The scheme test compares the
     * first four characters with it.
     */
    private static final String HTTP_PREFIX = "http";
    private static final String HTTPS_PREFIX = "https";
    
    /**
     * Both configs are singletons, and their getters are read again on each newContentUrlSelector
     * call.
     */
    private final CdnSwitchConfig mCdnSwitchConfig = CdnSwitchConfig.INSTANCE;
    private final SmoothStreamingPlaybackConfig mSmoothStreamingPlaybackConfig = SmoothStreamingPlaybackConfig.INSTANCE;
    
    
    /**
     * @param contentUrl A non-null ContentUrl
     * @return A ContentUrl which is similar to contentUrl except it's url attribute is https instead of http
     */
    @Nonnull
    public static ContentUrl convertToHttpsContentUrl(@Nonnull final ContentUrl contentUrl) {
        Preconditions.checkNotNull(contentUrl, "contentUrl");
        // The four-argument constructor carries over only the session id, CDN name and origin. The
        // copy's drm, streaming technology, ads endpoint and other optional fields end up null,
        // with duration 0 and start time -1.
        return new ContentUrl(convertToHttpsUrl(contentUrl.getUrl()), contentUrl.getSessionId(), contentUrl.getCdnName(), contentUrl.getOrigin());
    }
    
    /**
     * @param url Non-null http url.
     * @return The modified url as a https scheme
     */
    @VisibleForTesting
    static String convertToHttpsUrl(@Nonnull final String url) {
        Preconditions.checkNotNull(url, "url");
        Preconditions.checkArgument(url.length() > (HTTP_PREFIX.length() + 3), 
        		"Url length should be at leasth " + (HTTP_PREFIX.length() + 3) + " characters long -> http://[something]");
        Preconditions
        	.checkArgument(url.substring(0, HTTP_PREFIX.length())
        					.equalsIgnoreCase(HTTP_PREFIX), 
        					"url should start with " + HTTP_PREFIX);
        // Index 4 is the character just after "http". An 's' or 'S' there returns the input
        // unchanged, keeping its original case.
        if (url.charAt(HTTP_PREFIX.length()) == 's' || url.charAt(HTTP_PREFIX.length()) == 'S') {
        	// Already has https scheme
        	return url;
        }
        // Replace the http scheme with https
        final String urlWithoutScheme = url.substring(HTTP_PREFIX.length());
        final StringBuilder strBuilder = new StringBuilder(urlWithoutScheme.length() + HTTPS_PREFIX.length());
        strBuilder.append(HTTPS_PREFIX);
        strBuilder.append(urlWithoutScheme);
        return strBuilder.toString();
    }
  
    public ContentUrlSelector newContentUrlSelector(@Nonnull final AudioVideoUrls audioVideoUrls,
                                                    @Nonnull final ContentManagementEventBus contentEventBus,
                                                    final boolean playFromBeginning,
                                                    @Nullable final String defaultCdn) {
        Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        Preconditions.checkNotNull(contentEventBus, "contentEventDispatcher");
        // Only CDN and network errors get a per-type cap here; other error types have no entry in
        // this map.
        ImmutableMap<ContentException.ContentError, Integer> maxTriesPerTypeOfError = ImmutableMap.<ContentException.ContentError, Integer> builder()
                .put(ContentException.ContentError.CDN_ERROR,
                        mCdnSwitchConfig.getMaxNumberTriesForCdnError())
                .put(ContentException.ContentError.NETWORK_ERROR,
                        mCdnSwitchConfig.getMaxNumberTriesForNetworkError())
                .build();

        // The one policy built here goes to whichever selector is returned.
        SmoothStreamingContentUrlSwitchingPolicy contentSwitchingPolicy = new SmoothStreamingContentUrlSwitchingPolicy(
                mCdnSwitchConfig.getMaxNumberTriesPerFragment(),
                maxTriesPerTypeOfError,
                mCdnSwitchConfig.getWindowToRememberErrors(),
                mCdnSwitchConfig.getMaxNumberOfCDNSwitchesPerWindow(),
                mCdnSwitchConfig.getWindowToRememberCDNSwitches());

        ImmutableList<ContentUrl> contentUrls;

        // Because && short-circuits, the check below reads the first URL only when
        // playFromBeginning is true. On that path an empty list throws IndexOutOfBoundsException.
        contentUrls = audioVideoUrls.getContentUrls();
        
        // Use the failover manager based selector only when it is enabled and a FailoverManager is available
        if (playFromBeginning && mSmoothStreamingPlaybackConfig.isFailoverManagerBasedCDNSwitchingEnabled
                (audioVideoUrls.getContentUrls().get(0).getAdsTrackingEndpoint()) && audioVideoUrls.getFailoverManager() != null) {
            // This path passes the whole AudioVideoUrls along, not the list. It also creates a
            // fresh origin status manager and a rule status manager built from the config's
            // failover map.
            return new PlaybackUrlsBasedContentUrlSelector(contentSwitchingPolicy, contentEventBus, mSmoothStreamingPlaybackConfig, defaultCdn,
                    audioVideoUrls, new LiveOriginStatusManager(), new FailoverRuleStatusManager(mSmoothStreamingPlaybackConfig.getFailoverMap()));
        }
        // This fallback gets playFromBeginning as well, so it is also used for starts from the
        // beginning when either failover condition fails.
        return new AudioVideoUrlsBasedContentUrlSelector(contentUrls, contentSwitchingPolicy, contentEventBus, mSmoothStreamingPlaybackConfig, playFromBeginning, defaultCdn);
    }

}
