package com.amazon.avod.ads.api.livetracking;

import com.amazon.avod.ads.api.Beacon;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastOffset;
import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.amazon.avod.ads.parser.vast.VastTracking;
import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The main class processing data for the live tracking meta data.  See {@link LiveAdTracking} for more information about the JSON structure.
 */
public final class LiveBeacons {

    /**
     * Private constructor for this utility class.
     */
    private LiveBeacons() {
    }

    /**
     * Creates a list of beacons out of the given {@link BeaconUrls}.
     */
    @Nonnull
    private static List<Beacon> constructBeacons(final long offsetInMillis,
                                                @Nonnull final String eventType,
                                                @Nullable List<BeaconUrls> beaconUrls,
                                                @Nonnull final AdHttpClient adHttpClient) {
        Preconditions.checkNotNull(adHttpClient, "adHttpClient");

        final List<Beacon> beacons = Lists.newLinkedList();
        if (beaconUrls != null) {
            // Each URL is handled on its own. A malformed URI, or an event type that does not
            // exactly match a VastTrackingEventType constant name, is logged and only that entry
            // is skipped.
            for (final BeaconUrls beaconUrl : beaconUrls) {
                try {
                    if (beaconUrl.getUrl() == null) {
                        continue;
                    }
                    final URI url = URI.create(beaconUrl.getUrl());
                    // Enum.valueOf is case-sensitive and throws IllegalArgumentException for an
                    // unknown name, which the catch below handles.
                    final VastTrackingEventType trackingEventType = Enum.valueOf(VastTrackingEventType.class, eventType);
                    // Every beacon from one tracking event shares the same offset, built from that
                    // event's start time in milliseconds.
                    final VastOffset absoluteOffset = VastOffset.createVastOffset(
                            VastTimeSpan.buildVastTimeSpanFromMilliSeconds(offsetInMillis));
                    final VastTracking vastTracking = new VastTracking(trackingEventType,
                            absoluteOffset, url);
                    final Beacon beacon = new Beacon(vastTracking, adHttpClient);
                    beacons.add(beacon);
                } catch (IllegalArgumentException ex) {
                    DLog.exceptionf(ex, "cant construct beacon for a malformed URI");
                }
            }
        }
        return beacons;
    }

    /**
     * Gets a list of beacons from the JSON object for the given tracking event.
     *
     * @param liveTrackingMetadata
     *            the JSON object containing all of the data.
     * @param adHttpClient
     *            an {@link AdHttpClient} used to send the beacons.
     * @param liveAdTrackingEvents
     *            a list of live ad tracking events that are stripped from the {@code liveTrackingMetadata} for inspection.  If an event within
     *            the provided metadata does not show up in this list of events, then it will be ignored.
     * @return
     *            a list of {@link Beacon}s with no data entries (ie: provides the URL, but client must provide the values).  The start time
     *            stored in the {@link LiveAdTracking} object is stored in these {@link Beacon}s.  If there is an issue parsing a URI, that
     *            {@link BeaconUrls} will not be included in this list.
     */
    @Nonnull
    public static List<Beacon> getLiveTimeTranslatedBeacons(@Nullable final LiveAdTracking liveTrackingMetadata,
                                                            @Nullable final AdHttpClient adHttpClient,
                                                            @Nonnull final Set<String> liveAdTrackingEvents) {
        Preconditions.checkNotNull(liveAdTrackingEvents, "liveSupportedAdTrackingEvents");

        final List<Beacon> beacons = Lists.newLinkedList();

        // Any missing level, including a null HTTP client, yields an empty list rather than an
        // error.
        if (adHttpClient != null && liveTrackingMetadata != null && liveTrackingMetadata.getAvails() != null) {
            for (final Avails avails : liveTrackingMetadata.getAvails()) {
                if (avails.getAds() != null) {
                    for (final Ads ads : avails.getAds()) {
                        if (ads.getTrackingEvents() != null) {
                            for (final TrackingEvents trackingEvent : ads.getTrackingEvents()) {
                                // Filtering happens before the null fallback, so an event with no
                                // type gets through only if the given set accepts and contains
                                // null.
                                if (liveAdTrackingEvents.contains(trackingEvent.getEventType())) {
                                    final String eventType = trackingEvent.getEventType() == null
                                            ? VastTrackingEventType.unSpecifiedLiveAdTrackingEvent.name()
                                            : trackingEvent.getEventType();
                                    // Beacons are appended in document order: avail, then ad, then
                                    // event, then URL.
                                    final List<Beacon> liveBeacons = constructBeacons(trackingEvent.getStartTimeInMilliseconds(),
                                            eventType, trackingEvent.getBeaconUrls(), adHttpClient);
                                    beacons.addAll(liveBeacons);
                                }
                            }
                        }
                    }
                }
            }
        }

        return beacons;
    }
}
