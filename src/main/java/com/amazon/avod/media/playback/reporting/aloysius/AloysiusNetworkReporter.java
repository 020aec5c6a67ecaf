/*
 * Converts device network information into network media events on the shared queue, both on
 * demand and whenever the registered connection manager reports a change. Both paths pass a
 * connected flag and a NetworkType to addEventToQueue, which maps the type to a coarse category
 * and builds through NetworkMediaEvent.Builder. The builder reads AloysiusConfig on each build to
 * choose between the original event class and the V2 subclass, which also exposes the category and
 * the active flag. initialize registers this object with the connection manager, and terminate
 * removes that registration.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.connectivity.NetworkType;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * {@link AloysiusNetworkReporter} is the reporter that is responsible for transmitting the device network state. It sends the network
 * state when produce() is called and whenever the connection changes.
 */
public class AloysiusNetworkReporter extends ConnectionChangeListener implements MediaEventProducer {
    @Nonnull
    private final MediaEventQueue mMediaEventQueue;
    @Nonnull
    private final NetworkConnectionManager mNetworkConnectionManager;

    /* MediaEvent Classes */
    @VisibleForTesting
    static class NetworkMediaEvent implements MediaEvent {
        /**
         * Package-private so the V2 subclass getters can read them; the original event exposes
         * only isConnected publicly.
         */
        final boolean mConnected;
        final NetworkCategory mNetworkCategory;
        final boolean mActive;

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Network;
        }

        /**
         * Copies all three values from the builder; a builder whose category was never set leaves
         * mNetworkCategory null.
         */
        private NetworkMediaEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mConnected = builder.mConnected;
            mNetworkCategory = builder.mNetworkCategory;
            mActive = builder.mActive;
        }

        public boolean isConnected() {
            return mConnected;
        }

        /* Category of the network the device is connected to. */
        @VisibleForTesting
        static class NetworkCategory {

            /* This defines an available network connection type. */
            enum Type {
                WiFi,
                Cellular,
                Ethernet,
                Unknown
            }

            private final Type mType;

            @VisibleForTesting
            NetworkCategory(@Nonnull final Type type) {
                mType = Preconditions.checkNotNull(type);
            }

            @Nonnull
            public Type getType() {
                return mType;
            }
        }

        @VisibleForTesting
        static class Builder {

            /**
             * Unset fields keep Java defaults: a null category and false for both flags.
             */
            private NetworkCategory mNetworkCategory;
            private boolean mConnected;
            private boolean mActive;

            public Builder active(final boolean active) {
                mActive = active;
                return this;
            }

            public MediaEvent build() {
                // Reads the config flag at build time, so a change to it applies to events built
                // afterwards without recreating the reporter.
                return build(AloysiusConfig.getInstance().isOldNetworkMediaEventSerializationEnabled());
            }

            @VisibleForTesting
            MediaEvent build(final boolean oldSerialization) {
                /* Old serialization produces the original event; otherwise the V2 event, which also exposes the category and
                the active flag. */
                if (oldSerialization) {
                    return new NetworkMediaEvent(this);
                } else {
                    return new NetworkMediaEventV2(this);
                }
            }

            public Builder connected(final boolean connected) {
                mConnected = connected;
                return this;
            }

            public Builder networkCategory(@Nonnull final NetworkCategory networkCategory) {
                mNetworkCategory = Preconditions.checkNotNull(networkCategory, "networkCategory");
                return this;
            }
        }
    }

    /* Built when the old network media event serialization is disabled in AloysiusConfig. */
    @VisibleForTesting
    static class NetworkMediaEventV2 extends NetworkMediaEvent implements MediaEvent {
        /**
         * Adds no state of its own, only public getters for the category and active flag that the
         * base event keeps package-private.
         */
        private NetworkMediaEventV2(@Nonnull final Builder builder) {
            super(builder);
        }

        public NetworkCategory getCategory() {
            return mNetworkCategory;
        }

        public boolean isActive() {
            return mActive;
        }
    }
    /* End MediaEvent classes */

    public AloysiusNetworkReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nonnull final NetworkConnectionManager networkConnectionManager) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    /**
     * A null network type throws NullPointerException before anything is enqueued.
     */
    private void addEventToQueue(final boolean connected, @Nonnull final NetworkType networkType) {
        mMediaEventQueue.add(createMediaEvent(connected, Preconditions.checkNotNull(networkType, "networkType")));
    }

    private MediaEvent createMediaEvent(final boolean connected, @Nonnull final NetworkType networkType) {
        Preconditions.checkNotNull(networkType, "networkType");

        // The checks run in the order Ethernet, WiFi, WAN, so a type answering true to more than
        // one gets the earliest match. For example, a type that is both WiFi and WAN becomes WiFi,
        // and one that is none of them becomes Unknown.
        final NetworkMediaEvent.NetworkCategory.Type categoryType = networkType.isEthernetType() ? NetworkMediaEvent.NetworkCategory.Type.Ethernet
                : networkType.isWifiType() ? NetworkMediaEvent.NetworkCategory.Type.WiFi
                : networkType.isWanType() ? NetworkMediaEvent.NetworkCategory.Type.Cellular : NetworkMediaEvent.NetworkCategory.Type.Unknown;

        final NetworkMediaEvent.Builder builder = new NetworkMediaEvent.Builder();

        // Active is set to true for every event built here.
        return builder.connected(connected).networkCategory(new NetworkMediaEvent.NetworkCategory(categoryType)).active(true).build();
    }

    /* Reporter Lifecycle Methods */
    @Override
    public void initialize() {
        /* Registers AloysiusNetworkReporter to detect device connection and network type changes */
        mNetworkConnectionManager.registerListener(this);
    }

    @Override
    public void terminate() {
        // Removes this listener so connection changes stop producing events after termination.
        mNetworkConnectionManager.unregisterListener(this);
    }
    /* End Reporter Lifecycle Methods */

    /* ConnectionChangeListener Implementation */
    @Override
    public void onConnectionChange(final DetailedNetworkInfo previousNetworkInfo, final DetailedNetworkInfo currentNetworkInfo) {
        // Only the current info is used. Connected is the negation of hasNoNetworkAccess, so a
        // change to a state without network access is reported as disconnected, with that info's
        // network type.
        addEventToQueue(!currentNetworkInfo.hasNoNetworkAccess(), currentNetworkInfo.getNetworkType());
    }
    /* End ConnectionChangeListener Implementation */

    /* MediaEventProducer Implementation */
    @Override
    public void produce() {
        // On-demand snapshot: connected comes from hasDataConnection rather than
        // hasNoNetworkAccess, and the type comes from the manager's current network info.
        addEventToQueue(mNetworkConnectionManager.hasDataConnection(), mNetworkConnectionManager.getNetworkInfo().getNetworkType());
    }
}
