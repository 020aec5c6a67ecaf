/*
 * Adds a failover event to the shared media event queue when the content management bus reports
 * either a CDN switch or a live-stream restart. initialize subscribes this object to the bus if
 * one was given, and terminate unsubscribes it. Both handlers go through createMediaEvent, which
 * records the failover rule id and the identifiers in effect before and after the switch.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link AloysiusFailoverReporter} is an implementation of {@link MediaEventReporter} that reports
 * on failover events. It constructs the {@link FailoverMediaEvent} when the following events occur:
 *
 * <ol>
 *     <li>The CDN for content changes</li>
 *     <li>For live content, if the stream needs to be restarted</li>
 * </ol>
 */
public class AloysiusFailoverReporter implements MediaEventReporter {
    private final @Nonnull MediaEventQueue mMediaEventQueue;
    /**
     * When null, the reporter receives no events.
     */
    private final @Nullable ContentManagementEventBus mEventBus;

    public AloysiusFailoverReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nullable final ContentManagementEventBus eventBus) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mEventBus = eventBus;
    }

    @Override
    public void initialize() {
        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this);
        }
    }

    @Subscribe
    public void handleCdnSwitchedEvent(final CdnSwitchedEvent event) {
        // Both handlers lock on this reporter, so two failover events are never added at the same
        // time through it.
        synchronized (this) {
            // For a CDN switch, the ids are the session ids of the old and new content URLs.
            mMediaEventQueue.add(createMediaEvent(
                event.getFailoverRuleId(),
                event.getOldContentUrl().getSessionId(),
                event.getNewContentUrl().getSessionId()));
        }
    }

    @Override
    public void terminate() {
        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this);
        }
    }

    @VisibleForTesting
    MediaEvent createMediaEvent(@Nullable final String policyType, @Nullable final String fromSessionId, @Nullable final String toSessionId) {
        return new FailoverMediaEvent.Builder()
            .ruleId(policyType)
            .fromConsumptionId(fromSessionId)
            .toConsumptionId(toSessionId)
            .build();
    }

    @Subscribe
    public void handleLiveStreamingRestartEvent(final LiveStreamingRestartEvent event) {
        synchronized (this) {
            // For a live restart, the ids are the old and new URL set ids instead of session ids.
            mMediaEventQueue.add(createMediaEvent(
                event.getFailoverRuleId(),
                event.getOldUrlSetId(),
                event.getContentUrlSetId()));
        }
    }

    @VisibleForTesting
    static class FailoverMediaEvent implements MediaEvent {
        private final String mRuleId;
        private final String mFromConsumptionId;
        private final String mToConsumptionId;

        private FailoverMediaEvent(@Nonnull final Builder builder) {
            // The builder is checked first, and then its fields are copied as they are, nulls
            // included.
            mRuleId = Preconditions.checkNotNull(builder, "builder").mRuleId;
            mFromConsumptionId = builder.mFromConsumptionId;
            mToConsumptionId = builder.mToConsumptionId;
        }

        @Nonnull
        public String getFromConsumptionId() {
            // A stored null reads as an empty string; for example, fromConsumptionId(null) makes
            // this return "".
            return Strings.nullToEmpty(mFromConsumptionId);
        }

        @Override @Nonnull
        public MediaEventType getMediaEventType() {
            return MediaEventType.Failover;
        }

        @Nonnull
        public String getRuleId() {
            return Strings.nullToEmpty(mRuleId);
        }

        @Nonnull
        public String getToConsumptionId()
        {
            return Strings.nullToEmpty(mToConsumptionId);
        }

        @VisibleForTesting
        static class Builder {
            /**
             * Public fields that the event constructor reads directly; the setters below are the
             * usual way to fill them.
             */
            public String mFromConsumptionId;
            public String mRuleId;
            public String mToConsumptionId;

            @VisibleForTesting
            MediaEvent build() {
                return new FailoverMediaEvent(this);
            }

            public Builder fromConsumptionId(@Nullable final String consumptionId) {
                mFromConsumptionId = consumptionId;
                return this;
            }

            public Builder ruleId(@Nullable final String ruleId) {
                mRuleId = ruleId;
                return this;
            }

            public Builder toConsumptionId(@Nullable final String consumptionId) {
                mToConsumptionId = consumptionId;
                return this;
            }
        }
    }
}
