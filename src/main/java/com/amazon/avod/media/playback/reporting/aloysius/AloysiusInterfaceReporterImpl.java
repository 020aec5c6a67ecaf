/*
 * Turns player interface changes (the buffering spinner, the next-up card, notifications, the skip
 * card, and the app moving between background and foreground) into InterfaceMediaEvent objects and
 * adds each one to the shared MediaEventQueue. Every report method follows the same path: create a
 * fresh builder, set a component describing what changed, set the source and a Show or Hide state,
 * then build and enqueue. When the constructor flag enables it, initialize registers a listener
 * with the visibility tracker so that foreground changes are reported automatically. terminate
 * removes that same listener.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.qos.reporter.ContinuousPlayInputOption;
import com.amazon.avod.qos.reporter.InterfaceSource;
import com.amazon.avod.qos.reporter.InterfaceState;
import com.amazon.avod.qos.reporter.InterfaceType;
import com.amazon.avod.qos.reporter.NextUpCardType;
import com.amazon.avod.qos.reporter.NotificationDescription;
import com.amazon.avod.qos.reporter.SkipCardType;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AloysiusInterfaceReporterImpl implements AloysiusInterfaceReporter {

    /**
     * Compares only the foreground flag of the two states. A change from foreground to
     * not-foreground reports background, and the reverse reports foreground. Any change that
     * leaves the flag as it was, for example foreground to foreground, enqueues nothing.
     */
    private final ApplicationVisibilityTracker.ApplicationStateListener mStateListener =
            new ApplicationVisibilityTracker.ApplicationStateListener() {
                    @Override
                    public void onApplicationStateChanged(final ApplicationVisibility beforeState,
                                                          final ApplicationVisibility afterState) {
                        if (beforeState.isAppInForeground() && !afterState.isAppInForeground()) {
                        // App has gone to the background
                        reportPlayerToBackgroundEvent();
                        } else if (!beforeState.isAppInForeground() && afterState.isAppInForeground()) {
                            // App has come back to the foreground
                            reportPlayerToForegroundEvent();
                        }
                    }
                };

    @Nonnull
    private final MediaEventQueue mMediaEventQueue;
    @Nonnull
    private final ApplicationVisibilityTracker mApplicationVisibilityTracker;

    /**
     * Decides whether initialize and terminate touch the visibility tracker at all; when false,
     * background and foreground events are sent only by direct calls.
     */
    private final boolean mShouldListenToStateChangeEvent;
    
    /**
     * Takes the tracker as a parameter so tests can supply their own; both collaborators must be
     * non-null or construction throws NullPointerException.
     */
    @VisibleForTesting
    public AloysiusInterfaceReporterImpl(@Nonnull final MediaEventQueue mediaEventQueue,
            @Nonnull final ApplicationVisibilityTracker applicationVisibilityTracker,
            final boolean shouldListenToStateChangeEvent) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mApplicationVisibilityTracker = Preconditions.checkNotNull(applicationVisibilityTracker, "applicationVisibilityTracker");
        mShouldListenToStateChangeEvent = shouldListenToStateChangeEvent;
    }

    /**
     * Uses the process-wide ApplicationVisibilityTracker instance returned by getInstance.
     */
    public AloysiusInterfaceReporterImpl(@Nonnull final MediaEventQueue mediaEventQueue, final boolean shouldListenToStateChangeEvent) {
        this(mediaEventQueue, ApplicationVisibilityTracker.getInstance(), shouldListenToStateChangeEvent);
    }

    /* Reporter Lifecycle Methods */

    @Override
    public void initialize() {
        // Registers the single listener held in mStateListener, so terminate can remove it by the
        // same reference.
        if (mShouldListenToStateChangeEvent) {
            mApplicationVisibilityTracker.addListener(mStateListener, 0L);
        }
    }

    @Override
    public void terminate() {
        // The flag is final, so this check matches the one in initialize and removes the listener
        // added there.
        if (mShouldListenToStateChangeEvent) {
            mApplicationVisibilityTracker.removeListener(mStateListener);
        }
    }

    /* End Reporter Lifecycle Methods */

    /* AloysiusInterfaceReporter Implementation */

    @Override
    public void reportBufferingSpinnerHideEvent() {
        // Spinner visibility is attributed to the player as source.
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        builder.component(InterfaceType.Spinner)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Hide);
        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportBufferingSpinnerShowEvent() {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        builder.component(InterfaceType.Spinner)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Show);
        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportNextUpCardHideEvent(final int timeRemaining,
                                             @Nonnull final String refmarker,
                                             final NextUpCardType cardType,
                                             @Nonnull final ImmutableSet<ContinuousPlayInputOption> inputOptions) {
        // The next-up card component carries the countdown value, refmarker, card type and input
        // options; a null card type throws NullPointerException inside the builder.
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        builder.nextUpCardComponent(timeRemaining, refmarker, cardType, inputOptions)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Hide);
        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportNextUpCardShowEvent(final int timeRemaining,
                                             @Nonnull final String refmarker,
                                             final NextUpCardType cardType,
                                             @Nonnull final ImmutableSet<ContinuousPlayInputOption> inputOptions) {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        // Same payload as the hide event; only the state differs, so consumers tell the two apart
        // by Show versus Hide.
        builder.nextUpCardComponent(timeRemaining, refmarker, cardType, inputOptions)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Show);
        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportNotificationShowEvent(@Nonnull final InterfaceSource interfaceSource,
            @Nullable final NotificationDescription notificationDescription) {
        // Unlike the other report methods, the source comes from the caller, so it is checked here
        // before the builder is used.
        Preconditions.checkNotNull(interfaceSource, "source");
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        // A missing description becomes a null text, and because the argument is declared as a
        // String, the call below resolves to the notification component overload.
        final String notificationDescriptionText = notificationDescription != null ? notificationDescription.getText() : null;
        builder.component(InterfaceType.Notification, notificationDescriptionText)
                .source(interfaceSource)
                .state(InterfaceState.Show);
        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportPlayerToBackgroundEvent() {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        // Background is modelled as an interface component: going to the background is Background
        // with Show, and returning to the foreground is Background with Hide.
        builder.component(InterfaceType.Background)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Show);
        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportPlayerToForegroundEvent() {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        // This Hide pairs with the Show from the background event, closing that interval.
        builder.component(InterfaceType.Background)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Hide);
        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportSkipCardHideEvent(@Nonnull final SkipCardType skipCardType) {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        // The overload taking a SkipCardType builds a SkipCardComponent that records which skip
        // card was shown or hidden.
        builder.component(InterfaceType.SkipCard, skipCardType)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Hide);
        mMediaEventQueue.add(builder.build());
    }

    @Override
    public void reportSkipCardShowEvent(@Nonnull final SkipCardType skipCardType) {
        final InterfaceMediaEvent.Builder builder = new InterfaceMediaEvent.Builder();
        builder.component(InterfaceType.SkipCard, skipCardType)
                .source(InterfaceSource.Player)
                .state(InterfaceState.Show);
        mMediaEventQueue.add(builder.build());
    }

    /* End AloysiusInterfaceReporter Implementation */

    /* MediaEvent Classes */
    @VisibleForTesting
    static class InterfaceMediaEvent implements MediaEvent {

        /**
         * Event object handed to the queue, holding a component describing what changed, who
         * caused it and whether it became visible or hidden; all three are copied from the builder
         * once and never change.
         */
        @Nonnull
        private final Component mComponent;

        @Nonnull
        private final InterfaceSource mSource;

        @Nonnull
        private final InterfaceState mState;

        @Override
        @Nonnull
        public MediaEventType getMediaEventType() {
            // Every event from this class is tagged Interface, whatever its component subtype.
            return MediaEventType.Interface;
        }

        /**
         * Private, so instances are created only by Builder.build, which passes itself here.
         */
        private InterfaceMediaEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mComponent = builder.mComponent;
            mSource = builder.mSource;
            mState = builder.mState;
        }

        @Nonnull
        public Component getComponent() {
            return mComponent;
        }

        @Nonnull
        public InterfaceSource getSource() {
            return mSource;
        }

        @Nonnull
        public InterfaceState getState() {
            return mState;
        }

        /**
         * Mutable, chainable collector; each component method replaces any component set earlier,
         * so the last call wins.
         */
        @VisibleForTesting
        static class Builder {

            private InterfaceSource mSource;
            private InterfaceState mState;
            private Component mComponent;

            /**
             * Sets a plain component of type TrickPlay with no extra fields.
             */
            public Builder TrickPlayComponent() {
                mComponent = new Component(InterfaceType.TrickPlay);

                return this;
            }

            /**
             * Makes a new event from the builder's current values on each call, so one builder can
             * build several events.
             */
            public MediaEvent build() {
                return new InterfaceMediaEvent(this);
            }

            public Builder component(@Nonnull final InterfaceType type) {
                Preconditions.checkNotNull(type, "type");

                mComponent = new Component(type);

                return this;
            }

            public Builder component(@Nonnull final InterfaceType type, @Nonnull final SkipCardType cardType) {
                Preconditions.checkNotNull(type, "type");
                Preconditions.checkNotNull(cardType, "skipCardType");

                // Both the interface type and the card type are kept; the type is not forced to
                // SkipCard, so callers pass it themselves.
                mComponent = new SkipCardComponent(type, cardType);

                return this;
            }

            public Builder component(@Nonnull final InterfaceType type, @Nullable final String description) {
                Preconditions.checkNotNull(type, "type");

                // The description may be null and is stored as given.
                mComponent = new NotificationComponent(type, description);

                return this;
            }

            public Builder nextUpCardComponent(final int timeRemaining,
                                               @Nonnull final String refmarker,
                                               @Nonnull final NextUpCardType cardType,
                                               @Nonnull final ImmutableSet<ContinuousPlayInputOption> inputOptions) {
                Preconditions.checkNotNull(cardType, "nextUpCardType");

                // The interface type is fixed to NextUpCard here rather than taken from the
                // caller.
                mComponent = new NextUpCardComponent(InterfaceType.NextUpCard, timeRemaining, refmarker, cardType, inputOptions);

                return this;
            }

            public Builder source(@Nonnull final InterfaceSource source) {
                mSource = Preconditions.checkNotNull(source, "source");

                return this;
            }

            public Builder state(@Nonnull final InterfaceState state) {
                mState = Preconditions.checkNotNull(state, "state");

                return this;
            }
        }

        /**
         * Base component holding only the interface type; subclasses add the fields specific to
         * skip cards, notifications and next-up cards.
         */
        @VisibleForTesting
        static class Component {

            @Nonnull
            private final InterfaceType mType;

            private Component(@Nonnull final InterfaceType type) {
                mType = type;
            }

            /**
             * Under Jackson serialization the type is written under the property name _type rather
             * than the name derived from the getter.
             */
            @JsonProperty("_type")
            @Nonnull
            public InterfaceType getType() {
                return mType;
            }
        }

        @VisibleForTesting
        static class SkipCardComponent extends Component {

            @Nonnull
            private final SkipCardType mCardType;

            private SkipCardComponent(@Nonnull final InterfaceType type, @Nonnull final SkipCardType cardType) {
                super(type);
                mCardType = cardType;
            }

            @Nonnull
            public SkipCardType getCardType() {
                return mCardType;
            }
        }

        @VisibleForTesting
        static class NotificationComponent extends Component {
            private final String mDescription;

            private NotificationComponent(@Nonnull final InterfaceType type, @Nullable final String description) {
                super(type);
                mDescription = description;
            }

            @Nonnull
            public String getDescription() {
                return mDescription;
            }
        }

        /**
         * Captures the next-up card's countdown value, refmarker, card type and set of
         * continuous-play input options exactly as passed to the builder.
         */
        @VisibleForTesting
        static class NextUpCardComponent extends Component {
            private int mTimeRemaining;
            @Nonnull
            private String mRefMarker;
            @Nonnull
            private final NextUpCardType mCardType;
            @Nonnull
            private ImmutableSet<ContinuousPlayInputOption> mInputOptions;

            private NextUpCardComponent(@Nonnull final InterfaceType interfaceType,
                                        final int timeRemaining,
                                        @Nonnull final String refmarker,
                                        @Nonnull final NextUpCardType cardType,
                                        @Nonnull final ImmutableSet<ContinuousPlayInputOption> inputOptions) {

                super(interfaceType);
                mTimeRemaining = timeRemaining;
                mRefMarker = refmarker;
                mCardType = cardType;
                mInputOptions = inputOptions;
            }

            @Nonnull
            public NextUpCardType getCardType() {
                return mCardType;
            }

            @Nonnull
            public ImmutableSet<ContinuousPlayInputOption> getInputOptions() {
                return mInputOptions;
            }

            @Nonnull
            public String getRefMarker() {
                return mRefMarker;
            }

            public int getTimeRemaining() {
                return mTimeRemaining;
            }
        }
    }
}
