package com.amazon.avod.readynow.suggestions;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Class used to build a {@link ReadyNowSuggestionsEvent} and submit it to the {@link ReadyNowSuggestionsEventModelFactory} to execute the event.
 */
public class ReadyNowSuggestionsManager {

    private final EventManager mEventManager;

    /**
     * Default constructor with default values
     */
    public ReadyNowSuggestionsManager() {
        // Uses the process-wide EventManager.
        this (EventManager.getInstance());
    }

    @VisibleForTesting
    ReadyNowSuggestionsManager(@Nonnull final EventManager eventManager) {
        mEventManager = Preconditions.checkNotNull(eventManager, "eventManager");
    }

    /**
     * Report the user's explicit behavior to do not download the currently forced recommendation.
     *
     * @param asin asin of the currently forced recommendation
     */
    public void reportDoNotDownload(@Nonnull final String asin) {
        Preconditions.checkNotNull(asin, "asin");

        // These four entries become the request parameters. The asin goes both into the event's
        // asin field and into the body.
        final EventData eventData = ReadyNowSuggestionsEventModelFactory.createReadyNowSuggestionEventData(asin,
                ImmutableMap.of("feedbackType", "DO_NOT_DOWNLOAD",
                        "version", "2",
                        "context", "readynow",
                        "asin", asin));

        // Hands the data to the EventManager. This method reports no result of the service call to
        // its caller.
        mEventManager.processEventAsync(eventData);
    }
}
