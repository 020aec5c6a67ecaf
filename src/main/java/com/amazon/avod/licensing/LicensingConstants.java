package com.amazon.avod.licensing;

/**
 * Names used by the licensing (rights) events.
 */
public final class LicensingConstants {
    private LicensingConstants() {
    }

    /**
     * The licensing event kinds; the names are what the events carry.
     */
    public enum LicensingEventName {
        /** The rights of a download were consumed (playback started). */
        Consume,
        /** The rights of a download were given back. */
        Release,
        /** The rights of several downloads were given back at once. */
        BulkRelease
    }
}
