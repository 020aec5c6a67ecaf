package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdDocument;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vmap.VmapAdBreak;
import com.amazon.avod.ads.parser.vmap.VmapTracking;
import com.amazon.avod.ads.parser.vmap.VmapTrackingEventType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents the next layer of wrapping around the typical VAST document. According to the VMAP
 * specification, the {@code AdBreak} contains the metadata for the ad content provided via the Ad tag or
 * new style VAST document. Because of this and the specification allowing multiple valid ways to provide
 * ad content (i.e. Both the usage of a {@code <VastAdData>} tag and the usage of an {@code <AdTagURI>} is
 * valid), this class is responsible for handling the parsing of that ad information correctly.
 *
 * Due to the need of information about the current Ad break (such as the number of ad breaks, the ad container,
 * etc.) all the classes in the lower layers will reference higher levels of the API in order to provide a
 * reference to parents or children. This in turn means while we are building the layout we must anticipate
 * needing all this information while we build the objects. This means inside the ad document it will generally
 * not have a reference to this class while defining it's object structure. Once the structure is defined then
 * parents (i.e. higher up classes) will assign themselves as a reference to their children once that layer
 * has been defined.
 */
public class AdBreakInfo {

    // The inner object containing the Vmap Data for ad breaks.
    private final VmapAdBreak mInnerAdBreak;

    // HttpClient for sending BeaconEvents
    private final AdHttpClient mHttpClient;

    // Container for Ad Document (must be resolved before use!)
    private AdDocument mDocument;

    // The offset within the playlist for which the playback of ad content should commence.
    private final Offset mOffset;

    // The interval at which the ad break will be repeated
    private final Duration mRepeatInterval;

    /**
     * Leaves the document unresolved, so retrieveAdInfo must run before getAdBuffet or getAdPod.
     */
    public AdBreakInfo(final VmapAdBreak adBreak, final AdHttpClient httpClient) {
        this(adBreak, httpClient, null);
    }

    /**
     * Lets tests inject an already-resolved document. Passing null is the same as using the public
     * constructor.
     */
    @VisibleForTesting
    AdBreakInfo(final VmapAdBreak adBreak, final AdHttpClient httpClient, final AdDocument adDocument) {
        mInnerAdBreak = Preconditions.checkNotNull(adBreak);
        mHttpClient = Preconditions.checkNotNull(httpClient);
        mDocument = adDocument;
        // Parsed once here, so getOffset always returns this same instance.
        mOffset = new Offset(mInnerAdBreak.getTimeOffset());
        // repeatAfter is optional. It stays null so getRepeatInterval can report that the break
        // does not repeat.
        if (mInnerAdBreak.getRepeatAfter() != null) {
            mRepeatInterval = new Duration(mInnerAdBreak.getRepeatAfter());
        } else  {
            mRepeatInterval = null;
        }
    }

    /**
     * @return true if multiple ad are allowed otherwise false if only one ad is allowed.
     */
    public boolean allowMultipleAds() {
        // Requires an ad source. A break without one throws NullPointerException here, unlike
        // retrieveAdInfo, which tolerates it.
        return mInnerAdBreak.getAdSource().getAllowMultipleAds();
    }

    /**
     * Return the unordered Ad Buffet. Even if pods exist within the ad
     * document, those ads will also appear withing the buffet. Calling this method
     * before calling the {@link #retrieveAdInfo()} method results in an exception being thrown.
     *
     * @return the list of extra ads. Never null.
     * @throws IllegalStateException if the document has not been resolved via {@link #retrieveAdInfo()}.
     */
    @Nonnull
    public List<? extends AdInfo> getAdBuffet() {
        // Fails with IllegalStateException rather than a NullPointerException deeper down.
        Preconditions.checkState(mDocument != null, "Document has not been resolved.");

        return mDocument.getAdBuffet();
    }

    /**
     * Return the AdPod object represented within the current ad break. Will return null
     * if the current ad break does not contain pods.
     * Calling this method before calling the {@link #retrieveAdInfo()} method results in an exception being thrown.
     * @return the ad pod of the resolved document, or null.
     * @throws IllegalStateException if the document has not been resolved via {@link #retrieveAdInfo()}.
     */
    @Nullable
    public AdInfo getAdPod() {
        Preconditions.checkState(mDocument != null, "Document has not been resolved.");

        return mDocument.getAdPod();
    }

    /**
     * @return The ID of this VMAP break as specified by the VMAP ad break tag. Can
     *         return null if the ad break does not have a break ID.
     */
    @Nullable
    public String getId() {
        return mInnerAdBreak.getBreakId();
    }

    /**
     * @return the offset at which this vmap break is to be displayed.
     */
    @Nonnull
    public Offset getOffset() {
        return mOffset;
    }

    /**
     * Returns the repeatAfter interval (if repeated) for an ad pod. This is the interval
     * at which this pod will be repeated. Will return null if the ad break is not set
     * for repetition.
     *
     * @return the duration between times this ad pod will be shown.
     */
    @Nullable
    public Duration getRepeatInterval() {
        return mRepeatInterval;
    }

    /**
     * @return true if this ad break has Display type ads
     */
    public boolean hasDisplay() {
        return mInnerAdBreak.getBreakType().hasDisplay();
    }

    /**
     * @return true if this ad break has Linear type ads
     */
    public boolean hasLinear() {
        return mInnerAdBreak.getBreakType().hasLinear();
    }

    /**
     * @return true if this ad break has NonLinear type ads
     */
    public boolean hasNonLinear() {
        return mInnerAdBreak.getBreakType().hasNonLinear();
    }

    /**
     * Checks whether the ad document has been resolved via {@link #retrieveAdInfo()}.
     *
     * @return {@code true} if the ad information has yet to be retrieved.
     */
    public boolean hasUnresolvedDocument() {
        return mDocument == null;
    }

    /**
     * This method will retrieve the VAST ad document associated with this object. This
     * document will be parsed and the internal object representation will be built for
     * this ad break. This method can be a heavy blocking call network blocking call and
     * should be avoided in an UI thread.
     *
     * @throws AdParsingException If there is a parsing error on the Document
     * @throws AdNetworkException If the ad document cannot be retrieved
     */
    public void retrieveAdInfo() throws AdParsingException, AdNetworkException {
        // Resolution happens at most once: after a document is set, further calls do nothing. With
        // no ad source, or a source holding neither VAST data nor a tag URI, the document stays
        // null without any exception, and hasUnresolvedDocument keeps returning true.
        if (mDocument == null && mInnerAdBreak.getAdSource() != null) {
            if (mInnerAdBreak.getAdSource().getVastData() != null) {
                // Inline VAST data wins when a tag URI is also present.
                mDocument = new AdDocument(mHttpClient, mInnerAdBreak.getAdSource().getVastData().getVastDocument());
            } else if (mInnerAdBreak.getAdSource().getAdTagURI() != null) {
                // Only this branch fetches over the network. If it throws, mDocument stays null,
                // so a later call tries again.
                mDocument = AdDocument.retrieveAdDocument(mHttpClient, mInnerAdBreak.getAdSource().getAdTagURI().getUri());
            }
        }
    }

    /**
     * Sends a VMAP error beacon with the specified information.
     *
     * @param error The error code.
     * @param errorMessage The error message to send with the beacon.
     * @throws AdNetworkException If there is any problems sending the beacon
     */
    public void sendError(final AdBreakErrorCode error, final String errorMessage) throws AdNetworkException {
        // Get all the tracking events.
        final List<VmapTracking> errorTracking = mInnerAdBreak.getTrackingEvents();
        // For each error, send an error beacon.
        for (final VmapTracking tracking : errorTracking) {
            // Only error-type entries carry the code and message. The first failed send throws and
            // skips the remaining error beacons.
            if (tracking.getEventType() == VmapTrackingEventType.error) {
                mHttpClient.sendVmapBeacon(tracking.getUri(), error, errorMessage);
            }
        }

    }

    /**
     * Sends all beacons of the specified event type.
     * @param eventType The event type to filter the events out.
     * @throws AdNetworkException If any of the beacons could not be sent.
     */
    public void sendEvent(final VmapTrackingEventType eventType) throws AdNetworkException {
        // Get all the tracking events.
        final List<VmapTracking> trackingEvents = mInnerAdBreak.getTrackingEvents();

        // For each beacon that matches a specified event type, send that beacon.
        for (final VmapTracking tracking : trackingEvents) {
            // Every matching entry is sent in list order, so duplicate entries send twice. The
            // first failure aborts the rest.
            if (tracking.getEventType() == eventType) {
                mHttpClient.sendVmapBeacon(tracking.getUri());
            }
        }
    }

    /**
     * The toString method which is debug oriented.
     * @return The string representation of the {@code AdBreakInfo} object
     */
    @Override
    public String toString() {
        // Reports only whether the document is resolved, so logging this never needs the document
        // itself.
        return MoreObjects.toStringHelper(this.getClass())
            .add("Document resolved", mDocument != null)
            .add("Offset", mOffset.toString())
            .add("Repeat Interval", mRepeatInterval)
            .toString();
    }
}
