/*
 * An exception that carries a LicenseError code, an optional request URL and a never-null note
 * string. When a DRM scheme is given, the scheme is prefixed into the message. All constructors
 * funnel into the six-argument one. The copy constructor appends extra notes to an existing
 * instance. toLicenseQueryException maps the internal code to its external code and keeps this
 * exception as the cause.
 */
package com.amazon.avod.media.framework.error;

import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Strings;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exception for DRM licensing issues that occur on the player side.
 */
public class DrmLicensingException extends MediaException {

    private static final long serialVersionUID = 5313725342780500186L;
    private final String mNote;

    public DrmLicensingException(final DrmLicensingException original, final String suffixNotes) {
        // The original's message already holds any scheme prefix, so passing a null scheme keeps
        // it from being added twice. The new exception has no URL. The suffix is joined with no
        // separator: note "a" plus suffix "b" gives "ab". A null suffix leaves the note unchanged.
        this(original.getErrorCode(), original.getMessage(), original.getCause(), original.getNote() + Strings.nullToEmpty(suffixNotes),
                null /*scheme*/, null /*url*/);
    }

    public DrmLicensingException(final LicenseError errorCode) {
        this(errorCode, null /*message*/, null /*cause*/, null /*scheme*/, null /*url*/);
    }

    public DrmLicensingException(final LicenseError errorCode, final String message) {
        this(errorCode, message, null /*cause*/, null /*scheme*/, null /*url*/);
    }

    public DrmLicensingException(final LicenseError errorCode, final String message, final Throwable cause) {
        this(errorCode, message, cause, null /*scheme*/, null /*url*/);
    }

    public DrmLicensingException(final LicenseError errorCode, final String message, final Throwable cause, @Nullable final DrmScheme scheme) {
        this(errorCode, message, cause, scheme, null /*url*/);
    }

    public DrmLicensingException(final LicenseError errorCode, final String message, final Throwable cause, @Nullable final DrmScheme scheme, @Nullable final URL url) {
        this(errorCode, message, cause, null /*note*/, scheme, url);
    }

    public DrmLicensingException(final LicenseError errorCode, final String message, final Throwable cause, final String note, @Nullable final DrmScheme scheme,
                                 @Nullable final URL url) {
        // With scheme S and message "m", the stored message becomes "DrmScheme: S, m". A null
        // message with a scheme still formats, as "DrmScheme: S, null".
        super(errorCode, scheme != null ? String.format("DrmScheme: %s, %s", scheme, message) : message, cause, url);
        // A null note is stored as "", which keeps getNote consistent with its @Nonnull contract.
        mNote = Strings.nullToEmpty(note);
    }

    public DrmLicensingException(final LicenseError errorCode, final Throwable cause) {
        this(errorCode, null /*message*/, cause, null /*scheme*/, null /*url*/);
    }

    public DrmLicensingException(final LicenseError errorCode, final Throwable cause, final String note) {
        this(errorCode, null /*message*/, cause, note, null /*scheme*/, null /*url*/);
    }

    public DrmLicensingException(final LicenseError errorCode, final Throwable cause, @Nullable final URL url) {
        this(errorCode, null /*message*/, cause, null /*scheme*/, url);
    }

    /**
     * Constructors that take no code default to UNKNOWN_PLAYREADY_ERROR.
     */
    public DrmLicensingException(final String message) {
        this(LicenseError.UNKNOWN_PLAYREADY_ERROR, message, null /*cause*/, null /*scheme*/, null /*url*/);
    }

    public DrmLicensingException(final Throwable cause) {
        this(LicenseError.UNKNOWN_PLAYREADY_ERROR, null /*message*/, cause, null /*scheme*/, null /*url*/);
    }

    @Override
    public LicenseError getErrorCode() {
        // Every constructor here hands a LicenseError to the superclass, so the cast holds for
        // instances built by this class.
        return (LicenseError) super.getErrorCode();
    }

    @Override
    public int getIntegerErrorCode() {
        // Overrides the base class's fixed -1 with the code the LicenseError itself reports.
        return getErrorCode().getIntegerErrorCode();
    }

    @Nonnull
    public String getNote() {
        return mNote;
    }

    /**
     * Converts this exception into a LicenseQueryException for external clients.
     *
     * @param message The message associated with this exception, or null to use this exception's message
     * @return The exception to throw to external clients.
     */
    public LicenseQueryException toLicenseQueryException(@Nullable final String message) {
        final String finalMessage;
        // A null argument falls back to this message, including any "DrmScheme:" prefix added at
        // construction.
        if (message == null) {
            finalMessage = getMessage();
        } else {
            finalMessage = message;
        }

        // Only the external code crosses over. The full internal exception stays reachable through
        // the cause chain.
        return new LicenseQueryException(getErrorCode().getExternalCode(), finalMessage, this);
    }

}
