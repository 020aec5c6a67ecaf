/*
 * Turns clickstream data into stored event data, and turns stored data back into ClickstreamEvent
 * objects. createEventData appends an audit string to the payload's additionalData field. It then
 * stores the serialized payload as a CLSM event with medium-low priority, an empty name, a null
 * tag and the data's session id. createEvent wraps stored data with one policy and one batching
 * helper that are built in the constructor and shared by every event. ClickstreamEvent uses that
 * helper to add itself to a batch.
 */
package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.api.ClickstreamData;
import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.events.data.BaseEventData;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link com.amazon.avod.events.EventModelFactory} for Clickstream models.
 */
public class ClickstreamEventFactory implements EventModelFactory {

    /**
     * Passed as the event name, so clickstream events carry no name of their own.
     */
    private static final String NO_NAME = "";
    private static final String NO_TAG = null;

    /**
     * Fixed at construction from the singleton, so every event from this factory sees the same
     * config instance.
     */
    private final ClickstreamConfig mClickstreamConfig;
    private final EventPolicy mEventPolicy;
    private final BatchedEventHelper mBatchedEventHelper;

    /**
     * @param batchedEventConfig An instance of {@link BatchedEventConfig}
     */
    public ClickstreamEventFactory(@Nonnull final BatchedEventConfig batchedEventConfig) {
        // Only checked here; the factory keeps the helper built from the config, not the config
        // itself.
        Preconditions.checkNotNull(batchedEventConfig, "batchedEventConfig");
        mClickstreamConfig = ClickstreamConfig.getInstance();
        mEventPolicy = new DefaultEventPolicy(0);
        mBatchedEventHelper = new BatchedEventHelper(batchedEventConfig);
    }

    /**
     * Utility method that builds a {@link EventData}.
     * @param data An instance of {@link ClickstreamData}
     * @param audit Audit data to be embedded into {@link ClickstreamData}
     * @return An instance of {@link EventData}
     */
    public static EventData createEventData(@Nonnull final ClickstreamData data, @Nullable final String audit) {
        // The put below writes the merged value into this object, which is then serialized as the
        // event body.
        final JSONObject jsonObject =  data.getData();
        final String key = "additionalData";
        // Joins the existing value and the audit with ';', skipping nulls. For example, "x" and
        // "appSt:1;seq:0/0" give "x;appSt:1;seq:0/0". A missing key reads as "" through optString,
        // so the result then starts with ';'. A null audit writes back only the existing value.
        final String value = Joiner.on(";")
                .skipNulls()
                .join(jsonObject.optString(key), audit);
        try {
            // put is declared to throw JSONException. With a constant key and a string value that
            // is not expected, so a failure is rethrown unchecked.
            jsonObject.put(key, value);
        } catch (final JSONException e) {
            throw new IllegalStateException(String.format("This shouldn't have happened with non-null key and value=%s", value), e);
        }

        return new BaseEventData(EventType.CLSM, NO_NAME, data.getSessionId(), EventPriority.MediumLow, NO_TAG,
                jsonObject.toString());
    }

    @Override
    public ClickstreamEvent createEvent(@Nonnull final EventData eventData) {
        // Each call creates a new event, but the policy and helper are the same objects for all of
        // them.
        return new ClickstreamEvent(eventData, mEventPolicy, mClickstreamConfig, mBatchedEventHelper);
    }
}
