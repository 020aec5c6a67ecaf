package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A media event reporter responsible for collecting remote connection events and then
 * enqueuing these in the Aloysius reporting queue.
 */
public class AloysiusRemoteReporter implements MediaEventReporter {
    /**
     * The media event queue where all the media events will be enqueued once they are collected
     */
    private final @Nonnull MediaEventQueue mMediaEventQueue;

    /**
     * The local device id
     */
    private final @Nonnull String mDeviceId;

    /**
     * Creates a new {@code AloysiusRemoteReporter} using the supplied {@code MediaEventQueue}.
     *
     * @param mediaEventQueue the queue that media events are added to for eventual delivery
     */
    public  AloysiusRemoteReporter(@Nonnull final MediaEventQueue mediaEventQueue) {
        // The device identity is fetched from the shared dependencies when the reporter is built,
        // so that instance must already be available at this point.
        this(mediaEventQueue, MediaSystemSharedDependencies.getInstance().getDeviceIdentity());
    }

    /**
     * @param mediaEventQueue the queue that media events are added to for eventual delivery
     * @param deviceProperties the object that provides information about the device itself
     */
    @VisibleForTesting
    public AloysiusRemoteReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                  @Nonnull final DeviceIdentity deviceProperties) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        // The id is read once and reused for every event this reporter sends; later changes to the
        // identity are not picked up.
        mDeviceId = deviceProperties.getDeviceId();
    }


    /**
     * Initialize and terminate do nothing, so events can be enqueued at any time after
     * construction.
     */
    @Override
    public void initialize() {
        // do nothing
    }

    /**
     * Report the connection to a remote device.
     */
    public void reportRemoteConnectEvent() {
        // The event carries this device's own id in its remote-device-id field. Transport is Local
        // for both connect and disconnect.
        final RemoteMediaEvent remoteMediaEvent =
                new RemoteMediaEvent(Action.Connect, Transport.Local, mDeviceId);
        mMediaEventQueue.add(remoteMediaEvent);
    }

    /**
     * Report the disconnection from a remote device.
     */
    public void reportRemoteDisconnectEvent() {
        final RemoteMediaEvent remoteMediaEvent =
                new RemoteMediaEvent(Action.Disconnect, Transport.Local, mDeviceId);
        mMediaEventQueue.add(remoteMediaEvent);
    }

    @Override
    public void terminate() {
        // do nothing
    }

    /**
     * Enum to identify the remote connection status.
     */
    public enum Action {
        Connect,
        Disconnect
    }

    /**
     * Enum to identify the remote connection transport.
     */
    public enum Transport {
        Local,
        Cloud
    }

    /**
     * A media event that captures remote events (connect/disconnect).
     */
    static class RemoteMediaEvent implements MediaEvent {
        /** The remote device id. */
        private String mRemoteDeviceId;

        /**
         * The remote's action.
         */
        private Action mAction;

        /**
         *  The remote's transport.
         */
        private Transport mTransport;

        /**
         * Creates a new {@code RemoteMediaEvent}.
         *
         * @param action the remote action (connect/disconnect).
         */
        public RemoteMediaEvent(@Nonnull final Action action,
                                @Nonnull final Transport transport,
                                @Nonnull final String remoteDeviceId) {
            // All three values are required and a null throws NullPointerException here, so the
            // getters never return null.
            mAction = Preconditions.checkNotNull(action, "action");
            mTransport = Preconditions.checkNotNull(transport, "transport");
            mRemoteDeviceId = Preconditions.checkNotNull(remoteDeviceId, "remoteDeviceId");
        }

        /**
         * The action.
         *
         * @return The action.
         */
        public @Nonnull Action getAction() {
            return mAction;
        }

        /**
         * The media event type.
         *
         * @return the media event type, Remote.
         */
        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Remote;
        }

        /**
         * The Remote Device Id.
         *
         * @return The Id used to identify the remote device.
         */
        public @Nonnull String getRemoteDeviceId() {
            return mRemoteDeviceId;
        }

        /**
         * The Transport.
         *
         * @return The transport used to identify the remote device.
         */
        public @Nonnull Transport getTransport() {
            return mTransport;
        }
    }
}
