/*
 * Holds one process-wide QOSCommunicationService and the single AdEventTransport it owns. Every
 * caller of getEventTransport receives that same AdEventTransport.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.event.AdEventTransport;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

public class AloysiusCommunicationService implements QOSCommunicationService {
    private AloysiusCommunicationService() { }
    /*
     * lazy singleton
     */
    @VisibleForTesting
    static class SingletonHolder {
        /**
         * Class initialization of this holder runs only when getInstance first reads it, and the
         * JVM runs it once even under concurrent first calls.
         */
        private static final AloysiusCommunicationService INSTANCE = new AloysiusCommunicationService();
    }

    /**
     * @return singleton instance of {@link AloysiusCommunicationService}
     */
    @Nonnull
    public static AloysiusCommunicationService getInstance() {
        return SingletonHolder.INSTANCE;
    }
    /*
     * Dedicated AdEventTransport object assocated with this communication service.
     */
    private AdEventTransport mAdEventTransport = new AdEventTransport();

    @Override
    @Nonnull
    public AdEventTransport getEventTransport() {
        return mAdEventTransport;
    }
}
