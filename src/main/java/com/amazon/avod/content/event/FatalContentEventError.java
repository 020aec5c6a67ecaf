package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrl;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Subclass of {@link ContentEventErrorBase} to describe a fatal content error.
 */
public class FatalContentEventError extends ContentEventErrorBase {

    /**
     * May be null when no consumption id was available.
     */
    private final String mConsumptionId;
    
    /**
     * Constructor.
     *
     * @param content - content description object.
     * @param sessionType - session type, as described by {@link ContentSessionType}.
     * @param exception - reference to {@link ContentException}
     * @param failedUrl - {@link ContentUrl} object representing URL that was used when an error occurred.
     * @param consumptionId - A token used to identify a consumption + proxied request
     */
    public FatalContentEventError(final PlayableContent content, final ContentSessionType sessionType,
            final ContentException exception, final ContentUrl failedUrl, final SmoothStreamingURI failedStreamingUrl,
            @Nullable final Map<String, List<String>> httpHeaderFields, @Nullable final String consumptionId) {
        super(content, sessionType, exception, failedUrl, failedStreamingUrl, httpHeaderFields);
        mConsumptionId = consumptionId;
    }

    /**
     * Gets the consumption Id
     * @return consumption Id if available
     */
    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }


    /**
     * Constructor.
     *
     * @param content - content description object.
     * @param sessionType - session type, as described by {@link ContentSessionType}.
     * @param exception - reference to {@link ContentException}
     * @param consumptionId - the consumptionId associated with this request
     */
    public FatalContentEventError(final PlayableContent content, final ContentSessionType sessionType,
            final ContentException exception, @Nullable final String consumptionId) {
        // Without a URL, streaming URI or headers, those fields are null in the base event.
        this(content, sessionType, exception, null, null, null, consumptionId);
    }
    
    /**
     * Always false: listeners must never retry on a fatal error.
     */
    @Override
    public boolean isRetriable() {
        return false;
    }

}
