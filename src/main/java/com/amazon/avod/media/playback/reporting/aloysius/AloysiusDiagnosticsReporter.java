package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.QoeUpdateEvent;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.HighFrameRateQualityEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reporter dedicated for reporting diagnostic data to Aloysius.
 * Collects data from various point of application (called via {@link com.google.common.eventbus.EventBus}), wraps them into a {@link DiagnosticsEvent}
 * and adds them to the {@link MediaEventQueue}.
 * <p>
 * Currently it reports the following data:
 * <ul>
 * <li>Network Connection Status</li>
 * <li>High Frame Rate Quality</li>
 * <li>Renderer Scheme</li>
 * <li>QoE Value</li>
 * <li>Application specific diagnostic events</li>
 * </ul>
 */
public class AloysiusDiagnosticsReporter implements MediaEventReporter {
    private final ContentManagementEventBus mEventBus;
    private final PlaybackEventTransport mEventTransport;
    private final MediaEventQueue mMediaEventQueue;
    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Uses the process-wide NetworkConnectionManager instance.
     */
    public AloysiusDiagnosticsReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                       @Nullable final ContentManagementEventBus eventBus,
                                       @Nullable final PlaybackEventTransport eventTransport) {
        this(mediaEventQueue, eventBus, eventTransport, NetworkConnectionManager.getInstance());
    }

    /**
     * Constructs a new {@code AloysiusDiagnosticsReporter} instance.
     *
     * @param mediaEventQueue The queue to which {@link DiagnosticsEvent} is reported. (Not {@code null})
     * @param eventBus EventBus responsible for receiving user actions related events. (Nullable)
     * @param eventTransport EventTransport responsible for transferring playback events. (Nullable)
     * @param networkConnectionManager Manager for network connection state. (Not {@code null})
     */
    @VisibleForTesting
    public AloysiusDiagnosticsReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                       @Nullable final ContentManagementEventBus eventBus,
                                       @Nullable final PlaybackEventTransport eventTransport,
                                       @Nonnull final NetworkConnectionManager networkConnectionManager) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        // Either source may be absent. initialize() and terminate() skip a null one.
        mEventBus = eventBus;
        mEventTransport = eventTransport;
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "connectionManager");
    }

    /**
     * Reporter handler for receiving a signal when buffering starts.
     * <p>
     * Retrieves current data network connection state from {@link NetworkConnectionManager} and reports it.
     *
     * @param event BufferStartEvent which occurs when buffering starts. (Not null)
     */
    @Subscribe
    public void handleBufferStartEvent(final BufferStartEvent event) {
        // The value is the name() of the network state enum constant, reported under the label
        // NetworkConnectionStatus.
        reportDiagnosticEvent(
            new AloysiusDiagnosticEvent("NetworkConnectionStatus",
                    mNetworkConnectionManager.getNetworkInfo().getNetworkState().name(),
                    AloysiusDiagnosticsState.Discrete));
    }

    /**
     * Reporter handler for receiving application specific diagnostic events.
     *
     * Reports application specific diagnostic properties that don't have a specific reporter method.
     *
     * @param event AloysiusDiagnosticEvent which stores data of interest with specific types. (Not null)
     */
    @Subscribe
    public void handleDiagnosticsEvent(final AloysiusDiagnosticEvent event) {
        // Label, value and state are copied unchanged. A null label or value throws
        // NullPointerException in the builder.
        reportDiagnosticEvent(event);
    }

    /**
     * Reporter handler for when the playback encounters high frame rate content.
     * 
     * @param event High Frame Rate Quality Event. (Not null)
     */
    @Subscribe
    public void handleHighFrameRateQualityEvent(final HighFrameRateQualityEvent event) {
        DLog.devf("HFRQuality report DiagnosticEvent %s", event.getDescription());
        reportDiagnosticEvent(
                new AloysiusDiagnosticEvent("HighFrameRateQuality", event.getDescription(), AloysiusDiagnosticsState.Discrete));
    }

    /**
     * Reporter handler for when the playback begins.
     * 
     * @param event PlaybackStartEvent which occurs when the playback begins. (Not null)
     */
    @Subscribe
    public void handlePlaybackStartEvent(final PlaybackStartEvent event) {
        // The renderer scheme must be non-null, since the builder rejects a null value.
        reportDiagnosticEvent(
                new AloysiusDiagnosticEvent("RendererScheme", event.getRendererScheme(), AloysiusDiagnosticsState.Discrete));
    }

    /**
     * Reporter handler for QoE value updates.
     * 
     * @param event QoeUpdateEvent which holds QoE update. (Not null)
     */
    @Subscribe
    public void handleQoeUpdateEvent(final QoeUpdateEvent event) {
        reportDiagnosticEvent(
                new AloysiusDiagnosticEvent("QoeValue", event.getValueStr(), AloysiusDiagnosticsState.Discrete));
            DLog.logf("QoeEvaluator report: " + event.getValueStr());  
    }

    @Override
    public void initialize() {
        // The same handler registers with both sources, so it receives events from each.
        // terminate() must unregister from both to stop delivery.
        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this);
        }

        if (mEventTransport != null) {
            mEventTransport.registerEventBusHandler(this);
        }
    }

    /**
     * Each call enqueues a new event. Identical events are not merged, so repeats are all queued.
     */
    private void reportDiagnosticEvent(final AloysiusDiagnosticEvent event) {
        final DiagnosticsEvent.Builder diagnosticsBuilder = new DiagnosticsEvent.Builder();

        diagnosticsBuilder.diagValue(event.getValue());
        diagnosticsBuilder.diagLabel(event.getLabel());
        diagnosticsBuilder.diagState(event.getState());

        mMediaEventQueue.add(diagnosticsBuilder.build());
    }

    @Override
    public void terminate() {
        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this);
        }

        if (mEventTransport != null) {
            mEventTransport.unregisterEventBusHandler(this);
        }
    }

    /**
     * An immutable label, value and state triple, queued as a Diagnostic media event.
     */
    @VisibleForTesting
    static class DiagnosticsEvent implements MediaEvent {
        /**
         * Specifies max number of characters allowed for Label field. A longer value results in a log
         * entry.
         */
        private static final int DIAGNOSTICS_LABEL_LENGTH = 60;

        /**
         * Specifies max number of characters allowed for Value field. A longer value results in a log
         * entry.
         */
        private static final int DIAGNOSTICS_VALUE_LENGTH = 200;


        private final String mValue;
        private final String mLabel;
        private final AloysiusDiagnosticsState mState;

        /**
         * Only reportDiagnosticEvent builds these, and it always sets value, label and state
         * before build().
         */
        private DiagnosticsEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mValue = builder.mValue;
            mLabel = builder.mLabel;
            mState = builder.mState;
        }

        @Override
        @Nonnull
        public MediaEventType getMediaEventType() {
            return MediaEventType.Diagnostic;
        }

        @Nonnull
        public String getValue() {
            return mValue;
        }

        @Nonnull
        public String getLabel() {
            return mLabel;
        }

        public AloysiusDiagnosticsState getState() {
            return mState;
        }

        private static class Builder {
            private String mValue;
            private String mLabel;
            private AloysiusDiagnosticsState mState;

            private Builder diagValue(@Nonnull final String value) {
                Preconditions.checkNotNull(value, "value");
                // The length limit is advisory. An over-long value is logged but stored whole, so
                // a 250-character value is queued untrimmed.
                if (value.length() > DIAGNOSTICS_VALUE_LENGTH) {
                    DLog.devf("Diagnostics value field is greater than allowed %d characters", DIAGNOSTICS_VALUE_LENGTH);
                }
                mValue = value;
                return this;
            }

            private Builder diagLabel(@Nonnull final String label) {
                Preconditions.checkNotNull(label, "label");
                // An over-long label is logged and still stored whole.
                if (label.length() > DIAGNOSTICS_LABEL_LENGTH) {
                    DLog.devf("Diagnostics label field is greater than allowed %d characters", DIAGNOSTICS_LABEL_LENGTH);
                }
                mLabel = label;
                return this;
            }

            /**
             * Unlike value and label, state is not checked and may be null.
             */
            private Builder diagState(AloysiusDiagnosticsState state) {
                mState = state;
                return this;
            }

            @Nonnull
            public MediaEvent build() {
                return new DiagnosticsEvent(this);
            }
        }
    }
}
