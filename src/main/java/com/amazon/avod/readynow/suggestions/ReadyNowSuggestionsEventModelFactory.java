package com.amazon.avod.readynow.suggestions;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.util.JSONUtils;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class creates two objects necessary for the execution of the ReadyNowSuggestionsEvent. It
 * returns {@link EventData} populated with parameters that appear in the request
 * and it returns a {@link ReadyNowSuggestionsEvent} for the {@link EventData} provided.
 */
public class ReadyNowSuggestionsEventModelFactory implements EventModelFactory {

    /**
     * Name written into every EventData this factory creates.
     */
    private static final String EVENT_NAME = "ReadyNowSuggestion";

    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Holder idiom: INSTANCE is built on the first getInstance() call. Class initialization makes
     * that thread-safe without locking.
     */
    private static class Holder {
        private static final ReadyNowSuggestionsEventModelFactory INSTANCE =
                new ReadyNowSuggestionsEventModelFactory();
    }

    /**
     * The production path uses the process-wide NetworkConnectionManager. Tests pass their own to
     * the package-private constructor.
     */
    private ReadyNowSuggestionsEventModelFactory() {
        this(NetworkConnectionManager.getInstance());
    }

    @VisibleForTesting
    ReadyNowSuggestionsEventModelFactory(@Nonnull final NetworkConnectionManager networkConnectionManager) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    /**
     * <p> Create an {@link EventData} for the {@link ReadyNowSuggestionsEvent} using the provided params.
     * This {@link EventData} is used to execute the {@link ReadyNowSuggestionsEvent} </p>
     *
     * @param asin         asin of the title that the suggestion is for
     * @param eventBody    a Map of parameters for what the user selected
     * @return the created EventData object
     */
    public static EventData createReadyNowSuggestionEventData(final String asin, final Map<String, String> eventBody) {

        final String timeStamp = "";

        // The body map is serialized to JSON here and parsed back into request parameters when the
        // event builds its request. Keys and values therefore travel as strings.
        return new BaseEventData(EventType.READY_NOW_SUGGESTION,
                EVENT_NAME,
                timeStamp,
                EventPriority.Medium,
                asin,
                JSONUtils.getMapAsJsonString(eventBody));
    }

    public static ReadyNowSuggestionsEventModelFactory getInstance() {
        return ReadyNowSuggestionsEventModelFactory.Holder.INSTANCE;
    }

    @Nullable
    @Override
    public Event createEvent(@Nonnull final EventData eventData) {
        // Each event gets its own DefaultEventPolicy, while one connection manager is shared by
        // all events.
        return new ReadyNowSuggestionsEvent(eventData, new DefaultEventPolicy(), mNetworkConnectionManager);
    }
}
