package com.amazon.avod.perf;

/**
 * {@link Marker}s of the service clients.
 */
public final class ServiceClientMarkers {
    /** The stored server configuration had expired when it was read. */
    public static final Marker EXPIRED_SERVER_CONFIG = new Marker("EXPIRED_SERVER_CONFIG");

    private ServiceClientMarkers() {
    }
}
