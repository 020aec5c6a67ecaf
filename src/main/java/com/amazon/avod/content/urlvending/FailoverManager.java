package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for handling Failover related logic. A list of available origins that is eligible for failover will be
 * provided in the constructor. FailoverManager will also maintain a map of urlSetId to ContentUrl. A ContentUrl
 * represents one url that can be used to play the title. A urlSetId represents a unique identifier for each url.
 * 
 * FailoverManager also has encoded a map of urlSetId -> {(failoverType, failoverUrlSetId)}. This represents a
 * specification of what to failover to for the given failoverType from a urlSetId. 
 * 
 * FailoverManager has methods that perform calculations based on these two maps as well as the available origins.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FailoverManager {

    private final String mDefaultUrlSetId;
    private final Map<String, ContentUrl> mUrlSetIdToContentUrlMap;
    private final Map<String, Map<FailoverType, FailoverInfo>> mUrlSetIdToFailoverInfoMap;
    private final Set<String> mAvailableOrigins;
    
    @JsonCreator
    public FailoverManager(@JsonProperty("defaultUrlSetId") @Nonnull final String defaultUrlSetId,
                           @JsonProperty("urlSetIdToContentUrlMap") @Nonnull final Map<String, ContentUrl> urlSetIdToContentUrlMap,
                           @JsonProperty("urlSetIdToFailoverInfoMap") @Nonnull final Map<String, Map<FailoverType, FailoverInfo>> urlSetIdToFailoverInfoMap,
                           @JsonProperty("availableOrigins") @Nonnull final Set<String> availableOrigins) {
        // The passed maps and set are kept as they are; later changes by the caller show through
        // this manager.
        mDefaultUrlSetId = Preconditions.checkNotNull(defaultUrlSetId, "defaultUrlSetId");
        mUrlSetIdToContentUrlMap = Preconditions.checkNotNull(urlSetIdToContentUrlMap, "urlSetIdToContentUrlMap");
        mUrlSetIdToFailoverInfoMap = Preconditions.checkNotNull(urlSetIdToFailoverInfoMap, "urlSetIdToContentUrlMap");
        mAvailableOrigins = Preconditions.checkNotNull(availableOrigins, "availableOrigins");
        // Construction fails unless the default url set id maps to a ContentUrl, which is what
        // lets getDefaultContentUrl be non-null.
        Preconditions.checkNotNull(mUrlSetIdToContentUrlMap.get(mDefaultUrlSetId),
                "Default url set id should have a content url associated with it");
        logFailoverMap();
    }
    
    /**
     * Seamless failover is defined as failover to a CDN if the URL is available and that FailoverMode for that
     * CDN is defined to be SEAMLESS. If none are found, it is then defined as failing over to an URL if it is available
     * and that FailoverMode for the default failover type is defined to be SEAMLESS.
     * @param urlSetId The urlSetId currently being used for streaming. Cannot be null.
     * @return The ContentUrl that can be failed over to or null if none exists
     */
    @Nullable
    private ContentUrl getContentUrlForSeamlessFailover(@Nonnull final String urlSetId) {
        // First check if there is a CDN failover URL set ID
        final FailoverInfo failoverInfo = getFailoverInfoForFailoverType(urlSetId, FailoverType.CDN, ImmutableList.<String>of());
        // A seamless CDN rule wins; the DEFAULT rule is consulted only when there is no CDN rule
        // or it is not SEAMLESS. The result is null if the target id has no ContentUrl.
        if (failoverInfo != null && failoverInfo.getFailoverMode().equals(FailoverMode.SEAMLESS)) {
            return mUrlSetIdToContentUrlMap.get(failoverInfo.getUrlSetId());
        }
        
        // At this point, check if a default failover is specified
        final FailoverInfo defaultFailoverInfo = getFailoverInfoForFailoverType(urlSetId, FailoverType.DEFAULT, ImmutableList.<String>of());
        if (defaultFailoverInfo != null && defaultFailoverInfo.getFailoverMode().equals(FailoverMode.SEAMLESS)) {
            return mUrlSetIdToContentUrlMap.get(defaultFailoverInfo.getUrlSetId());
        }
        return null;
    }
    
    /**
     * Logs each content url along with the content urls it fails over to for each failover type.
     */
    private void logFailoverMap() {
        DLog.devf("Printing failover map for PlaybackUrls response");
        for (final Map.Entry<String, ContentUrl> actualContentUrlEntry : mUrlSetIdToContentUrlMap.entrySet()) {
            DLog.devf("Map for URL %s", actualContentUrlEntry.getValue());
            DLog.devf("TEVS endpoint is %s", (actualContentUrlEntry.getValue()).getAdsTrackingEndpoint());
            // Url sets without any failover rules are logged but have no mappings to print.
            final Map<FailoverType, FailoverInfo> failoverInfoMap = mUrlSetIdToFailoverInfoMap.get(actualContentUrlEntry.getKey());
            if (failoverInfoMap == null) {
                continue;
            }
            for (final Map.Entry<FailoverType, FailoverInfo> failoverInfoEntry : failoverInfoMap.entrySet()) {
                DLog.devf("Mapping %s to url %s", failoverInfoEntry.getKey(), mUrlSetIdToContentUrlMap.get(failoverInfoEntry.getValue().getUrlSetId()));
            }
        }
    }

    @VisibleForTesting
    boolean areAnyOriginsHealthy(@Nonnull final List<String> unhealthyOrigins) {
        // True if some available origin is not listed as unhealthy. An empty available set gives
        // false.
        for (final String availableOrigin : mAvailableOrigins) {
            if (!unhealthyOrigins.contains(availableOrigin)) {
                return true;
            }
        }
        return false;
    }
    
    @Nonnull
    public Set<String> getAvailableOrigins() {
        // Returns the internal set itself, not a copy.
        return mAvailableOrigins;
    }
    
    /**
     * @param urlSetId The identifier of the ContentUrl you wish to retrieve. Cannot be null.
     * @return The ContentUrl associated with a define urlSetId or null if none exists
     */
    @Nullable
    public ContentUrl getContentUrlForUrlSetId(@Nonnull final String urlSetId) {
        return mUrlSetIdToContentUrlMap.get(Preconditions.checkNotNull(urlSetId, "urlSetId"));
    }
    
    /**
     * Not nullable
     * @return The default content url. If a content url is selected, this is always an option that can be used.
     */
    @JsonIgnore
    @Nonnull
    public ContentUrl getDefaultContentUrl() {
        // Non-null only because the constructor verified the default id maps to a ContentUrl.
        return getContentUrlForUrlSetId(mDefaultUrlSetId);
    }
    
    /**
     * @return The default urlSetId associated with the default content url
     */
    @Nonnull
    public String getDefaultUrlSetId() {
        return mDefaultUrlSetId;
    }
    
    /**
     * @return A list of all the content urls that can be used possibly in the worst case, ignoring failover rules
     */
    @JsonIgnore
    @Nonnull
    public ImmutableList<ContentUrl> getExhaustiveContentUrlList() {
        final ImmutableList.Builder<ContentUrl> contentUrlListBuilder = ImmutableList.builder();
        // The order follows the map's iteration order.
        contentUrlListBuilder.addAll(mUrlSetIdToContentUrlMap.values());
        return contentUrlListBuilder.build();
    }
    
    /**
     * @param urlSetId The urlSetId currently being used for streaming.
     * @param failoverType The FailoverType (e.g. DEFAULT, CDN, ORIGIN) you're searching for.
     * @param unhealthyOrigins A list of unhealthyOrigins. Should not be null, but can be empty.
     * @return Will return the found FailoverInfo to failover to for failoverType or null if none could be found. This is based
     * on the urlSetId rule provided by failover API and the unhealthyOrigins provided.
     */
    @Nullable
    public FailoverInfo getFailoverInfoForFailoverType(@Nonnull final String urlSetId,
                                                       @Nonnull final FailoverType failoverType,
                                                       @Nonnull final List<String> unhealthyOrigins) {
        Preconditions.checkNotNull(urlSetId, "urlSetId");
        Preconditions.checkNotNull(failoverType, "failoverType");
        
        final Map<FailoverType, FailoverInfo> failoverInfoMap = mUrlSetIdToFailoverInfoMap.get(urlSetId);
        if (failoverInfoMap == null) {
            // No rules have failovers set for this ContentUrl
            return null;
        }
        
        // Follow the chain of origin failovers until the end or until a healthy origin is found.
        if (failoverType == FailoverType.ORIGIN && areAnyOriginsHealthy(unhealthyOrigins)) {
            FailoverInfo currentFailoverInfo = null;
            final Set<String> existingFailoverChainUrlSetIds = Sets.newHashSet();
            // The starting id is seeded so that a chain leading back to it counts as a loop. With
            // A to B to A, the result is null.
            existingFailoverChainUrlSetIds.add(urlSetId);
            Map<FailoverType, FailoverInfo> currentFailoverInfoMap = failoverInfoMap;

            while (currentFailoverInfoMap != null) {
                // Example: A points to B, whose live stream id is unhealthy, and B points to C,
                // whose stream id is healthy; the loop returns the FailoverInfo pointing to C.
                currentFailoverInfo = currentFailoverInfoMap.get(failoverType);

                if (currentFailoverInfo == null) {
                    // End of chain, can't failover to any more urls
                    return null;
                }

                final String currentFailoverInfoUrlSetId = currentFailoverInfo.getUrlSetId();
                final ContentUrl currentContentUrl = mUrlSetIdToContentUrlMap.get(currentFailoverInfoUrlSetId);
                // A missing ContentUrl ends the search, even if later links in the chain exist.
                if (currentContentUrl == null) {
                    // No longer in our list of content urls, can't failover anywhere
                    return null;
                }
                // Check if we have already failed over urlSetId
                if (existingFailoverChainUrlSetIds.contains(currentFailoverInfoUrlSetId)) {
                    DLog.warnf("There is a loop containing urlSetId %s , not failing over", currentFailoverInfoUrlSetId);
                    return null;
                }

                existingFailoverChainUrlSetIds.add(currentFailoverInfoUrlSetId);
                final String liveOriginStreamId = currentContentUrl.getLivePlaybackStreamId();
                // Health is judged by the target's live playback stream id, compared against the
                // unhealthy list.
                if (!unhealthyOrigins.contains(liveOriginStreamId)) {
                    // We can failover here!
                    return currentFailoverInfo;
                }
                // The next hop uses the rules of the unhealthy target. A null map here means the
                // chain ends with no healthy target.
                currentFailoverInfoMap = mUrlSetIdToFailoverInfoMap.get(currentFailoverInfoUrlSetId);
            }
            return null;
        } else {
            // Normal failover case
            return failoverInfoMap.get(failoverType);
        }
    }
    
    /**
     * @return List of ContentUrls that can be failed over to through a seamless failover, starting with the default
     * content url. Not Nullable. It would contain only one ContentUrl in the case that no seamless failovers exists
     * according to the FailoverManager maps.
     */
    @JsonIgnore
    @Nonnull
    public ImmutableList<ContentUrl> getOrderedContentUrlListForSeamlessFailovers() {
        // The list always starts with the default URL, so it has at least one entry.
        final ContentUrl defaultContentUrl = Preconditions.checkNotNull(mUrlSetIdToContentUrlMap.get(mDefaultUrlSetId), "defaultContentUrl");
        final Set<ContentUrl> discoveredContentUrls = new HashSet<>();
        final ImmutableList.Builder<ContentUrl> seamlessContentUrlListBuilder = ImmutableList.builder();
        seamlessContentUrlListBuilder.add(defaultContentUrl);
        discoveredContentUrls.add(defaultContentUrl);

        ContentUrl currentContentUrl = getContentUrlForSeamlessFailover(mDefaultUrlSetId);
        // The check on discoveredContentUrls guards against loops in the failover chain.
        while (currentContentUrl != null && !discoveredContentUrls.contains(currentContentUrl)) {
            seamlessContentUrlListBuilder.add(currentContentUrl);
            discoveredContentUrls.add(currentContentUrl);
            // Later hops are looked up by the current URL's session id, not by the url set id it
            // is stored under.
            currentContentUrl = getContentUrlForSeamlessFailover(currentContentUrl.getSessionId());
        }
        return seamlessContentUrlListBuilder.build();
    }
    
    @Nonnull
    public Map<String, ContentUrl> getUrlSetIdToContentUrlMap() {
        // Returns the internal map itself, so changes made by callers alter this manager's state.
        return mUrlSetIdToContentUrlMap;
    }
    
    @Nonnull
    public Map<String, Map<FailoverType, FailoverInfo>> getUrlSetIdToFailoverInfoMap() {
        return mUrlSetIdToFailoverInfoMap;
    }
}
