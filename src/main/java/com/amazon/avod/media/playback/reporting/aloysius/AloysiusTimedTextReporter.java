package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.TimedTextChangedEvent;
import com.amazon.avod.playback.event.playback.TimedTextChangedEvent.AloysiusTimedTextSubtype;
import com.amazon.avod.playback.event.playback.TimedTextChangedEvent.AloysiusTimedTextType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A media event reporter responsible for collecting timedText metrics.
 */
public class AloysiusTimedTextReporter implements MediaEventReporter {

    /**
     * The queue where all the {@code MediaEvent}s are placed once they are collected.
     */
    @Nonnull
    private final MediaEventQueue mMediaEventQueue;

    /**
     * Keeps track of the timed text settings collected in the latest playback session.
     */
    @Nullable
    private TimedTextChangedEvent mLastTimedTextSettings = null;

    /**
     * Creates a new {@code AloysiusTimedTextReporter} using the supplied {@code MediaEventQueue}.
     * @param mediaEventQueue the queue that timed text events are added to for eventual delivery
     */
    public AloysiusTimedTextReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    /**
     * @return a new {@code MediaEvent} that represent a timed text event as the given args.
     */
    @VisibleForTesting
    public MediaEvent createMediaEvent(final boolean enabled,
                                @Nullable final String language,
                                @Nullable final AloysiusTimedTextType textType,
                                @Nullable final AloysiusTimedTextSubtype textSubtype) {
        // A null language, type or subtype passes straight through into the event.
        return new TimedTextEvent.Builder()
                .isEnabled(enabled)
                .language(language)
                .textType(textType)
                .textSubtype(textSubtype)
                .build();
    }

    /**
     * Handles timed text changed events. If this is different than the one we previously
     * reported, add a new MediaEvent into the queue.
     */
    public void handleTimedTextEvent(@Nonnull final TimedTextChangedEvent timedTextEvent) {
        // Before the first event the last settings are null, and equals(null) is false under the
        // Object contract, so the first event is always reported. Later events are compared with
        // TimedTextChangedEvent's own equals, not only the four values copied into the MediaEvent.
        Preconditions.checkNotNull(timedTextEvent, "event");

        // Only report settings that differ from the last reported ones
        if (!timedTextEvent.equals(mLastTimedTextSettings)) {
            mMediaEventQueue.add(createMediaEvent(
                    timedTextEvent.isSubtitlesEnabled(),
                    timedTextEvent.getLanguageCode(),
                    timedTextEvent.getSubtitleType(),
                    timedTextEvent.getSubtitleSubtype()));
            // Updated only after the add, so if enqueuing throws, the same settings are tried
            // again on the next call. The event object itself is kept as the reference for
            // comparison.
            mLastTimedTextSettings = timedTextEvent;
        }
    }

    /**
     * The last reported settings are not cleared by the lifecycle methods, so duplicate
     * suppression carries across initialize and terminate on the same instance.
     */
    @Override
    public void initialize() {
        // no op
    }

    @Override
    public void terminate() {
        // no op
    }

    /**
     * A media event that captures timed text settings.
     */
    @VisibleForTesting
    static class TimedTextEvent implements MediaEvent {
        private final boolean mEnabled;

        @Nullable
        private final String mLanguage;

        @Nullable
        private final AloysiusTimedTextType mTextType;

        @Nullable
        private final AloysiusTimedTextSubtype mTextSubtype;

        /**
         * Values are copied out of the builder here, so changing the builder later does not affect
         * an event that was already built.
         */
        private TimedTextEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mEnabled = builder.mEnabled;
            mLanguage = builder.mLanguage;
            mTextType = builder.mTextType;
            mTextSubtype = builder.mTextSubtype;
        }

        @Nullable
        public String getLanguage() {
            return mLanguage;
        }

        /** {@inheritDoc} */
        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.TimedText;
        }

        @Nullable
        public AloysiusTimedTextSubtype getTextSubtype() {
            return mTextSubtype;
        }

        @Nullable
        public AloysiusTimedTextType getTextType() {
            return mTextType;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        /**
         * A builder used to construct {@code TimedTextEvent}s.
         */
        @VisibleForTesting
        static class Builder {

            /**
             * If a setter is never called, the event is disabled and has a null language, type and
             * subtype.
             */
            private boolean mEnabled;
            private String mLanguage;
            private AloysiusTimedTextType mTextType;
            private AloysiusTimedTextSubtype mTextSubtype;

            /**
             * Constructs the {@code TimedTextEvent} using the collected data.
             */
            @VisibleForTesting
            MediaEvent build() {
                return new TimedTextEvent(this);
            }

            /**
             * Sets whether timed text is enabled or not
             * @return the current builder
             */
            public Builder isEnabled(final boolean enabled) {
                mEnabled = enabled;
                return this;
            }

            /**
             * Sets the language type.
             * @return the current builder
             */
            public @Nonnull Builder language(@Nullable final String language) {
                mLanguage = language;
                return this;
            }

            /**
             * Sets the text subType.
             * @return the current builder
             */
            public @Nonnull Builder textSubtype(@Nullable final AloysiusTimedTextSubtype textSubtype) {
                mTextSubtype = textSubtype;
                return this;
            }

            /**
             * Sets the text type.
             * @return the current builder
             */
            public @Nonnull Builder textType(@Nullable final AloysiusTimedTextType textType) {
                mTextType = textType;
                return this;
            }
        }
    }

}
