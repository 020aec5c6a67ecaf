package com.amazon.avod.userdownload;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Represents optional failure data that may have been returned in the DownloadEligibility service response.
 */
public class DownloadActionFailureData implements Parcelable, Serializable {
    /**
     * All three are non-null when built through the public constructor.
     */
    private final String mFailure;
    private final String mFailureHeader;
    private final String mFailureBody;

    /**
     * Creates an instance from the input parameters, with error checking.
     * @param failure the failure string from the service response.
     * @param header the header string from the service response.
     * @param body the body string from the service response.
     * @throws DownloadActionException if any argument is null.
     */
    public DownloadActionFailureData(@Nonnull final String failure, @Nonnull final String header, @Nonnull final String body) throws DownloadActionException {
        // These checks run despite @Nonnull because DownloadAction passes builder values through
        // orNull(), which may be null. They turn a missing field into the checked
        // DownloadActionException.
        if (failure == null) {
            throw new DownloadActionException("Failure cannot be null");
        }
        if (header == null) {
            throw new DownloadActionException("Failure header cannot be null");
        }
        if (body == null) {
            throw new DownloadActionException("Failure body cannot be null");
        }
        this.mFailure = failure;
        this.mFailureHeader = header;
        this.mFailureBody = body;
    }

    /**
     * Reads in the same order writeToParcel writes: failure, header, body.
     */
    private DownloadActionFailureData(@Nonnull final Parcel in) {
        Preconditions.checkNotNull(in, "in");
        mFailure = in.readString();
        mFailureHeader = in.readString();
        mFailureBody = in.readString();
    }

    @Override
    @Nonnegative public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || !(o instanceof DownloadActionFailureData)) {
            return false;
        }
        final DownloadActionFailureData failureData = (DownloadActionFailureData) o;
        // Compares all three strings. The public constructor never leaves them null.
        return getFailure().equals(failureData.getFailure()) && getHeader().equals(failureData.getHeader()) &&
                getBody().equals(failureData.getBody());
    }

    /**
     * @return the body error message.
     */
    @Nonnull public String getBody() {
        return mFailureBody;
    }

    /**
     * @return the (more general) failure type.
     */
    @Nonnull public String getFailure() {
    	return mFailure;
    }

    /**
     * @return the header error message.
     */
    @Nonnull public String getHeader() {
    	return mFailureHeader;
    }

    @Override
    public int hashCode() {
        // The sum of the same three hashes equals uses. Swapping strings between fields gives the
        // same hash, but equals still tells such objects apart.
        return getBody().hashCode() + getHeader().hashCode() + getFailure().hashCode();
    }

    @Override
    public void writeToParcel(@Nonnull final Parcel out, final int flags) {
        // The write order must match the Parcel constructor.
        out.writeString(mFailure);
        out.writeString(mFailureHeader);
        out.writeString(mFailureBody);
    }

    public static final Creator<DownloadActionFailureData> CREATOR = new Creator<DownloadActionFailureData>() {
        @Override
        public DownloadActionFailureData createFromParcel(final Parcel source) {
            return new DownloadActionFailureData(source);
        }

        @Override
        public DownloadActionFailureData[] newArray(@Nonnegative final int size) {
            Preconditions2.checkNonNegative(size, "size");
            return new DownloadActionFailureData[size];
        }
    };

}
