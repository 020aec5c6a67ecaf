package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastOffsetType;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This represents an object containing data related to a currently executing ad. This object
 * is constructed from data within the ad. It contains a subset of the information contained
 * within the VAST document (as the data from inlines and wrappers may not have processed yet).
 * So this written to make working with time-based beacon data easier.
 *
 */
public class Beacon {

    // The map of time offsets for various streaming events.
    private static final Map<VastTrackingEventType, Offset> DEFAULT_OFFSETS = Maps.newEnumMap(VastTrackingEventType.class);
    static {
        // Fallbacks used when a tracking entry has no explicit offset: start at the beginning, the
        // quartiles at 0.25, 0.5 and 0.75 of the way through, and complete at the end. Types
        // missing from the map, such as progress, get no default.
        DEFAULT_OFFSETS.put(VastTrackingEventType.start, new Offset(VastOffsetType.START));
        DEFAULT_OFFSETS.put(VastTrackingEventType.firstQuartile, new Offset(0.25f));
        DEFAULT_OFFSETS.put(VastTrackingEventType.midpoint, new Offset(0.5f));
        DEFAULT_OFFSETS.put(VastTrackingEventType.thirdQuartile, new Offset(0.75f));
        DEFAULT_OFFSETS.put(VastTrackingEventType.complete, new Offset(VastOffsetType.END));

    }

    // The beacon that has been wrapped by this object.
    private final VastTracking mVastEvent;
    /**
     * Used by both pingEvent and sendEvent.
     */
    private final AdHttpClient mHttpClient;

    /**
     * The constructor for the Beacon class.
     *
     * @param innerBeacon the beacon to wrap within this class.
     * @param httpClient the http client for sending beacons
     */
    public Beacon(final VastTracking innerBeacon, final AdHttpClient httpClient) {
        mVastEvent = Preconditions.checkNotNull(innerBeacon);
        mHttpClient = Preconditions.checkNotNull(httpClient);
    }

    /**
     * Returns the underlying VastTracking object the Beacon class wraps.
     *
     * @return the beacon wrapped by this class
     */
    @Nonnull
    public VastTracking getEvent() {
        return mVastEvent;
    }

    /**
     * @return the Vast Event Type of the VastTracking object.
     */
    @Nonnull
    public VastTrackingEventType getEventType() {
        return mVastEvent.getEventType();
    }

    /**
     * @return The offset into the asset at which the beacon must be fired. Falls back
     * to a default offset for the event type; null is returned if there is none.
     */
    @Nullable
    public Offset getOffset() {
        // An explicit offset always beats the default and gives a fresh Offset on each call;
        // defaults come back as the shared instances. A progress entry with no offset returns
        // null.
        return mVastEvent.getOffset() != null ? new Offset(mVastEvent.getOffset()) :
                DEFAULT_OFFSETS.containsKey(mVastEvent.getEventType()) ?
                        DEFAULT_OFFSETS.get(mVastEvent.getEventType()) :
                null;
    }

    /**
     * This method send the current beacon without adding any additional information.
     * @throws AdNetworkException if the beacon cannot be sent
     */
    public void pingEvent() throws AdNetworkException {
        // The URI is dereferenced for this log line, so a null URI throws before anything is sent.
        DLog.devf("Sending BeaconType: = %s , uri = %s",
                  mVastEvent.getEventType(),
                  mVastEvent.getUri().toString());
        // Sent without a play time or media id, unlike sendEvent.
        mHttpClient.sendSimpleBeacon(mVastEvent.getUri());
    }

    /**
     *
     * @param mediaPlayTime the current media play time of the playback
     * @param mediaId The current ID of the media play time
     * @throws AdNetworkException if the beacon cannot be sent
     */
    public void sendEvent(final Duration mediaPlayTime, final URI mediaId) throws AdNetworkException {
        DLog.devf("Sending BeaconType: = %s , uri = %s",
                  mVastEvent.getEventType(),
                  mVastEvent.getUri().toString());
        // Sends the playback position and media id along with the URI.
        mHttpClient.sendVastBeacon(mVastEvent.getUri(), mediaPlayTime, mediaId);
    }

}
