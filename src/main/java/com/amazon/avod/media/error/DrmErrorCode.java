package com.amazon.avod.media.error;

/**
 * Initial set of DRM-specific errors.
 */
public enum DrmErrorCode implements MediaErrorCode {

    /**
     * An error occurred acquiring an offline license for the playback session.
     */
    LICENSE_ERROR(0x0),

    /**
     * The offline license has expired in all clock bases for a non-rental.
     */
    LICENSE_EXPIRED(0xFFD),

    /**
     * The offline license has expired relative to time on the playback clock for a non-rental.
     */
    LICENSE_EXPIRED_PLAYBACK_CLOCK(0xFFD),

    /**
     * The offline license has expired relative to time on the device's license clock for a non-rental.
     */
    LICENSE_EXPIRED_LICENSE_CLOCK(0xFFD),

    /**
     * The offline license has expired in all clock bases for a rental.
     */
    LICENSE_EXPIRED_RENTAL(0xFFB),

    /**
     * The offline license has expired relative to time on the playback clock for a rental.
     */
    LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK(0xFFB),

    /**
     * The offline license has expired relative to time on the device's license clock for a rental.
     */
    LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK(0xFFB),

    /**
     * A mismatch in results between a new online license acquisition and offline license acquisition
     * for an existing playback session.
     */
    LICENSE_MISMATCH_IN_SERVER_RESPONSE(0x0),

    /**
     * An error occurred interacting with system-level DRM interfaces.
     */
    SYSTEM_CLOCK_ERROR(0x0),

    /**
     * Indicates that the underlying DRM system enters a state that required it to be reset.
     */
    DRM_SYSTEM_NEEDS_RESET(0x0),

    /**
     * Playready error code
     * Drm is not initialized.
     */
    PLAYREADY_DRMNOTINIT(0x0),

    /**
     * Playready error code
     * HDCP mode is not supported.
     */
    PLAYREADY_HDCPFAIL(0x0),

    /**
     * Playready error code
     * License not found.
     */
    PLAYREADY_LICENSENOTFOUND(0x0),

    /**
     * Playready error code
     * Decryption failed.
     */
    PLAYREADY_CIPHERNOTINITIALIZED(0x0),

    /**
     * Offline license for download not found.
     */
    OFFLINE_LICENSE_MISSING(0x0),

    /**
     * Online license not found playback resume.
     */
    ONLINE_LICENSE_MISSING(0x0),

    /**
     * Playready error code
     * Invalid Argument.
     */
    PLAYREADY_INVALIDARG(0x0),

    /**
     * The DRM scheme is not supported by the device.
     */
    DRM_SCHEME_NOT_SUPPORTED(0x0),

    /**
     * Encrypted content identified, but no offline key ID found
     */
    MISSING_OFFLINE_KEY_ID(0x0),;

    /**
     * Several constants share one number (0x0, 0xFFD or 0xFFB), so this value alone cannot tell
     * codes apart. Use the name when the exact code matters.
     */
    private final int mNumber;

    /**
     * Each constant passes its number explicitly. Reordering or adding constants does not change
     * existing numbers.
     */
    private DrmErrorCode(final int number) {
        mNumber = number;
    }

    /**
     * Returns the enum constant name, which is unique per code even where numbers repeat.
     */
    @Override
    public String getName() {
        return name();
    }

    @Override
    public int getNumber() {
        return mNumber;
    }

    @Override
    public String toReportableString() {
        // Same value as getName(). Renaming a constant changes what is reported.
        return this.name();
    }
}
