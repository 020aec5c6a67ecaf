package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * <p>
 * Represents a URL and associated session id to fetch a piece of video content.
 * </p>
 * 
 */
public class ContentUrl {
    /**
     * Every field is assigned as given by the constructors and setters, with no null or format
     * checks, even where the javadoc calls a value mandatory.
     */
    private String url;
    @Nullable
    private String sessionId;
    private String cdnName;
    private String drm;
    private String streamingTechnology;
    @Nullable
    private String adsTrackingEndpoint;
    @Nullable
    private ContiguityType contiguityType;
    @Nullable
    private FragmentRepresentation fragmentRepresentation;
    @Nullable
    private SubtitleRepresentation subtitleRepresentation;
    @Nullable
    private String livePlaybackStreamId;
    
    /**
     * The delegating constructors set this to 0 and startUtcMillis to -1 when no timing is
     * supplied.
     */
    private long durationMillis;
    /*
     * -1 when the start time is unknown while creating the ContentUrl object
     */
    private long startUtcMillis;
    /*
     * For CDN failover, origin represent the data center, when origin unknown or not valid, it will be null
     */
    @Nullable
    private String origin;

    /**
     * Leaves every reference field null and both longs at 0, so startUtcMillis is 0 here, not the
     * -1 "unknown" marker the other constructors use.
     */
    public ContentUrl() { }
    
    /**
     * @param url
     *            Non-null and mandatory.
     * @param sessionId
     *            Nullable and optional.
     */
    public ContentUrl(final String url, @Nullable final String sessionId) {
        // Delegates with cdnName and origin null; the chain ends in the full constructor.
        this(url, sessionId, null, null);
    }
    
    /**
     * @param url
     *            Non-null and mandatory.
     * @param sessionId
     *            Nullable and optional.
     * @param cdnName
     *            Nullable and optional.
     */
    public ContentUrl(final String url, @Nullable final String sessionId, @Nullable final String cdnName) {
        // Leaves drm, streamingTechnology and origin null.
        this(url, sessionId, cdnName, null, null, null);
    }
    
    /**
     * @param url
     *            Non-null and mandatory.
     * @param sessionId
     *            Nullable and optional.
     * @param cdnName
     *            Nullable and optional.
     * @param origin
     *            Nullable and optional.
     */
    public ContentUrl(final String url, @Nullable final String sessionId, @Nullable final String cdnName, @Nullable final String origin) {
        this(url, sessionId, cdnName, null, null, origin);
    }
    
    /**
     * @param url
     *            Non-null and mandatory.
     * @param sessionId
     *            Nullable and optional.
     * @param cdnName
     *            Nullable and optional.
     */
    public ContentUrl(final String url, @Nullable final String sessionId,
            @Nullable final String cdnName, @Nullable final String drm, @Nullable final String streamingTechnology) {
        // Only origin is left null here.
        this(url, sessionId, cdnName, drm, streamingTechnology, null);
    }

    /**
     * @param url
     *            Non-null and mandatory.
     * @param sessionId
     *            Nullable and optional.
     * @param cdnName
     *            Nullable and optional.
     * @param origin
     *            Nullable and optional.
     */
    public ContentUrl(final String url, @Nullable final String sessionId, @Nullable final String cdnName, @Nullable final String drm, 
                      @Nullable final String streamingTechnology, @Nullable final String origin) {
        this(url, sessionId, cdnName, drm, streamingTechnology, null, origin);
    }

    /**
     * @param url
     *            Non-null and mandatory.
     * @param sessionId
     *            Nullable and optional.
     * @param cdnName
     *            Nullable and optional.
     * @param adsTrackingEndpoint
     *            Nullable and optional.
     * @param origin Nullable and optional.
     */
    public ContentUrl(final String url, @Nullable final String sessionId, 
        @Nullable final String cdnName, @Nullable final String drm, 
        @Nullable final String streamingTechnology, @Nullable final String adsTrackingEndpoint, @Nullable final String origin) {
        // Supplies the defaults for the fields not taken here: contiguity, fragment and subtitle
        // representations and live stream id null, durationMillis 0, startUtcMillis -1 (start time
        // unknown).
        this(url, sessionId, cdnName, drm, streamingTechnology, adsTrackingEndpoint, null, null, null, null, 0L, -1L, origin);
    }

    /**
     * @param url
     *            Non-null and mandatory.
     * @param sessionId
     *            Nullable and optional.
     * @param cdnName
     *            Nullable and optional.
     * @param drm
     *            Nullable and optional.
     * @param streamingTechnology
     *            Nullable and optional.
     * @param adsTrackingEndpoint
     *            Nullable and optional.
     * @param contiguityType
     *            Nullable and optional.
     * @param fragmentRepresentation
     *            Nullable and optional.
     * @param subtitleRepresentation
     *            Nullable and optional.
     * @param liveDataStreamId
     *            Nullable and optional.
     * @param durationMillis
     * @param startUtcMillis
     * @param origin
     *            Nullable and optional.
     */
    public ContentUrl(final String url, @Nullable final String sessionId, @Nullable final String cdnName,
        @Nullable final String drm, @Nullable final String streamingTechnology,
        @Nullable final String adsTrackingEndpoint, @Nullable final ContiguityType contiguityType,
        @Nullable final FragmentRepresentation fragmentRepresentation,
        @Nullable final SubtitleRepresentation subtitleRepresentation,
        @Nullable final String liveDataStreamId, long durationMillis,
        long startUtcMillis, @Nullable final String origin) {
            // The liveDataStreamId parameter is stored as livePlaybackStreamId.
            this.url = url;
            this.sessionId = sessionId;
            this.cdnName = cdnName;
            this.drm = drm;
            this.streamingTechnology = streamingTechnology;
            this.adsTrackingEndpoint = adsTrackingEndpoint;
            this.contiguityType = contiguityType;
            this.fragmentRepresentation = fragmentRepresentation;
            this.subtitleRepresentation = subtitleRepresentation;
            this.livePlaybackStreamId = liveDataStreamId;
            this.durationMillis = durationMillis;
            this.startUtcMillis = startUtcMillis;
            this.origin = origin;
    }

    /**
     * Determine if the supplied URL is DASH, ignoring any URL params.
     * 
     * @param contentUrl
     *            Non-null and mandatory.
     * @return true if it points to a DASH URL by ending with ".mpd".
     */
    public static boolean isDashUrl(final ContentUrl contentUrl) {
        return isDashUrl(contentUrl.getUrl());
       
    }

    public static boolean isDashUrl(final String contentUrl) {
        return stripUrlParams(contentUrl).toLowerCase(Locale.US).endsWith(".mpd");
    }
 
    /**
     * Determine if the supplied URL is Smooth, assuming it's already stripped of URL params.
     * @param contentUrl
     *            Non-null and mandatory.
     * @return
     *            Returns true if the content Url points to a Smooth url by ending with ".ism/Manifest" or ".ism"
     */
    public static boolean isSmoothUrl(final ContentUrl contentUrl) {
        return isSmoothUrl(contentUrl.getUrl());
        
    }
    
    /**
     * No query stripping happens here, unlike isDashUrl: "x.ism/Manifest" is true but
     * "x.ism/Manifest?a=b" is false, so callers must strip parameters first.
     */
    public static boolean isSmoothUrl(final String contentUrl) {
        final String urlLowerCase = contentUrl.toLowerCase(Locale.US);
        return urlLowerCase.endsWith(".ism/manifest") || urlLowerCase.endsWith(".ism");
    }
    
    /*
     * Strips URL parameters off the url
     */
    public static String stripUrlParams(final String url) {
        // Cuts at the last '?', so "a?b?c" becomes "a?b". A URL with no '?' is returned unchanged.
        final int qParamStart = url.lastIndexOf('?'); 
        if (qParamStart >= 0) {
            return url.substring(0, qParamStart);
        }
        return url;
    }
    
    @Nullable
    public String getAdsTrackingEndpoint() {
        return adsTrackingEndpoint;
    }

    public String getCdnName() {
        return cdnName;
    }

    @Nullable
    public ContiguityType getContiguityType() {
        return contiguityType;
    }

    public String getDrm() {
        return drm;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    @Nullable
    public FragmentRepresentation getFragmentRepresentation() {
        return fragmentRepresentation;
    }

    @Nullable
    public String getLivePlaybackStreamId() {
        return livePlaybackStreamId;
    }

    @Nullable
    public String getOrigin() {
        return origin;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    public long getStartUtcMillis() {
        return startUtcMillis;
    }

    public String getStreamingTechnology() {
        return streamingTechnology;
    }
    
    @Nullable
    public SubtitleRepresentation getSubtitleRepresentation() {
        return subtitleRepresentation;
    }

    public String getUrl() {
        return url;
    }
    
    @JsonIgnore
    public boolean isTnf() {
        // A ContentUrl counts as Tnf exactly when it has an ads tracking endpoint. @JsonIgnore
        // keeps this derived flag out of the serialized form.
        return getAdsTrackingEndpoint() != null;
    }

    /**
     * There are no setters for durationMillis, startUtcMillis or origin; those values are fixed by
     * whichever constructor built the object.
     */
    public void setAdsTrackingEndpoint(final String endpoint) {
        this.adsTrackingEndpoint = endpoint;
    }
    
    public void setCdnName(final String cdnName) {
        this.cdnName = cdnName;
    }
    
    public void setContiguityType(final ContiguityType contiguityType) {
        this.contiguityType = contiguityType;
    }
    
    public void setDrm(final String drm) {
        this.drm = drm;
    }

    public void setFragmentRepresentation(FragmentRepresentation fragmentRepresentation) {
        this.fragmentRepresentation = fragmentRepresentation;
    }

    public void setLivePlaybackStreamId(final String livePlaybackStreamId) {
        this.livePlaybackStreamId = livePlaybackStreamId;
	}
	
    public void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }
    
    public void setStreamingTechnology(final String streamingTechnology) {
        this.streamingTechnology = streamingTechnology;
    }
    
    public void setSubtitleRepresentation(final SubtitleRepresentation subtitleRepresentation) {
        this.subtitleRepresentation = subtitleRepresentation;
    }
    
    public void setUrl(final String url) {
        this.url = url;
    }
    
    @Override
	public String toString() {
        // Only the CDN and URL are printed; the session id and other fields are left out of log
        // output.
        return String.format("(Cdn:%s Url:%s)", getCdnName(), getUrl());
    }
}
