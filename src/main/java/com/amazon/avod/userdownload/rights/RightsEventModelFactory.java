package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.DeprecatedEvent;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.licensing.LicensingConstants;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.JSONUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates Rights API events for use in the {@link com.amazon.avod.events.EventService}.
 *
 * These events call out to the various services that operate on download assets, namely Charon.
 */
class RightsEventModelFactory implements EventModelFactory {
    /**
     * The policies are assigned only in initialize(), so createEvent must not run before it. Both
     * policies allow this many retries.
     */
    private static final int POLICY_MAX_RETRIES = 3;

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    private EventPolicy mConsumeContentPolicy;
    private EventPolicy mReleaseRightsPolicy;

    /**
     * Create the Event data used with an instance of {@link BulkReleaseRightsEvent}.
     *
     * @param customerId the customer ID
     * @param groupId if the EventData is intended to be part of a group, the GroupID.
     */
    @Nonnull
    public static EventData createBulkReleaseEventData(@Nonnull final String customerId,
                                                       @Nullable final String groupId) {
        // BulkRelease data passes null where the other builders pass the asin, and its payload
        // declares version "2".
        final ImmutableMap<String, String> eventPayload = ImmutableMap.<String, String>builder()
                .put("customerId", customerId)
                .put("version", "2")
                .build();

        return new BaseEventData(EventType.Licensing,
                LicensingConstants.LicensingEventName.BulkRelease.name(), groupId, EventPriority.High, null,
                JSONUtils.getMapAsJsonString(eventPayload));
    }

    /**
     * Create the Event data used with an instance of {@link ConsumeContentEvent}.
     *
     * @param asin the title ID
     * @param groupId if the EventData is intended to be part of a group, the GroupID.
     */
    @Nonnull
    public static EventData createConsumeEventData(@Nonnull final String asin,
                                                   @Nullable final String groupId) {
        // contentConsumptionTime is fixed here in epoch milliseconds. ConsumeContentEvent adds
        // currentClientTime separately each time the request is built.
        final ImmutableMap<String, String> eventPayload = ImmutableMap.<String, String>builder()
                .put("asin", asin)
                .put("version", "1")
                .put("consumptionType", "DOWNLOAD")
                .put("contentConsumptionTime", String.valueOf(new Date().getTime()))
                .build();

        return new BaseEventData(EventType.Licensing,
                                 LicensingConstants.LicensingEventName.Consume.name(), groupId, EventPriority.High,
                                 asin, JSONUtils.getMapAsJsonString(eventPayload));
    }

    /**
     * Create the Event data used to release a user's license for a given ASIN.
     *
     * @param asin the title ID
     * @param packageName the name of the application currently holding the license rights
     * @param customerId the customer ID
     * @param groupId if the EventData is intended to be part of a group, the GroupID.
     */
    @Nonnull
    public static EventData createReleaseEventData(@Nonnull final String asin,
                                                   @Nonnull final String packageName,
                                                   @Nonnull final String customerId,
                                                   @Nullable final String groupId) {
        // No version key is written. ReleaseRightsEvent reads asin, packageName and customerId by
        // exactly these key names.
        final ImmutableMap<String, String> eventPayload = ImmutableMap.<String, String>builder()
                .put("asin", asin)
                .put("packageName", packageName)
                .put("customerId", customerId)
                .build();

        return new BaseEventData(EventType.Licensing,
                LicensingConstants.LicensingEventName.Release.name(), groupId, EventPriority.High, asin,
                JSONUtils.getMapAsJsonString(eventPayload));
    }

    @Override
    @Nonnull
    public Event createEvent(@Nonnull final EventData eventData) {
        Preconditions.checkNotNull(eventData, "eventData");
        mInitializationLatch.checkInitialized();

        // Dispatch compares the stored name with the LicensingEventName constant names used when
        // the data was built. Data carrying any other name falls through to DeprecatedEvent.
        if (LicensingConstants.LicensingEventName.Consume.name().equals(eventData.getName())) {
            return new ConsumeContentEvent(eventData, mConsumeContentPolicy);
        } else if (LicensingConstants.LicensingEventName.Release.name().equals(eventData.getName())) {
            // Release and BulkRelease share one policy, and with it the one completion listener
            // passed to initialize().
            return new ReleaseRightsEvent(eventData, mReleaseRightsPolicy);
        } else if (LicensingConstants.LicensingEventName.BulkRelease.name().equals(eventData.getName())) {
            return new BulkReleaseRightsEvent(eventData, mReleaseRightsPolicy);
        }
        // Unknown names do not throw; they become a DeprecatedEvent.
        return new DeprecatedEvent(eventData);
    }

    public void initialize(@Nonnull final RightsManager.ReleaseRightsEventCompletionListener releaseRightsCallback) {
        // The latch is started before the policies are assigned and is completed only after both
        // exist.
        mInitializationLatch.start(10, TimeUnit.SECONDS);

        mConsumeContentPolicy = new DefaultEventPolicy(POLICY_MAX_RETRIES);
        // Only the release policy receives the completion callback. The consume policy is a plain
        // DefaultEventPolicy.
        mReleaseRightsPolicy = new ReleaseRightsPolicy(releaseRightsCallback, POLICY_MAX_RETRIES);

        mInitializationLatch.complete();
    }
}
