/*
 * Builds interaction media events for user and player actions, such as seeks, navigation card
 * choices, notification answers and remote-device commands, and adds them to a media event queue.
 * Each public report method builds a Context holding the type, the source, a fixed touch-screen
 * input, and an optional cause and navigation. It pairs that Context with an
 * InteractionEventTrigger of the same type and source, and passes both to the private reportEvent,
 * which may ask the state machine before enqueuing. The finished event is stamped with this
 * device's ID as its source and an optional target device ID. reportOpen works differently: it
 * enqueues a playback Open event directly and advances the optional playback state tracker
 * instead.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.playback.reporting.aloysius.state.InteractionEventStateMachine;
import com.amazon.avod.media.playback.reporting.aloysius.state.InteractionEventTrigger;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.qos.reporter.ContinuousPlayInputOption;
import com.amazon.avod.qos.reporter.SkipCardType;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A reporter for Aloysius interaction events. Creates an interaction
 * {@link MediaEvent} under certain user / system interaction triggers,
 * for example seek events, and adds it to the {@link MediaEventQueue}.
 */
public class AloysiusInteractionReporter implements MediaEventReporter, AloysiusInteractionReporterInterface {

    /**
     * Its shouldUseInteractionStateLogic flag is read on every report to decide whether the state
     * machine may veto an event.
     */
    private final AloysiusConfig mConfig;
    private final MediaEventQueue mMediaEventQueue;
    /**
     * Also serves as the lock in reportEvent, so every reporter holding this same instance checks
     * the trigger and enqueues as one step.
     */
    private final InteractionEventStateMachine mInteractionEventStateMachine;
    private final AloysiusPlaybackStateTracker mAloysiusPlaybackStateTracker; // nullable
    /**
     * Supplies the device ID stamped as the source of every interaction event, and the default
     * target for second-screen events.
     */
    private final DeviceIdentity mDeviceProperties;

    /**
     * Production constructor: takes the config, state machine and device identity from their
     * getInstance accessors, and the tracker may be null.
     */
    public AloysiusInteractionReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nullable final AloysiusPlaybackStateTracker aloysiusPlaybackStateTracker) {
        this(mediaEventQueue,
                aloysiusPlaybackStateTracker,
                AloysiusConfig.getInstance(),
                InteractionEventStateMachine.getInstance(),
                MediaSystemSharedDependencies.getInstance().getDeviceIdentity());
    }

    /*package*/ AloysiusInteractionReporter(
            @Nonnull final MediaEventQueue mediaEventQueue,
            @Nullable final AloysiusPlaybackStateTracker aloysiusPlaybackStateTracker,
            @Nonnull final AloysiusConfig config,
            @Nonnull final InteractionEventStateMachine interactionEventStateMachine,
            @Nonnull final DeviceIdentity deviceIdentity) {
        mConfig = Preconditions.checkNotNull(config, "config");
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mInteractionEventStateMachine = Preconditions.checkNotNull(interactionEventStateMachine, "interactionEventStateMachine");
        // Not null-checked: a null tracker only means reportOpen skips the playback state update.
        mAloysiusPlaybackStateTracker = aloysiusPlaybackStateTracker;
        mDeviceProperties = Preconditions.checkNotNull(deviceIdentity, "deviceProperties");
    }

    /**
     * Test constructor: injects the device identity and leaves the playback state tracker null, so
     * reportOpen never touches a tracker.
     */
    @VisibleForTesting
    /*package*/ AloysiusInteractionReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nonnull final DeviceIdentity deviceIdentity) {
        this(mediaEventQueue,
                null,
                AloysiusConfig.getInstance(),
                InteractionEventStateMachine.getInstance(),
                deviceIdentity);
    }

    /**
     * No setup is needed because events are built and enqueued on demand, and terminate below is
     * likewise empty.
     */
    @Override
    public void initialize() { }

    /**
     * Handles sending the interaction event to the MediaEventQueue
     */
    private void enqueInteractionEvent(final InteractionMediaEvent.Context context, final String targetDeviceId) {
        // A null targetDeviceId leaves the event without a target; the source device ID is already
        // set by the builder helper.
        final MediaEvent interactionEvent = getInteractionMediaEventBuilder()
                .targetDeviceId(targetDeviceId)
                .context(context)
                .build();
        mMediaEventQueue.add(interactionEvent);
    }

    private InteractionMediaEvent.Context.ContextBuilder getInteractionContextBuilder(@Nonnull final Type type, @Nonnull final Source source) {
        // Starting point for every context: the type and source setters reject null, and the input
        // is fixed. Callers add cause or navigation and then call build().
        return new InteractionMediaEvent.Context.ContextBuilder()
                .type(type)
                .source(source)
                .input(Input.TouchScreenClick); // input is always reported as a touch screen click
    }

    /**
     * Returns an InteractionMediaEvent.Builder tagged with this device's ID as the source device.
     */
    private InteractionMediaEvent.Builder getInteractionMediaEventBuilder() {
        return new InteractionMediaEvent.Builder()
                .sourceDeviceId(mDeviceProperties.getDeviceId());
    }

    /**
     * Every report path goes through this method. With the interaction state logic off, every
     * event is enqueued. With it on, doTrigger decides, and a false result drops the event with
     * only a warning log. The config flag is read inside the lock on each call, so changing it
     * affects the next report.
     */
    private void reportEvent(@Nonnull final InteractionMediaEvent.Context context,
                             @Nonnull final InteractionEventTrigger interactionEventTrigger,
                             @Nullable final String targetDeviceId) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(interactionEventTrigger, "interactionEventTrigger");
        // Reports sharing this state machine are checked and enqueued one at a time, in the order
        // they acquire the lock, so a transition and its enqueue cannot interleave with another
        // report.
        synchronized (mInteractionEventStateMachine) {
            // When the interaction state logic is enabled, events rejected by the state machine are ignored.
            if (!mConfig.shouldUseInteractionStateLogic() || mInteractionEventStateMachine.doTrigger(interactionEventTrigger)) {
                DLog.devf("Logging Aloysius Interaction event - type: %s, source: %s", interactionEventTrigger.getType(), interactionEventTrigger.getSource());
                enqueInteractionEvent(context, targetDeviceId);
            } else {
                DLog.warnf("Ignoring Aloysius Interaction event - type: %s, source: %s", interactionEventTrigger.getType(), interactionEventTrigger.getSource());
            }
        }
    }

    /**
     * Reported with Source.Player and no navigation or target, through the same state-machine gate
     * as the other events.
     */
    public void reportAudioTrackChange() {
        reportEvent(Type.TrackChange, Source.Player);
    }

    /**
     * The follow and hide methods differ only in their navigation: both report Type.Navigation
     * with a ContinuousPlayNavigation whose ref marker is fixed to NextUpCard. The cause may be
     * null, and a null targetDeviceId leaves the event untargeted.
     */
    public void reportContinuousPlayFollowEvent(@Nonnull final Source source,
                                                @Nullable final Cause cause,
                                                @Nullable final String targetDeviceId) {
        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context context = getInteractionContextBuilder(Type.Navigation, source)
                .followContinuousPlayNavigation()
                .cause(cause)
                .build();
        // The trigger mirrors the context's type and source, so the state machine sees the same
        // Navigation trigger whichever card option was chosen.
        final InteractionEventTrigger trigger = new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(context, trigger, targetDeviceId);
    }

    public void reportContinuousPlayHideEvent(@Nonnull final Source source,
                                              @Nullable final Cause cause,
                                              @Nullable final String targetDeviceId) {
        Preconditions.checkNotNull(source, "source");

        // Same as the follow variant except for the Hide input option.
        final InteractionMediaEvent.Context context = getInteractionContextBuilder(Type.Navigation, source)
                .hideContinuousPlayNavigation()
                .cause(cause)
                .build();
        final InteractionEventTrigger trigger = new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(context, trigger, targetDeviceId);
    }

    /**
     * Convenience overload for events without navigation detail, and the path taken by the
     * no-argument report methods.
     */
    public void reportEvent(@Nonnull final Type type, @Nonnull final Source source) {
        reportEvent(type, source, null);
    }

    /**
     * Generic path: navigation is attached as given, possibly null, and no target device is set,
     * so events sent this way never carry a target ID.
     */
    public void reportEvent(@Nonnull final Type type, @Nonnull final Source source, @Nullable final InteractionMediaEvent.Navigation navigation) {
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context context = getInteractionContextBuilder(type, source)
                .navigation(navigation)
                .build();
        final InteractionEventTrigger trigger = new InteractionEventTrigger(type, source);

        reportEvent(context, trigger, null);
    }

    /**
     * Same shape as the continuous-play methods, but with a SkipCardNavigation whose card type is
     * fixed to Intro, so only intro skip cards can be reported here.
     */
    public void reportIntroSkipCardFollowEvent(@Nonnull final Source source,
                                               @Nullable final Cause cause,
                                               @Nullable final String targetDeviceId) {
        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context context = getInteractionContextBuilder(Type.Navigation, source)
                .followSkipCardNavigation()
                .cause(cause)
                .build();
        final InteractionEventTrigger trigger = new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(context, trigger, targetDeviceId);
    }

    public void reportIntroSkipCardHideEvent(@Nonnull final Source source,
                                             @Nullable final Cause cause,
                                             @Nullable final String targetDeviceId) {
        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context context = getInteractionContextBuilder(Type.Navigation, source)
                .hideSkipCardNavigation()
                .cause(cause)
                .build();
        final InteractionEventTrigger trigger = new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(context, trigger, targetDeviceId);
    }

    @Override
    public void reportNextEvent() {
        // Next from Player, with no navigation and no target.
        reportEvent(Type.Next, Source.Player);
    }

    /**
     * The three notification methods build a NotificationNavigation answering Yes, No or Dismiss,
     * each with a null purpose, and otherwise follow the continuous-play pattern.
     */
    public void reportNotificationOptionAgreeEvent(@Nonnull final Source source,
                                                   @Nullable final Cause cause,
                                                   @Nullable final String targetDeviceId) {
        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context context = getInteractionContextBuilder(Type.Navigation, source)
                .agreeNotificationNavigation()
                .cause(cause)
                .build();
        final InteractionEventTrigger trigger = new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(context, trigger, targetDeviceId);
    }

    public void reportNotificationOptionDisagreeEvent(@Nonnull final Source source,
                                                      @Nullable final Cause cause,
                                                      @Nullable final String targetDeviceId) {
        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context context = getInteractionContextBuilder(Type.Navigation, source)
                .disagreeNotificationNavigation()
                .cause(cause)
                .build();
        final InteractionEventTrigger trigger = new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(context, trigger, targetDeviceId);
    }

    public void reportNotificationOptionDismissEvent(@Nonnull final Source source,
                                                     @Nullable final Cause cause,
                                                     @Nullable final String targetDeviceId) {
        Preconditions.checkNotNull(source, "source");

        final InteractionMediaEvent.Context context = getInteractionContextBuilder(Type.Navigation, source)
                .dismissNotificationNavigation()
                .cause(cause)
                .build();
        final InteractionEventTrigger trigger = new InteractionEventTrigger(Type.Navigation, source);

        reportEvent(context, trigger, targetDeviceId);
    }

    /** Reports the beginning of a playback session */
    public void reportOpen() {
        // Builds a PlaybackMediaEvent rather than an interaction event, with empty front, back and
        // renderer buffer lists. It bypasses reportEvent, so neither the config flag nor the state
        // machine can suppress it.
        final AloysiusPlaybackReporter.PlaybackMediaEvent.Builder playbackBuilder = new AloysiusPlaybackReporter.PlaybackMediaEvent.Builder();
        playbackBuilder.action(AloysiusPlaybackReporter.PlaybackMediaEvent.Action.Open);
        playbackBuilder.contentContext(AloysiusPlaybackReporter.PlaybackMediaEvent.ContentContext.Feature);
        playbackBuilder.frontBuffer(Collections.emptyList());
        playbackBuilder.backBuffer(Collections.emptyList());
        playbackBuilder.rendererBuffer(Collections.emptyList());

        // Update the playback state as open is reported.
        if (mAloysiusPlaybackStateTracker != null) {
            // The tracker is triggered before the Open event is added, so its state already shows
            // intent to play when the event reaches the queue.
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.IntentOfPlay);
        }

        mMediaEventQueue.add(playbackBuilder.build());
    }

    public void reportPlaybackStop() {
        reportEvent(Type.Stop, Source.Player);
    }

    public void reportSecondScreenEvent(@Nonnull final Type type, @Nonnull final Source source) {
        // Without an explicit target, the event is addressed to this device. For example, Pause
        // from Remote yields an event whose source and target IDs are both this device's ID.
        reportSecondScreenEvent(type, source, mDeviceProperties.getDeviceId());
    }

    /**
     * Reports an interaction caused by a remote device, addressed to {@code targetDeviceId}.
     */
    public void reportSecondScreenEvent(
            @Nonnull final Type type,
            @Nonnull final Source source,
            @Nullable final String targetDeviceId) {
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(source, "source");

        // The cause is always RemoteDevice here and the navigation stays null, which is how these
        // events differ from ordinary ones.
        final InteractionMediaEvent.Context context = getInteractionContextBuilder(type, source)
                .cause(Cause.RemoteDevice)
                .build();
        final InteractionEventTrigger trigger = new InteractionEventTrigger(type, source);

        reportEvent(context, trigger, targetDeviceId);
    }

    @Override
    public void reportSeekEvent(@Nonnull final TimeSpan from, @Nonnull final TimeSpan to) {
        final Type seekType;
        // Strictly greater means forward, and equal or earlier positions count as backward. For
        // example, 30000 ms to 45000 ms gives SeekForward, while 30000 ms to 30000 ms gives
        // SeekBackward.
        if (to.getTotalMilliseconds() > from.getTotalMilliseconds()) {
            seekType = Type.SeekForward;
        } else {
            seekType = Type.SeekBackward;
        }
        // Only the direction is reported, not the positions themselves, and the source is always
        // Player.
        reportEvent(seekType, Source.Player);
    }

    public void reportShowControlsEvent() {
        reportEvent(Type.ShowControls, Source.Player);
    }

    public void reportWatchNow() {
        // Attributed to the detail page rather than the player, so the state machine receives a
        // Play trigger with source DetailPage.
        reportEvent(Type.Play, Source.DetailPage);
    }

    @Override
    public void terminate() { }

    /**
     * Immutable event value: the constructor takes the builder's fields once. getMediaEventType
     * always returns Interaction, whatever the context holds.
     */
    public static class InteractionMediaEvent implements MediaEvent {
        private final Context mContext;
        private final String mSourceDeviceId;
        // optional
        private final String mTargetDeviceId;

        /**
         * Private, so instances come only from Builder.build().
         */
        private InteractionMediaEvent(@Nonnull final Builder builder) {
            mContext = builder.mContext;
            mSourceDeviceId = builder.mSourceDeviceId;
            mTargetDeviceId = builder.mTargetDeviceId;
        }

        @Nonnull
        public Context getContext() {
            return mContext;
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Interaction;
        }

        public String getSourceDeviceId() {
            return mSourceDeviceId;
        }

        public String getTargetDeviceId() {
            return mTargetDeviceId;
        }

        /**
         * sourceDeviceId is private, so only code inside the enclosing reporter class can set it,
         * which the reporter does through getInteractionMediaEventBuilder.
         */
        public static class Builder {
            private Context mContext;
            private String mSourceDeviceId;
            /**
             * Null means the event has no target device, which is the case for every path through
             * the public reportEvent overloads.
             */
            private String mTargetDeviceId = null;

            private Builder sourceDeviceId(@Nullable final String sourceDeviceId) {
                this.mSourceDeviceId = sourceDeviceId;
                return this;
            }

            public MediaEvent build() {
                return new InteractionMediaEvent(this);
            }

            public Builder context(@Nonnull final Context context) {
                this.mContext = context;
                return this;
            }

            public Builder targetDeviceId(@Nullable final String targetDeviceId) {
                this.mTargetDeviceId = targetDeviceId;
                return this;
            }
        }

        /**
         * Immutable snapshot of a ContextBuilder. The type and source getters are annotated
         * non-null, while input, cause and navigation may be null.
         */
        static class Context {
            private final Type mType;
            private final Source mSource;
            private final Input mInput;
            private final Cause mCause;
            private final Navigation mNavigation;

            private Context(@Nonnull final ContextBuilder contextBuilder) {
                // Only ContextBuilder.build() reaches this constructor, passing the builder
                // itself.
                Preconditions.checkNotNull(contextBuilder, "contextBuilder");

                mType = contextBuilder.mType;
                mSource = contextBuilder.mSource;
                mInput = contextBuilder.mInput;
                mCause = contextBuilder.mCause;
                mNavigation = contextBuilder.mNavigation;
            }

            @Nullable
            public Cause getCause() {
                return mCause;
            }

            @Nullable
            public Input getInput() {
                return mInput;
            }

            @Nullable
            public Navigation getNavigation() {
                return mNavigation;
            }

            @Nonnull
            public Source getSource() {
                return mSource;
            }

            @Nonnull
            public Type getType() {
                return mType;
            }

            /**
             * Setters return this for chaining. Each navigation helper overwrites mNavigation, so
             * the last navigation-related call before build() wins.
             */
            static class ContextBuilder {
                private Source mSource;
                private Type mType;
                private Input mInput = null;
                private Cause mCause = null;
                private Navigation mNavigation = null;

                /**
                 * Fixed Yes answer with no purpose.
                 */
                public ContextBuilder agreeNotificationNavigation() {
                    this.mNavigation = new NotificationNavigation(
                            NavigationType.Notification, NotificationInputOption.Yes, null);
                    return this;
                }

                public Context build() {
                    return new Context(this);
                }

                public ContextBuilder cause(@Nullable final Cause cause) {
                    this.mCause = cause;
                    return this;
                }

                public ContextBuilder disagreeNotificationNavigation() {
                    this.mNavigation = new NotificationNavigation(NavigationType.Notification, NotificationInputOption.No, null);
                    return this;
                }

                public ContextBuilder dismissNotificationNavigation() {
                    this.mNavigation = new NotificationNavigation(NavigationType.Notification, NotificationInputOption.Dismiss, null);
                    return this;
                }

                /**
                 * The ref marker is hard-coded to NextUpCard for both follow and hide.
                 */
                public ContextBuilder followContinuousPlayNavigation() {
                    this.mNavigation = new ContinuousPlayNavigation(
                            NavigationType.ContinuousPlay, ContinuousPlayInputOption.Follow, "NextUpCard");
                    return this;
                }

                public ContextBuilder followSkipCardNavigation() {
                    // Both skip-card helpers reuse ContinuousPlayInputOption for the Follow or
                    // Hide choice and fix the card type to Intro.
                    this.mNavigation = new SkipCardNavigation(
                            NavigationType.SkipCard, ContinuousPlayInputOption.Follow, SkipCardType.Intro);
                    return this;
                }

                public ContextBuilder hideContinuousPlayNavigation() {
                    this.mNavigation = new ContinuousPlayNavigation(
                            NavigationType.ContinuousPlay, ContinuousPlayInputOption.Hide, "NextUpCard");
                    return this;
                }

                public ContextBuilder hideSkipCardNavigation() {
                    this.mNavigation = new SkipCardNavigation(NavigationType.SkipCard, ContinuousPlayInputOption.Hide, SkipCardType.Intro);
                    return this;
                }

                public ContextBuilder input(@Nullable final Input input) {
                    this.mInput = input;
                    return this;
                }

                public ContextBuilder navigation(@Nullable final Navigation navigation) {
                    this.mNavigation = navigation;
                    return this;
                }

                public ContextBuilder source(@Nonnull final Source source) {
                    // Checked when set, so a null source fails here rather than at build(); the
                    // type setter below does the same.
                    this.mSource = Preconditions.checkNotNull(source, "interaction event source");
                    return this;
                }

                public ContextBuilder type(@Nonnull final Type type) {
                    this.mType = Preconditions.checkNotNull(type, "interaction event type");
                    return this;
                }
            }
        }

        /**
         * Continuous-play navigation data: the chosen input option and a ref marker, both required
         * to be non-null.
         */
        public static class ContinuousPlayNavigation extends Navigation {
            private final ContinuousPlayInputOption mInput;
            private final String mRefMarker;

            public ContinuousPlayNavigation(@Nonnull final NavigationType navigationType,
                                            @Nonnull final ContinuousPlayInputOption input,
                                            @Nonnull final String refMarker) {
                super(navigationType);
                mInput = Preconditions.checkNotNull(input, "ContinuousPlayNavigation input");
                mRefMarker = Preconditions.checkNotNull(refMarker, "ContinuousPlayNavigation refMarker");
            }

            @Nonnull
            public ContinuousPlayInputOption getInput() {
                return mInput;
            }

            @Nonnull
            public String getRefMarker() {
                return mRefMarker;
            }
        }

        /**
         * Base navigation carrying only its type; the subclasses add input details.
         */
        public static class Navigation {
            private final NavigationType mType;

            public Navigation(@Nonnull final NavigationType type) {
                this.mType = Preconditions.checkNotNull(type, "NavigationType type");
            }

            @Nonnull
            @JsonProperty("_type")
            public NavigationType getType() {
                return mType;
            }
        }

        /**
         * Unlike the other navigation subclasses, neither input nor purpose is null-checked. The
         * constructor is private, so only code within the enclosing reporter class creates
         * instances, and every builder there passes a null purpose.
         */
        static class NotificationNavigation extends Navigation {
            private final NotificationInputOption mInput;
            private String mPurpose;

            private NotificationNavigation(@Nonnull final NavigationType navigationType, @Nonnull final NotificationInputOption input, @Nullable final String purpose) {
                super(navigationType);
                this.mInput = input;
                this.mPurpose = purpose;
            }

            public NotificationInputOption getInput() {
                return mInput;
            }

            public String getPurpose() {
                return mPurpose;
            }
        }

        /**
         * Skip-card navigation data: an input option and a card type, both required to be
         * non-null.
         */
        public static class SkipCardNavigation extends Navigation {
            private final ContinuousPlayInputOption mInput;
            private final SkipCardType mCardType;

            public SkipCardNavigation(@Nonnull final NavigationType navigationType,
                                      @Nonnull final ContinuousPlayInputOption input,
                                      @Nonnull final SkipCardType cardType) {
                super(navigationType);
                mInput = Preconditions.checkNotNull(input, "SkipCardNavigation input");
                mCardType = Preconditions.checkNotNull(cardType, "SkipCardNavigation cardType");
            }

            @Nonnull
            public SkipCardType getCardType() {
                return mCardType;
            }

            @Nonnull
            public ContinuousPlayInputOption getInput() {
                return mInput;
            }
        }
    }

    /**
     * The different navigation types an interaction can have
     */
    public enum NavigationType {
        /**
         * Each value is used with the navigation subclass of the same name by the ContextBuilder
         * helpers.
         */
        SkipCard,
        ContinuousPlay,
        Notification
    }

    public enum Cause {
        /**
         * Only value; reportSecondScreenEvent always sets it, and callers may pass it to the card
         * and notification reports.
         */
        RemoteDevice;
    }

    public enum Input {
        /**
         * Only value, which getInteractionContextBuilder sets on every context.
         */
        TouchScreenClick;
    }

    /**
     * Answers carried by NotificationNavigation: agree maps to Yes, disagree to No, and dismiss to
     * Dismiss.
     */
    public enum NotificationInputOption {
        Dismiss,
        Yes,
        No
    }

    /**
     * Where an interaction came from. The no-argument report methods use Player, except
     * reportWatchNow, which uses DetailPage.
     */
    public enum Source {
        DetailPage,
        Player,
        PlayerSDK,
        PlayerUI,
        XRay,
        ContinuousPlay,
        LandingPage,
        Remote;
    }

    /**
     * This enum defines the types of interactions which are logged.
     */
    public enum Type {
        /**
         * Play, Stop, SeekForward, SeekBackward, Next, ShowControls, TrackChange and Navigation
         * are chosen by methods in this class; the other values arrive only through the public
         * reportEvent or reportSecondScreenEvent overloads.
         */
        Play,
        Pause,
        Stop,
        SeekForward,
        SeekBackward,
        Next,
        Previous,
        ShowControls,
        FullscreenOn,
        FullscreenOff,
        TimedTextOn,
        TimedTextOff,
        TrackChange,
        Navigation,
        StartFromBeginning,
    }
}
