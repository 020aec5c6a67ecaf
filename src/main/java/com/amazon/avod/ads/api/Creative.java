package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.api.internal.AdInfoNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.net.URI;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents the basic fields provided by the {@code <Creative>}
 * element within a {@link AdInfo} pod or ad.
 *
 */
public abstract class Creative {
    /**
     * start and complete are left out on purpose. getTimeBasedBeacons skips them even though
     * Beacon has default offsets for them.
     */
    private static final Set<VastTrackingEventType> TIME_BASED_EVENTS = Sets.newHashSet(
           VastTrackingEventType.firstQuartile,
           VastTrackingEventType.midpoint,
           VastTrackingEventType.thirdQuartile,
           VastTrackingEventType.progress);

    // The data source for the current ad.
    private final AdCreativeHolderNode mParent;

    // HttpClient for use in firing beacons
    private final AdHttpClient mHttpClient;

    // The list of all the VAST tracking events for the given creative
    // guaranteed to not be null!
    private final List<VastTracking> mTrackingEvents;

    // The ID for the creative; can be null.
    private final String mCreativeId;

    /**
     * This constructor initializes the member variables. A null list of tracking
     * events is replaced with an empty list.
     * @param parentHolder The creative holder node this creative belongs to.
     * @param httpClient The http client
     * @param trackingEvents The tracking events of this creative.
     * @param creativeId the ID of the given creative
     */
    protected Creative(final AdCreativeHolderNode parentHolder,
                    final AdHttpClient httpClient,
                    final @Nullable List<VastTracking> trackingEvents,
                    final String creativeId) {
        // Parent and client are not null-checked here; subclasses check them before calling super,
        // as CreativeCompanion does.
        mParent = parentHolder;
        mHttpClient = httpClient;
        // A null list becomes an empty immutable list, so getTrackingEvents never returns null. A
        // non-null list is kept as passed.
        mTrackingEvents = MoreObjects.firstNonNull(trackingEvents, ImmutableList.<VastTracking>of());
        mCreativeId = creativeId;
    }

    /**
     * @return the {@code AdInfo} pod or ad associated with this creative.
     */
    @Nonnull
    public AdInfo getAdInfo() {
       return mParent.getParent();
    }

    /**
     * An internal method which is used to get the parent without the layer
     * of indirection.
     *
     * @return the parent ad info pod or ad objects which must be guaranteed
     * to be not null. This can return a pod object. For which methods related
     * to them should be used.
     */
    @Nonnull
    protected AdInfoNode getAdInfoNode() {
       return mParent.getParent();
    }

    /**
     * An internal method which is used to get the creative holder parent without
     * the layer of indirection.
     *
     * @return the parent ad create holder node object which is guaranteed not to be
     * null.
     */
    @Nonnull
    protected AdCreativeHolderNode getCreativeHolderParent() {
       return mParent;
    }

    /**
     * This method exports the ID of this current creative.
     *
     * @return the ID of the creative.
     */
    @Nullable
    public String getCreativeId() {
        return mCreativeId;
    }

    /**
     * This method returns the type of the creative. This type can be {@code Linear},
     * {@code Companion} or {@code NonLinear}. The results from this method can directly
     * be used to retrieve creatives of the same type from a creative holder.
     *
     * This method is only supposed to return constants such that users of this class
     * can test for the direct equality of a creative type.
     *
     * @return the type of the creative type.
     */
    @Nonnull
    public abstract CreativeType getCreativeType();

    /**
     * This method allows access to the http client.
     *
     * @return The current http client. Cannot be null.
     */
    @Nonnull
    protected AdHttpClient getHttpClient() {
        return mHttpClient;
    }

    /**
     * This method returns the time based beacons of this creative and of the creatives
     * of the same type in its parents.
     *
     * @return the time based beacons associated with this particular creative.
     */
    public List<Beacon> getTimeBasedBeacons() {
          // Entries are appended in the order the parent walk visits the nodes.
          final List<Beacon> outputList = Lists.newLinkedList();
          final AdInfoNode.ParentCaller pcaller = new AdInfoNode.ParentCaller() {
             @Override
             public void call(final AdInfoNode parent) {
                // A node without a creative holder adds nothing.
                if (parent.getCreativeHolder() != null) {
                   // Takes every creative of the same type in each node, not just this one, so
                   // sibling creatives add their beacons too.
                   for (final Creative creative : parent.getCreativeHolder().getCreatives(getCreativeType())) {
                      for (final VastTracking tracking : creative.getTrackingEvents()) {
                         if (TIME_BASED_EVENTS.contains(tracking.getEventType())) {
                            // There is no de-duplication: the same tracking entry reached at
                            // several levels gives several beacons. A new list is built on every
                            // call.
                            outputList.add(new Beacon(tracking, mHttpClient));
                         }
                      }
                   }
                }
             }

          };
          // Iterate through parents collecting all tracking events that have matching types.
          getAdInfoNode().callOnParents(pcaller);
          return outputList;
    }

    /**
     * Retrieves all the tracking events of this creative. This list will never
     * be null but can be empty.
     *
     * @return the tracking events of this object
     */
    @Nonnull
    protected List<VastTracking> getTrackingEvents() {
       return mTrackingEvents;
    }

    /**
     * This method checks if the given creative is displayable by this component.
     * @return {@code true} if the creative is supported.
     */
    public abstract boolean isDisplayable();

    /**
     * This method allows for the sending of tracking events. In the documentation of
     * the VAST specification it allows for multiple tracking events based on the same
     * criteria. This requires that this method has to search through this creative and
     * all of this creative's parents for tracking events of a matching type.
     *
     * @param eventType the type of beacon
     * @param playHead the current playhead position at which this event was triggered.
     * @param assetUri the URI of the creative which triggered this event.
     * @throws AdNetworkException if there's a problem sending the beacon.
     */
    public void sendTrackingEvent(final VastTrackingEventType eventType,
                                  final Duration playHead,
                                  final URI assetUri) throws AdNetworkException {
       // Matches the event type exactly across all same-type creatives in every visited node, so
       // one call can send several beacons. A failed send throws out of the callback and skips the
       // remaining beacons.
       final AdInfoNode.ThrowingParentCaller<AdNetworkException> caller = new AdInfoNode.ThrowingParentCaller<AdNetworkException>() {
          @Override
          public void call(final @Nullable AdInfoNode parent) throws AdNetworkException {
             // Tolerates a null parent, which the time-based beacon walk does not check for.
             if (parent != null && parent.getCreativeHolder() != null) {
                for (final Creative creative : parent.getCreativeHolder().getCreatives(getCreativeType())) {
                   for (final VastTracking tracking : creative.getTrackingEvents()) {
                      if (tracking.getEventType() == eventType) {
                         // Every matched beacon receives the same playHead and assetUri.
                         getHttpClient().sendVastBeacon(tracking.getUri(), playHead, assetUri);
                      }
                   }
                }
             }
          }
       };
       getAdInfoNode().callOnParentsAndThrow(caller);
    }
}
