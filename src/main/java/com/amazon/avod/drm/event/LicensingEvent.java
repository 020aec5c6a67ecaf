package com.amazon.avod.drm.event;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A step of a license acquisition, posted on a content session's event bus by
 * {@link EventDispatchingLicenseAcquisitionEventReporter}.
 */
public class LicensingEvent {
    /**
     * The steps of a license acquisition.
     */
    public enum Type {
        START,
        SUCCESS,
        ERROR
    }

    private final Type mType;
    private final boolean mIsOffline;
    private final String mNote;
    private final String mErrorCode;
    private final String mUrl;

    LicensingEvent(@Nonnull final Type type, final boolean isOffline, @Nullable final String note,
            @Nullable final String errorCode, @Nullable final String url) {
        mType = type;
        mIsOffline = isOffline;
        mNote = note;
        mErrorCode = errorCode;
        mUrl = url;
    }

    @Nonnull
    public Type getType() {
        return mType;
    }

    /**
     * @return true for the license of a download (known for START events only).
     */
    public boolean isOffline() {
        return mIsOffline;
    }

    @Nullable
    public String getNote() {
        return mNote;
    }

    /**
     * @return the error of an ERROR event.
     */
    @Nullable
    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * @return the license service URL of an ERROR event, if known.
     */
    @Nullable
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("type", mType)
                .add("offline", mIsOffline)
                .add("errorCode", mErrorCode)
                .add("note", mNote)
                .toString();
    }
}
